/*
 * Shows a dialog with a title, a selectable question and up to three answer buttons, and reports
 * the pressed button to a listener as 1, 2 or 3. newInstance fills the fields, and onCreateView
 * later reads them when it inflates the layout, so the fields must be set before the view is
 * created. An empty option string hides its button.
 */
package mark.fakedevicetest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class ChoiceDialogFragment extends AppCompatDialogFragment {
    String title;
    String question;
    public TextView questionView;
    ChoiceListener listener;
    /**
     * Defaults to empty, so an option that is never assigned hides its button.
     */
    String option1 = "";
    String option2 = "";
    String option3 = "";

    public static ChoiceDialogFragment newInstance(String title, String question, String option1, String option2,
                                                   String option3, ChoiceListener listener) {
        final ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        // STYLE_NO_TITLE removes the system dialog title because the layout carries its own title
        // view.
        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.title = title;
        fragment.question = question;
        fragment.option1 = option1;
        fragment.option2 = option2;
        fragment.option3 = option3;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.choice_dialog, container, false);
        questionView = v.findViewById(R.id.Question);
        TextView titleView = v.findViewById(R.id.ChoiceTitle);
        Button btn1 = v.findViewById(R.id.Btn1);
        Button btn2 = v.findViewById(R.id.Btn2);
        Button btn3 = v.findViewById(R.id.Btn3);
        questionView.setText(question);
        questionView.setTextIsSelectable(true);
        titleView.setText(title);
        // GONE removes the button from the layout so it takes no space; for example, options
        // "Yes", "No", "" leave two buttons.
        if (option1.length() < 1) {
            btn1.setVisibility(View.GONE);
        } else {
            btn1.setText(option1);
        }
        if (option2.length() < 1) {
            btn2.setVisibility(View.GONE);
        } else {
            btn2.setText(option2);
        }
        if (option3.length() < 1) {
            btn3.setVisibility(View.GONE);
        } else {
            btn3.setText(option3);
        }
        // Each handler only calls the listener with its button number; the dialog is not dismissed
        // here.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChoice(1);
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChoice(2);
            }
        });
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChoice(3);
            }
        });
        return v;
    }

    /**
     * Receives the 1-based number of the pressed button.
     */
    interface ChoiceListener {
        void onChoice(int id);
    }

}
