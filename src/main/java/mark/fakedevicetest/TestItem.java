/*
 * Holds the data for one row of the test list; the adapter shows or hides each optional view
 * depending on whether the matching field is null.
 */
package mark.fakedevicetest;

import android.graphics.Bitmap;
import android.view.View;

class TestItem {
    String title;
    String result;
    String secondaryText;
    String tertiaryText;
    String buttonText;
    /**
     * When true, the adapter tints the three result text views light red.
     */
    boolean highlighted = false;
    View.OnClickListener buttonListener;
    Bitmap image;
    String footer;

    TestItem(String title, String testResult, View.OnClickListener listener) {
        this.title = title;
        result = testResult;
        buttonListener = listener;
    }
}
