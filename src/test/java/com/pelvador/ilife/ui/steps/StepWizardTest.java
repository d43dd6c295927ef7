package com.pelvador.ilife.ui.steps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.pelvador.ilib.RemoteDisplayConfig;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The remote display style wizard: a style is chosen, the pages previewed, and the choice saved. */
@RunWith(RobolectricTestRunner.class)
public class StepWizardTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenStyleIsSavedWhenTheWizardIsDone() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        StepHostFragment host = StepHostFragment.newInstance(new RemoteDisplayConfig().toString());
        activity.pushFragment(host);
        idle();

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

    @Test
    public void backCancelsWithoutSaving() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int saved = RemoteDisplayConfig.load(activity).getStyleType();
        StepHostFragment host = StepHostFragment.newInstance(new RemoteDisplayConfig().toString());
        activity.pushFragment(host);
        idle();
        ((ListView) host.getView().findViewById(R.id.option_list)).performItemClick(null, 2, 2);
        idle();
        host.getView().findViewById(R.id.back_button).performClick();
        idle();
        assertEquals(saved, RemoteDisplayConfig.load(activity).getStyleType());
    }
}
