/*
 * Hosts the inspect detail screen: six bottom tabs, a top summary fragment and two chart
 * containers, and it swaps the detail chart fragment as the page type or period changes. A tab
 * click turns its position into a page index and hands it to the parent InspectFragment. On resume
 * it reloads the detail fragment for the current period. It also switches workout history from
 * weight or heart rate to steps, and shows the fifth and sixth tabs only for daily history.
 * loadDetailFragment reuses its last detail fragment when the class still matches, then posts the
 * data dispatch, summary refresh and layout update to the main handler.
 */
package com.pelvador.ilife.ui.inspect;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.util.CommonUtils;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.TimeViewUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class InspectTabsFragment extends InspectDetailFragment implements View.OnClickListener
{
	private static final String TAG10 = InspectTabsFragment.class.getSimpleName();

	/*
	 * positions
	 */
	int containerHeight;

	/*
	 * view UI
	 */
	// bottom tabs
	private ViewGroup firstTab, secondTab, thirdTab, fourthTab, fifthTab, sixthTab;
	private ImageView firstImg, secondImg, thirdImg, fourthImg, fifthImg, sixthImg;

	private ViewGroup chartContainer2;

	/*
	 * ctor
	 */
	public static InspectTabsFragment createInstance()
	{
		InspectTabsFragment fragment = new InspectTabsFragment();
		return fragment;
	}

	/**
	 * Returns the selected drawable only when type equals currentType and the plain drawable
	 * otherwise. Any type not listed returns 0.
	 */
	private int getSelectorIconRes(InspectAttr.PageType type, InspectAttr.PageType currentType)
	{
		int dest = 0;

		switch (type)
		{
		case PAGE_STEP:
			dest = (type != currentType) ? R.drawable.ic_tab_steps : R.drawable.ic_tab_steps_selected;
			break;

		case PAGE_COLORIE:
			dest = (type != currentType) ? R.drawable.ic_tab_calories : R.drawable.ic_tab_calories_selected;
			break;

		case PAGE_DISTANCE:
			dest = (type != currentType) ? R.drawable.ic_tab_distance : R.drawable.ic_tab_distance_selected;
			break;

		case PAGE_DURATION:
			dest = (type != currentType) ? R.drawable.ic_tab_duration : R.drawable.ic_tab_duration_selected;
			break;

		case PAGE_SLEEP:
			dest = (type != currentType) ? R.drawable.ic_tab_sleep : R.drawable.ic_tab_sleep_selected;
			break;

		case PAGE_HRATE:
			dest = (type != currentType) ? R.drawable.ic_tab_heart_rate : R.drawable.ic_tab_heart_rate_selected;
			break;

		case PAGE_WEIGHT:
			dest = (type != currentType) ? R.drawable.ic_tab_weight : R.drawable.ic_tab_weight_selected;
			break;

		default:
			break;
		}

		return dest;
	}

	/**
	 * Clicks are ignored entirely while InspectAttr.hasPeriod is set.
	 */
	@Override
	public void onClick(View v)
	{
		if (InspectAttr.hasPeriod)
			return;

		List<ViewGroup> viewList = Arrays.asList(
				firstTab, secondTab, thirdTab,
				fourthTab, fifthTab, sixthTab);

		// The tab's position, 0 to 5, is used directly as the page index. It is -1 if the view is
		// not one of the six tabs.
		int selectedIndex = viewList.indexOf(v);

		InspectFragment parentFragment = getInspectFragment();
		if (parentFragment == null)
			return;

		// The fifth and sixth tabs are dead in workout history, matching onResume, which hides
		// them in that mode.
		if (parentFragment.getBrowseMode() == InspectAttr.HistoryMode.WORKOUT_HISTORY
				&& (v == fifthTab || v == sixthTab))
			return;

		// Clicking the tab that is already current does nothing.
		if (selectedIndex == parentFragment.pageType.index())
			return;

		parentFragment.setPageTypeByIndex(selectedIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_inspect_tabs, container, false);

		firstTab = (ViewGroup) rootView.findViewById(R.id.container_1);
		secondTab = (ViewGroup) rootView.findViewById(R.id.container_2);
		thirdTab = (ViewGroup) rootView.findViewById(R.id.container_3);
		fourthTab = (ViewGroup) rootView.findViewById(R.id.container_4);
		fifthTab = (ViewGroup) rootView.findViewById(R.id.container_5);
		sixthTab = (ViewGroup) rootView.findViewById(R.id.container_6);

		firstImg = (ImageView) rootView.findViewById(R.id.iv_title_01);
		secondImg = (ImageView) rootView.findViewById(R.id.iv_title_02);
		thirdImg = (ImageView) rootView.findViewById(R.id.iv_title_03);
		fourthImg = (ImageView) rootView.findViewById(R.id.iv_title_04);
		fifthImg = (ImageView) rootView.findViewById(R.id.iv_title_05);
		sixthImg = (ImageView) rootView.findViewById(R.id.iv_title_06);

		firstTab.setOnClickListener(this);
		secondTab.setOnClickListener(this);
		thirdTab.setOnClickListener(this);
		fourthTab.setOnClickListener(this);
		fifthTab.setOnClickListener(this);
		sixthTab.setOnClickListener(this);

		topContainer = (ViewGroup) rootView.findViewById(R.id.container_top);
		summaryContainer = (ViewGroup) rootView.findViewById(R.id.container_summary);
		chartContainer = (ViewGroup) rootView.findViewById(R.id.chart_container);
		chartContainer2 = (ViewGroup) rootView.findViewById(R.id.chart_container_2);

		// The first chart container is only for the Days period. updateVisibility later also
		// requires daily history for it.
		if (getInspectFragment().getCycleType() != InspectAttr.PeriodUnit.Days)
			chartContainer.setVisibility(View.GONE);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// The summary fragment is added only when none exists yet, so recreating the view does not
		// stack a second copy.
		SummaryFragment summaryFragment = getChartFragment();
		if (summaryFragment == null)
			transaction.replace(R.id.container_top, SummaryFragment.newInstance());

		transaction.commit();

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		InspectFragment pInspectFragment = getInspectFragment();
		if (pInspectFragment != null)
		{
			InspectAttr.PeriodUnit pDataType = pInspectFragment.getCycleType();
			onPeriodChanged(pDataType);
			InspectAttr.PageType type = pInspectFragment.pageType;

			// remove Weight/HeartRate page for workout history.
			if (pInspectFragment.getBrowseMode() == InspectAttr.HistoryMode.WORKOUT_HISTORY &&
					(type == InspectAttr.PageType.PAGE_WEIGHT
							|| type == InspectAttr.PageType.PAGE_HRATE))
			{
				type = InspectAttr.PageType.PAGE_STEP;
			}

			pInspectFragment.setPageType(type);
		}

		boolean isFirmwareCompatible = DeviceUtils.isFirmwareCompatible(getContext());
		// The fifth tab needs both daily history and compatible firmware, while the sixth tab
		// needs daily history only.
		fifthTab.setVisibility(pInspectFragment.getBrowseMode() == InspectAttr.HistoryMode.DAILY_HISTORY
				&& isFirmwareCompatible ? View.VISIBLE : View.GONE);

		sixthTab.setVisibility(pInspectFragment.getBrowseMode() == InspectAttr.HistoryMode.DAILY_HISTORY
				? View.VISIBLE : View.GONE);
	}

	void onPeriodChanged(InspectAttr.PeriodUnit dataType)
	{
		loadDetailFragment();

	}

	/**
	 * Sizes the second chart container. availHeight is the scroll view height less the top and
	 * summary heights, and amount is one chart row height. For Months, the rows that fit below the
	 * title bar are counted. For example, availHeight 1000, titleBarHeight 600 and amount 150 give
	 * 400 / 150, which truncates to 2 rows. Pages other than heart rate get titleBar plus rows ×
	 * amount, here 600 + 300 = 900. Days and Weeks give 0 rows, so those pages get exactly
	 * titleBarHeight. The heart-rate page keeps availHeight, and in Days it also subtracts the
	 * first chart container's height.
	 */
	void updateChartHeight(InspectAttr.PeriodUnit dataType)
	{
		InspectFragment fragment = getInspectFragment();
		// Returns with no change unless the parent exists and is resumed.
		if (fragment == null || !fragment.isResumed())
			return;

		containerHeight = fragment.scrollView.getHeight();
		int titleBarHeight = (int) InspectUtils.dpToPx(200);
		float minItemHeight = InspectUtils.dpToPx(190);
		int chartMaxHeight = (int) minItemHeight;

		int topHeight = topContainer.getLayoutParams().height;
		int summaryHeight = summaryContainer.getLayoutParams().height;
		int chartHeight = chartContainer.getLayoutParams().height;

		int availHeight = containerHeight - topHeight - summaryHeight;
		int sw = TimeChartView.getFontHeight(getActivity());
		// Row height is the maximum chart height less three font heights and one pixel.
		int itemHeight = (chartMaxHeight - sw * 3 - 1);
		amount = PeriodChartView.spanWidth(new InspectUtils.ChartRange(0, 0, 0, 6), sw * 5, itemHeight);

		switch (dataType)
		{
			case Months:
				selectedPage = 0;
				// number of rows that fit into the space left below the title bar
				if (availHeight > titleBarHeight)
				{
					selectedPage = (int) ((double) (availHeight - titleBarHeight) / amount);
				}

				break;

			case Days:
			case Weeks:
				selectedPage = 0;
				break;

			default:
				break;
		}

		switch (fragment.pageType)
		{
			case PAGE_HRATE:
				if (dataType == InspectAttr.PeriodUnit.Days)
					availHeight -= chartHeight;
				break;

			default:
				availHeight = (int)Math.floor(titleBarHeight + (double) selectedPage * amount);
				break;
		}

		ViewGroup.LayoutParams params = chartContainer2.getLayoutParams();
		params.height = availHeight;
		chartContainer2.setLayoutParams(params);
	}

	/**
	 * Each of the six tabs asks pageForTab which page sits at its position, and only the tab whose
	 * page equals selectedType gets the selected icon.
	 */
	void updateSelectorIcons(InspectAttr.PageType selectedType)
	{
		InspectFragment parentFragment = getInspectFragment();
		if (parentFragment == null)
			return;

		Logger.log(TAG10, "dev setSelectorImg");
		InspectAttr.PageType type;
		int nextRes;
		type = InspectAttr.PageType.pageForTab(parentFragment, 0);
		nextRes = getSelectorIconRes(type, selectedType);
		firstImg.setImageResource(nextRes);

		type = InspectAttr.PageType.pageForTab(parentFragment, 1);
		nextRes = getSelectorIconRes(type, selectedType);
		secondImg.setImageResource(nextRes);

		type = InspectAttr.PageType.pageForTab(parentFragment, 2);
		nextRes = getSelectorIconRes(type, selectedType);
		thirdImg.setImageResource(nextRes);

		type = InspectAttr.PageType.pageForTab(parentFragment, 3);
		nextRes = getSelectorIconRes(type, selectedType);
		fourthImg.setImageResource(nextRes);

		type = InspectAttr.PageType.pageForTab(parentFragment, 4);
		nextRes = getSelectorIconRes(type, selectedType);
		fifthImg.setImageResource(nextRes);

		type = InspectAttr.PageType.pageForTab(parentFragment, 5);
		nextRes = getSelectorIconRes(type, selectedType);
		sixthImg.setImageResource(nextRes);
	}

	/**
	 * Replaces the page fragment in chart_container only when none exists or its page type differs
	 * from the parent's current one.
	 */
	void updateBottomFragment()
	{
		InspectPageFragment childFragment = getSummaryFragment();
		InspectFragment parentFragment = getInspectFragment();
		if (childFragment != null
				&& childFragment.pageType == parentFragment.pageType)
		{
			// do nothing
		}
		else
		{
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.chart_container, InspectPageFragment.newInstance());
			transaction.commit();
		}
	}

	/**
	 * Shows the loading state, then chooses the detail fragment class from the period and page
	 * type.
	 */
	void loadDetailFragment()
	{
		InspectFragment parentFragment = getInspectFragment();

		final InspectAttr.PeriodUnit dataType = parentFragment.cycleType;
		FragmentManager fm = getChildFragmentManager();

		// The cached page is held weakly. If it has been collected, this yields null and a new
		// instance is made below.
		InspectBaseFragment detailFragment = (cachedPage != null)
					? cachedPage.get() : null;

		Class<? extends InspectBaseFragment> fragmentType = getFragmentClass(dataType, parentFragment.pageType);
		dispatchUserVisible(true);

		// isInstance is false for null, so a missing or mismatched fragment is replaced and a
		// matching one is kept as is.
		if (!fragmentType.isInstance(detailFragment))
		{
			try
			{
				detailFragment = fragmentType.newInstance();
				cachedPage = new WeakReference<>(detailFragment);
			} catch (java.lang.InstantiationException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}

			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.chart_container_2, detailFragment);
			transaction.commit();
		}

		// The data dispatch, summary refresh and visibility update are posted to the main handler,
		// so they run after this call returns and after the transaction is committed.
		CommonUtils.postRunnable(TimeViewUtils.mainHandler, new Runnable()
		{
			@Override
			public void run()
			{
				InspectFragment fragment = getInspectFragment();
				if (fragment == null)
					return;

				dispatchDataToChild(null);
				fragment.refreshSummary();
				updateVisibility();
			}
		},0, true);
	}

	/**
	 * The first chart container is visible only in daily history with the Days period. The second
	 * container is visible for any daily history.
	 */
	void updateVisibility()
	{
		InspectFragment fragment = getInspectFragment();
		if (fragment == null)
			return;

		final InspectAttr.PeriodUnit dataType = fragment.cycleType;
		final boolean isHistory = fragment.getBrowseMode() == InspectAttr.HistoryMode.DAILY_HISTORY;

		Handler handler = TimeViewUtils.mainHandler;

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				int visibility = isHistory && fragment.getCycleType() == InspectAttr.PeriodUnit.Days
						? View.VISIBLE : View.GONE;
				chartContainer.setVisibility(visibility);

				visibility = !isHistory ? View.GONE : View.VISIBLE;
				chartContainer2.setVisibility(visibility);
			}
		});

		// The height is computed now, while the visibility change above is applied later when the
		// posted runnable runs.
		updateChartHeight(dataType);

	}
}
