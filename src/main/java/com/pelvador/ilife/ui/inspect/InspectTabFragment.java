/*
 * Shows a two-tab heart-rate screen, swapping one child fragment into the content frame: tab 0
 * shows HRateInspectFragment and tab 1 shows HeartRateLiveFragment. onCreateView wires both tabs
 * to onClick. onResume and every tab click run showSelectedFragment, which bolds the active label
 * and replaces the child only when its class differs. Data and visibility changes reach the child
 * through the weak currentFragment reference.
 */
package com.pelvador.ilife.ui.inspect;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvador.ilib.storage.HeartRateEntry;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.TimeViewUtils;

import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class InspectTabFragment extends InspectBaseFragment implements View.OnClickListener {
    private static final String TAG = InspectTabFragment.class.getName();
    /**
     * Each constructor call overwrites this static weak reference, so it points at the most
     * recently constructed tab fragment.
     */
    protected static WeakReference<InspectTabFragment> instance;
    protected List<HeartRateEntry> entries;
    protected int maxCount;
    protected double threshold;
    /**
     * Holds 0 or 1, because onClick is only attached to the two tab views.
     */
    private int selectedTab = 0;
    private WeakReference<Fragment> currentFragment;

    private View divider;
    private ViewGroup tabHolder, firstTab, secondTab;
    private TextView firstLabel, secondLabel;
    private FrameLayout contentFrame;
    private View root;

    public InspectTabFragment() {
        super();
        instance = new WeakReference<>(this);
    }

    private void updateTypefaces() {
        firstLabel.setTypeface(selectedTab == 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        secondLabel.setTypeface(selectedTab == 1 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    void showSelectedFragment() {
        updateTypefaces();
        FragmentManager fragmentManager = getChildFragmentManager();
        // The fragment already in the frame is reused when it matches the target class, so
        // repeated resumes or clicks on the same tab commit no transaction and only refresh
        // currentFragment.
        Fragment fragment = fragmentManager.findFragmentById(R.id.mainframe);
        Class<?> targetClass = selectedTab == 0 ? HRateInspectFragment.class : HeartRateLiveFragment.class;
        if (!targetClass.isInstance(fragment)) {
            try {
                fragment = (Fragment) targetClass.newInstance();
                currentFragment = new WeakReference<>(fragment);
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainframe, fragment);
            fragmentTransaction.commit();
            // The height change is posted on the main handler rather than applied inline: tab 0
            // gets a fixed 190 dp frame, while tab 1 fills its parent.
            CommonUtils.postRunnable(TimeViewUtils.mainHandler, new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
                    params.height = selectedTab == 0 ? (int) InspectUtils.dpToPx(190) : ViewGroup.LayoutParams.MATCH_PARENT;
                    contentFrame.setLayoutParams(params);
                }
            }, 0, true);
        } else {
            currentFragment = new WeakReference<>(fragment);
        }
    }

    @Override
    protected void dispatchDataToChild(InspectAttr attr) {
        // Forwarding is skipped when the child was collected, is the live tab, or is not resumed,
        // so the attribute is dropped rather than queued.
        Fragment fragment = currentFragment != null ? currentFragment.get() : null;
        if (fragment != null && fragment instanceof HRateInspectFragment && fragment.isResumed()) {
            ((HRateInspectFragment) fragment).dispatchDataToChild(attr);
        }
    }

    @Override
    protected void updateHeader(InspectAttr attr) {
    }

    @Override
    protected void dispatchUserVisible(boolean active) {
        // Visibility is forwarded under the same rules as data: only to a resumed
        // HRateInspectFragment.
        Fragment fragment = currentFragment != null ? currentFragment.get() : null;
        if (fragment != null && fragment instanceof HRateInspectFragment && fragment.isResumed()) {
            ((HRateInspectFragment) fragment).dispatchUserVisible(active);
        }
    }

    @Override
    public void onClick(View view) {
        // indexOf maps firstTab to 0 and secondTab to 1, matching the selectedTab values used by
        // showSelectedFragment.
        selectedTab = Arrays.asList(firstTab, secondTab).indexOf(view);
        showSelectedFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle restoredState) {
        super.onCreateView(inflater, container, restoredState);
        root = inflater.inflate(R.layout.inspect_tab_fragment, container, false);
        tabHolder = root.findViewById(R.id.inspect_tab_holder);
        firstTab = root.findViewById(R.id.hrate_btn);
        divider = root.findViewById(R.id.divider);
        secondTab = root.findViewById(R.id.hrate_live_btn);
        firstLabel = root.findViewById(R.id.tx_hrate);
        secondLabel = root.findViewById(R.id.tx_hrate_live);
        contentFrame = root.findViewById(R.id.mainframe);

        firstTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);

        // When the firmware check fails, both the divider and the second tab are set to GONE,
        // leaving only the first tab clickable.
        boolean canShowSecondTab = DeviceUtils.isFirmwareCompatible(getContext());
        divider.setVisibility(canShowSecondTab ? View.VISIBLE : View.GONE);
        secondTab.setVisibility(canShowSecondTab ? View.VISIBLE : View.GONE);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child fragment is chosen before refreshData, so a refresh that dispatches data can
        // find a current child.
        showSelectedFragment();
        refreshData();
    }
}
