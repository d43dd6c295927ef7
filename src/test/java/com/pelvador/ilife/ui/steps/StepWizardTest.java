package com.pelvador.ilife.ui.steps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.ilib.RemoteDisplayConfig;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The remote display style wizard: a style is chosen, the pages previewed, and the choice saved. */
@RunWith(RobolectricTestRunner.class)
public class StepWizardTest {
    @org.junit.After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    /** The wizard is offered for a paired watch with the styled display. */
    private static MainActivity start() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        WatchSettings.getInstance(activity).saveDevice(
                new WatchSettings.SavedDevice(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The workout page's remote display button, then the display page's style wizard button. */
    private static StepHostFragment openWizard(MainActivity activity) {
        activity.showWorkoutSettings();
        idle();
        activity.findViewById(R.id.btn_remote_display).performClick();
        idle();
        RemoteDisplayFragment pages = (RemoteDisplayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        pages.getView().findViewById(R.id.reset_button).performClick();
        idle();
        return (StepHostFragment) pages.getChildFragmentManager().findFragmentByTag("RDSWIZARD");
    }

    @Test
    public void chosenStyleIsSavedWhenTheWizardIsDone() {
        MainActivity activity = start();
        StepHostFragment host = openWizard(activity);

        // Step 1: the style list; choosing the second style moves on to the preview.
        ListView options = host.getView().findViewById(R.id.option_list);
        options.performItemClick(null, 1, 1);
        idle();
        assertEquals(2, host.profile.getStyleType());

        // Step 2: the preview; Next (Done) finishes and saves the profile.
        host.getView().findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(2, RemoteDisplayConfig.load(activity).getStyleType());
    }

    /** A style chosen, then the phone turned: the wizard keeps the choice, and Done saves it. */
    @Test
    public void chosenStyleSurvivesRotation() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                com.pelvador.ilife.ui.LauncherHost.setup(Robolectric.buildActivity(MainActivity.class));
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.started(controller);
        WatchSettings.getInstance(activity).saveDevice(
                new WatchSettings.SavedDevice(BleUuids.STYLE_DEVICE_UUID_1, "00:11:22:33:44:55", "Watch"));
        // the third style, where the watch's saved profile has the second
        ((ListView) openWizard(activity).getView().findViewById(R.id.option_list)).performItemClick(null, 2, 2);
        idle();
        activity = controller.recreate().get();
        idle();
        StepHostFragment host = (StepHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame)
                .getChildFragmentManager().findFragmentByTag("RDSWIZARD");
        assertEquals(3, host.profile.getStyleType());
        host.getView().findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(3, RemoteDisplayConfig.load(activity).getStyleType());
    }

    /** An item switched on the display page (a watch without styles lists them), then a new repeat time: what is saved keeps the switch. */
    @Test
    public void newRepeatTimeKeepsTheItemSwitchedBefore() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        activity.showWorkoutSettings();
        idle();
        activity.findViewById(R.id.btn_remote_display).performClick();
        idle();
        RemoteDisplayFragment pages = (RemoteDisplayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        int before = RemoteDisplayConfig.load(activity).getItem(0).state;
        for (androidx.fragment.app.Fragment f : pages.getChildFragmentManager().getFragments())
            if (f instanceof androidx.fragment.app.ListFragment)
                ((androidx.fragment.app.ListFragment) f).getListView().performItemClick(null, 0, 0);
        idle();
        pages.getView().findViewById(R.id.interval_button).performClick();
        idle();
        androidx.fragment.app.DialogFragment choice = (androidx.fragment.app.DialogFragment)
                pages.getChildFragmentManager().findFragmentByTag("SELECT_REPEAT_SEC");
        // the fourth choice, 2.5 s
        ((android.app.AlertDialog) choice.getDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        RemoteDisplayConfig saved = RemoteDisplayConfig.load(activity);
        assertEquals(5, saved.repeatHalfSecs);
        assertEquals(before >= 1 ? 0 : 1, saved.getItem(0).state);
    }

    /** The display page (a watch without styles) lists the items with the ones that are on checked. */
    @Test
    public void displayPageChecksTheItemsThatAreOn() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        activity.showWorkoutSettings();
        idle();
        activity.findViewById(R.id.btn_remote_display).performClick();
        idle();
        RemoteDisplayFragment pages = (RemoteDisplayFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        ListView list = ((androidx.fragment.app.ListFragment) pages.getChildFragmentManager().findFragmentById(R.id.content)).getListView();
        RemoteDisplayConfig config = RemoteDisplayConfig.load(activity);
        assertEquals(config.getItemCount(), list.getCount());
        for (int i = 0; i < config.getItemCount(); i++)
            assertEquals(config.getItem(i).state >= 1, list.isItemChecked(i));
    }

    @Test
    public void backCancelsWithoutSaving() {
        MainActivity activity = start();
        int saved = RemoteDisplayConfig.load(activity).getStyleType();
        StepHostFragment host = openWizard(activity);
        ((ListView) host.getView().findViewById(R.id.option_list)).performItemClick(null, 2, 2);
        idle();
        host.getView().findViewById(R.id.back_button).performClick();
        idle();
        assertEquals(saved, RemoteDisplayConfig.load(activity).getStyleType());
    }
}
