package mark.fakedevicetest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as its host would, for the tests and the start command.
 */
class AppHost {

    /**
     * Launches and waits until the storage tests that start with the menu are done. The storage
     * paths are static, as on a device where they live as long as the process; each launch here
     * is a new process.
     */
    static MainActivity launchAndWait() {
        MainActivity.internalStoragePath = "";
        MainActivity.externalSdPath = "";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.cpuBenchmarkResult.buttonText != null);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper until the condition holds, as work posted by workers needs. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 600_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Title and texts of each row the list on screen shows. */
    static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.TestListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TestItem item = (TestItem) list.getAdapter().getItem(i);
            StringBuilder row = new StringBuilder(item.title);
            for (String text : new String[]{item.result, item.secondaryText, item.tertiaryText}) {
                if (text != null) row.append("\n").append(text);
            }
            if (item.buttonText != null) row.append("\n[").append(item.buttonText).append("]");
            rows.add(row.toString());
        }
        return rows;
    }

    /** Presses the button on the list's row for item, as the adapter binds it. */
    static void pressRowButton(MainActivity activity, TestItem item) {
        ListView list = activity.findViewById(R.id.TestListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.testbutton).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(item.title + " is not on screen");
    }

    /** The view of the dialog fragment shown under tag. */
    static View dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || !dialog.isAdded()) throw new AssertionError("no dialog " + tag);
        return dialog.getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void press(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    /** The intent a chooser that the activity started offers. */
    static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The options menu as the action bar holds it. */
    static Menu menu(Activity activity) {
        return find(activity.getWindow().getDecorView()).getMenu();
    }

    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView) return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
