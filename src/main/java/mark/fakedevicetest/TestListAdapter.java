/*
 * Feeds a list of TestItem rows to an AdapterView. The list is copied once in the constructor.
 * getView reuses recycled row views through a ViewHolder kept in the view's tag and binds each
 * item's fields to them. Because rows are recycled, each optional view is set visible or gone in
 * both branches, so nothing from an earlier item leaks through. An exception while binding is
 * reported to crash reporting, and the view is still returned.
 */
package mark.fakedevicetest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class TestListAdapter extends BaseAdapter {

    /**
     * Raw list filled from the constructor argument, so later changes to that list do not reach
     * the adapter; each element must be a TestItem, because getView casts it.
     */
    private final ArrayList items = new ArrayList();

    private final LayoutInflater inflater;

    TestListAdapter(Context ctx, ArrayList al) {
        items.addAll(al);
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position serves as the id.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent, so the inflater does not apply layout params from the
                // row's XML root.
                convertView = inflater.inflate(R.layout.test_list_item, null);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.TestTitle);
                holder.resultView = convertView.findViewById(R.id.TestResults);
                holder.imageView = convertView.findViewById(R.id.TestResultsImageView);
                holder.result2View = convertView.findViewById(R.id.TestResults2);
                holder.actionButton = convertView.findViewById(R.id.testbutton);
                holder.result3View = convertView.findViewById(R.id.TestResults3);
                // The holder is stored in the tag so a recycled view skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                // A recycled view comes from this adapter and already carries its ViewHolder.
                holder = (ViewHolder) convertView.getTag();
            }
            TestItem item = (TestItem) items.get(position);
            holder.titleView.setText(item.title);
            if (item.result == null) {
                holder.resultView.setVisibility(View.GONE);
            } else {
                holder.resultView.setVisibility(View.VISIBLE);
                holder.resultView.setText(item.result);
            }
            // The listener is set only when there is button text; a hidden button keeps any
            // earlier listener, but it cannot be clicked.
            if (item.buttonText != null) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(item.buttonText);
                holder.actionButton.setOnClickListener(item.buttonListener);
                holder.resultView.setLongClickable(true);
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
            if (item.image == null) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageBitmap(item.image);
            }
            if (item.secondaryText == null) {
                // The text is cleared as well as hidden, so a reused view holds no stale text.
                holder.result2View.setText("");
                holder.result2View.setVisibility(View.GONE);
            } else {
                holder.result2View.setText(item.secondaryText);
                holder.result2View.setVisibility(View.VISIBLE);
            }
            if (item.tertiaryText == null) {
                holder.result3View.setText("");
                holder.result3View.setVisibility(View.GONE);
            } else {
                holder.result3View.setText(item.tertiaryText);
                holder.result3View.setVisibility(View.VISIBLE);
            }
            if (item.highlighted) {
                // Opaque light red marks a highlighted row; the else branch restores opaque white
                // for recycled rows.
                holder.resultView.setBackgroundColor(0xFFFFDDDD);
                holder.result2View.setBackgroundColor(0xFFFFDDDD);
                holder.result3View.setBackgroundColor(0xFFFFDDDD);
            } else {
                holder.resultView.setBackgroundColor(0xFFFFFFFF);
                holder.result2View.setBackgroundColor(0xFFFFFFFF);
                holder.result3View.setBackgroundColor(0xFFFFFFFF);
            }
        } catch (Exception e) {
            // The failure is recorded instead of thrown so one bad row does not stop the list; the
            // returned view may be only partly bound.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return convertView;
    }

    /**
     * Caches a row's child views; created once for each inflated row.
     */
    static class ViewHolder {
        TextView titleView;
        Button actionButton;
        TextView resultView;
        ImageView imageView;
        TextView result2View;
        TextView result3View;
    }
}
