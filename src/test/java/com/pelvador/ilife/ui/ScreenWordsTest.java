package com.pelvador.ilife.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.host.CloudServer;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.history.HistoryScreensTest;
import com.pelvador.ilife.ui.pals.PalsScreensTest;
import com.pelvador.ilife.ui.pals.PalsTabsFragment;
import com.pelvador.ilife.ui.settings.SettingTimePickerDialog;
import com.pelvador.ilife.ui.settings.SettingsFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * The words that name the numbers and tabs of the dashboard, history and pals pages, and the alarm page without the time
 * dialog's picker, each opened as a user does on a 640 dp screen (native graphics: text takes its real size).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenWordsTest {
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CloudServer.startWhenFree();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void end() {
        LauncherHost.end();
    }

    private static View find(View root, Predicate<View> match) {
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static boolean wholeOnScreen(View view) {
        Rect onScreen = new Rect();
        return view != null && view.isShown() && view.getGlobalVisibleRect(onScreen)
                && onScreen.width() == view.getWidth() && onScreen.height() == view.getHeight() && onScreen.height() > 0;
    }

    /** The text under root, shown whole on the screen. */
    private static TextView shown(View root, String text) {
        TextView view = text(root, text);
        assertTrue(text, wholeOnScreen(view));
        return view;
    }

    private static void scrollTo(View view) {
        View scroll = view;
        while (!(scroll instanceof ScrollView))
            scroll = (View) scroll.getParent();
        scroll.scrollTo(0, view.getTop());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double luminance(int color) {
        double l = 0, weights[] = {0.2126, 0.7152, 0.0722};
        int[] parts = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            double c = parts[i] / 255.0;
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    @Test
    public void dashboardTilesNameTheirNumbersAndUnitsAndTheHistoryTabsTheirPages() throws Exception {
        WatchSettings.getInstance(RuntimeEnvironment.getApplication())
                .saveDevice(new WatchSettings.SavedDevice(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        MainActivity main = LauncherHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        View steps = main.findViewById(R.id.daily_steps_circle), calories = main.findViewById(R.id.daily_calories_circle),
                sleep = main.findViewById(R.id.sleep_circle);
        scrollTo(steps);
        shown(steps, main.getString(R.string.dashboard_tile_steps));
        shown(steps, main.getString(R.string.unit_steps));
        scrollTo(calories);
        shown(calories, main.getString(R.string.dashboard_tile_calories));
        shown(calories, main.getString(R.string.unit_kcal));
        shown(calories, main.getString(R.string.dashboard_calories_active));
        scrollTo(sleep);
        shown(sleep, main.getString(R.string.dashboard_tile_sleep));
        shown(sleep, main.getString(R.string.dashboard_sleep_deep_rem));
        // hours and minutes beside the night's sleep and beside its deep and REM part
        for (int id : new int[]{R.id.txt_hrs, R.id.txt_mins, R.id.txt_deep_sleep_hrs, R.id.txt_deep_sleep_mins}) {
            ViewGroup row = (ViewGroup) sleep.findViewById(id).getParent();
            String unit = ((TextView) row.getChildAt(row.indexOfChild(sleep.findViewById(id)) + 1)).getText().toString();
            assertEquals(main.getString(id == R.id.txt_hrs || id == R.id.txt_deep_sleep_hrs ? R.string.text_hour : R.string.text_min), shown(row, unit).getText().toString());
        }

        main.findViewById(R.id.menu_item1).performClick();
        HistoryScreensTest.settle(main, 10);
        int[] tabs = {R.id.container_1, R.id.container_2, R.id.container_3, R.id.container_4, R.id.container_5, R.id.container_6};
        int[] words = {R.string.history_tab_steps, R.string.history_tab_calories, R.string.history_tab_distance,
                R.string.history_tab_sleep_or_duration, R.string.history_tab_heart_rate, R.string.history_tab_weight};
        for (int i = 0; i < tabs.length; i++)
            shown(main.findViewById(tabs[i]), main.getString(words[i]));
    }

    @Test
    public void palsTabsStandApartAndTheAchievementAndEmptyClubPagesSayWhatTheyShow() throws Exception {
        PalsScreensTest.signUp("words@example.test", "secret12", "Wendy");
        MainActivity main = LauncherHost.start();
        PalsScreensTest.submitLogin(main, "words@example.test", "secret12");
        LauncherHost.idleUntil(20000, () -> PalsScreensTest.palsContent(main) instanceof PalsTabsFragment);
        View page = PalsScreensTest.palsContent(main).getView();
        LauncherHost.idleUntil(5000, () -> ((TextView) page.findViewById(R.id.your_rank)).getText().length() > 0);

        TextView achievements = shown(page, "Achievements"), clubs = shown(page, "Clubs");
        // the shared layout's Pals and Teams tabs (the club screens') have no page here
        assertTrue(!page.findViewById(R.id.pals_tab).isShown() && !page.findViewById(R.id.team_tab_button).isShown());
        // on one line each, the words (centred in their tabs) 8 dp or more apart
        float gap = clubs.getLeft() + (clubs.getWidth() - clubs.getPaint().measureText("Clubs")) / 2
                - achievements.getLeft() - (achievements.getWidth() + achievements.getPaint().measureText("Achievements")) / 2;
        assertTrue(gap >= 8 * main.getResources().getDisplayMetrics().density && achievements.getLineCount() == 1);
        // the unselected tab reads at 4.5:1 or more on the page's background, and differs from the selected one
        double background = luminance(0xFFFAFAFA), unselected = luminance(clubs.getCurrentTextColor());
        assertTrue((background + 0.05) / (unselected + 0.05) >= 4.5);
        assertTrue(clubs.getCurrentTextColor() != achievements.getCurrentTextColor());

        // each of the nine numbers has its word on its row
        for (int id : new int[]{R.id.text_achievement_step_count, R.id.text_achievement_calories, R.id.text_achievement_distance,
                R.id.attainment_rate, R.id.qscore, R.id.your_rank, R.id.gold_medal_count, R.id.silver_medal_count, R.id.bronze_medal_count}) {
            ViewGroup row = (ViewGroup) page.findViewById(id).getParent();
            TextView label = (TextView) row.getChildAt(0);
            assertTrue(label != page.findViewById(id) && label.getText().length() > 0);
            shown(row, label.getText().toString());
        }

        assertEquals("", ((TextView) page.findViewById(R.id.group_button)).getText().toString());   // one set of tabs: the words take the taps
        LauncherHost.tap(clubs);
        // the pager scrolls to the page as it is drawn
        for (int i = 0; i < 50 && !wholeOnScreen(text(page, main.getString(R.string.clubs_empty))); i++)
            HistoryScreensTest.settle(main, 1);
        shown(page, main.getString(R.string.clubs_empty));
        shown(page, main.getString(R.string.clubs_empty_hint));
    }

    @Test
    public void alarmPageHoldsNoTimePickerWhileItsTimeDialogOpensWithOne() {
        MainActivity main = LauncherHost.start();
        LauncherHost.pick(main, MainActivity.FUN_SETTINGS);
        SettingsFragment settings = (SettingsFragment) LauncherHost.page(main);
        android.widget.ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == settings.findPreference("setting_wakeup_alarm_1"))
                list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View page = LauncherHost.page(main).getView();
        shown(page, "08:00 AM");
        assertNull(find(page, v -> v instanceof TimePicker));

        page.findViewById(R.id.btnTime).performClick();
        SettingTimePickerDialog dialog = (SettingTimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getTimePicker().isShown());
        assertEquals(8, (int) dialog.getTimePicker().getCurrentHour());
    }
}
