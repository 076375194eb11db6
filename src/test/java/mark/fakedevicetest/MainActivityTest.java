package mark.fakedevicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsEveryCheckAndTheMenu() {
        MainActivity activity = AppHost.launchAndWait();
        List<String> titles = new ArrayList<>();
        for (String row : AppHost.rows(activity)) titles.add(row.split("\n")[0]);
        assertEquals(List.of("Introduction", "Device Screen Resolution Test", "Android Operating System Check",
                "Internal Storage Space Verification Test", "External SD Test", "Linux Kernel CPU Information",
                "CPU Core Performance Test", "RAM Information"), titles.subList(0, 8));
        assertTrue(activity.screenResult.image != null);
        Menu menu = AppHost.menu(activity);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
        assertEquals(List.of("Take Screenshot", "External SD Full Memory Test", "Internal Storage Full Memory Test",
                "CPU Core Performance Test", "Send All Text To:", "Show Summary"), items);
    }
}
