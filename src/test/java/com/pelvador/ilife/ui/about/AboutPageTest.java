package com.pelvador.ilife.ui.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;


import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.LauncherHost;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The about page of the drawer shows the app's version and the watch's firmware. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {
    @org.junit.After
    public void endLauncher() {
        com.pelvador.ilife.ui.LauncherHost.end();
    }

    @Test
    public void aboutPageShowsTheAppVersion() {
        MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
        WatchSettings.DeviceVersionInfo info = new WatchSettings.DeviceVersionInfo();
        info.devId = "00:18:8C:54:10:00";
        info.fwVersion = "3.3.1806.01P";
        WatchSettings.getInstance(activity).saveVersionInfo(info);

        LauncherHost.pick(activity, MainActivity.FUN_ABOUT);

        AboutFragment page = (AboutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertEquals("1.0", page.findPreference("about_version").getSummary().toString());
        assertEquals("3.3.1806.01P", page.findPreference("about_band_version").getSummary().toString());
        ListView list = page.getView().findViewById(android.R.id.list);
        assertEquals(page.getPreferenceScreen().getRootAdapter().getCount(), list.getAdapter().getCount());
    }
}
