/*
 * Drives the FullSDTest activity under Robolectric against mounts of fixed size made by
 * Tmpfs.mount, through the same static fields MainActivity sets before starting it. Each test
 * opens the screen and waits for Start Test, then presses it and confirms in the dialog. It idles
 * the main looper until the result title appears and joins the static worker thread, so no run
 * outlives its test. Results are read from the texts on screen, and every mount is undone after
 * each test.
 */
package mark.fakedevicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class FullSDTestTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void unmount() throws Exception {
        // Undoes every mount made during the test, so the next test starts from fresh, empty
        // storage.
        Tmpfs.unmountAll();
    }

    /** Opens the screen as MainActivity does, and waits for the Start Test button. */
    private static FullSDTest open(boolean external, File folder) {
        // The activity is built without intent extras, so these statics choose the storage and its
        // path and must be set before the build; the path not in use is cleared to empty.
        MainActivity.showFullSdTest = external;
        MainActivity.externalSdPath = external ? folder.getPath() : "";
        MainActivity.internalStoragePath = external ? "" : folder.getPath();
        FullSDTest activity = Robolectric.buildActivity(FullSDTest.class).setup().get();
        // Start Test is hidden until the screen is ready, so the main looper is idled until it
        // shows.
        AppHost.waitFor(() -> activity.findViewById(R.id.SDTestButton).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(FullSDTest activity, int id) {
        return AppHost.text(activity.getWindow().getDecorView(), id);
    }

    /** Start Test, then the confirmation dialog's Start Test. */
    private static View start(FullSDTest activity) {
        AppHost.press(activity.getWindow().getDecorView(), R.id.SDTestButton);
        View dialog = AppHost.dialog(activity, "StartSDFullTestDialog");
        // Btn1 confirms; in the stop dialog below Btn1 stops the test and Btn3 lets it go on.
        AppHost.press(dialog, R.id.Btn1);
        return dialog;
    }

    private static void waitForResult(FullSDTest activity) throws Exception {
        AppHost.waitFor(() -> text(activity, R.id.SDTestResultsTitle).startsWith("Test Result"));
        // Joining makes sure the worker has ended, and its files are gone, before the assertions
        // on the folder and before the mount is removed.
        FullSDTest.testThread.join();
    }

    @Test
    public void openingReportsTheSpaceToBeTested() throws Exception {
        // A "32m" mount is 32 MiB, that is 33,554,432 bytes, shown as 33.55 MB, so MB on this
        // screen means a million bytes.
        FullSDTest activity = open(true, Tmpfs.mount("32m"));
        String details = text(activity, R.id.SDTestDetails);
        assertTrue(details.startsWith("Testing the External SD:\nDevice Reported Total Space: 33.55 MB \n"));
        // The tested amount is 786,432 bytes below the free space: 33,554,432 less 786,432 is
        // 32,768,000 bytes, shown as 32.77 MB.
        assertTrue(details.contains("Device Reported Free Space: 33.55 MB \nAmount of space to be tested: 32.77 MB \n"));
    }

    @Test
    public void fullTestPassesOnSoundStorage() throws Exception {
        File sd = Tmpfs.mount("32m");
        FullSDTest activity = open(true, sd);
        View dialog = start(activity);
        assertEquals("Start External SD Test", AppHost.text(dialog, R.id.ChoiceTitle));
        assertTrue(AppHost.text(dialog, R.id.Question).contains("Estimated Time Required For This Test: "));
        // Btn2 is hidden in the start dialog, so confirm is the one way onward besides leaving.
        assertEquals(View.GONE, dialog.findViewById(R.id.Btn2).getVisibility());
        waitForResult(activity);
        assertEquals("Test Result: Passed", text(activity, R.id.SDTestResultsTitle));
        String progress = text(activity, R.id.SDprogressText);
        assertTrue(progress, progress.contains("Bytes Written: 32.77 MB \nBytes Verified:  32.77 MB \n"
                + "Number of Verification Errors:  0\nNumber of Read or Write Errors:  0"));
        assertTrue(text(activity, R.id.SDTestDetails).endsWith("\nTest Completed"));
        // A passing run leaves the folder empty: the files it wrote are deleted.
        assertEquals(0, sd.list().length);

        // 160 MiB is 167.77 MB, yet 105.98 MB is written here, so the tested amount is not simply
        // the free space less the gap seen on the 32 MiB mount.
        File internal = Tmpfs.mount("160m");
        activity = open(false, internal);
        start(activity);
        waitForResult(activity);
        assertEquals("Test Result: Passed", text(activity, R.id.SDTestResultsTitle));
        progress = text(activity, R.id.SDprogressText);
        assertTrue(progress, progress.contains("Bytes Written: 105.98 MB \nBytes Verified:  105.98 MB"));
        assertEquals(0, internal.list().length);
    }

    @Test
    public void lessThanOneChunkClosesTheScreen() throws Exception {
        // 700 KiB, 716,800 bytes, is too little for one chunk of the test, so the start ends in
        // the Storage Problem dialog instead of a run, and cancelling it finishes the activity.
        FullSDTest activity = open(true, Tmpfs.mount("700k"));
        start(activity);
        View problem = AppHost.dialog(activity, "FreeSpaceErrorMessage");
        assertEquals("Storage Problem", AppHost.text(problem, R.id.MessageTitle));
        AppHost.press(problem, R.id.msgCancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fakeCapacityFails() throws Exception {
        File sd = Tmpfs.mount("640m");
        FullSDTest activity = open(true, sd);
        // 600,000,000 bytes are written after the screen opened, so the free space it reported at
        // opening, 671.09 MB for 640 MiB, is far more than can still be written, and the run
        // reports faked capacity.
        try (RandomAccessFile taken = new RandomAccessFile(new File(sd, "taken"), "rw")) {
            taken.write(new byte[600_000_000]);
        }
        start(activity);
        waitForResult(activity);
        assertEquals("Test Result: Failed", text(activity, R.id.SDTestResultsTitle));
        String results = text(activity, R.id.SDTestResultsText);
        assertTrue(results, results.contains("Failure reason: The External SD has a faked capacity.\n"
                + "Free Space Reported by OS: 671.09 MB \nActual Amount of Free Space: "));
        assertTrue(results.contains("Estimated Total Space: "));
        assertEquals(0, sd.list().length);
    }

    /**
     * The first test file is a FIFO that nobody reads, so the fill blocks on it until the test
     * drains it: the test is still running while it is stopped.
     */
    @Test
    public void stopTestAsksFirst() throws Exception {
        File sd = Tmpfs.mount("32m");
        FullSDTest activity = open(true, sd);
        File fifo = new File(sd, "1");
        // waitFor makes sure the FIFO exists under the name "1" before the test starts writing its
        // files.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        start(activity);
        // Pressed while a run is going, the same button asks to stop rather than starting again.
        AppHost.press(activity.getWindow().getDecorView(), R.id.SDTestButton);
        View stop = AppHost.dialog(activity, "StopSDFullTestDialog");
        assertEquals("Stop External SD Test", AppHost.text(stop, R.id.ChoiceTitle));
        AppHost.press(stop, R.id.Btn3);
        // Btn3 closes the stop dialog and the run goes on, so testStopped is still false.
        assertFalse(FullSDTest.testStopped);

        // Back during a run brings up the same stop dialog, and Btn1 there confirms the stop.
        activity.onBackPressed();
        AppHost.press(AppHost.dialog(activity, "StopSDFullTestDialog"), R.id.Btn1);
        assertTrue(FullSDTest.testStopped);
        assertEquals("The SD Test was manually stopped, press the back button to exit.",
                text(activity, R.id.SDTestResultsTitle));
        // Reading the FIFO lets the blocked write finish so the worker can end; without it the
        // join below would wait for good.
        try (FileInputStream drain = new FileInputStream(fifo)) {
            while (drain.read(new byte[65536]) > 0) ;
        }
        FullSDTest.testThread.join();
    }

    @Test
    public void screenshotsAndSendText() throws Exception {
        FullSDTest activity = open(true, Tmpfs.mount("32m"));
        ScreenshotTest.takeScreenshots(activity, temp.newFolder("shots"), "External SD Test Results Screenshot");
        // Menu item 5 shares text: the details and progress texts joined by a blank line, with
        // four newlines at the end.
        shadowOf(activity).clickMenuItem(5);
        Intent send = AppHost.chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text(activity, R.id.SDTestDetails) + "\n\n" + text(activity, R.id.SDprogressText) + "\n\n\n\n",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
