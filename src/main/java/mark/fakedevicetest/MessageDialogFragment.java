/*
 * Shows a dialog with a title, an optional message, an optional progress bar and an optional
 * cancel button. The static factories store the settings in fields, and onCreateView applies them
 * to the inflated layout. The progress bar and message view are kept in package-visible fields, so
 * other code can update them once the view exists. A null listener hides the cancel button.
 */
package mark.fakedevicetest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class MessageDialogFragment extends AppCompatDialogFragment {
    String title;
    boolean showProgress;
    ProgressBar progressBar;
    String message;
    TextView messageView;
    String cancelText;
    CancelListener cancelListener;
    boolean indeterminate;

    /**
     * Forwards the click to the listener; the dialog itself is not dismissed here.
     */
    private void onCancelClicked(View view) {
        cancelListener.onCancel();
    }

    static MessageDialogFragment newInstance(String title, String message, String cancelText,
                                             boolean showProgress,
                                             CancelListener listener) {
        // Short form that leaves the progress bar determinate.
        return newInstanceFull(title, message, cancelText, showProgress, false, listener);
    }

    static MessageDialogFragment newInstanceFull(String title, String message, String cancelText,
                                                 boolean showProgress, boolean indeterminate,
                                                 CancelListener listener) {
        final MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setStyle(STYLE_NO_TITLE, 0);

        fragment.title = title;
        fragment.message = message;
        fragment.cancelText = cancelText;
        fragment.showProgress = showProgress;
        fragment.indeterminate = indeterminate;
        fragment.cancelListener = listener;
        return fragment;
    }

    interface CancelListener {
        void onCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_dialog, container, false);
        progressBar = v.findViewById(R.id.progressBar);
        messageView = v.findViewById(R.id.MessageText);
        TextView titleView = v.findViewById(R.id.MessageTitle);
        // The bar runs from 0 to 100 and starts empty, so progress values act as percentages; for
        // example, setProgress(50) fills half the bar.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            // The indeterminate mode is applied only when the bar is shown.
            if (indeterminate) {
                progressBar.setIndeterminate(true);
            }
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // A null or empty message hides the text view instead of leaving a blank line.
        if (message != null && message.length() > 0) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
        titleView.setText(title);
        Button cancel = v.findViewById(R.id.msgCancel);
        cancel.setText(cancelText);
        // The button appears only when a listener exists, because the click handler calls the
        // listener without checking it.
        if (cancelListener != null) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(view -> onCancelClicked(view));
        } else {
            cancel.setVisibility(View.GONE);
        }
        return v;
    }

}
