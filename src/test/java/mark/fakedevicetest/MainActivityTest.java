/*
 * Checks MainActivity's list of device checks and its options menu under Robolectric, launching
 * through AppHost so the storage tests have finished before any assertion. SdCardShadow.sdCard
 * decides whether an external card exists, and Tmpfs mounts give it, or the public storage
 * directory, a fixed size; both are reset after each test. Results are read both from the rows on
 * screen and from the TestItem fields MainActivity exposes, some of them static. Menu items and
 * row buttons are followed to the intents and activities they start.
 */
package mark.fakedevicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdCardShadow.class)
public class MainActivityTest {

    @After
    public void unmount() throws Exception {
        // Clearing the card makes the next launch find no external SD, the case in which its row
        // reads "External SD Not Found".
        SdCardShadow.sdCard = null;
        Tmpfs.unmountAll();
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // AppHost.rows puts each item's title on the first line of its row.
        for (String row : AppHost.rows(activity)) titles.add(row.split("\n")[0]);
        return titles;
    }

    @Test
    public void launchShowsEveryCheckAndTheMenu() {
        MainActivity activity = AppHost.launchAndWait();
        // Just the first eight rows are compared, so rows after RAM Information may change without
        // breaking this test.
        assertEquals(List.of("Introduction", "Device Screen Resolution Test", "Android Operating System Check",
                "Internal Storage Space Verification Test", "External SD Test", "Linux Kernel CPU Information",
                "CPU Core Performance Test", "RAM Information"), titles(activity).subList(0, 8));
        assertNotNull(activity.screenResult.image);
        Menu menu = AppHost.menu(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
        // The item ids clicked below follow this order from 1 to 6: 2 and 3 start the full memory
        // tests, 4 the CPU test, 5 sends text and 6 switches the summary.
        assertEquals(List.of("Take Screenshot", "External SD Full Memory Test", "Internal Storage Full Memory Test",
                "CPU Core Performance Test", "Send All Text To:", "Show Summary"), items);
    }

    @Test
    public void internalStorageTestReportsSpaceAndSpeedsAndNoSdCard() {
        MainActivity activity = AppHost.launchAndWait();
        // internalStorageResult is static, unlike the other results, so it is read from the class.
        String result = MainActivity.internalStorageResult.result;
        for (String line : new String[]{"Device Reported Total Space: ", "Device Reported Free Space: ",
                "Write Speed Benchmark (Caching): ", "Write Speed Benchmark (No Caching): ",
                "Free Space Verification Test PASSED"}) {
            assertTrue(line, result.contains(line));
        }
        assertEquals("Start Internal Storage Full Memory Test", MainActivity.internalStorageResult.buttonText);
        assertTrue(activity.externalSdResult.result.startsWith("External SD Not Found"));
        assertNull(activity.externalSdResult.buttonText);
        // With no SD card, the external full test item starts no activity.
        shadowOf(activity).clickMenuItem(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void internalStorageTestNeedsFiveHundredMegabytes() throws Exception {
        // Pointing the public storage directory at a 32 MiB mount leaves the internal check too
        // little free space, so its row gets no button and menu item 3 is hidden.
        ShadowEnvironment.setExternalStoragePublicDirectory(Tmpfs.mount("32m").toPath());
        MainActivity activity = AppHost.launchAndWait();
        assertTrue(MainActivity.internalStorageResult.result.startsWith(
                "There is not enough free storage space on the Internal Storage for this test."));
        assertNull(MainActivity.internalStorageResult.buttonText);
        assertFalse(AppHost.menu(activity).findItem(3).isVisible());
    }

    @Test
    public void externalSdSpeedTestAndFullMemoryTests() throws Exception {
        // A 300 MiB card is enough for the SD speed test and gives its row a full-test button.
        SdCardShadow.sdCard = Tmpfs.mount("300m");
        MainActivity activity = AppHost.launchAndWait();
        String result = activity.externalSdResult.result;
        assertTrue(result.startsWith("External SD Storage Space Test Results:"));
        assertTrue(result.contains("Write Speed Benchmark (No Caching): "));
        assertEquals("Start External SD Full Memory Test", activity.externalSdResult.buttonText);

        // Row buttons and menu items 2 and 3 all start FullSDTest; the storage it tests is carried
        // in the static showFullSdTest, checked after each start.
        AppHost.pressRowButton(activity, activity.externalSdResult);
        assertFullSdTest(activity, true);
        AppHost.pressRowButton(activity, MainActivity.internalStorageResult);
        assertFullSdTest(activity, false);
        shadowOf(activity).clickMenuItem(2);
        assertFullSdTest(activity, true);
        shadowOf(activity).clickMenuItem(3);
        assertFullSdTest(activity, false);
    }

    private static void assertFullSdTest(MainActivity activity, boolean external) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullSDTest.class.getName(), started.getComponent().getClassName());
        // True picks the external SD and false internal storage, the same meaning
        // FullSDTestTest.open gives it.
        assertEquals(external, MainActivity.showFullSdTest);
    }

    @Test
    public void cpuTestRunsFromTheRowAndTheMenu() {
        MainActivity activity = AppHost.launchAndWait();
        AppHost.pressRowButton(activity, activity.cpuBenchmarkResult);
        assertCpuScore(activity);
        // Clearing the result means the wait in assertCpuScore can only pass once the run started
        // from the menu writes a fresh score.
        activity.cpuBenchmarkResult.result = "";
        shadowOf(activity).clickMenuItem(4);
        assertCpuScore(activity);
    }

    private static void assertCpuScore(MainActivity activity) {
        AppHost.waitFor(() -> activity.cpuBenchmarkResult.result.contains("CPU Benchmark Score: "));
        String result = activity.cpuBenchmarkResult.result;
        assertTrue(result.contains("Thread 1  Time ms - ") && result.contains("Thread 2  Time ms - "));
        assertTrue(result.contains("Average Time ms - "));
        Matcher score = Pattern.compile("CPU Benchmark Score: (\\d+)").matcher(result);
        // The score must be a positive whole number, read from digits such as "CPU Benchmark
        // Score: 1234".
        assertTrue(score.find() && Integer.parseInt(score.group(1)) > 0);
        // Menu item 1, Take Screenshot, is visible once the CPU test has run.
        assertTrue(AppHost.menu(activity).findItem(1).isVisible());
    }

    @Test
    public void cpuLookUpSearchesForTheNamedCpu() throws Exception {
        String name = null;
        // The expected name comes from the last Hardware or model name line of the host's
        // /proc/cpuinfo, the text after its first colon trimmed: "model name\t: X" gives "X".
        for (String line : new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).split("\n")) {
            if (line.contains("Hardware\t:") || line.contains("model name\t:")) name = line.split(":", 2)[1].trim();
        }
        MainActivity activity = AppHost.launchAndWait();
        // When the host has no such line the row gets no button, so there is nothing to press.
        if (name == null) {
            assertNull(activity.cpuInfoResult.buttonText);
            return;
        }
        AppHost.pressRowButton(activity, activity.cpuInfoResult);
        Intent view = AppHost.chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The chooser wraps a VIEW intent for a web search with the name encoded as the q
        // parameter.
        assertEquals(Uri.parse("https://www.google.com/search?q=" + Uri.encode(name)), view.getData());
    }

    @Test
    public void cpuInfoLongerThanTheFirstBufferIsReadWhole() throws Exception {
        String cpuInfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
        // The host's cpuinfo is repeated until it passes 30,000 characters, then ends in a known
        // Hardware line, so the assertion holds only if the read went past its first buffer to the
        // end; a 5,000-character file gives 30,000 / 5,000 + 1 = 7 copies, 35,000 characters.
        Tmpfs.bind(cpuInfo.repeat(30_000 / cpuInfo.length() + 1) + "Hardware\t: Many Core SoC\n", "/proc/cpuinfo");
        // A read that never ends spins in onCreate, past any test timeout: end the run instead.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(300_000);
                // Mounts are undone before halt because halt ends the JVM without running the
                // @After cleanup.
                Tmpfs.unmountAll();
            } catch (Exception e) {
                // An interrupt during the sleep means the launch returned, so the watchdog ends
                // quietly.
                return;
            }
            System.err.println("Reading a long /proc/cpuinfo never ended");
            Runtime.getRuntime().halt(1);
        });
        watchdog.start();
        MainActivity activity = AppHost.launchAndWait();
        // Interrupting the sleep ends the watchdog once the launch is back.
        watchdog.interrupt();
        assertTrue(activity.cpuInfoResult.result.endsWith("Hardware\t: Many Core SoC\n"));
    }

    @Test
    public void sendAllTextAndSummary() {
        MainActivity activity = AppHost.launchAndWait();
        shadowOf(activity).clickMenuItem(5);
        String all = AppHost.chosen(activity).getStringExtra(Intent.EXTRA_TEXT);
        for (String row : AppHost.rows(activity)) {
            // A row's trailing button label in brackets is not part of the shared text, so it is
            // cut off before each line is looked for.
            for (String text : row.replaceAll("\n\\[.*]$", "").split("\n")) assertTrue(text, all.contains(text));
        }

        // Item 6 switches to the summary, which drops Introduction, External SD Test and CPU Core
        // Performance Test from the list.
        shadowOf(activity).clickMenuItem(6);
        // The list is refreshed through the main looper, so it is idled before the rows are read.
        AppHost.idle();
        assertEquals(List.of("Device Screen Resolution Test", "Android Operating System Check",
                "Internal Storage Space Verification Test", "Linux Kernel CPU Information", "RAM Information"),
                titles(activity));
        assertEquals("Show Full Information", AppHost.menu(activity).findItem(6).getTitle().toString());
        shadowOf(activity).clickMenuItem(5);
        String summary = AppHost.chosen(activity).getStringExtra(Intent.EXTRA_TEXT);
        assertFalse(summary.contains("Introduction"));
        assertTrue(summary.contains("Device Showing: "));

        // A second press restores the full list and the menu title.
        shadowOf(activity).clickMenuItem(6);
        AppHost.idle();
        assertEquals("Introduction", titles(activity).get(0));
        assertEquals("Show Summary", AppHost.menu(activity).findItem(6).getTitle().toString());
    }

    @Test
    public void rowsHideWhatTheyLackAndTintFailures() {
        MainActivity activity = AppHost.launchAndWait();
        ListView list = activity.findViewById(R.id.TestListView);
        View intro = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, intro.findViewById(R.id.TestResults2).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.TestResultsImageView).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.testbutton).getVisibility());
        // 0xFFFFFFFF is opaque white, the background of a row that did not fail.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) intro.findViewById(R.id.TestResults).getBackground()).getColor());
        // Android 15 is past the versions the check knows, so it fails and its row is tinted; a
        // recycled row takes the new item's state.
        View os = list.getAdapter().getView(2, intro, list);
        assertEquals(View.VISIBLE, os.findViewById(R.id.TestResults3).getVisibility());
        // 0xFFFFDDDD is opaque light red, the tint of a failed row.
        assertEquals(0xFFFFDDDD, ((ColorDrawable) os.findViewById(R.id.TestResults).getBackground()).getColor());
    }

    @Test
    public void longPressSendsThatRow() {
        MainActivity activity = AppHost.launchAndWait();
        ListView list = activity.findViewById(R.id.TestListView);
        // Position 3 is the internal storage row in the full list; a long press shares its title,
        // a blank line, then its result.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        Intent send = AppHost.chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Internal Storage Space Verification Test\n\n" + MainActivity.internalStorageResult.result,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
