/*
 * Tests the free space of either the external SD card or internal storage by filling it with files
 * of a repeating byte pattern, reading them back, then overwriting them with the bit-inverted
 * pattern and reading them back again. onCreate starts a background preparation that builds the
 * patterns and sizes the test, then reveals the start button; a confirm dialog leads to startTest,
 * which takes a wake lock, starts a compare HandlerThread and runs runTest on its own thread.
 * runTest and the UI thread share the counter, speed and status fields; the UI reads them only in
 * updateStats, which postUpdate schedules on the main looper. The static testStopped and uiHidden
 * flags end the test loops and suppress UI posts. A menu offers a screenshot, saved through a
 * picked document tree or the public Pictures folder, and sharing of the result text.
 */
package mark.fakedevicetest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FullSDTest extends AppCompatActivity {
	/**
	 * Every write and read moves exactly one chunk of 512,000 bytes, and testSize and every file
	 * size are rounded down to whole chunks, so files always end on a chunk boundary.
	 */
	private final int chunkSize = 512000;
	/**
	 * Caps one test file at 2000 chunks, so file lengths and per-file byte counters fit in int.
	 */
	private final int maxTestBytes = 1024000000;
	private AdView adView;
	private Button startButton;
	/**
	 * Holds the RandomAccessFile of each file created in the pass 1 fill, in creation order; the
	 * handles stay open through all four phases and are closed in runTest's finally block.
	 */
	ArrayList openFiles = new ArrayList<>();
	private Handler uiHandler;
	private File storageDir;
	/**
	 * writePattern repeats the bytes 0 to 255, and invertedPattern holds each of those bytes XOR
	 * 0xFF, so across the two passes every bit of the tested space is both set and cleared.
	 */
	private byte[] writePattern, invertedPattern;
	/**
	 * Speeds are in MB/s with MB = 1,000,000: bytes divided by nanoseconds, times 1000.
	 */
	private float currentWriteSpeed = 0, averageWriteSpeed = 0, currentReadSpeed = 0, averageReadSpeed = 0;
	private TextView detailsText, progressText, resultsText, resultsTitle;
	/**
	 * Incremented under mismatchLock, because both the compare thread and the test thread can
	 * count a mismatch at the same moment and a volatile ++ is not atomic.
	 */
	private volatile int mismatchCount = 0;
	/**
	 * totalBytesDone adds up bytes across both writes and both verifies, so the whole job is 4 *
	 * testSize; reportedFreeBytes is the OS usable-space figure that checkFakeCapacity compares
	 * against.
	 */
	private long bytesWritten = 0, bytesVerified = 0, testSize, reservedBytes, totalBytesDone, reportedFreeBytes;
	private String storageName, reportText = "", statusText = "", errorLog = "";
	private String testDirPath = "";
	private int progressPercent = 0;
	private int errorCount = 0;
	/**
	 * True while no compare job is outstanding; it is cleared when the first chunk of a verify
	 * phase is posted to the compare thread and set again by checkChunk when that job ends.
	 * runTest's finally block polls it.
	 */
	private volatile boolean firstChunkPending = true;
	private Handler compareHandler;
	private HandlerThread compareThread;
	private PowerManager.WakeLock wakeLock;
	private ChoiceDialogFragment startDialog;
	boolean fakeCapacityFound = false;
	/**
	 * -1 means no early stop; it is set to a byte count only when mismatches pass the early-stop
	 * threshold during the pass 1 verify.
	 */
	private long verifiedBeforeFault = 0;
	final Object mismatchLock = new Object();
	private ProgressBar progressBar;
	private MenuItem screenshotItem, sendItem;
	MessageDialogFragment folderDialog, storageDialog;
	private MessageDialogFragment screenshotDialog;
	private ActivityResultLauncher<Intent> folderPicker;
	private Uri folderUri;
	private boolean screenshotBusy = false;
	/**
	 * These static flags outlive any single activity instance: testStopped ends every test loop at
	 * its next chunk, and uiHidden keeps postUpdate and the final results off the screen.
	 */
	static volatile boolean testStopped = true;
	static Thread testThread;
	static volatile boolean uiHidden = false;
	/**
	 * Set only for the external SD test, when total space exceeds the tested amount by more than
	 * 100,000,000 bytes.
	 */
	private boolean storageNotEmpty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullsdtest);
		Configuration config = this.getResources().getConfiguration();
		// The static flags are reset here because a previous instance may have left them set.
		uiHidden = false;
		testStopped = true;
		uiHandler = new Handler(Looper.getMainLooper());
		try {
			MobileAds.initialize(this);
			ViewGroup adContainerView = findViewById(R.id.adView2);
			adView = new AdView(this);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adContainerView.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			// The adaptive banner needs the width in dp, so the real pixel width is divided by
			// density; 1080 px at density 3 gives 360.
			DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
			DisplayMetrics metrics = new DisplayMetrics();
			display.getRealMetrics(metrics);
			float widthPixels = metrics.widthPixels;
			float density = metrics.density;
			int adWidth = (int) (widthPixels / density);
			AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
			adView.setAdSize(adSize);
			adView.loadAd(adRequest);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		startButton = findViewById(R.id.SDTestButton);
		// Hidden until prepareTest has computed testSize and posts showStartButton.
		startButton.setVisibility(View.INVISIBLE);
		detailsText = findViewById(R.id.SDTestDetails);
		progressText = findViewById(R.id.SDprogressText);
		progressBar = findViewById(R.id.SDprogressBar);
		resultsTitle = findViewById(R.id.SDTestResultsTitle);
		resultsTitle.setText("");
		resultsText = findViewById(R.id.SDTestResultsText);
		resultsText.setText("");
		progressBar.setProgress(0);

		// MainActivity.showFullSdTest selects both the display name and the directory the test
		// files go into.
		storageName = MainActivity.showFullSdTest ? "External SD" : "Internal Storage";
		reportText = "Testing the " + storageName + ":\n";
		testDirPath = MainActivity.showFullSdTest ? MainActivity.externalSdPath : MainActivity.internalStoragePath;
		// Preparation deletes old test files and queries disk space, so it runs off the main
		// thread.
		startPrepThread();
		postUpdate();
		// The launcher is registered during onCreate because AndroidX requires registration before
		// the activity reaches the STARTED state.
		folderPicker = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), folderCallback);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// abortTest only raises the flags; a running test thread sees them at its next chunk, then
		// closes and deletes its files on its own.
		abortTest();
		if (adView != null) adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adView != null) adView.resume();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// While a test runs, back asks for confirmation, because stopping discards all progress.
		if (!testStopped) {
			confirmStopTest(); // ask user before stopping
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 5 are the values matched in onOptionsItemSelected.
		screenshotItem = menu.add(0, 1, 0, "Take Screenshot");
		screenshotItem.setIcon(R.drawable.ic_menu_camera);
		screenshotItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sendItem = menu.add(0, 5, 4, "Send Test Results Text To:");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// screenshotBusy blocks overlapping screenshots; it is cleared when the result
				// dialog is dismissed, when the folder picker is cancelled or fails, or when the
				// dialog cannot be shown.
				if (!screenshotBusy) {
					screenshotBusy = true;
					try {
						// Before Lollipop the PNG goes straight into the public Pictures folder;
						// later versions go through the Storage Access Framework in
						// takeScreenshot.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
							pictures.mkdirs();
							if (pictures.exists() && pictures.canWrite()) {
								String filePath = pictures.getAbsolutePath() + "/Fake Device Test Screenshot 1.png";
								int index = 1;
								File screenshotFile = new File(filePath);
								while (screenshotFile.exists()) {
									index++;
									// Replaces everything after the last space with the next
									// index, so "...Screenshot 1.png" becomes "...Screenshot
									// 2.png" until an unused name is found.
									filePath = filePath.substring(0, filePath.lastIndexOf(" ") + 1) + index + ".png";
									screenshotFile = new File(filePath);
								}
								saveScreenshot(DocumentFile.fromFile(screenshotFile));
							} else {
								throw new FileNotFoundException(pictures.getAbsolutePath());
							}
						} else {
							takeScreenshot();
						}
					} catch (Exception e) {
						showScreenshotResult("Screenshot failed.\n\nFailure reason:\n" + e.toString() + "\n", null);
					}
				}
				break;
			case 5:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The shared text is the four visible text blocks in screen order, separated by
				// blank lines.
				intent.putExtra(Intent.EXTRA_TEXT, detailsText.getText() + "\n\n" + progressText.getText() + "\n\n" + resultsTitle.getText() + "\n\n" + resultsText.getText());
				try {
					Intent sendIntent = Intent.createChooser(intent, "Send Text To:");
					startActivity(sendIntent);
				} catch (Exception ex) {
				}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs from the prompt dialog's listener; the picked tree comes back through folderCallback,
	 * and a launch failure shows an error and releases screenshotBusy.
	 */
	private void requestFolderPermission() {
		folderDialog.dismiss();
		Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		try {
			folderPicker.launch(tree);
		} catch (Exception ex) {
			screenshotBusy = false;
			folderDialog = MessageDialogFragment.newInstance("Folder Selection Error", "Scoped Storage is not working properly on this device. This may be due to a non-standard or modified Android OS. You can also try pressing the (power and volume down) buttons at the same time to take a screenshot.\n", "Ok", false, new MessageDialogFragment.CancelListener() {
				@Override
				public void onCancel() {
					folderDialog.dismiss();
				}
			});
			folderDialog.setCancelable(false);
			folderDialog.show(getSupportFragmentManager(), "GetScreenshotFolderError");
		}
	}

	/**
	 * On success the tree Uri is kept in folderUri, so later screenshots skip the picker; any
	 * failure to resolve the tree or create the file shows one generic failure message.
	 */
	private final ActivityResultCallback<ActivityResult> folderCallback = new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (result.getResultCode() == Activity.RESULT_OK) {
				try {
					folderUri = result.getData().getData();
					DocumentFile dir = DocumentFile.fromTreeUri(FullSDTest.this, folderUri);
					DocumentFile file = createScreenshotFile(dir);
					if (file != null) {
						saveScreenshot(file);
					} else {
						throw new FileNotFoundException();
					}
				} catch (Exception e) {
					showScreenshotResult("Screenshot Failed:\nProblem with getting the destination folder\n", null);
				}
			} else {
				screenshotBusy = false;
			}
		}
	};

	/**
	 * The first screenshot asks the user for a destination folder; after that, files are created
	 * directly in the remembered tree.
	 */
	private void takeScreenshot() {
		if (folderUri == null) {
			folderDialog = MessageDialogFragment.newInstance("Select Screenshot Location", "Please select a destination folder to save the Screenshot to.", "Ok", false, () -> requestFolderPermission());
			folderDialog.setCancelable(false);
			folderDialog.show(getSupportFragmentManager(), "GetScreenshotFolder");
		} else {
			DocumentFile docFile = DocumentFile.fromTreeUri(FullSDTest.this, folderUri);
			if (docFile != null) {
				saveScreenshot(createScreenshotFile(docFile));
			}
		}
	}

	/**
	 * Finds the first unused numbered name; if "... Screenshot 1.png" and "... 2.png" exist, the
	 * new file is named "... 3.png". createFile may return null, which folderCallback treats as
	 * failure.
	 */
	private DocumentFile createScreenshotFile(DocumentFile docFile) {
		String desiredFileName = storageName + " Test Results Screenshot 1.png";
		int index = 1;
		String baseFileName = storageName + " Test Results Screenshot";
		while (docFile.findFile(desiredFileName) != null) {
			index++;
			desiredFileName = baseFileName + " " + index + ".png";
		}
		return docFile.createFile("image/png", desiredFileName);
	}

	/**
	 * Safe to call from any thread, because the actual view update is posted to the main looper;
	 * nothing is posted once uiHidden is set by an abort.
	 */
	private void postUpdate() {
		if (!uiHidden) uiHandler.post(() -> updateStats());
	}

	private void bindStartClick() {
		startButton.setOnClickListener(view -> onStartClicked(view));
	}

	private void setMenuItemsVisible(boolean visible) {
		screenshotItem.setVisible(visible);
		sendItem.setVisible(visible);
	}

	/**
	 * Called from the test thread, so the menu change is marshalled to the UI thread.
	 */
	private void setMenuItemsVisibleOnUi(boolean visible) {
		runOnUiThread(() -> setMenuItemsVisible(visible));
	}

	/**
	 * An empty result together with a file means success, and the message is built from the file's
	 * folder name; when the file has no parent, the text shows it under Pictures.
	 */
	private void showScreenshotResult(String result, DocumentFile file) {
		try {
			if (result.length() < 1 && file != null) {
				if (file.getParentFile() == null) {
					result = "Screenshot saved successfully to:\n" + "Pictures/" + file.getName();
				} else if (file.getParentFile().getName() == null) {
					result = "Screenshot saved successfully to:\n" + file.getName();
				} else {
					result = "Screenshot saved successfully to:\n" + file.getParentFile().getName() + "/" + file.getName();
				}
			}
			screenshotDialog = MessageDialogFragment.newInstance("Screenshot", result, "Ok", false, () -> onScreenshotDialogDismiss());
			screenshotDialog.setCancelable(false);
			screenshotDialog.show(getSupportFragmentManager(), "Screenshot");
		} catch (Exception ex) {
			// If the dialog cannot be shown, its dismiss listener would never run, so the busy
			// flag is released here instead.
			screenshotBusy = false;
		}
	}

	private void onScreenshotDialogDismiss() {
		screenshotDialog.dismiss();
		screenshotBusy = false;
	}

	/**
	 * Draws the window's root view into an ARGB_8888 bitmap and writes it as PNG through a "rw"
	 * file descriptor from the content resolver. PNG is lossless, so the quality value 10 has no
	 * effect. Success and failure both end in showScreenshotResult.
	 */
	private synchronized void saveScreenshot(DocumentFile file) {
		String error = "";
		try {
			View view = getWindow().getDecorView().getRootView();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(file.getUri(), "rw");
			FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
			bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
			fos.close();
			pfd.close();
		} catch (Exception ex) {
			error = "Screenshot Failed, Problem was:\n\n" + ex.toString();
		}
		showScreenshotResult(error, file);
	}

	private void confirmStopTest() {
		String message = "Stopping the " + storageName + " Test will lose all testing progress that has been accomplished.\n\nAre you sure you wish to stop the test?";
		// Once mismatches exist the card has already failed, so the wording changes from warning
		// about lost progress to offering an early stop.
		if (mismatchCount > 0)
			message = "The SD being tested has already been determined to be BAD due to Verification Errors.\n\nWould you like to stop the test now?";
		startDialog = ChoiceDialogFragment.newInstance("Stop " + storageName + " Test", message, "Yes", "", "No", which -> onStopDialogResult(which));
		startDialog.show(getSupportFragmentManager(), "StopSDFullTestDialog");
	}

	private void onStopDialogResult(int which) {
		startDialog.dismiss();
		// The handler treats choice 1 as confirmation; the stop then happens asynchronously
		// through the flags.
		if (which == 1) {
			abortTest();
			resultsTitle.setText("The SD Test was manually stopped, press the back button to exit.");
		}
	}

	private void onStartClicked(View view) {
		// The button text doubles as state: "Start Test" before the test starts, "Stop Test"
		// after.
		if (startButton.getText().toString().equals("Start Test")) {
			// Seeds the write speed with MainActivity's earlier measurement; the read average is
			// still 0 here, so the estimate rests on write speed alone.
			if (MainActivity.showFullSdTest) averageWriteSpeed = MainActivity.externalWriteSpeed;
			else averageWriteSpeed = MainActivity.internalWriteSpeed;
			// Remaining work is 4 * testSize bytes less what is already done, divided by speed in
			// bytes per second; with testSize 32,000,000,000 and 20 MB/s that is 6400 s, shown as
			// 1 hour and 47 minutes.
			float estimatedTimeToCompletion = (float) (4 * testSize - totalBytesDone) / (1000000 * (averageWriteSpeed + averageReadSpeed));
			int hours = (int) (estimatedTimeToCompletion / 3600);
			int minutes = Math.round((estimatedTimeToCompletion - hours * 3600) / 60);
			String estimateText = "Estimated Time Required For This Test: ";
			estimateText += "Hours: " + hours + "  Min: " + minutes + "\n";
			String batteryText = "";
			if (hours > 0) {
				batteryText = "\nSince this test is estimated to take more than a hour, it's strongly recommended to connect the device to a charger for the duration of the test.\n";
			}
			String message = "Please scroll down to read all the following important information:\n\n" + "This test will check the " + storageName + " free memory space, by verifying that the storage bits can be both set and cleared.\n" + "Please leave the test running in the foreground (leave the test on the screen, and don't switch to other apps while the test is running), this will ensure the test doesn't get stopped or closed by the Android OS. Once the test is started it will need to run to completion. Stopping this test will lose all of the test's progress, so this test should only be ran at a time when you won't need to use the device for the duration of the test.\n\n" + estimateText + batteryText;
			if (storageNotEmpty) {
				message += "\nThe External SD doesn't appear to be empty. Only the unused/free space will be tested. To fully test the SD card it must be empty, and you will need to backup all your important files and re-format the SD card before starting this test. When testing a fake SD card, there is a high risk that the card will corrupt or loss existing data, so it's highly recommended to make a backup of any important files before testing.\n";
			}
			startDialog = ChoiceDialogFragment.newInstance("Start " + storageName + " Test", message, "Start Test", "", "Cancel", which -> onStartDialogResult(which));
			startDialog.show(getSupportFragmentManager(), "StartSDFullTestDialog");
		} else {
			confirmStopTest();
		}
	}

	private void onStartDialogResult(int which) {
		startDialog.dismiss();
		if (which == 1) {
			startButton.setText("Stop Test");
			testStopped = false;
			uiHidden = false;
			// A test size under one chunk means nothing can be written: an existing directory
			// means too little free space, while a missing one means the storage is unreachable.
			// Either dialog closes the activity.
			if (testSize < chunkSize) {
				String errorMessage;
				if (storageDir.exists()) {
					errorMessage = "There is not enough free storage space available on the " + storageName + " for testing.\n";
				} else {
					errorMessage = "Unable to access the " + storageName + ".\n\nThis can occur if a SD card was formatted or ejected while FDT was running. Always completely close FDT before ejecting, mounting, or formatting any SD card. To resolve this issue, close FDT, verify that formatting and mounting of the SD card is complete, then restart FDT.\n";
				}
				storageDialog = MessageDialogFragment.newInstance("Storage Problem", errorMessage, "Ok", false, new MessageDialogFragment.CancelListener() {
					@Override
					public void onCancel() {
						storageDialog.dismiss();
						finish();
					}
				});
				storageDialog.setCancelable(false);
				storageDialog.show(getSupportFragmentManager(), "FreeSpaceErrorMessage");
			} else {
				startTest();
			}
		}
	}

	private void startTest() {
		// Enable wake lock to keep CPU running
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// The partial wake lock keeps the CPU running with no timeout; runTest releases it
			// when it finishes.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FullSDTest:wakelock");
		}
		if (wakeLock != null) {
			wakeLock.acquire(); // no timeout, test can run long
		}
		// keep screen on while test runs
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The compare thread and its handler must exist before runTest starts, because runTest
		// posts the first chunk of each verify phase to compareHandler.
		compareThread = new HandlerThread("CompareThread");
		compareThread.start();
		compareHandler = new Handler(compareThread.getLooper());
		setMenuItemsVisibleOnUi(false);
		testThread = new Thread(() -> runTest());
		testThread.start();
	}

	private void showStartButton() {
		// The listener is bound before the button becomes visible, so it is never clickable
		// without a handler.
		bindStartClick();
		startButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Used before API 18, where quitSafely is missing; posted as a message, it runs after any
	 * compare job already queued.
	 */
	private void quitCompareThread() {
		compareThread.quit();
	}

	private void restoreWindowAfterTest() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setMenuItemsVisibleOnUi(true);
	}

	/**
	 * Only sets flags: the test thread checks testStopped at every chunk, leaves its loops and
	 * runs its own cleanup, while uiHidden stops any further screen updates.
	 */
	private void abortTest() {
		testStopped = true;
		uiHidden = true;
		try {
			startButton.setVisibility(View.GONE);
		} catch (Exception ex) {
		}
	}

	private void startPrepThread() {
		new Thread(() -> prepareTest()).start();
	}

	private void prepareTest() {
		// Removes numbered files left by an earlier run, so their space counts as free before
		// sizes are measured.
		deleteFilesIn(testDirPath);
		writePattern = new byte[chunkSize];
		int counter = 0;
		// The counter wraps from 255 to 0, and 512,000 is exactly 2000 * 256, so a chunk holds
		// 2000 whole copies of the byte sequence 0 to 255.
		for (int index = 0; index < chunkSize; index++) {
			writePattern[index] = (byte) (counter & 0xFF);
			counter++;
			if (counter > 255) counter = 0;
		}
		invertedPattern = new byte[chunkSize];
		for (int index = 0; index < chunkSize; index++) {
			invertedPattern[index] = (byte) (writePattern[index] ^ 0xFF);
		}
		storageDir = new File(testDirPath);
		// One device manufacturer, matched by name, gets a larger reserve: 240 chunks (122,880,000
		// bytes) on the SD card and 480 chunks on internal storage. Others reserve 1 chunk on the
		// SD card or 120 chunks (61,440,000 bytes) on internal storage. The reserve is never
		// written.
		if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("motorola")) {
			reservedBytes = MainActivity.showFullSdTest ? 240 * chunkSize : 480 * chunkSize;
		} else {
			reservedBytes = MainActivity.showFullSdTest ? chunkSize : 120 * chunkSize;
		}
		// Free space minus the reserve, rounded down to whole chunks; 1,000,000,000 free with a
		// 512,000 reserve gives 1952 chunks, which is 999,424,000 bytes. Internal storage uses
		// usable space, the SD card uses free space.
		if (!MainActivity.showFullSdTest) testSize = (long) (((float) storageDir.getUsableSpace() - reservedBytes) / chunkSize) * chunkSize;
		else testSize = (long) (((float) storageDir.getFreeSpace() - reservedBytes) / chunkSize) * chunkSize;
		reportedFreeBytes = storageDir.getUsableSpace();
		storageNotEmpty = MainActivity.showFullSdTest && storageDir.getTotalSpace() > testSize + 100000000;
		reportText += "Device Reported Total Space: " + MainActivity.formatBytes(storageDir.getTotalSpace());
		reportText += "\nDevice Reported Free Space: " + MainActivity.formatBytes(storageDir.getFreeSpace()) + "\nAmount of space to be tested: " + MainActivity.formatBytes(testSize) + "\n";
		postUpdate();
		// The start button is shown only after testSize and the report text exist, because
		// onStartClicked relies on them.
		uiHandler.post(() -> showStartButton());
	}

	/**
	 * Deletes only regular files at the top level; subdirectories are kept. When the directory is
	 * missing, listFiles returns null, and the resulting exception is swallowed so nothing is
	 * deleted.
	 */
	public static void deleteFilesIn(String directoryPath) {
		try {
			File directory = new File(directoryPath);
			File[] files = directory.listFiles();
			for (File file : files) {
				if (!file.isDirectory()) {
					if (file.exists()) {
						file.delete();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void runTest() {
		mismatchCount = 0;
		// Target size of the next test file: remaining free space less the reserve, limited to
		// what testSize still needs and capped at maxTestBytes.
		long freeBytesToBeTested = getRemainingTestBytes();
		bytesVerified = 0;
		bytesWritten = 0;
		totalBytesDone = 0;
		// -1 stays as the marker for no early stop unless the pass 1 verify overwrites it.
		verifiedBeforeFault = -1;
		// average speeds kept across both passes for the final figures
		float savedWriteSpeed = 0;
		float savedVerifySpeed = 0;
		String resultText = "";
		try {
			statusText = "\nFilling " + storageName + " With Test Data (Pass 1 of 2)";
			errorLog = "";
			currentReadSpeed = 0;
			long writeNanos = 0;
			long writeSampleBytes = 0;
			boolean writeFailed = false;
			int fileIndex = 0;
			// Pass 1: fill the free space with test files
			while (freeBytesToBeTested >= reservedBytes && !testStopped && !writeFailed) {
				fileIndex++;
				File file = new File(testDirPath + "/" + fileIndex);
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				// The handle stays open and listed, so the verify and pass 2 loops reuse it
				// without reopening the file.
				openFiles.add(raf);
				int fileBytes = 0;
				try {
					while (fileBytes < freeBytesToBeTested && !testStopped) {
						long writeStart = System.nanoTime();
						raf.write(writePattern);
						// Syncing after each chunk makes a full or failing device raise its error
						// on that chunk, and makes the timing include the device write.
						raf.getFD().sync(); // force write to disk
						fileBytes += chunkSize;
						totalBytesDone += chunkSize;
						bytesWritten += chunkSize;
						writeSampleBytes += chunkSize;
						writeNanos += System.nanoTime() - writeStart;
						// Once more than 4 s of write time has built up, a speed sample is taken
						// and folded into the average with weight 1/10; an average of 20 and a
						// sample of 30 give (180 + 30) / 10 = 21.
						if (writeNanos > 4000000000L) {
							progressPercent = (int) ((float) bytesWritten / testSize * 100);
							currentWriteSpeed = (float) writeSampleBytes / writeNanos * 1000;
							averageWriteSpeed = (9 * averageWriteSpeed + currentWriteSpeed) / 10;
							postUpdate();
							writeNanos = 0;
							writeSampleBytes = 0;
						}
					}
				} catch (Exception e) {
					// The failure is classified by its message text; checkFakeCapacity returns
					// more than 2 characters only when the written total falls far short of the
					// reported free space. Where the case is handled, testSize shrinks to what was
					// actually written.
					String revisedText = "\nThe Amount of Space Tested Was Revised.\n";
					boolean handled;
					if (e.toString().contains("No space left")) {
						String fakeTestResult = checkFakeCapacity();
						if (fakeTestResult.length() > 2) {
							revisedText = fakeTestResult;
						}
						errorLog = "No Space Left on " + storageName + " at: " + MainActivity.formatBytes(bytesWritten) + revisedText;
						testSize = bytesWritten;
						handled = true;
					} else {
						handled = false;
					}
					if (e.toString().contains("EDQUOT (Quota exceeded)")) {
						String fakeTestResult = checkFakeCapacity();
						if (fakeTestResult.length() > 2) {
							revisedText = fakeTestResult;
						}
						errorLog = "OS Imposed Quota Encountered at: " + MainActivity.formatBytes(bytesWritten) + revisedText;
						testSize = bytesWritten;
						handled = true;
					}
					// With no shortfall, a sync failure is treated as the write limit; with a
					// shortfall, its report is kept and testSize is left unchanged.
					if (e.toString().contains("SyncFailed")) {
						String fakeTestResult = checkFakeCapacity();
						if (fakeTestResult.length() < 1) {
							errorLog = "Unable to Write at: " + MainActivity.formatBytes(bytesWritten) + revisedText;
							testSize = bytesWritten;
						} else {
							errorLog = "Unable to Sync Written Data at: " + MainActivity.formatBytes(bytesWritten) + fakeTestResult;
							postUpdate();
						}
						handled = true;
					}
					// An unrecognised error counts as a write error, and that count prevents the
					// retry below.
					if (!handled) {
						errorLog = "Error Writing at: " + MainActivity.formatBytes(bytesWritten) + "\n" + e.toString() + "\n";
						errorCount++;
						postUpdate();
					}
					writeFailed = true;
				}
				// On success the next target is recomputed from current free space. On a failure
				// with no errors counted, the partial file is closed, deleted and uncounted, and
				// its index is reused. The next target is the failed file's size minus the reserve
				// and one chunk: a failure after 400 chunks on the SD card retries with 398.
				// Otherwise the partial file is also discarded, but writeFailed stays true and the
				// loop ends.
				if (!writeFailed) {
					freeBytesToBeTested = getRemainingTestBytes();
				} else if (errorCount < 1) {
					// drop the failed file and retry with a smaller one
					freeBytesToBeTested = fileBytes - reservedBytes - chunkSize;
					fileIndex--;
					totalBytesDone -= fileBytes;
					bytesWritten -= fileBytes;
					try {
						raf.close();
					} catch (Exception ex) {
					}
					openFiles.remove(raf);
					file.delete();
					writeFailed = false;
				} else {
					fileIndex--;
					totalBytesDone -= fileBytes;
					bytesWritten -= fileBytes;
					try {
						raf.close();
					} catch (Exception ex) {
					}
					openFiles.remove(raf);
					file.delete();
				}
			}
			// Covers fills that ended without an exception, where free space simply ran out below
			// the OS's figure.
			if (!fakeCapacityFound && !testStopped) {
				String fakeTestResult = checkFakeCapacity();
				if (fakeTestResult.length() > 2) {
					errorLog += fakeTestResult;
				}
			}
			// From here testSize is the bytes actually written, so verify progress reaches 100% at
			// the end of the written data.
			testSize = bytesWritten;
			statusText += "\nVerifying " + storageName + " Test Data (Pass 1 of 2)";
			postUpdate();
			currentWriteSpeed = 0;
			// The pass 1 write average is kept for the final figures, and the verify average
			// starts from it so the time estimate has a speed to divide by.
			savedWriteSpeed = averageWriteSpeed;
			averageReadSpeed = savedWriteSpeed;
			averageWriteSpeed = 0;
			firstChunkPending = true;
			long readNanos = 0;
			long readBytesLength = 0;
			// Pass 1: verify the written pattern
			for (int ii = 0; ii < openFiles.size() && !testStopped; ii++) {
				RandomAccessFile raf = (RandomAccessFile) openFiles.get(ii);
				raf.seek(0);
				int fileLength = (int) raf.length();
				int chunksRead = 0;
				try {
					while (chunksRead < fileLength && !testStopped) {
						long readStart = System.nanoTime();
						// A new buffer is allocated for every chunk, so a chunk handed to the
						// compare thread is never overwritten by the next read.
						byte[] chunk = new byte[chunkSize];
						raf.readFully(chunk, 0, chunkSize);
						// Only the first chunk of a verify phase goes to the compare thread; the
						// rest are compared inline on this thread. If the post is refused, that
						// chunk is compared inline as well.
						if (firstChunkPending) {
							firstChunkPending = false;
							if (!compareHandler.post(() -> checkWriteChunk(chunk))) {
								// fallback if post failed
								checkChunk(chunk, true, false);
							}
						} else {
							checkChunk(chunk, true, false);
						}
						chunksRead += chunkSize;
						bytesVerified += chunkSize;
						totalBytesDone += chunkSize;
						readBytesLength += chunkSize;
						readNanos += System.nanoTime() - readStart;
						if (readNanos > 4000000000L) {
							progressPercent = (int) ((float) bytesVerified / testSize * 100);
							currentReadSpeed = (float) readBytesLength / readNanos * 1000;
							averageReadSpeed = (9 * averageReadSpeed + currentReadSpeed) / 10;
							postUpdate();
							readNanos = 0;
							readBytesLength = 0;
						}
					}
				} catch (Exception e) {
					errorLog += "Error Reading at:" + MainActivity.formatBytes(bytesVerified) + "\n";
					errorCount++;
					postUpdate();
					if (errorCount > 10) {
						errorLog += "Test Aborted - To many Errors\n";
						testStopped = true;
					}
				}
				// Checked after each file: with more than 1000 bad chunks (over 512,000,000 bytes)
				// covering more than half of what was verified, the test stops. With 4000 chunks
				// verified and 2500 bad, 1,280,000,000 > 1,024,000,000, so verifiedBeforeFault =
				// 2,048,000,000 - 1,280,000,000 = 768,000,000.
				if (mismatchCount > 0) {
					long mismatchBytes = (long) mismatchCount * chunkSize;
					if (mismatchBytes > bytesVerified * 0.5f && mismatchCount > 1000) {
						verifiedBeforeFault = bytesVerified - mismatchBytes;
						testStopped = true;
					}
				}
			}
			if (!testStopped) {
				statusText = "\nFilling " + storageName + " With Test Data (Pass 2 of 2)";
				postUpdate();
				// bytesWritten and bytesVerified restart for pass 2, while totalBytesDone keeps
				// counting toward 4 * testSize.
				bytesWritten = 0;
				bytesVerified = 0;
				currentReadSpeed = 0;
				// Keeps the pass 1 verify average for the final figures, and seeds the pass 2
				// write average with the pass 1 write average.
				savedVerifySpeed = averageReadSpeed;
				averageWriteSpeed = savedWriteSpeed;
				averageReadSpeed = 0;
				// byte counter shared by the pass 2 write and verify speed samples
				long pass2Bytes = 0;
				long pass2WriteNanos = 0;
				// Pass 2: overwrite every file with the inverted pattern
				for (int ii = 0; ii < openFiles.size() && !testStopped; ii++) {
					RandomAccessFile raf = (RandomAccessFile) openFiles.get(ii);
					raf.seek(0);
					int fileLength = (int) raf.length();
					int chunksWritten = 0;
					try {
						while (chunksWritten < fileLength && !testStopped) {
							long writeStart = System.nanoTime();
							raf.write(invertedPattern);
							raf.getFD().sync(); // force write to disk
							chunksWritten += chunkSize;
							bytesWritten += chunkSize;
							totalBytesDone += chunkSize;
							pass2Bytes += chunkSize;
							pass2WriteNanos += System.nanoTime() - writeStart;
							if (pass2WriteNanos > 4000000000L) {
								progressPercent = (int) ((float) bytesWritten / testSize * 100);
								currentWriteSpeed = (float) pass2Bytes / pass2WriteNanos * 1000;
								averageWriteSpeed = (9 * averageWriteSpeed + currentWriteSpeed) / 10;
								postUpdate();
								pass2WriteNanos = 0;
								pass2Bytes = 0;
							}
						}
					} catch (Exception e) {
						errorCount++;
						errorLog += "Error Writing at: " + MainActivity.formatBytes(bytesWritten) + "\n" + e.toString() + "\nTest Aborted";
						testStopped = true;
					}
				}
				statusText += "\nVerifying " + storageName + " Test Data (Pass 2 of 2)";
				postUpdate();
				currentWriteSpeed = 0;
				// The final write speed is the mean of both passes' write averages; 20 and 24 give
				// 22.
				savedWriteSpeed = (savedWriteSpeed + averageWriteSpeed) / 2;
				averageWriteSpeed = 0;
				// The pass 2 verify average starts from the pass 1 verify average instead of 0.
				averageReadSpeed = savedVerifySpeed;
				firstChunkPending = true;
				long pass2ReadNanos = 0;
				pass2Bytes = 0;
				// Pass 2: verify the inverted pattern
				for (int ii = 0; ii < openFiles.size() && !testStopped; ii++) {
					RandomAccessFile raf = (RandomAccessFile) openFiles.get(ii);
					raf.seek(0);
					int fileLength = (int) raf.length();
					int chunksRead = 0;
					try {
						while (chunksRead < fileLength && !testStopped) {
							long readStart = System.nanoTime();
							byte[] chunk = new byte[chunkSize];
							raf.readFully(chunk, 0, chunkSize);
							if (firstChunkPending) {
								firstChunkPending = false;
								// The same first-chunk handoff as in pass 1, compared against the
								// inverted pattern.
								if (!compareHandler.post(() -> checkInvertedChunk(chunk))) {
									// fallback if post failed
									checkChunk(chunk, false, false);
								}
							} else {
								checkChunk(chunk, false, false);
							}
							chunksRead += chunkSize;
							bytesVerified += chunkSize;
							totalBytesDone += chunkSize;
							pass2Bytes += chunkSize;
							pass2ReadNanos += System.nanoTime() - readStart;
							if (pass2ReadNanos > 4000000000L) {
								progressPercent = (int) ((float) bytesVerified / testSize * 100);
								currentReadSpeed = (float) pass2Bytes / pass2ReadNanos * 1000;
								averageReadSpeed = (9 * averageReadSpeed + currentReadSpeed) / 10;
								postUpdate();
								pass2Bytes = 0;
								pass2ReadNanos = 0;
							}
						}
					} catch (Exception e) {
						errorLog += "Error Reading at:" + MainActivity.formatBytes(bytesVerified) + "\n";
						errorCount++;
						postUpdate();
						if (errorCount > 10) {
							errorLog += "Test Aborted - To many Errors\n";
							testStopped = true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Reached by failures outside the inner handlers, such as opening a file or seeking;
			// two known message texts are replaced with plainer wording before the test ends as a
			// fatal error.
			String errorText = e.toString();
			if (errorText.contains("I/O error")) {
				errorText = "An I/O error occurred. Unable to read or write to the storage.";
			} else if (errorText.contains("Read-only")) {
				errorText = "File System is Marked as Read-Only.\n " + (MainActivity.showFullSdTest ? "Do not format or switch SD cards while this app is running.\n" : "") + "Completely shut down and restart Fake Device Test, and try testing again.";
			}
			resultText = "Fatal Error - Test Could Not Complete:\n" + errorText;
			postUpdate();
		} finally {
			// Wait for compare thread to finish
			int waitCount = 0;
			// Waits at most 4 seconds, 1 s per check, for an outstanding compare job, so its
			// mismatch count can land before the files close and results are shown.
			while (!firstChunkPending && waitCount < 4) {
				waitCount++;
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			// Always close files
			try {
				for (Object openFile : openFiles) {
					RandomAccessFile raf = (RandomAccessFile) openFile;
					if (raf != null) {
						try {
							raf.close();
						} catch (Exception ex) {
						}
					}
				}
			} catch (Exception e) {
			}
		}
		try {
			// The list is emptied so a later run in this instance starts with no handles.
			openFiles.clear();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		// Deletes the test files so the tested space is free again.
		deleteFilesIn(testDirPath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// quitSafely lets a compare job already queued finish before the looper stops; join
			// then waits up to 10 s for the thread to end.
			compareThread.quitSafely();
		} else {
			compareHandler.post(() -> quitCompareThread());
		}
		try {
			compareThread.join(10000);
		} catch (InterruptedException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		// A test that ended after pass 1 has only that pass's verify speed.
		float finalVerifySpeed = savedVerifySpeed > 0 ? (savedVerifySpeed + averageReadSpeed) / 2 : averageReadSpeed;
		averageWriteSpeed = savedWriteSpeed;
		averageReadSpeed = finalVerifySpeed;
		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch (Exception e) {
		}
		uiHandler.post(() -> restoreWindowAfterTest());
		statusText = "\nTest Completed";
		postUpdate();
		// Marks the test idle, so back exits directly and the stop confirmation no longer applies.
		testStopped = true;
		// Results are skipped after an abort; the text is copied to a final local for the posted
		// lambda.
		if (!uiHidden) {
			String finalResultText = resultText;
			uiHandler.post(() -> showResults(finalResultText));
		}
	}

	/**
	 * A pass requires no mismatches, no read or write errors, no fatal message and no capacity
	 * shortfall; errorLog is shown in both outcomes, so a revised tested amount still appears on a
	 * pass.
	 */
	private void showResults(String resultText) {
		try {
			startButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			String detailText = "";
			if (mismatchCount == 0 && errorCount == 0 && resultText.length() < 2 && !fakeCapacityFound) {
				resultsTitle.setText("Test Result: Passed");
				String passText = "\nThe free storage space was tested down to the bit level and successfully passed this thorough test.";
				if (storageNotEmpty) {
					detailText = "\n\nSome of the storage space is occupied by existing files, and was not tested. To test all of the storage space, you'll need to relocate and remove all the existing files on the SD card before testing.";
				} else {
					if (MainActivity.showFullSdTest) {
						detailText = " Passing this test proves the SD card is fully functional and safe to use.";
					}
				}
				resultsText.setText(errorLog + passText + detailText);
			} else {
				resultsTitle.setText("Test Result: Failed");
				// A short resultText means the test ran to its end, so a detailed failure
				// breakdown is built; otherwise only the fatal message is shown.
				if (resultText.length() < 2) {
					String errorDetails = "";
					if (errorCount > 0) {
						errorDetails = "\nRead or Write Error Details:\n" + errorLog;
					}
					String bytesVerifiedText = "";
					// The early-stop explanation applies only to the SD card test, and only when
					// the pass 1 verify set verifiedBeforeFault.
					if (mismatchCount > 0 && verifiedBeforeFault > -1 && MainActivity.showFullSdTest) {
						bytesVerifiedText = "Testing was stopped because further analysis is not required. ";
						bytesVerifiedText += "This SD Card has been determined to have a Fake Capacity or is Very Defective, and should be returned immediately. Using this SD Card will result in data corruption and loss.";
						bytesVerifiedText += "\n\nBytes that passed verification during the test: " + MainActivity.formatBytes(verifiedBeforeFault);
						bytesVerifiedText += "\nNote: If a freshly formatted SD card was tested, the bytes passing verification is likely close to the SD's true capacity.\n";
					}
					// Without an early stop, verifiedBeforeFault is still -1, so the general
					// explanation of verification errors is used instead.
					if (mismatchCount > 0 && verifiedBeforeFault < 1) {
						detailText = "\n\nData Verification Errors occur when data written to the Storage does not match what was read back. This usually indicates that the storage has bad memory bits and is defective.";
						if (MainActivity.showFullSdTest) {
							detailText += " Using this SD Card will result in data corruption. If this SD card is new, it should be returned.\n\nNote: If this is the first time an SD card has been fully tested with this device, it should be confirmed that this device is working properly. This can be accomplished by one of the following:\n\n1. Test another known good SD card with this device and confirm the test passes.\n\n2. Test this failed SD card on another device and confirm the test also fails on the other device.\n";
						}
					}
					resultsText.setText(bytesVerifiedText + "\nData Verification Errors: " + mismatchCount + detailText + errorDetails);
				} else {
					resultsText.setText(resultText);
				}
			}
			setMenuItemsVisibleOnUi(true);
		} catch (Exception ex) {
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	/**
	 * Wrappers run on the compare thread; passing true as the last argument makes checkChunk set
	 * firstChunkPending again when it finishes.
	 */
	private void checkWriteChunk(byte[] chunk) {
		checkChunk(chunk, true, true);
	}

	private void checkInvertedChunk(byte[] chunk) {
		checkChunk(chunk, false, true);
	}

	/**
	 * Compares the whole chunk against the expected pattern, so one bad chunk adds exactly 1 to
	 * mismatchCount however many of its bytes differ.
	 */
	private void checkChunk(byte[] chunk, boolean checkForward, boolean isFirstChunk) {
		byte[] compareTo = checkForward ? writePattern : invertedPattern;
		if (!Arrays.equals(chunk, compareTo)) {
			synchronized (mismatchLock) {
				mismatchCount++;
			}
		}
		// Only the compare-thread job clears the pending marker; inline comparisons leave it
		// untouched.
		if (isFirstChunk) firstChunkPending = true;
	}

	/**
	 * A shortfall needs both conditions: written below 99% of reported free less the reserve, and
	 * a gap of more than 500,000,000 bytes. Each call that finds one adds an error and sets
	 * fakeCapacityFound.
	 */
	private String checkFakeCapacity() {
		// Check for Fake or Missing Capacity
		if (bytesWritten < 0.99 * reportedFreeBytes - reservedBytes &&
				reportedFreeBytes - bytesWritten - reservedBytes > 500000000) {
			errorCount++;
			fakeCapacityFound = true;
			String message = "";
			// Below 85% of reported free space counts as faked capacity: with 64,000,000,000
			// reported, writing 8,000,000,000 is faked, while 60,000,000,000 is reported as
			// missing capacity.
			if (bytesWritten < reportedFreeBytes * 0.85) {
				message = "\nFailure reason: The " + storageName + " has a faked capacity.\n";
			} else {
				message = "\n\nFailure reason: The " + storageName + " has missing capacity.\n";
			}
			long totalBytesEstimate;
			// The proportional estimate scales the already-used space (total minus reported free)
			// by the written fraction; with total 64,100,000,000 and 8,000,000,000 written out of
			// 64,000,000,000, that gives 12,500,000 + 8,000,000,000 + 512,000 = 8,013,012,000. The
			// other branch keeps the used space unscaled.
			if (MainActivity.storageInfo.proportionalEstimate) {
				float estimatePercent = (float) bytesWritten / reportedFreeBytes;
				totalBytesEstimate = (long) (estimatePercent * storageDir.getTotalSpace() - estimatePercent * reportedFreeBytes + bytesWritten + reservedBytes);
			} else {
				totalBytesEstimate = storageDir.getTotalSpace() - reportedFreeBytes + bytesWritten + reservedBytes;
			}
			message += "Free Space Reported by OS: " + MainActivity.formatBytes(reportedFreeBytes) + "\nActual Amount of Free Space: " + MainActivity.formatBytes(bytesWritten) + "\nEstimated Total Space: " + MainActivity.formatBytes(totalBytesEstimate) + "\nIf Data Verification Errors = 0, then the SD card is defect free and can be safely used.\n";
			return message;
		} else {
			return "";
		}
	}

	/**
	 * Runs on the main thread and reads the fields the test thread writes, giving a snapshot of
	 * the test at that moment.
	 */
	private void updateStats() {
		detailsText.setText(reportText + statusText);
		progressBar.setProgress(progressPercent);
		progressText.setText("\nAverage Write Speed:  " + formatSpeed(averageWriteSpeed) + "\nAverage Verify Speed:  " + formatSpeed(averageReadSpeed) + "\nBytes Written: " + MainActivity.formatBytes(bytesWritten) + "\nBytes Verified:  " + MainActivity.formatBytes(bytesVerified) + "\nNumber of Verification Errors:  " + mismatchCount + "\nNumber of Read or Write Errors:  " + errorCount + estimatedTimeText());
	}

	/**
	 * Remaining bytes are divided by the sum of the write and verify averages in bytes per second.
	 * With testSize 1,000,000,000, 1,000,000,000 done, 20 MB/s writes and 30 MB/s verifies, that
	 * is 3,000,000,000 / 50,000,000 = 60 s, shown as 0 hours and 1 minute. The completion time is
	 * the current clock plus that many seconds.
	 */
	private String estimatedTimeText() {
		if (averageWriteSpeed > 0 || averageReadSpeed > 0) {
			float estimatedTimeToCompletion = (float) (4 * testSize - totalBytesDone) / (1000000 * (averageWriteSpeed + averageReadSpeed));
			int hours = (int) (estimatedTimeToCompletion / 3600);
			int minutes = Math.round((estimatedTimeToCompletion - hours * 3600) / 60);
			String timeRemaining = "\nEstimated Time Remaining:  " + "Hours: " + hours + "  Min: " + minutes;
			long currentTimeMillis = System.currentTimeMillis();
			long completionTimeMillis = currentTimeMillis + (long) estimatedTimeToCompletion * 1000;
			Date instant = new Date(completionTimeMillis);
			SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yy - h:mm:ss a", Locale.US);
			String formattedTime = sdf.format(instant);
			timeRemaining += "\nEstimated Completion Time:  " + formattedTime;
			return timeRemaining;
		} else {
			return "";
		}
	}

	/**
	 * At most two decimals, with no trailing zeros: 21.456 becomes "21.46 MB/sec." and 5.0 becomes
	 * "5 MB/sec.".
	 */
	static String formatSpeed(float speed) {
		DecimalFormat format = new DecimalFormat("###.##");
		String speedText = format.format(speed);
		speedText += " MB/sec.";
		return speedText;
	}

	/**
	 * Free space less the reserve, limited to what testSize still needs, capped at maxTestBytes
	 * and rounded down to whole chunks. With 700,000,000 free and a 512,000 reserve this gives
	 * 1366 chunks, 699,392,000 bytes. A negative or small result falls below reservedBytes and
	 * ends the fill loop.
	 */
	private int getRemainingTestBytes() {
		long freeSpace = MainActivity.showFullSdTest ? storageDir.getFreeSpace() : storageDir.getUsableSpace();
		long remainingBytes = freeSpace - reservedBytes;
		long testRemaining = testSize - bytesWritten;
		if (remainingBytes > testRemaining) remainingBytes = testRemaining;
		if (remainingBytes >= maxTestBytes) {
			return maxTestBytes;
		} else {
			return ((int) remainingBytes / chunkSize) * chunkSize;
		}
	}
}
