/*
 * Hosts a two-step wizard that edits a RemoteDisplayConfig profile. Child StepFragments are shown
 * in step_container and driven by the Back and Next buttons. The profile comes from a JSON
 * argument or saved state, falling back to preferences when empty. It is shared with the steps,
 * together with deviceId and a callback listener, through package-private fields. Next moves to
 * stepIndex + 1; going past step 2 saves the profile and pops the wizard, while Back pops without
 * saving. When the view is destroyed, the listener found by findCallback receives the profile and
 * the cancelled flag.
 */
package com.pelvador.ilife.ui.steps;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.ilib.RemoteDisplayConfig;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.BaseDateFragment;
import com.pelvador.ilife.ui.MainActivity;

import java.util.UUID;

public class StepHostFragment extends BaseDateFragment {

    private Button backButton;
    private Button nextButton;
    /**
     * Read in onDestroyView to tell onFinished how the wizard ended. It stays false unless Back
     * was used.
     */
    private boolean cancelled;
    /**
     * The profile being edited. StepsFragment may replace it, and finish(false) saves whatever it
     * holds then.
     */
    RemoteDisplayConfig profile;
    /**
     * Null when no device is saved. The steps pass it to UiUtils.getDeviceResourceId to pick
     * backgrounds.
     */
    UUID deviceId;
    /**
     * Null when findCallback finds no implementer; the steps then toggle items themselves.
     */
    StepHostListener listener;

    public interface StepHostListener extends SelectionFragment.ItemListener {
        void attachProfile(RemoteDisplayConfig p);

        void notifyProfileChanged(RemoteDisplayConfig p);

        void onFinished(RemoteDisplayConfig p,
                        boolean cancelled);
    }

    /**
     * Base class for wizard steps. stepIndex is kept in the arguments and in saved state under
     * "STEPID", so the host can tell which step is shown after recreation.
     */
    public static class StepFragment extends Fragment {
        int stepIndex;

        boolean canProceed() {
            return true;
        }

        /**
         * Returns null when not nested in a StepHostFragment. clickNext and the subclasses use the
         * result directly, so they must run as children of the host.
         */
        StepHostFragment getStepHost() {
            Fragment parent = getParentFragment();
            return parent instanceof StepHostFragment ? (StepHostFragment) parent : null;
        }

        void clickNext() {
            // performClick goes through the same listener as a real tap, so onNextClicked still
            // applies canProceed.
            getStepHost().nextButton.performClick();
        }

        void initArgs(Bundle args, int val) {
            // Sets the field at once and also stores the id in args, so onCreate restores the same
            // value.
            stepIndex = val;
            args.putInt("STEPID", val);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Saved state takes priority because it holds the id written by onSaveInstanceState.
            Bundle args = savedInstanceState != null ?
                    savedInstanceState :
                    getArguments();
            stepIndex = args.getInt("STEPID");
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("STEPID", stepIndex);
        }
    }

    private StepFragment createStep(int index) {
        // Step 1 maps to the style list and step 2 to the preview. Any other index yields null,
        // which showStep ignores.
        if (index == 1) {
            return OptionListFragment.newInstance();
        } else if (index == 2) {
            return StepsFragment.newInstance();
        }
        return null;
    }

    private int getCurrentStep() {
        StepFragment fragment = getCurrentFragment();
        // 0 means no step fragment is in the container yet.
        return fragment != null ? fragment.stepIndex : 0;
    }

    private StepFragment getCurrentFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.step_container);
        return fragment instanceof StepFragment ? (StepFragment) fragment : null;
    }

    private void finish(boolean cancelled) {
        // Set before popping so that onDestroyView reports the right outcome. Only a completed
        // wizard writes the profile to preferences.
        this.cancelled = cancelled;
        if (!cancelled) {
            RemoteDisplayConfig.saveToPreferences(getContext(), profile);
        }
        // This pops the transaction that addToFragment added to the parent's child manager, which
        // removes the wizard.
        getFragmentManager().popBackStack();
    }

    private void showStep(int index) {
        int currentIndex = getCurrentStep();
        // Requests for the step already shown, or for an unknown index, change nothing.
        if (currentIndex == index) {
            return;
        }

        StepFragment fragment = createStep(index);
        if (fragment == null) {
            return;
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The first step appears without animation because currentIndex is 0. Later steps enter
        // with to_left and have no exit animation.
        if (currentIndex != 0) {
            ft.setCustomAnimations(R.anim.to_left, 0);
        }
        ft.replace(R.id.step_container, fragment).commit();
    }

    public static StepHostFragment newInstance(String jsonString) {
        StepHostFragment sectionFragment = new StepHostFragment();
        Bundle args = new Bundle();
        args.putString("settings", jsonString);
        sectionFragment.setArguments(args);
        return sectionFragment;
    }

    @Override
    public boolean hasPendingChanges() {
        // Taps Back when it is enabled, which cancels without saving and pops the wizard. The
        // method always reports pending changes.
        if (backButton.isEnabled()) {
            backButton.performClick();
        }
        return true;
    }

    // Searches the parent fragments, then the activity, then the fragment tagged "RDWKO"
    <T extends Object> T findCallback(Class<T> cls) {
        // Walks up the parent chain until a fragment is an instance of cls or the parents run out.
        // The unchecked (T) casts never fail at runtime, so isInstance does the real filtering,
        // and null is returned when nothing matches.
        Fragment f = this;
        T callback = null;
        do {
            f = f.getParentFragment();
            callback = (T) f;
        } while (callback != null &&
                !cls.isInstance(callback));
        if (callback == null) {
            callback = (T) getActivity();
            callback = cls.isInstance(callback) ? callback : null;
        }
        if (callback == null) {
            Fragment topFragment = getActivity().getSupportFragmentManager().findFragmentByTag("RDWKO");
            callback = (T) topFragment;
            callback = cls.isInstance(callback) ? callback : null;
        }
        return callback;
    }

    void setBackEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    void setNextText(boolean doneFlag) {
        if (doneFlag) {
            // The done label is upper-cased by code. The next label is used as the resource
            // defines it.
            nextButton.setText(getString(R.string.dialog_btn_done).toUpperCase());
        } else {
            nextButton.setText(R.string.next_page);
        }
    }

    void setHeaderState(boolean visible) {
        // Requires a MainActivity host with a non-null platform ActionBar. Hiding is used while
        // the wizard is shown, and showing restores the home title and home button.
        ActionBar ab = getActivity().getActionBar();
        if (visible) {
            ((MainActivity) getActivity()).setActionBarState(true,
                    getString(R.string.home_title),
                    false);
            ab.setHomeButtonEnabled(true);
        } else {
            ((MainActivity) getActivity()).setActionBarState(false, "", false);
            ab.setHomeButtonEnabled(false);
        }
    }

    public void addToFragment(Fragment parent,
                              int containerId,
                              String tag) {
        // Added to the back stack so that finish's popBackStack on this fragment's manager removes
        // it.
        parent.getChildFragmentManager()
                .beginTransaction()
                .replace(containerId,
                        this,
                        tag)
                .addToBackStack(null)
                .commit();
    }

    void onNextClicked() {
        StepFragment fragment = getCurrentFragment();
        // The step after the current one, or 1 when none is shown. On step 2 this gives 3, which
        // ends the wizard with a save.
        int step = fragment != null ? (fragment.stepIndex + 1) : 1;
        if (fragment != null &&
                !fragment.canProceed()) {
            return;
        }

        if (step >= 3) {
            finish(false);
        } else {
            showStep(step);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_steps, container, false);
    }

    /**
     * Runs whenever the view is destroyed, not only after finish. The header is restored and the
     * listener is notified with the current profile and flag.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setHeaderState(true);
        if (listener != null) {
            listener.onFinished(profile, cancelled);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the callback is not held after the host is gone; onViewCreated
        // looks it up again.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu events go to the current step only. With no step shown the item is not handled.
        Fragment f = getCurrentFragment();
        return f != null && f.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // With a null profile nothing is stored, so after recreation onViewCreated finds no
        // settings and loads from preferences.
        if (profile != null) {
            outState.putString("settings", profile.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Saved state holds the wizard's profile, with its unsaved edits, as JSON under "settings",
        // so after recreation the profile is parsed from it as from the original JSON.
        boolean first = savedInstanceState == null;
        // After recreation the saved bundle replaces the arguments, so settings edited earlier win
        // over the JSON passed to newInstance.
        Bundle args = savedInstanceState != null ?
                savedInstanceState :
                getArguments();
        {
            String jsonSettings = args.getString("settings");
            // A missing or empty JSON string loads the stored profile instead of parsing.
            profile = TextUtils.isEmpty(jsonSettings) ?
                    RemoteDisplayConfig.load(
                            getContext()) :
                    RemoteDisplayConfig.parse(
                            getContext(),
                            jsonSettings);
        }

        WatchSettings.SavedDevice device = WatchSettings.getInstance(getContext()).getDeviceInfo();
        deviceId = device != null ? device.uuid : null;

        // The listener gets the profile before any step is created, so it sees the same instance
        // that the steps edit.
        listener = findCallback(StepHostListener.class);
        if (listener != null) {
            listener.attachProfile(profile);
        }

        backButton = (Button) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });

        nextButton = (Button) view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        setHeaderState(false);
        // Only a fresh creation shows step 1; after recreation the child fragment manager restores
        // the step that was shown.
        if (first) {
            showStep(1);
        }
    }
}
