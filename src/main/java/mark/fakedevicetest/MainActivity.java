/*
 * Checks a device for faked specs and shows each outcome as a TestItem in a full list and a
 * shorter summary list, swapped from the menu. onCreate runs the quick checks on the UI thread
 * (screen size, the reported Android version against MediaFormat feature probes, /proc/cpuinfo and
 * /proc/meminfo) and finds the storage paths. onCreateOptionsMenu then starts runStorageTests on a
 * background thread, and the CPU benchmark runs on another thread on request. Those threads
 * rewrite shared TestItem fields and static flags, then hand list and menu updates to the UI
 * thread through postRefresh and postMenuUpdate.
 */
package mark.fakedevicetest;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.CharBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity
{
    /**
     * Items kept as fields so later code can rewrite them in place. internalSpaceResult is the
     * summary counterpart of internalStorageResult and gets only the result text. A change shows
     * on screen only after the next postRefresh rebuilds the adapter.
     */
    TestItem screenResult, cpuInfoResult, cpuBenchmarkResult, externalSdResult, internalSpaceResult;
    static TestItem internalStorageResult;
    MessageDialogFragment dialog;
    /**
     * Set in onCreate to the app directory on the primary storage. It is set back to empty when
     * the internal test cannot run or fails. The internal menu entry and full-test button appear
     * only while it is longer than two characters.
     */
    static String internalStoragePath = "";
    /**
     * Empty when no SD card was found. It may also hold the two-character marker NC, for a mounted
     * secondary volume without a usable path. runStorageTests tests it only when it is longer than
     * two characters and clears it on failure.
     */
    static String externalSdPath = "";
    private AdView adView;
    private ListView resultList;
    /**
     * Text built up by runStorageTests. onCreateOptionsMenu starts the storage tests only while it
     * is still shorter than two characters.
     */
    private String statusMessage = "";
    /**
     * apiFeatureLevel is the highest API level whose MediaFormat constants all exist at run time,
     * see detectApiLevel. cpuCoreCount comes from countCpuCores and is -1 when the count is
     * unavailable.
     */
    private int apiFeatureLevel, cpuCoreCount;
    private boolean fakeManufacturer;
    /**
     * Set by openFullSdTest just before the FullSDTest screen starts: true for an external SD
     * request, false for internal storage.
     */
    static boolean showFullSdTest = false;
    private MenuItem screenshotMenu, externalSdMenu, internalMenu, sendMenu, cpuMenu, summaryMenu;
    /**
     * Bytes written by the internal test, 250 million in decimal units. The external test writes
     * half of this.
     */
    private final long testBytes = 250000000L;
    private long freeSpaceBefore, lastFreeSpace;
    static float internalWriteSpeed, externalWriteSpeed;
    static Point screenSize = new Point();
    private final ArrayList fullResults = new ArrayList(); //The results are displayed in the same order as they are added
    /**
     * Shorter copies of selected results, shown while showSummary is set. Several of them share
     * their image with the matching full-list item.
     */
    private final ArrayList summaryResults = new ArrayList();
    private float benchmarkScore;
    /**
     * Non-null while runStorageTests is running. startStorageTests refuses to start a second run,
     * and runStorageTests clears it as its last step.
     */
    private Thread storageThread = null;
    /**
     * Per-thread timings from the CPU benchmark, appended under the recordThreadTime lock and
     * cleared after the warm-up pass.
     */
    private final StringBuilder threadLog = new StringBuilder();
    /**
     * Tree URI picked by the user. Once it is set, later screenshots skip the folder picker.
     */
    private Uri screenshotFolderUri;
    private ActivityResultLauncher<Intent> folderPickerLauncher;
    /**
     * Reset by each runThreads call. Worker threads add to them in recordThreadTime while
     * runThreads polls finishedThreads.
     */
    private int finishedThreads = 0;
    private long totalThreadTime = 0;
    /**
     * Loop count for each benchmark thread. What gets compared is the wall time one thread needs
     * for this many float steps.
     */
    private final int benchmarkIterations = 100000000;
    /**
     * Blocks a second screenshot request from the menu until the current one ends. It is cleared
     * when the picker is cancelled, on errors, or when the result dialog is dismissed.
     */
    private boolean screenshotPending = false;
    /**
     * Android release names indexed by API level, from index 0 (empty) up to 34. The version check
     * compares Build.VERSION.RELEASE with the entry at SDK_INT, and maps apiFeatureLevel back to a
     * release name.
     */
    private final String[] androidVersions = new String[]{"", "1", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1", "2.2", "2.3", "2.3", "3.0", "3.1","3.2", "4.0", "4.0", "4.1",
                    "4.2", "4.3", "4.4", "4.4W", "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12", "12.1", "13", "14"};
    /**
     * Set by any failed check in onCreate or by the internal storage test. When it is true,
     * runStorageTests adds the recommendation item at its end.
     */
    static boolean fakeDetected = false;
    /**
     * testCancelled is set in onDestroy while the storage thread is alive, and the write loops and
     * the retry loop in runStorageTests stop on it. showSummary selects which list refreshList
     * shows.
     */
    private boolean testCancelled = false, showSummary = false;
    /**
     * Manufacturer prefixes, compared case-insensitively with the start of Build.MANUFACTURER, for
     * which the summary list is shown first.
     */
    private final String[] fakeManufacturers = new String[] {"Sprd","Allwinner","Alps","Qualcomm","Mid"};
    static MemoryInfoReader memoryStats;
    /**
     * FullSDTest.checkFakeCapacity reads this to choose how it estimates the total space.
     */
    static final StorageInfo storageInfo = new StorageInfo();
    private final String logTag = "FakeDeviceTest";

    /**
     * Picks the first unused numbered name in the folder and creates the PNG there. For example,
     * with numbers 1 and 2 taken the loop stops at 3. A null from createFile makes saveScreenshot
     * fail, and it is reported as a failed screenshot.
     */
    private DocumentFile uniqueScreenshotFile(DocumentFile folder){
        String screenshotName = "Fake Device Test Screenshot 1.png";
        int idx = 1;
        while (folder.findFile(screenshotName) != null) {
            idx++;
            screenshotName = "Fake Device Test Screenshot " + idx + ".png";
        }
        return folder.createFile("image/png", screenshotName);
    }

    /**
     * Receives the result of the ACTION_OPEN_DOCUMENT_TREE picker launched by
     * requestScreenshotFolder. On success the tree URI is kept for later screenshots and this
     * screenshot is saved at once. A missing intent or URI lands in the catch and shows the folder
     * error. On cancel only screenshotPending is cleared, because the prompt dialog was already
     * dismissed.
     */
    private final ActivityResultCallback<ActivityResult> folderPickedCallback = new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK){
                try {
                    Intent data = result.getData();
                    screenshotFolderUri = data.getData();
                    DocumentFile folder = DocumentFile.fromTreeUri(MainActivity.this, screenshotFolderUri);
                    if (folder != null) {
                        DocumentFile file = uniqueScreenshotFile(folder);
                        saveScreenshot(file);
                    }
                }catch (Exception e){
                    showScreenshotResult("Screenshot Failed:\nProblem with getting the destination folder\n", null);
                }
            }else {
                //request cancelled
                screenshotPending = false;
            }
        }
    };
     
    /**
     * Divides by 1000 until the value is at most 1000, so the units are decimal. For example,
     * 1,500,000 becomes 1500, then 1.5, and prints as 1.5 MB with at most two decimals. Exactly
     * 1000 stays in the smaller unit, and each unit string carries a space on both sides.
     */
    public static String formatBytes(long bytes) {
        String[] units = {" Bytes ", " KB ", " MB ", " GB ", " TB "};
        int unitNum = 0;
        float result = bytes;
        while (result > 1000 && unitNum < units.length) {
            result = result / 1000;
            unitNum++;
        }
        return new DecimalFormat("###.##").format(result) + units[unitNum];
    }

    /**
     * Body of storageThread: the internal free-space check, then the external SD speed test, then
     * the final menu and button updates. Every UI change goes through postRefresh or
     * postMenuUpdate because this runs off the UI thread. Clearing storageThread at the end allows
     * another run.
     */
    private void runStorageTests(){
        //Internal Storage Test
        File path = new File(internalStoragePath);
        // The directory may not exist yet. Files left from an earlier run are removed before any
        // free-space reading is taken.
        if (!path.exists()){path.mkdirs();}
        FullSDTest.deleteFilesIn(internalStoragePath);
        // A 100,000-byte block; 2,500 writes of it make up the 250 MB test size.
        byte[] data = new byte[100000];

        // Requires 500 MB usable, twice the amount written, before testing.
        if (path.getUsableSpace() >= 500000000L) {
            statusMessage = "Testing Internal Storage Space Reporting, please wait this should take less than a minute...";
            internalStorageResult.result = statusMessage;
            postRefresh(0);
            File testFile = path;
            try {
                long startWriteSpeedTime = 0, stopWriteSpeedTime = 0, writeSpeedCachingStopTime = 0;
                float multiplier = 1f;
                boolean splitInProgress = true;
                int testRuns = 0;
                long totalSpace = path.getTotalSpace();
                lastFreeSpace = 0L;
                testFile = new File(internalStoragePath + "/test.dat");

                // Repeats, up to three runs, while a run looked bad but not clearly fake:
                // multiplier above 0.9 with splitInProgress still true. When free space falls by
                // the written amount, the multiplier is 1 and splitInProgress is false, which ends
                // the loop as a pass. A fall of 500 MB for 250 MB written gives 0.5 and ends the
                // loop as a fail.
                while ((multiplier > 0.9f) && splitInProgress && !testCancelled && testRuns < 3) {
                    testRuns++;
                    //attempt to generate a new file
                    if (!testFile.createNewFile()) {
                        //file already existed so wasn't created
                        testFile.delete();
                        testFile.createNewFile();
                    }
                    //Get the InternalStorage free space before we write anything to it
                    freeSpaceBefore = testFile.getFreeSpace();
                    FileOutputStream testStream = new FileOutputStream(testFile);
                    // The caching time stops when the write calls return. The no-caching time also
                    // includes the sync below.
                    startWriteSpeedTime = System.currentTimeMillis();
                    long currentData = 0L;
                    //Write data blocks up to the test size (250MB)
                    while ((currentData < testBytes) && !testCancelled) {
                        testStream.write(data);
                        currentData += data.length;
                    }
                    stopWriteSpeedTime = System.currentTimeMillis();
                    //Ensure the data is written to the actual storage
                    try {
                        // sync pushes the data onto the storage, so the second free-space reading
                        // and the no-caching time reflect real writes. A failed sync is ignored
                        // when the file already holds every byte written, and rethrown otherwise.
                        testStream.getFD().sync();
                    } catch (Exception ex) {
                        if (testFile.length() != currentData) {
                            testStream.close();
                            throw ex;
                        }
                    }
                    writeSpeedCachingStopTime = System.currentTimeMillis();
                    testStream.close();
                    lastFreeSpace = testFile.getFreeSpace();
                    //Compare the before and after freeSpace to see if the expected amount of space was used
                    float expectedDifference = freeSpaceBefore - lastFreeSpace;
                    multiplier = (testBytes / expectedDifference);
                    // Allows 2.5 MB of slack beyond the written bytes. splitInProgress marks a run
                    // where free space fell by more than 252.5 MB. A fall of 260 MB gives a
                    // multiplier near 0.96 and so another run.
                    long freeSpaceAfterMax = freeSpaceBefore - testBytes - 2500000L;
                    if (lastFreeSpace < freeSpaceAfterMax) {
                        splitInProgress = true;

                    } else {
                        splitInProgress = false;
                    }
                }
                //free space has been checked before and after the file copies.
                statusMessage = "This test checks for manipulation of the Internal Storage Free Space reporting by the OS, as Storage Space is being consumed. Fake devices will commonly fake this and fail this test.\n\n";
                String result = "Internal Storage Space Test Results:" + "\n" + "Device Reported Total Space: " + formatBytes(totalSpace);
                result += "\n" + "Device Reported Free Space: " + formatBytes(freeSpaceBefore) + "\n";//Total free Space reported before the test
                // Long division gives whole bytes per millisecond, and dividing by 1000 turns that
                // into decimal MB per second. For example, 250,000,000 bytes in 2,500 ms is
                // 100,000 bytes/ms, shown as 100.
                float writeSpeedCaching = (testBytes / (stopWriteSpeedTime - startWriteSpeedTime)) / 1000f;
                // Uses the longer interval that ends after the sync, so it measures the time until
                // the data reached the storage.
                internalWriteSpeed = (testBytes / (writeSpeedCachingStopTime - startWriteSpeedTime)) / 1000f;
                result += "\n" + "Write Speed Benchmark (Caching): " + FullSDTest.formatSpeed(writeSpeedCaching);
                result += "\n" + "Write Speed Benchmark (No Caching): " + FullSDTest.formatSpeed(internalWriteSpeed) + "\n\n";

                // A failed check highlights both the full and the summary item. Only a multiplier
                // of 0.9 or less marks the device as fake. A higher one, left after three runs, is
                // reported as possibly caused by other apps writing at the same time.
                if (splitInProgress){
                    result += "Free Space Verification Test FAILED:\n" + "The Internal Storage Space is not being reported accurately.\n";
                    internalStorageResult.highlighted = true;
                    internalSpaceResult.highlighted = true;

                    if (multiplier > 0.9f){
                        result +="Please Retest - Failure possibly due to other apps writing to the Internal Storage during testing.\n";
                    }else {
                        fakeDetected = true;
                    }

                    // Scales the reported free space by the multiplier. For example, 8 GB reported
                    // with a multiplier of 0.5 shows about 4 GB and 50%.
                    result += "The Actual Free Space is about: " + formatBytes((long) (freeSpaceBefore * multiplier));
                    result += "\nor about "+Math.round(multiplier*100) + "% of the device reported size.";
                    statusMessage += result;

                } else {
                    result += "Free Space Verification Test PASSED:" + "\n" + "The Internal Storage Free Space Reporting is not being manipulated as storage space is being consumed.";
                    statusMessage += result + "\n\n**Warning**: Passing this test does not mean that a device is reporting the correct storage capacity, it means the device is not manipulating the reported Free Storage Space in real time, as Storage Space is being consumed. Some newer fake devices have been identified that report a false storage capacity, but are not manipulating the Free Space reporting. These devices will pass this test and will need a full analysis by using the (Internal Storage Full Memory Test). This test can be started with the button below.\n";
                }
                // The full item gets the explanation plus the results; the summary item gets the
                // results only.
                internalStorageResult.result = statusMessage;
                internalSpaceResult.result = result;
                Log.i(logTag, "Internal Storage Test Result: "+result);
            } catch (Exception ex) {
                // The exception text and class choose the message: a permission denial, a
                // FileNotFoundException, or anything else. Only the last kind is reported to
                // Crashlytics. Clearing internalStoragePath keeps the internal full-test menu
                // entry hidden and the button text unset.
                if (ex.toString().contains("Permission denied")){
                    internalStorageResult.result = "Error during Internal Storage Tests:\n"+"\nThis Device's OS is Denying Permission to access the Internal Storage. This is very abnormal and should not be happening. This could be an indication that the device is fake, and is preventing access and inspection of the Internal Storage.\n";
                }else{
                    if (ex.getClass().equals(FileNotFoundException.class)){
                        internalStorageResult.result = "Error during Internal Storage Tests:\n\n"+"Unable to Write to Storage.\n";
                    }else {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        internalStorageResult.result = "Error during Internal Storage Tests:\n"+ex.toString() + "\n";
                    }
                }
                internalSpaceResult.result = internalStorageResult.result;
                internalStoragePath = "";
            } finally {
                // The test file is removed whatever the outcome.
                testFile.delete();
            }
        } else {
            //There is not enough space, need 500MB free space for the test
            statusMessage = "There is not enough free storage space on the Internal Storage for this test.\nAt least 500 MB free space is required for this test.";
            internalStorageResult.result = statusMessage;
            internalSpaceResult.result = statusMessage;
            // Clearing the path keeps the internal full-test entry and button away, as in the
            // error case.
            internalStoragePath = "";
        }

        postRefresh(0);

        //External Storage Test
        File sdFile = null;
        try {
            // Paths of two characters or fewer, including the NC marker, go straight to the
            // not-found messages. An empty path reports no SD card. NC, with length 2, reports one
            // that exists but cannot be accessed.
            if (externalSdPath.length()>2) {
                sdFile = new File(externalSdPath);
                if (!sdFile.exists()){
                    sdFile.mkdirs();
                }
            }
            if (sdFile == null || testCancelled || !sdFile.exists()) {
                if (externalSdPath.length() < 1){
                    externalSdResult.result = "External SD Not Found.\n\nIf the device has as an SD Card inserted, then it is most likely not showing up for one of the following reasons:\n\n1. The SD card is formatted as (Internal Storage), and needs to be reformatted as (External or Portable) storage to show up here.\n2. The SD card has not been formatted by the device, and/or is not mounted.\n3. The Device is connected to a PC via the USB cable, and the PC has locked access to the SD card.\n4. The Device's OS is blocking access to the External SD card.\n5. Some Devices require a reboot/restart after formatting a SD card for the changes to register.\n";
                } else {
                    externalSdResult.result = "An External SD Card seems to exist, but this Device's OS is not allowing access to it.\n\nUpdating to a newer Android OS version on this device may solve this problem.\n";
                }
            } else {
                //Continue with external SD tests
                FullSDTest.deleteFilesIn(externalSdPath);
                sdFile = new File(externalSdPath+"/test.dat");
                if (sdFile.exists()) {
                    sdFile.delete();
                }
                sdFile.createNewFile();
                statusMessage = "";
                freeSpaceBefore = sdFile.getFreeSpace();
                //Test External Storage Write Speed
                if (sdFile.getUsableSpace() >= 250000000){
                    statusMessage = "Testing External Storage Speed, please wait this should take less than a minute...";
                    externalSdResult.result = statusMessage;
                    postRefresh(0);
                    long totalSpace = sdFile.getTotalSpace();
                    FileOutputStream testStream = new FileOutputStream(sdFile);
                    long writeSpeedCachingStopTime, stopWriteSpeedTime, startWriteSpeedTime;
                    startWriteSpeedTime = System.currentTimeMillis();
                    long currentData = 0L;
                    //Write data blocks up to half the test size
                    while ((currentData < (testBytes/2)) && !testCancelled) {
                        testStream.write(data);
                        currentData += data.length;
                    }
                    stopWriteSpeedTime = System.currentTimeMillis();
                    // Same sync handling as the internal test: ignored when the file already has
                    // all bytes, rethrown otherwise.
                    try {
                        testStream.getFD().sync();
                    } catch (Exception ex) {
                        if (sdFile.length() != currentData) {
                            testStream.close();
                            throw ex;
                        }
                    }
                    writeSpeedCachingStopTime = System.currentTimeMillis();
                    testStream.close();
                    statusMessage = "External SD Storage Space Test Results:\n\n";
                    statusMessage += "Device Reported Total Space: " + formatBytes(totalSpace);
                    statusMessage += "\n" + "Device Reported Free Space: " + formatBytes(freeSpaceBefore) + "\n";//Total free Space reported before the test
                    // Same conversion as the internal test, with testBytes/2 as the byte count.
                    // For example, 125,000,000 bytes in 5,000 ms is 25,000 bytes/ms, shown as 25.
                    float writeSpeedCaching = ((testBytes/2) / (stopWriteSpeedTime - startWriteSpeedTime)) / 1000f;
                    externalWriteSpeed = ((testBytes/2) / (writeSpeedCachingStopTime - startWriteSpeedTime)) / 1000f;
                    statusMessage += "\n" + "Write Speed Benchmark (Caching): " + FullSDTest.formatSpeed(writeSpeedCaching);
                    statusMessage += "\n" + "Write Speed Benchmark (No Caching): " + FullSDTest.formatSpeed(externalWriteSpeed)+"\n\n";
                    statusMessage += "To test if the External SD is defective or fake, tap the (Start External SD Full Memory Test) button below.\n\n";
                } else {
                    statusMessage = "There is not enough free storage space on the External SD for this test.\nWe need at least 250 MB free for this test.";
                    // Clearing the path hides the external menu entry and makes openFullSdTest
                    // return without starting the full test.
                    externalSdPath = "";
                }
                externalSdResult.result = statusMessage;
                externalSdResult.buttonText = "Start External SD Full Memory Test";
            }
        } catch (Exception e) {
            statusMessage = "An Error Occurred During The External SD Test: ";
            // Read-only storage gets its own message. Errors whose text mentions sync are not
            // reported to Crashlytics; other errors are.
            if (e.toString().contains("Read-only")) {
                statusMessage = statusMessage + "\nThe External Storage is Read-Only.\nWrite Access is required to test the SD card.";
            }else {
                if(!e.toString().toLowerCase(Locale.ENGLISH).contains("sync")) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                statusMessage = statusMessage + "\nThere was a problem writing to or accessing the External SD.";
                statusMessage = statusMessage + "\nPossible Fixes:\n\nTry Rebooting/Restarting the Device and testing again.\nReformat the SD card as external/portable storage.\n";
            }
            externalSdResult.result = statusMessage;
            externalSdPath = "";
        } finally {
            // Deletes only a regular file, so the SD directory itself is never removed here.
            if (sdFile != null && sdFile.exists() && !sdFile.isDirectory()) {
                sdFile.delete();
            }
        }

        //Fake Tests have finished
        if(fakeDetected){
            TestItem recomendationResult = new TestItem("Recommendation", "This device is using modified firmware to report fake specs. This can cause problems with apps crashing and the device not working correctly. If you can return this device, we recommend you do so immediately. If purchased from Ebay, their policy is that the seller must also pay for return shipping on items that are not as advertised, so make sure the seller sends you a prepaid return shipping label. If they refuse, ask Ebay to step in and help. The camera icon at the top of the screen can be used to take screenshots of the test results for submitting proof if needed.", null);
            fullResults.add(recomendationResult);
        }

        // Shows the menu again and offers the follow-up tests. The internal full-test button
        // appears only if the internal path survived, while the CPU button is offered in every
        // case.
        postMenuUpdate(true);
        cpuBenchmarkResult.buttonText = "Start The CPU Core Performance Test";
        if (internalStoragePath.length() > 2){
            internalStorageResult.buttonText = "Start Internal Storage Full Memory Test";
        }
        postRefresh(0);
        storageThread = null;
    }

    /**
     * Called from the button of the folder prompt dialog. It dismisses that prompt first, then
     * opens the system folder picker, whose result reaches folderPickedCallback. If the picker
     * cannot be launched, screenshotPending is cleared and an error dialog is shown whose button
     * only dismisses it.
     */
    private void requestScreenshotFolder(){
        dialog.dismiss(); //hide the Alert message
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            //Request User Access to a directory for the Screenshot, Scoped Storage
            folderPickerLauncher.launch(intent);
        } catch (Exception e) {
            screenshotPending = false;
            dialog = MessageDialogFragment.newInstance("Folder Selection Error", "Scoped Storage is not working properly on this device. This may be due to a non-standard or modified Android OS. You can also try pressing the (power and volume down) buttons at the same time to take a screenshot.\n", "Ok", false, new DialogDismissListener(this));
            dialog.setCancelable(false);
            dialog.show(MainActivity.this.getSupportFragmentManager(), "GetScreenshotFolderError");
        }
    }

    /**
     * Must run on the UI thread, so other code calls it through postRefresh. A new adapter is
     * built on every call over whichever list showSummary selects. Position 0 skips the scroll,
     * and any larger value selects that index.
     */
    private void refreshList(int position) {
        if (showSummary) {
            resultList.setAdapter(new TestListAdapter(this, summaryResults));
        } else {
            resultList.setAdapter(new TestListAdapter(this, fullResults));
        }
        if (position > 0) {
            resultList.setSelection(position);
        }
    }

    /**
     * Body of the thread started by startCpuTest. It blanks the CPU button and shows the waiting
     * text, then runs the benchmarks. Afterwards it restores the two storage buttons to the texts
     * startCpuTest saved and writes the timings, the score and a fixed table of reference scores.
     */
    private void runCpuTest(String externalButtonText, String internalButtonText){
        cpuBenchmarkResult.result = "Testing...\nThis test may take a few minutes to complete. Please do not interact with the device while this test is in progress.\n";
        //Get Benchmark Score
        cpuBenchmarkResult.buttonText = null;
        postRefresh(fullResults.indexOf(cpuBenchmarkResult)); //Should update with testing message

        runCoreBenchmarks();

        cpuBenchmarkResult.buttonText = "Start The CPU Core Performance Test";
        externalSdResult.buttonText = externalButtonText;
        internalStorageResult.buttonText = internalButtonText;
        cpuBenchmarkResult.result = "Results Interpretation:\nThread (Time ms) - Lower is Faster.\nCPU Benchmark Score - Higher is Faster.\n\n\n" + threadLog.toString() + "\nCPU Benchmark Score: " + (int) benchmarkScore;
        cpuBenchmarkResult.result += "\n\nComparison Benchmark Scores:";
        cpuBenchmarkResult.result += "\n\nQualcomm Snapdragon 860, Cores:8, Benchmark:10891\nQualcomm SDM845, Cores:8, Benchmark:9128\nQualcomm SDMMAGPIE, Cores:8, Benchmark:7240\nQualcomm SDM636, Cores:8, Benchmark:6720\nSamsung Exynos 850, Cores:8, Benchmark:5457\nMediatek MT6765, Cores:8, Benchmark:5330\nMediatek MT6762, Cores:8, Benchmark:4840\nSamsung Exynos 7870, Cores:8, Benchmark:3698\nIntel Atom x5-z8550, Cores:4, Benchmark:1670\nMediatek MT6582, Cores:4, Benchmark:1168\nMediatek MT6589, Cores:4, Benchmark:1100\nQualcomm APQ8064, Cores:4, Benchmark:600\n\n";
        postRefresh(fullResults.indexOf(cpuBenchmarkResult));
        postMenuUpdate(true);
    }

    /**
     * Runs on the UI thread through postMenuUpdate; the items are assigned in onCreateOptionsMenu.
     * Passing false hides every entry while a test runs. The two full-test entries also need a
     * path longer than two characters, so the NC marker and cleared paths keep them hidden.
     */
    private void updateMenuVisibility(boolean show) {
        screenshotMenu.setVisible(show);
        externalSdMenu.setVisible(show && externalSdPath.length() > 2);
        internalMenu.setVisible(show && internalStoragePath.length() > 2);
        cpuMenu.setVisible(show && cpuBenchmarkResult != null);
        sendMenu.setVisible(show);
        summaryMenu.setVisible(show);
    }

    /**
     * Button action of the screenshot result dialog. Closing it also ends the pending screenshot,
     * so the camera menu entry works again.
     */
    private void dismissFolderDialog() {
        dialog.dismiss();
        screenshotPending = false;
    }

    /**
     * Long-press handler on the result list. The item comes from whichever list is on screen, and
     * its text fields are joined with null fields skipped. The text goes to a chooser. Returning
     * true consumes the long press, and a failure to start the chooser is ignored.
     */
    private boolean shareResultText(AdapterView parent, View view, int position, long id) {
        TestItem test = (TestItem) (showSummary ? summaryResults : fullResults).get(position);
        Intent sendToIntent = new Intent();
        sendToIntent.setAction(Intent.ACTION_SEND);
        sendToIntent.setType("text/plain");
        String sendText = test.title + "\n" + "\n";
        sendText += (test.result == null ? "" : test.result);
        sendText += (test.footer == null ? "" : "\n" + test.footer);
        sendText += (test.secondaryText == null ? "" : "\n" + test.secondaryText);
        sendText += (test.tertiaryText == null ? "" : "\n" + test.tertiaryText);
        sendToIntent.putExtra(Intent.EXTRA_TEXT, sendText);
        try {
            startActivity(Intent.createChooser(sendToIntent, "Send Text To:"));
        } catch (Exception e) {
        }
        return true;
    }

    private void onInternalTestClick(View view) {
        openFullSdTest(false);
    }

    //Start the Full External SD Test
    private void onExternalTestClick(View view) {
        openFullSdTest(true);
    }

    /**
     * Opens a web search for the processor name read from /proc/cpuinfo. The button is labelled
     * only when that name is longer than two characters.
     */
    private void searchCpuSpecs(String processorInfo, View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q="+Uri.encode(processorInfo)));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(browserIntent, "Select Browser App"));
    }

    private void onCpuTestClick(View view) {
        startCpuTest();
    }

    /**
     * Work of one benchmark thread: a fixed-length float loop whose value is reset to 1 whenever
     * it leaves the range 1 to Integer.MAX_VALUE, so it stays finite. Only the elapsed wall time
     * is kept and passed to recordThreadTime.
     */
    private void cpuBenchmarkWork(int threadNumber) {
        long startTime = System.currentTimeMillis();
        float value = 1;
        for (int i = 1; i < benchmarkIterations; i++) {
            value = ((value + i) / i);//Float Maths
            if (value > Integer.MAX_VALUE || value < 1) value = 1;  //Keep the numbers reasonable
        }
        recordThreadTime(threadNumber, System.currentTimeMillis() - startTime);
    }

    /**
     * Synchronized because every benchmark thread calls it when it finishes. The totals it updates
     * are what runThreads waits on and runCoreBenchmarks averages.
     */
    private synchronized void recordThreadTime(int threadNumber, long elapsedTime) {
        totalThreadTime += elapsedTime;
        threadLog.append(("Thread " + threadNumber + "  Time ms - " + elapsedTime) + "\n");
        finishedThreads++;
    }

    private Thread createBenchmarkThread(int number) {
        return new Thread(() -> MainActivity.this.cpuBenchmarkWork(number));
    }

    /**
     * Starts count benchmark threads and blocks the calling thread until each one has recorded a
     * time. The array has count + 1 slots so index i holds thread i, numbered from 1 to match the
     * log, and slot 0 stays unused. Completion is polled once a second, so finishing is noticed
     * within about a second.
     */
    private void runThreads(int count) {
        Thread[] runThreadList = new Thread[count + 1];
        finishedThreads = 0;
        totalThreadTime = 0;
        for (int i = 1; i <= count; i++) {
            runThreadList[i] = createBenchmarkThread(i);
        }
        for (int i = 1; i <= count; i++) {
            runThreadList[i].start();
        }
        //Wait for the threads to finish
        while (finishedThreads < count) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Starts runStorageTests on storageThread unless a run is already in progress.
     */
    private void startStorageTests(){
        if (storageThread != null){
            return;
        }else {
            storageThread =  new Thread(() -> MainActivity.this.runStorageTests());
            storageThread.start();
        }
    }

    /**
     * Without a chosen folder, it first shows a prompt whose button opens the folder picker. With
     * a folder, it saves straight into it under the next free name. A null from fromTreeUri saves
     * nothing.
     */
    private void requestScreenshot() {
        if (screenshotFolderUri == null) {
            dialog = MessageDialogFragment.newInstance("Select Screenshot Location", "Please select a destination folder to save the Screenshot to.", "Ok", false, () -> MainActivity.this.requestScreenshotFolder());
            dialog.setCancelable(false);
            dialog.show(MainActivity.this.getSupportFragmentManager(), "GetScreenshotFolder");
        } else {
            DocumentFile folder = DocumentFile.fromTreeUri(this, screenshotFolderUri);
            if (folder != null) {
                DocumentFile file = uniqueScreenshotFile(folder);
                saveScreenshot(file);
            }
        }
    }

    /**
     * Entry point for list refreshes from any thread; the refresh itself runs later on the UI
     * thread.
     */
    private synchronized void postRefresh(int scrollPos) {
        runOnUiThread(() -> MainActivity.this.refreshList(scrollPos));

    }

    /**
     * Hides the menu and removes both storage buttons while the benchmark runs, keeping their
     * texts so runCpuTest can put them back. Each call runs the work on a new thread.
     */
    private void startCpuTest() {
        postMenuUpdate(false);
        String externalButtonText = externalSdResult.buttonText;
        String internalButtonText = internalStorageResult.buttonText;
        internalStorageResult.buttonText = null;
        externalSdResult.buttonText = null;
        Thread cpuThread = new Thread(() ->MainActivity.this.runCpuTest(externalButtonText, internalButtonText));
        cpuThread.start();
    }

    private void postMenuUpdate(boolean showMenu){
        runOnUiThread(() -> MainActivity.this.updateMenuVisibility(showMenu));
    }

    /**
     * Shows the error text passed in. When that text is empty and a file exists, it shows a
     * success message naming the folder instead. A file with no parent, such as the one
     * DocumentFile.fromFile builds in the legacy branch, is shown under Pictures. A parent without
     * a name shows the file name alone. A failure to show the dialog is reported and clears
     * screenshotPending, since no dialog button will clear it.
     */
    private void showScreenshotResult(String error, DocumentFile file) {
        try {
            String result = error;
            if (result.length() < 1 && file != null) {
                String folderDisplayName;
                if (file.getParentFile() == null) {
                    folderDisplayName = "Pictures/" + file.getName();
                } else {
                    if (file.getParentFile().getName() == null) {
                        folderDisplayName = file.getName();
                    } else {
                        folderDisplayName = file.getParentFile().getName()+"/"+file.getName();
                    }
                }
                result = "Screenshot saved successfully to:\n" + folderDisplayName;
            }
            dialog = MessageDialogFragment.newInstance("Screenshot", result, "Ok", false, () -> MainActivity.this.dismissFolderDialog());
            dialog.setCancelable(false);
            dialog.show(MainActivity.this.getSupportFragmentManager(), "Screenshot");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            screenshotPending = false;
        }
    }

    /**
     * Records the target in showFullSdTest, then starts FullSDTest only when the matching path has
     * at least two characters. Otherwise it returns without any message.
     */
    private void openFullSdTest(boolean external) {
        showFullSdTest = external;
        if (external && externalSdPath.length() < 2) {
            return;
        }
        if (!external && internalStoragePath.length() < 2) {
            return;
        }
        Intent fullSDTest = new Intent(this, FullSDTest.class);
        fullSDTest.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(fullSDTest);
    }

    /**
     * Returns a new Point with x and y exchanged, leaving the argument unchanged.
     */
    private Point swapPointAxes(Point point)
    {
        Point swapped = new Point();
        swapped.x = point.y;
        swapped.y = point.x;
        return swapped;
    }

    /**
     * Draws the window's root view into an ARGB bitmap of the same size and writes it as PNG
     * through a descriptor from the content resolver. The same path therefore serves tree
     * documents and plain files. PNG is lossless, so the quality argument has no effect. Each call
     * ends in showScreenshotResult, with an empty error text on success.
     */
    private synchronized void saveScreenshot(DocumentFile screenshot)
    {
        String error = "";
        try {
            View view = MainActivity.this.getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(screenshot.getUri(), "rw");
            //Writes the image PNG to the file
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
            fos.close();
            pfd.close();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            error = "Screenshot Failed, Problem was:\n\n" + e.toString();
        }
        showScreenshotResult(error, screenshot);
    }

    /**
     * Runs one warm-up pass on all cores, then one pass for each thread count from 1 to
     * cpuCoreCount, logging the average time per thread of each pass. The score uses only the last
     * average, from the pass with every core busy. For example, 8 cores averaging 1,000 ms give
     * 1/1000 × 8 × 1,000,000 = 8000.
     */
    private void runCoreBenchmarks(){
        //Get The Number Of Cores, Default to 8 if unknown
        if (cpuCoreCount < 1) cpuCoreCount = 8;

        float averageTime = 1;// Avoid divide by 0
        runThreads(cpuCoreCount); //Warm up run
        // The warm-up times are dropped from the log.
        threadLog.delete(0, threadLog.length());
        for (int i = 1; i <= cpuCoreCount; i++) {
            threadLog.append(i + " Core Test:\n");
            runThreads(i);
            averageTime = (float) totalThreadTime / finishedThreads;
            threadLog.append("Average Time ms - " + (long) averageTime + "\n\n");
        }
        benchmarkScore = (1 / averageTime) * cpuCoreCount * 1000000;//Scales the score by the core count
    }

    /**
     * Linear search of the reflected fields by exact name.
     */
    private boolean hasField(Field[] fields, String field){
        for (Field value : fields) {
            if (value.getName().equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders one line of black text on a white strip as wide as the screen in its current
     * orientation, so the value appears as an image rather than as text. screenSize keeps the
     * longer side in x, so portrait uses y. Height and text size scale with density: at 2.75 the
     * strip is 50 px tall with 40 px text, drawn 4 px from the left.
     */
    private Bitmap createTextImage(String imageText, float density, boolean portrait){
        int imageWidth;
        if (portrait){
            imageWidth = screenSize.y;
        }else {
            imageWidth = screenSize.x;
        }
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, (int)((50 * density)/2.75), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setARGB(255,255,255,255);
        canvas.drawPaint(paint);
        paint.setARGB(255,0,0,0);
        float textSize = (int)((40 * density)/2.75);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(imageText, 4f, textSize, paint);
        return bitmap;
    }

    //Filter to only include filenames that match the CPU[digit] pattern.
    private static class CpuDirFilter implements FileFilter {
        public boolean accept(File pathname) {
            return Pattern.matches("cpu[0-9]+", pathname.getName());
        }
    }

    /**
     * Counts the entries under /sys/devices/system/cpu named cpu followed by digits; for example,
     * cpu0 to cpu7 give 8. Returns -1 when the directory cannot be listed or any error occurs.
     */
    private static int countCpuCores(){
        int cores = -1;
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuDirFilter());
            if (files != null) {
                cores = files.length;
            }
        } catch (Exception e) {}
        return cores;
    }

    /**
     * Infers the running API level from which public MediaFormat constants exist, starting from
     * 17. Each step needs all of its fields and returns at the first missing one, so the result is
     * the last level whose group and all earlier groups passed. It yields 17, 19, 21, 23, 24, 26,
     * or 28 to 34, and onCreate compares this with SDK_INT.
     */
    private void detectApiLevel(){
        Field[] fields = MediaFormat.class.getFields();
        apiFeatureLevel = 17;
        //Test the Media Format fields for the current Android OS version Supported Media Codecs.
        //Each OS version has different media codecs and settings that get added, which is why we test the fields to see what was added and was retained.
        if (hasField(fields, "KEY_MAX_HEIGHT")){
            apiFeatureLevel = 19;//Passed API19 test
            //Continue with some arbitrary fields that were added in that API level
            if (!hasField(fields, "KEY_CAPTURE_RATE") || !hasField(fields, "KEY_PROFILE")  || !hasField(fields, "MIMETYPE_AUDIO_AAC")){return;}
            apiFeatureLevel = 21;//Passed API21 test
            if (!hasField(fields, "KEY_LEVEL") || !hasField(fields, "MIMETYPE_AUDIO_EAC3")  || !hasField(fields, "KEY_OPERATING_RATE")){return;}
            apiFeatureLevel = 23;
            if (!hasField(fields, "COLOR_TRANSFER_SDR_VIDEO") || !hasField(fields, "KEY_PCM_ENCODING") || !hasField(fields, "COLOR_RANGE_FULL") || !hasField(fields, "COLOR_TRANSFER_SDR_VIDEO")){return;}
            apiFeatureLevel = 24;
            if (!hasField(fields, "KEY_LATENCY") || !hasField(fields, "MIMETYPE_AUDIO_SCRAMBLED") || !hasField(fields, "MIMETYPE_VIDEO_SCRAMBLED")){return;}
            apiFeatureLevel = 26;
            if (!hasField(fields, "KEY_GRID_COLUMNS") || !hasField(fields, "KEY_QUALITY") || !hasField(fields, "MIMETYPE_IMAGE_ANDROID_HEIC")  || !hasField(fields, "MIMETYPE_TEXT_SUBRIP")){return;}
            apiFeatureLevel = 28;
            if (!hasField(fields, "KEY_MAX_B_FRAMES") || !hasField(fields, "KEY_HDR10_PLUS_INFO") || !hasField(fields, "KEY_MAX_FPS_TO_ENCODER")  || !hasField(fields, "MIMETYPE_VIDEO_AV1")){return;}
            apiFeatureLevel = 29;
            if (!hasField(fields, "KEY_HARDWARE_AV_SYNC_ID") || !hasField(fields, "KEY_AAC_DRC_OUTPUT_LOUDNESS") || !hasField(fields, "KEY_CODECS_STRING") || !hasField(fields, "KEY_LOW_LATENCY")){return;}
            apiFeatureLevel = 30;
            if (!hasField(fields, "KEY_VIDEO_QP_MIN") || !hasField(fields, "KEY_ALLOW_FRAME_DROP") || !hasField(fields, "KEY_VIDEO_QP_B_MAX") || !hasField(fields, "KEY_VIDEO_QP_I_MAX") || !hasField(fields, "KEY_MPEGH_PROFILE_LEVEL_INDICATION") || !hasField(fields, "KEY_SLOW_MOTION_MARKERS")){return;}
            apiFeatureLevel = 31;
            if (!hasField(fields, "KEY_MAX_OUTPUT_CHANNEL_COUNT")){return;}
            apiFeatureLevel = 32;
            if (!hasField(fields, "MIMETYPE_AUDIO_AAC_HE_V2") || !hasField(fields, "KEY_CROP_LEFT") || !hasField(fields, "KEY_VIDEO_QP_AVERAGE") || !hasField(fields, "MIMETYPE_AUDIO_DTS") || !hasField(fields, "KEY_CROP_BOTTOM") || !hasField(fields, "KEY_VIDEO_ENCODING_STATISTICS_LEVEL")){return;}
            apiFeatureLevel = 33;
            if (!hasField(fields, "MIMETYPE_IMAGE_AVIF") || !hasField(fields, "LOG_SESSION_ID")){return;}
            apiFeatureLevel = 34;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs every quick check on the UI thread, adding items to fullResults and summaryResults in
     * display order. It sets the storage paths and cpuCoreCount used later by the background
     * tests. It registers the folder picker launcher here because registerForActivityResult has to
     * be called before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Configuration configuration = getResources().getConfiguration();
        // Font scales above 1.2 are capped at 1.2 by rewriting scaledDensity for this activity's
        // resources.
        if (configuration.fontScale > 1.2){
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            metrics.scaledDensity = metrics.density * 1.2f;
            this.getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
        boolean portrait = false;

        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            portrait = true;
        }

        resultList = findViewById(R.id.TestListView);
        resultList.setOnItemLongClickListener((parent, view, position, id) -> MainActivity.this.shareResultText(parent, view, position, id));

        DisplayManager displayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // The real size includes areas used by the system bars.
        display.getRealSize(screenSize);
        //Store the resolution with the longer side as x
        if (screenSize.y > screenSize.x){
            screenSize = swapPointAxes(screenSize);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The real metrics supply the density for the text images and the width used for the
        // banner size.
        display.getRealMetrics(displayMetrics);
        Log.i(logTag, "Screen Resolution: X=" + screenSize.x + " Y=" + screenSize.y);

        // Failures in ad setup are ignored, so the tests still run. The banner width in dp is the
        // width in pixels divided by the density.
        try {
            MobileAds.initialize(MainActivity.this);
            AdRequest adRequest = new AdRequest.Builder().build();
            FrameLayout adContainerView = findViewById(R.id.adView);
            adView = new AdView(MainActivity.this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adContainerView.addView(adView);
            final AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, (int) (displayMetrics.widthPixels / displayMetrics.density));
            // Set the adaptive ad size on the ad view.
            adView.setAdSize(adSize);
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        } catch (Exception e) {

        }

        //Add the Introduction to the top
        TestItem introduction = new TestItem("Introduction", "Fake Device Test reports the real/true specifications of devices. It was developed because of the nonexistence of other apps that could accurately identify true specs on fake devices. By exposing fake devices, we hope to reduce or eliminate this fraud, and protect people from it.\nTo also prevent fraud from fake SD card sales, we have included the (Full External SD Card Test), which detects fake or defective SD cards. The Full SD Tests are 50% more thorough and accurate than other SD Card testing apps, because we verify that every storage bit can be both set and cleared.\nTranslation of the test results is possible by either long pressing on the text of a single test result, or by using the (Send All Text To:) option in the options menu, and sending the text to a Translator app. This should work with the Google or Microsoft translator apps on the play store.\nWarning: Newer fake devices are now widely using text manipulation to hide their true specs, so text results viewed with a translator app will likely have the results manipulated. The results that are displayed directly with FDT are protected from manipulation, and should be referenced as the true results. The text results can also be sent as an Email or message to another device that is not compromised/fake, and should show up correctly.\n\nFake Device Test Version: 5.0.168\n", null);
        fullResults.add(introduction);

        //Screen Resolution Check
        String screenSizeText = screenSize.x + "x" + screenSize.y;
        screenResult = new TestItem("Device Screen Resolution Test", null, null);
        String screenResolutionText = "Real Device Screen Resolution: " + screenSizeText;
        screenResult.image = createTextImage(screenResolutionText, displayMetrics.scaledDensity, portrait);
        screenResult.footer = screenResolutionText;
        screenResult.secondaryText = "Screen Resolution Reported By This Device:";
        screenResult.tertiaryText = screenSizeText;

        // The summary copy shares the same image. The full item gets its trailing newline only
        // after the copy has taken tertiaryText.
        TestItem summaryScreenResult = new TestItem(screenResult.title, null, null);
        summaryScreenResult.secondaryText = screenResult.secondaryText;
        summaryScreenResult.image = screenResult.image;
        summaryScreenResult.footer = screenResolutionText;
        summaryScreenResult.tertiaryText = screenResult.tertiaryText;
        summaryResults.add(summaryScreenResult);
        screenResult.tertiaryText += "\n";
        fullResults.add(screenResult);

        //Android Version Check
        String deviceInfo = "Device Manufacturer: " + Build.MANUFACTURER + "\n";
        deviceInfo += "Device Model: " + Build.MODEL + "\n";
        deviceInfo += "API Level: " + Build.VERSION.SDK_INT;
        String osVersionCheckResult, osVersionCheckStatus = "FAILED";
        String currentAndroidVersion = Build.VERSION.RELEASE;
        String osVersionText = "OS Reported Android Version: " + currentAndroidVersion;
        detectApiLevel();
        int apiLevel = Build.VERSION.SDK_INT;
        String realAndroidVersion = null;
        // A SDK_INT equal to CUR_DEVELOPMENT (10000) is itself treated as a failed check.
        if (apiLevel != Build.VERSION_CODES.CUR_DEVELOPMENT) {
            // Levels with no entry in androidVersions are reported as an invalid version.
            if (apiLevel < androidVersions.length) {
                // Only the shorter of the two lengths is compared. For API 32 the entry is 12.1,
                // so a reported 12 matches on its two characters, and a reported 4.4.2 at API 19
                // matches 4.4.
                int length = Math.min(currentAndroidVersion.length(), androidVersions[apiLevel].length());
                if (currentAndroidVersion.startsWith(androidVersions[apiLevel].substring(0,length))) {
                    osVersionCheckStatus = "PASSED";
                    osVersionCheckResult = "Android Version Check: " + osVersionCheckStatus+"\n";
                    osVersionCheckResult += "API Level Feature Test: ";
                    // From API 28 up, any shortfall of the feature level fails. Below that, one
                    // level of difference is tolerated, and levels under 21 never fail this part.
                    // For example, SDK_INT 33 with a feature level of 29 fails and names the real
                    // version from androidVersions[29].
                    if (apiLevel >= 28){
                        int apiLevelDifference = (apiLevel - apiFeatureLevel);
                        if (apiLevelDifference > 0){
                            fakeDetected = true;
                            osVersionCheckStatus = "FAILED";
                            osVersionCheckResult += osVersionCheckStatus + "\n\n";
                            osVersionCheckResult += "The API Feature Test found missing features for the Device Reported API level.\n";
                            osVersionCheckResult += "The Real API level is: " + apiFeatureLevel + "\n";
                            try {
                                // A release name with a dot is cut to its major number, so 5.0
                                // becomes 5.x; names without a dot are used as they are.
                                if (androidVersions[apiFeatureLevel].contains(".")){
                                    realAndroidVersion = androidVersions[apiFeatureLevel].split("\\.")[0] + ".x";
                                }else {
                                    realAndroidVersion = androidVersions[apiFeatureLevel];
                                }
                            } catch (Exception ignored) {}

                            if (realAndroidVersion != null) {
                                osVersionCheckResult += "The Real Android OS Version is: " + realAndroidVersion;
                            }
                        } else {
                            osVersionCheckStatus = "PASSED";
                            osVersionCheckResult += osVersionCheckStatus+"\n\n";
                            osVersionCheckResult += "The OS Reported Android Version and API Level are Correct.";
                        }
                    }else {
                        int apiLevelDifference = (apiLevel - apiFeatureLevel);
                        if (apiLevelDifference > 1 && apiLevel >= 21){
                            fakeDetected = true;
                            osVersionCheckStatus = "FAILED";
                            osVersionCheckResult += osVersionCheckStatus + "\n\n";
                            osVersionCheckResult += "The API Feature Test found missing features for the Device Reported API level.\n";
                            osVersionCheckResult += "Highest API level passing Feature Tests: " + apiFeatureLevel + "\n";
                            try {
                                if (androidVersions[apiFeatureLevel].contains(".")){
                                    realAndroidVersion = androidVersions[apiFeatureLevel].split("\\.")[0] + ".x";
                                }else {
                                    realAndroidVersion = androidVersions[apiFeatureLevel];
                                }
                            } catch (Exception ignored) {}
                            if (realAndroidVersion != null) {
                                osVersionCheckResult += "The Real Android OS Version at this API level is: " + realAndroidVersion;
                            }
                        } else {
                            osVersionCheckStatus = "PASSED";
                            osVersionCheckResult += osVersionCheckStatus+"\n\n";
                            osVersionCheckResult += "The OS Reported Android Version and API Level Appear Correct.";
                        }
                    }
                } else {
                    //FAILED, THE VERSIONS CHECKED DON'T MATCH
                    fakeDetected = true;
                    // The status still holds FAILED from its declaration in this branch.
                    osVersionCheckResult = "Android Version Check: " + osVersionCheckStatus+"\n\n";
                    osVersionCheckResult += "The Real API level is: " + apiFeatureLevel + "\n";
                    try {
                        if (androidVersions[apiFeatureLevel].contains(".")){
                            realAndroidVersion = androidVersions[apiFeatureLevel].split("\\.")[0] + ".x";
                        }else {
                            realAndroidVersion = androidVersions[apiFeatureLevel];
                        }
                    } catch (Exception ignored) {}
                   if (realAndroidVersion != null) {
                        osVersionCheckResult += "The Real Android OS Version is: " + realAndroidVersion;
                   }
                }
            } else {//FAILED, THE REPORTED API NUMBER GOES BEYOND WHAT WE CURRENTLY HAVE STORED VALUES FOR
                fakeDetected = true;
                osVersionCheckResult = "Android Version Check: " + osVersionCheckStatus + "\n\n";
                osVersionCheckResult += "This Device is reporting an Invalid Android Version: " + apiLevel;
            }
        } else {//FAILED, THE "CURRENT DEVELOPMENT" IS MARKED IN THE API VARIABLE
            //NEW ANDROID DEVICES SHOULD NEVER NORMALLY HAVE A CURRENT DEVELOPMENT PROFILE MARKED
            fakeDetected = true;
            osVersionCheckStatus = "FAILED";
            osVersionCheckResult = "Android Version Check: " + osVersionCheckStatus + "\n\n";
            osVersionCheckResult += "The Android Version is being reported as (Currently Under Development). New purchased devices should Never have an Android Version marked in this manner, and are likely faked.";
        }
        TestItem androidVersionTest = new TestItem("Android Operating System Check", deviceInfo, null);
        //Add a Clone to the Summary txt
        TestItem summaryAndroidVersionTest = new TestItem(androidVersionTest.title, deviceInfo, null);
        summaryAndroidVersionTest.secondaryText = "Android Version Displayed By This Device: " + Build.VERSION.RELEASE + "\n";
        summaryAndroidVersionTest.tertiaryText = osVersionCheckResult;

        androidVersionTest.secondaryText = summaryAndroidVersionTest.secondaryText;
        androidVersionTest.tertiaryText = osVersionCheckResult + "\n";
        androidVersionTest.image = createTextImage(osVersionText, displayMetrics.scaledDensity, portrait);
        androidVersionTest.footer = osVersionText;
        // Highlighting follows from the word FAILED appearing in the check text, and the summary
        // copy takes the same flag.
        androidVersionTest.highlighted = androidVersionTest.tertiaryText.contains("FAILED");
        fullResults.add(androidVersionTest);
        summaryAndroidVersionTest.highlighted = androidVersionTest.highlighted;
        summaryAndroidVersionTest.image = androidVersionTest.image;
        summaryAndroidVersionTest.footer = osVersionText;
        summaryResults.add(summaryAndroidVersionTest);
        Log.i(logTag, "Android Version Result: Version: " + summaryAndroidVersionTest.secondaryText + "\n"+androidVersionTest.tertiaryText);

        //Internal Storage Test
        internalStorageResult = new TestItem("Internal Storage Space Verification Test", "Waiting For Testing...", (view) -> MainActivity.this.onInternalTestClick(view));
        //External SD Tests
        externalSdResult = new TestItem("External SD Test", "Waiting For Testing...", v -> MainActivity.this.onExternalTestClick(v));
        internalSpaceResult = new TestItem("Internal Storage Space Verification Test", "", null);
        fullResults.add(internalStorageResult);
        fullResults.add(externalSdResult);
        summaryResults.add(internalSpaceResult);

        File[] dirs = null;
        try {
            // Retries getExternalFilesDirs up to 50 times until its first entry is non-null, and
            // dirs keeps the last array returned. If internalStoragePath was already set, the loop
            // breaks at once and dirs stays null. That skips the volume-based SD detection below.
            for (int i = 0; i < 50; i++){
                if (internalStoragePath != null) {
                    if (internalStoragePath.length() < 2){
                        dirs =  ContextCompat.getExternalFilesDirs(MainActivity.this, null);
                        if (dirs.length > 0) {
                            File storagePath = dirs[0];
                            if(storagePath != null){
                                internalStoragePath = storagePath.getAbsolutePath();
                            }
                        }
                    }else {
                        break;
                    }
                }
            }
            if (internalStoragePath == null || internalStoragePath.length() < 2) {
                //Unable to detect any storage
                internalStorageResult.result = "Error: Internal Storage Not Found, storage access on this device is not operating normally or properly.";
                externalSdResult.result = "Error: Storage access on this device is not working normally.";
            } else{
                if (dirs != null) {

                    // The second entry of getExternalFilesDirs is the app directory on a secondary
                    // volume, and it is taken as the SD card path.
                    if (dirs.length > 1) {
                        File sdPath = dirs[1];
                        if (sdPath != null) {
                            externalSdPath = sdPath.getAbsolutePath();
                        }
                    }
                    //Try and detect an Android 7.0+ SD Card through the Storage Volumes
                    boolean tryLoop = (externalSdPath.length() < 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && apiFeatureLevel >= Build.VERSION_CODES.N);
                    if (tryLoop) {
                        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                        List<StorageVolume> volumes = storageManager.getStorageVolumes();
                        if (volumes.size() > dirs.length) {//This could be an External SD, but it hasn't been formatted as a SD, OR it wasn't returned earlier when searching for external storage
                                //Check if the Storage Volume is inserted to confirm
                                if (volumes.size() > 1) {
                                    for (StorageVolume volume : volumes) {
                                        if (volume.getState().equals("mounted")) {
                                            File externalFile = null;
                                            try {
                                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && apiFeatureLevel > Build.VERSION_CODES.Q) {
                                                    externalFile = volume.getDirectory();
                                                }
                                                if (externalFile != null && (!volume.isPrimary())) {
                                                    externalSdPath = "NC";
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                }
                        }
                    }
                }

                try {
                    if (externalSdPath.length() < 2) {
                        // The top-level directory of the internal path, e.g. /storage for
                        // /storage/emulated/0/..., is scanned for writable folders named sdcard1
                        // or extsdcard. One of them counts as the SD card only if a TestFolder can
                        // be created inside it, and the probe folder is removed either way.
                        String internalPath = "/" + internalStoragePath.split("/")[1];
                        File rootDir = new File(internalPath);
                        for (File file : rootDir.listFiles()) {
                            //Search the filesystem root for sd card files
                            if (file.canWrite() && file.isDirectory()) {
                                if (file.getName().equalsIgnoreCase("sdcard1") || file.getName().equalsIgnoreCase("extsdcard")) {
                                    //If a test folder can be created take it as the external or portable sd card.
                                    File test = new File(file.getAbsolutePath() + "/" + "TestFolder");
                                    if (test.mkdirs() && test.exists()) {
                                        externalSdPath = file.getAbsolutePath();
                                        test.delete();
                                        break;
                                    } else {
                                        test.delete();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {}

            }
        } catch (Exception e) {
            internalStorageResult.result = "Error: Can't Access Storage: " + e.toString();
        }

        //CPU Tests
        String cpuInfo = "";
        cpuCoreCount = countCpuCores();
        if (cpuCoreCount > 0) {
            cpuInfo = "Linux System CPU Core Count:  " + cpuCoreCount + " Cores\n";
        } else {
            cpuInfo = "Linux System CPU Core Count:  " + "Blocked or Unavailable on this device\n";
        }
        boolean bit64 = false;
        cpuInfo += "Processor is: ";
        // 64 Bit is shown only when SDK_INT and the feature level are both at least 21 and the
        // device lists a 64-bit ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && apiFeatureLevel >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                bit64 = true;
            }
        }
        if (bit64) {
            cpuInfo += "64 Bit";
        } else {
            cpuInfo += "32 Bit";
        }
        // The summary keeps only the core count and bitness, taken before the details are
        // appended.
        String cpuSummary = cpuInfo;
        cpuInfo += "\n\n";

        File file = new File("/proc/cpuinfo");
        String processorName = null;
        String verifyText = "";

        // A missing file and an unreadable file get different messages.
        if (file.exists() == false) {
            cpuInfo += "CPU Info Details:\n\nAccess to this information is not available on this device.\n";

        } else if (file.canRead() == false) {
            cpuInfo += "CPU Info Details:\n\nAccess to this information is being blocked on this device.\n";

        } else {
            try {
                Reader reader = new FileReader(file);
                // The buffer starts at 10000 characters and doubles whenever it is full, as read
                // then returns 0 and not -1. flip switches it from filling to reading.
                CharBuffer data = CharBuffer.allocate(10000);
                while (reader.read(data) != -1) {
                    if (!data.hasRemaining()) data = CharBuffer.allocate(data.capacity() * 2).put(data.flip());
                }
                data.flip();
                reader.close();
                String cpuData = data.toString();
                String[] lines = cpuData.split("\n");
                //Get the CPU Processor model
                for (int i = lines.length -1; i > 1; i--) {
                    if (lines[i].contains("Hardware\t:")){
                        processorName = lines[i].replace("Hardware\t:","").trim();
                        break;
                    } else if (lines[i].contains("model name\t:")){
                        processorName = lines[i].replace("model name\t:","").trim();
                        break;
                    }
                }
                // After flip, length is the number of characters read, so more than four counts as
                // usable data and enables the look-up hint.
                if (data.length() > 4) {
                    //Found info
                    cpuInfo += "CPU Info Details:\n" + cpuData;
                    verifyText = "\nFor further verification, use the button below to look up the the CPU/SoC specs on the internet and verify that the number of cores that the CPU/SoC should have, matches the (CPU Core Count) that is stated on the first line of this test. If that doesn't match, the CPU/SoC information has been faked on this device.\n";
                }
            } catch (Exception e) {
                // A permission error gets the blocked message; any other error is reported to
                // Crashlytics and leaves the details out.
                if (e.toString().contains("Permission")) {
                    cpuInfo += "CPU Info Details:\n\nAccess to this information is being blocked on this device.\n";
                }else{
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }


        TestItem summaryCpuInfoResult = new TestItem("Linux Kernel CPU Information", cpuSummary, null);
        // A final copy of the name, for the button lambda to capture.
        final String cpuName = processorName;
        cpuInfoResult = new TestItem("Linux Kernel CPU Information", cpuInfo, (v) -> MainActivity.this.searchCpuSpecs(cpuName,v));

        if (processorName != null && processorName.length() > 2) {
            cpuInfoResult.buttonText = "Look up CPU/SoC specs on the internet";
            cpuInfoResult.image = createTextImage("CPU/SoC Found: "+processorName, displayMetrics.scaledDensity, portrait);
            cpuInfoResult.secondaryText = verifyText;

            summaryCpuInfoResult.secondaryText = "Device Showing: " + processorName;
            summaryCpuInfoResult.image = cpuInfoResult.image;
        }
        fullResults.add(cpuInfoResult);
        summaryResults.add(summaryCpuInfoResult);
        Log.i(logTag, "CPU Summary: " + summaryCpuInfoResult.result);

        cpuBenchmarkResult = new TestItem("CPU Core Performance Test",
                "This test uses increasing numbers of threads to reflect the performance per CPU core. CPUs may have cores that perform at different levels, and this test is useful to reflect this. This test also calculates a benchmark score which is based on the CPU's total performance when using all of its cores. The benchmark score can be used for performance comparisons with other CPUs. To get the most accurate and consistent results, stop any background apps with high CPU usage (media players for instance) before running this test, and do not interact with the device during the test.\n\nThis test may take a few minutes to complete.\n",
                (v) -> MainActivity.this.onCpuTestClick(v));
        fullResults.add(cpuBenchmarkResult);

        // Get RAM Info
        memoryStats = new MemoryInfoReader(getApplicationContext());
        long ramTotal = -1L, lowMemTotal = -1L;
        String displayRam = "";
        String meminfoData= "";
        file = new File("/proc/meminfo");

        if (file.canRead()) {
            try {
                Reader reader = new FileReader(file);
                CharBuffer data = CharBuffer.allocate(10000);
                while (reader.read(data) != -1) {
                    if (!data.hasRemaining()) data = CharBuffer.allocate(data.capacity() * 2).put(data.flip());
                }
                data.flip();
                meminfoData = data.toString();
                reader.close();
                // After splitting a line such as MemTotal followed by spaces, a number and kB on
                // single spaces, the second-to-last token is the value in kB. Only MemTotal and
                // LowTotal are read. A value that fails parseLong ends the parsing silently,
                // keeping whatever was read before it.
                String[] lines = meminfoData.split("\\n");
                for (String line : lines) {
                    String test = line.toLowerCase(Locale.US);
                    if (test.startsWith("memtotal")){
                        String[] values = line.split(" ");
                        if (values.length > 2) {
                            if(values[values.length - 2] != null) {
                                ramTotal = Long.parseLong(values[values.length - 2]);
                            }
                        }
                    } else if (test.startsWith("lowtotal")){
                        String[] values = line.split(" ");
                        if (values.length > 2) {
                            if(values[values.length - 2] != null) {
                                lowMemTotal = Long.parseLong(values[values.length - 2]);
                            }
                        }
                    }
                }
                // On a 32-bit device, a LowTotal above 900,000 kB triggers the alert, with
                // MemTotal minus LowTotal rounded to whole GB as the estimate. For example,
                // 3,000,000 and 2,000,000 kB give (1,000,000 + 500,000) / 1,000,000 = 1.5, shown
                // as 2 GB.
                if (lowMemTotal > 900000 && (!bit64)){
                    //huge number, something has been faked on a 32 bit device.
                    int longmemsize = (int) Math.round((ramTotal - lowMemTotal + 500000) / 1000000f);//Try and get the correct amount
                    displayRam = "Alert: Some invalid values were detected in MemInfo and MemTotal is most likely not accurate.\nThis Device's RAM amount is more likely around:  "+longmemsize+" GB\n\n";
                }
                // A 32-bit device whose OS reports more than 4 GiB (4,294,967,296 bytes) gets a
                // different alert, which replaces the one above.
                if (bit64 == false){
                    if (memoryStats.totalMemory > 4294967296L){
                        displayRam = "Alert: The amount of RAM this device is reporting is being faked. The true amount of RAM is likely less than 4GB.\n\n";
                    }
                }
            } catch (Exception e) {
            }

        }
        String osMemoryStats = "Android OS reported Total Memory: " + formatBytes(memoryStats.totalMemory) + "\nAndroid OS reported Free Memory: " + formatBytes(memoryStats.availableMemory) +"\n\n";
        String kernelRamInfo;
        if (meminfoData.length() > 4){
            kernelRamInfo = "Linux Kernel RAM Information:\nNote: MemTotal should equal the amount of RAM the device was sold with, minus some overhead (typically around 100-500 MB).\n\n"+displayRam+meminfoData;
        } else {
            kernelRamInfo = "Unable to retrieve the Linux Kernel Ram Information.\n\n";
        }
        TestItem ramResult = new TestItem("RAM Information", osMemoryStats + kernelRamInfo, null);
        TestItem summaryRamResult = new TestItem(ramResult.title, osMemoryStats, null);
        //Summary should be shorter
        if (displayRam.length() > 2) {
            ramResult.highlighted = true;
            fakeDetected = true;
            summaryRamResult.secondaryText = displayRam;
        }else{
            ramResult.highlighted = false;
        }
        summaryRamResult.highlighted = ramResult.highlighted;
        fullResults.add(ramResult);
        // MemTotal is in kB, so multiplying by 1024 gives bytes for formatBytes. Without a
        // MemTotal, the alert text is appended instead.
        summaryRamResult.result += ((ramTotal > 1) ? "Linux Kernal Reported Total Memory: " + formatBytes(ramTotal * 1024) : "\n\n"+displayRam);
        summaryResults.add(summaryRamResult);
        Log.i(logTag, "RAM Info: " + osMemoryStats+"  "+displayRam);

        String deviceBrand;
        //Show the Summary first on devices from these manufacturers
        for (String brand : fakeManufacturers){
            deviceBrand = brand.toLowerCase();
            if (Build.MANUFACTURER.toLowerCase().startsWith(deviceBrand)){
                fakeManufacturer = true;
            }
        }
        showSummary = this.fakeManufacturer;
        postRefresh(0);
        // The callback stored here handles the folder picker that requestScreenshotFolder launches
        // later.
        folderPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), folderPickedCallback);
    }

    /**
     * Item ids 1 to 6 are the cases handled in onOptionsItemSelected. The items start hidden, and
     * runStorageTests shows them when it ends. The storage tests start here, after the items
     * exist, so that later update finds them, and only while statusMessage is still empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        screenshotMenu = menu.add(0, 1, 0, "Take Screenshot");
        screenshotMenu.setIcon(R.drawable.ic_menu_camera);
        screenshotMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        externalSdMenu = menu.add(0, 2, 0, "External SD Full Memory Test");
        internalMenu = menu.add(0,3,0,"Internal Storage Full Memory Test");
        cpuMenu = menu.add(0, 4, 0, "CPU Core Performance Test");
        sendMenu = menu.add(0, 5, 0, "Send All Text To:");
        summaryMenu = menu.add(0, 6, 0, ((showSummary) ? "Show Full Information" : "Show Summary"));
        postMenuUpdate(false); //Hide while the Initial Tests are running.
        //Start The Internal Storage Test
        if (statusMessage.length() < 2){
            startStorageTests();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops a running full memory test through FullSDTest's static flags and waits for its
        // thread. It flags a running storage test through testCancelled without waiting, then ends
        // the whole process.
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        if (FullSDTest.testThread != null){
            FullSDTest.testStopped = true;
            FullSDTest.uiHidden = true;
            //Wait for the test thread to finish
            if (FullSDTest.testThread.isAlive()) {
                try {
                    FullSDTest.testThread.join();
                } catch (Exception ex) {
                }
            }
        }
        if (storageThread != null){
            if (storageThread.isAlive()){
                testCancelled = true;
            }
        }
        System.exit(0);//Close App immediately, don't leave in background
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 1:
                // Repeated taps are dropped until the current screenshot attempt ends.
                if (screenshotPending == false){
                    screenshotPending = true;
                    try{
                        //Screenshot
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && apiFeatureLevel >= Build.VERSION_CODES.LOLLIPOP) {
                            requestScreenshot();
                        }else{
                            File backupFile;
                            File screenshotFolder =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                            screenshotFolder.mkdirs();
                            if (screenshotFolder.exists() && screenshotFolder.canWrite()){
                                String filePath = screenshotFolder.getAbsolutePath()+"/Fake Device Test Screenshot 1.png";
                                backupFile = new File(filePath);
                                int idx = 1;
                                while (backupFile.exists()) {
                                    idx++;
                                    // The number after the last space is replaced: Screenshot
                                    // 1.png becomes Screenshot 2.png, then 3, until an unused name
                                    // is found.
                                    String newfilename = filePath.substring(0, filePath.lastIndexOf(" ")+1) + idx + ".png";
                                    backupFile = new File(newfilename);
                                }
                                DocumentFile file =  DocumentFile.fromFile(backupFile);
                                saveScreenshot(file);
                            }
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        showScreenshotResult("Screenshot failed.\n\n"+"Failure reason:\n"+e.toString()+"\n",null);
                    }
                }
                break;
            case 2: //External SD Test
                openFullSdTest(true);
                break;
            case 3:
                openFullSdTest(false);//Internal Storage Test
                break;
            case 4:
                // Switches to the full list so the benchmark item is on screen before the test
                // starts.
                showSummary = false;
                postRefresh(fullResults.indexOf(cpuBenchmarkResult)); //Should update with testing message
                startCpuTest();
                break;
            case 5:
                Intent sendToIntent = new Intent();
                sendToIntent.setAction(Intent.ACTION_SEND);
                sendToIntent.setType("text/plain");
                String sendAllText = "";
                // Joins every item of the list on screen in the same layout as shareResultText,
                // with blank lines between items.
                for (Iterator iterator = ((showSummary) ? summaryResults.iterator() : fullResults.iterator()); iterator.hasNext(); ){
                    TestItem testItem = (TestItem)iterator.next();
                    sendAllText += testItem.title +"\n"+ "\n";
                    sendAllText += (testItem.result == null ? "" : testItem.result);
                    sendAllText += (testItem.footer == null ? "" : "\n" + testItem.footer);
                    sendAllText += (testItem.secondaryText == null ? "" : "\n" + testItem.secondaryText);
                    sendAllText += (testItem.tertiaryText == null ? "" : "\n" + testItem.tertiaryText);
                    sendAllText += "\n\n\n\n";
                }
                sendToIntent.putExtra(Intent.EXTRA_TEXT,sendAllText);
                try {
                    startActivity(Intent.createChooser(sendToIntent, "Send Text To:"));
                } catch (Exception e) {}
                break;
            case 6:
                // The title follows here: the action bar's overflow opens without calling
                // onPrepareOptionsMenu.
                showSummary = !showSummary;
                summaryMenu.setTitle(showSummary ? "Show Full Information" : "Show Summary");
                postRefresh(0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Pauses the banner along with the activity; onResume resumes it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the summary entry's title in step with showSummary whenever the menu is prepared.
        // summaryMenu is assigned in onCreateOptionsMenu, which runs first.
        summaryMenu.setTitle(showSummary ? "Show Full Information" : "Show Summary");
        return true;
    }

    @Override
    protected void onResume()
    {
        //Resume of the AdView.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
