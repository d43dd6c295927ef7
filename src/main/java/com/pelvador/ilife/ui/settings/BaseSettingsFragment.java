package com.pelvador.ilife.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * An androidx Fragment that hosts a framework android.preference screen, as the platform
 * PreferenceFragment does: the screen is inflated from XML into the fragment's own
 * PreferenceManager and bound to the ListView {@code @android:id/list} of the fragment's view.
 * The PreferenceManager members the platform fragment uses are not public, so they are reached
 * by reflection.
 */
public abstract class BaseSettingsFragment extends Fragment
{
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getPreferenceManager();
    }

    public PreferenceManager getPreferenceManager()
    {
        if (preferenceManager == null) {
            try {
                Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                c.setAccessible(true);
                preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
            } catch (Exception e) {
                throw new IllegalStateException("PreferenceManager unavailable", e);
            }
        }
        return preferenceManager;
    }

    private Object call(String name, Class<?>[] types, Object... args)
    {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(getPreferenceManager(), args);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public PreferenceScreen getPreferenceScreen()
    {
        return (PreferenceScreen) call("getPreferenceScreen", new Class<?>[0]);
    }

    public void setPreferenceScreen(PreferenceScreen screen)
    {
        if ((Boolean) call("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen)) {
            bindPreferences();
        }
    }

    public void addPreferencesFromResource(int preferencesResId)
    {
        PreferenceScreen screen = (PreferenceScreen) call("inflateFromResource",
                new Class<?>[] { android.content.Context.class, int.class, PreferenceScreen.class },
                getActivity(), preferencesResId, getPreferenceScreen());
        setPreferenceScreen(screen);
        hookScreens(screen);
    }

    /** Nested screens open their own dialog on a click; the fragment is told after it is shown. */
    private void hookScreens(PreferenceGroup group)
    {
        for (int i = 0; group != null && i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceScreen) {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        return onPreferenceScreenSelected((PreferenceScreen) preference);
                    }
                });
            }
            if (p instanceof PreferenceGroup) {
                hookScreens((PreferenceGroup) p);
            }
        }
    }

    /** A nested PreferenceScreen was opened. */
    public boolean onPreferenceScreenSelected(PreferenceScreen pref)
    {
        return false;
    }

    /**
     * The drawer is about to leave this page for the function at position; false keeps the page
     * (e.g. while changes wait to be synced).
     */
    public boolean onBackPressedWhileModifying(int position)
    {
        return true;
    }

    public Preference findPreference(CharSequence key)
    {
        return getPreferenceManager().findPreference(key);
    }

    public Preference findPreferenceByKey(String key)
    {
        return findPreference(key);
    }

    /** A page without its own layout shows the screen in a plain list, as the platform fragment does. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        bindPreferences();
    }

    private void bindPreferences()
    {
        PreferenceScreen screen = getPreferenceScreen();
        View root = getView();
        if (screen != null && root != null) {
            ListView list = root.findViewById(android.R.id.list);
            if (list != null) {
                screen.bind(list);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        call("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        call("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        call("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode, resultCode, data);
    }
}
