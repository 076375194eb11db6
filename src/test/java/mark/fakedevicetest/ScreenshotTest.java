/*
 * Drives the app's screenshot menu action under Robolectric and checks where each shot lands.
 * takeScreenshots walks through a cancelled folder pick, a real pick and then a repeat shot that
 * needs no pick. After each save, assertSaved reads the confirmation dialog and the written file.
 * The TemporaryFolder rule gives a fresh target folder, which reaches the app as a document tree
 * URI.
 */
package mark.fakedevicetest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Menu item 1 asks for a folder the first time; a cancelled pick lets the user ask again, and
     * later shots go to the picked folder under the next free number.
     */
    static void takeScreenshots(FragmentActivity activity, File folder, String name) throws Exception {
        // With no folder chosen yet, the tap shows the GetScreenshotFolder dialog. Pressing its
        // msgCancel button still leads to the system tree picker, as the action check below shows.
        shadowOf(activity).clickMenuItem(1);
        AppHost.press(AppHost.dialog(activity, "GetScreenshotFolder"), R.id.msgCancel);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // A cancelled pick saves nothing, so the next tap has to ask for a folder again.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        shadowOf(activity).clickMenuItem(1);
        AppHost.press(AppHost.dialog(activity, "GetScreenshotFolder"), R.id.msgCancel);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        Uri tree = FolderDocumentsProvider.treeUri(folder);
        // Returning the tree URI saves the pending shot at once, as number 1.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertSaved(activity, folder, name + " 1.png");

        shadowOf(activity).clickMenuItem(1);
        // The folder is now remembered, so no picker starts and the count goes up to 2.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertSaved(activity, folder, name + " 2.png");
    }

    private static void assertSaved(FragmentActivity activity, File folder, String file) throws Exception {
        View result = AppHost.dialog(activity, "Screenshot");
        assertEquals("Screenshot saved successfully to:\n" + folder.getName() + "/" + file,
                AppHost.text(result, R.id.MessageText));
        byte[] png = Files.readAllBytes(new File(folder, file).toPath());
        // Only the first four bytes of the PNG signature are compared, not the image itself.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        AppHost.press(result, R.id.msgCancel);
    }

    @Test
    public void mainScreenScreenshots() throws Exception {
        // The name is the expected file prefix; saved files are named as prefix, space, count and
        // .png.
        takeScreenshots(AppHost.launchAndWait(), temp.newFolder("shots"), "Fake Device Test Screenshot");
    }
}
