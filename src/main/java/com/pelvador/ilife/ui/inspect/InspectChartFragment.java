/*
 * Shows two heart-rate period charts inside a scroll view, each with a dashed marker and a bubble
 * that appear when the user long-presses that chart's touch area. A long press records the chart
 * in selectedChart (1 or 2), shows the bubble and asks the scroll view to stop intercepting
 * touches. Later down and move events on that area move the marker and bubble to the finger's x,
 * and an up event hides them and clears the selection. Every helper picks its chart, marker and
 * bubble from selectedChart, and any value other than 1, including 0, selects the second set.
 */
package com.pelvador.ilife.ui.inspect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.util.CommonUtils;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.TimeViewUtils;

import java.util.Date;

public class InspectChartFragment extends InspectBaseFragment
		implements View.OnTouchListener, View.OnLayoutChangeListener,
		ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener
{
	private static final String TAG = InspectChartFragment.class.getName();

	/*
	 * views
	 */
	private ScrollView scrollView;

	private View firstPanel;
	private HRPeriodChartView firstChart;
	private View firstMarker;
	private MaBubble firstBubble;
	private View firstTouchArea;
	private ImageView firstIcon;
	private TextView firstNote;
	private TextView firstUnit;

	private View secondPanel;
	private HRPeriodChartView secondChart;
	private View secondMarker;
	private MaBubble secondBubble;
	private View secondTouchArea;
	private ImageView secondIcon;
	private TextView secondNote;

	private View loadingView;
	/**
	 * 1: first chart
	 * 2: second chart
	 */
	private int selectedChart;
	/**
	 * Last x seen by onTouch, recorded for every event, and read by showBubble to place the
	 * marker.
	 */
	private float priorX;
	/**
	 * True only between a long press and the next up event; down and move events move the bubble
	 * only while it is set.
	 */
	private boolean interceptingTouch;

	private void showBubble()
	{
		setBubbleVisible(true);
		updateBubblePosition(priorX);
	}

	private void hideBubble()
	{
		setInterceptTouch(false);
		setBubbleVisible(false);
		// The selection is cleared last because setBubbleVisible reads selectedChart to choose
		// which marker and bubble to hide.
		selectedChart = 0;
	}

	/**
	 * Builds the bubble text for one day index, or returns null when that day has nothing to show.
	 * texts[0] is the date rangeFrom plus index whole days in seconds, so index 3 gives rangeFrom
	 * + 259200. Chart 1 puts zoneStart and zoneEnd in texts[1] and texts[2] as bpm, with -1
	 * meaning missing. It returns null only when both are -1. Chart 2 puts a fixed label and the
	 * formatted total zone duration there, and returns null when the day has no zone.
	 */
	private MaBubble.BubbleContent buildBubbleData(int index)
	{
		HRPeriodChartView chart =
				(selectedChart == 1) ? firstChart : secondChart;

		MaBubble.BubbleContent bubbleData =
				new MaBubble.BubbleContent();

		// set date string
		long date = chart.rangeFrom + (60 * 60 * 24 * index);
		Date temp = CommonUtils.toDate(date);
		bubbleData.texts[0] = DeviceUtils.formatDateShort(InspectUtils.appContext, temp);

		// set labels
		InspectAttr.ZoneData data =
				(InspectAttr.ZoneData) chart.points.getItem(index);

		if (selectedChart == 1)
		{
			if (data.zoneStart == -1 && data.zoneEnd == -1)
				return null;

			String k = getString(R.string.inspect_unit_bpm);
			if (data.zoneStart == -1)
				bubbleData.texts[1] = "";
			else
				bubbleData.texts[1] = String.format("%d %s", data.zoneStart, k);

			if (data.zoneEnd == -1)
				bubbleData.texts[2] = "";
			else
				bubbleData.texts[2] = String.format("%d %s", data.zoneEnd, k);
		}
		else
		{
			if (!data.hasZone())
				return null;

			bubbleData.texts[1] = getString(R.string.inspect_active_zone_time);

			long duration = data.zoneTotal();
			bubbleData.texts[2] = TimeViewUtils.formatDurationSymbols(duration);
		}

		return bubbleData;
	}

	/**
	 * Stops the scroll view from taking over the gesture, so that dragging across the chart moves
	 * the bubble instead of scrolling the page.
	 */
	private void setInterceptTouch(boolean enable)
	{
		interceptingTouch = enable;
		scrollView.requestDisallowInterceptTouchEvent(enable);
	}

	/**
	 * Does nothing until the chart has both points and a data range.
	 */
	private void updateBubblePosition(float x)
	{
		HRPeriodChartView chart =
				(selectedChart == 1) ? firstChart : secondChart;

		View marker = (selectedChart == 1) ? firstMarker : secondMarker;
		MaBubble bubble = (selectedChart == 1) ? firstBubble : secondBubble;

		if (chart.points == null) return;
		if (chart.dataRange == null) return;

		TimeChartView.ChartPoint mapped = chart.pixelToData(x, 0);
		// Maps the touch x to a data index and clamps it to [0, currentIndex], the days drawn. A null
		// mapping is treated as index 0.
		int dataIndex = (mapped != null) ? (int) mapped.pixelX : 0;
		int clampedIndex = chart.points.currentIndex;
		dataIndex = Math.min(Math.max(0, dataIndex), clampedIndex);

		// Centers the marker on the pixel x of the clamped day, so it snaps to the day rather than
		// following the raw finger position.
		float alignValue = (float) (double)
				chart.valueToX(dataIndex, false);
		TimeViewUtils.centerViewAt(chart, alignValue, marker);

		MaBubble.BubbleContent bubbleData = buildBubbleData(dataIndex);
		bubble.setBubble(bubbleData);
		// A null result leaves the label visibility as it was, and only a non-null bubble updates
		// it. Empty strings, such as a missing zone bound, hide their label.
		if (bubbleData != null)
		{
			bubble.setLabelVisible(1, !bubbleData.texts[1].isEmpty());
			bubble.setLabelVisible(2, !bubbleData.texts[2].isEmpty());
		}

		// Realigns the bubble with the marker's new x right away instead of waiting for the next
		// layout pass.
		onGlobalLayout();
	}

	private void setBubbleVisible(boolean enable)
	{
		View marker = (selectedChart == 1) ?
				firstMarker : secondMarker;
		MaBubble bubble = (selectedChart == 1) ?
				firstBubble : secondBubble;

		marker.setVisibility(
				enable ? View.VISIBLE : View.GONE);
		bubble.setPanelVisible(enable);
	}


	/**
	 * Both charts get the same attribute object. The open bubble is hidden so it does not keep
	 * showing values from the previous data.
	 */
	@Override
	protected void dispatchDataToChild(InspectAttr inspectAttr)
	{
		firstChart.setData(inspectAttr);
		secondChart.setData(inspectAttr);

		hideBubble();
	}

	@Override
	protected void updateHeader(InspectAttr inspectAttr)
	{

	}

	@Override
	protected void dispatchUserVisible(boolean visible)
	{
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * INVISIBLE keeps the icons and notes in the layout, so the panels do not shift when they are
	 * shown again.
	 */
	void setChartsVisible(boolean visible)
	{
		firstIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		firstNote.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		firstUnit.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

		secondIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		secondNote.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.fragment_inspect_chart,
					container, false);
		scrollView = (ScrollView) root;

		firstPanel = root.findViewById(R.id.panel_1);
		secondPanel = root.findViewById(R.id.panel_2);

		firstChart = (HRPeriodChartView) firstPanel.findViewById(R.id.chart);
		firstChart.chartMode = 1;
		firstChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		firstMarker = firstPanel.findViewById(R.id.marker);
		// The listener fires once per marker, and onLayoutChange then fixes the marker's bottom
		// margin.
		firstMarker.addOnLayoutChangeListener(this);
		firstBubble = (MaBubble) firstPanel.findViewById(R.id.simple_bubble);
		firstBubble.setLabelVisible(2, true);
		// These two label colors are the same values as the note and average indicators set below,
		// so each bubble line matches its legend.
		firstBubble.setLabelColor(1, -1422145);
		firstBubble.setLabelColor(2, -16740120);
		firstTouchArea = firstPanel.findViewById(R.id.chart_touch_area);
		firstTouchArea.setOnTouchListener(this);
		firstTouchArea.setOnLongClickListener(this);

		// upper area
		firstIcon = (ImageView) firstPanel.findViewById(R.id.icon);
		firstNote = (TextView) firstPanel.findViewById(R.id.note);
		firstUnit = (TextView) firstPanel.findViewById(R.id.unit);

		secondChart = (HRPeriodChartView) secondPanel.findViewById(R.id.chart);
		secondChart.chartMode = 2;
		secondMarker = secondPanel.findViewById(R.id.marker);
		secondMarker.addOnLayoutChangeListener(this);
		secondBubble = (MaBubble) secondPanel.findViewById(R.id.simple_bubble);
		secondBubble.setLabelVisible(2, true);
		secondTouchArea = secondPanel.findViewById(R.id.chart_touch_area);
		secondTouchArea.setOnTouchListener(this);
		secondTouchArea.setOnLongClickListener(this);

		// lower area
		secondIcon = (ImageView) secondPanel.findViewById(R.id.icon);
		secondNote = (TextView) secondPanel.findViewById(R.id.note);

		// Both charts share this fragment as their renderer and the same chart host.
		secondChart.chartRenderer = firstChart.chartRenderer = this;
		secondChart.host = firstChart.host = getChartHost();

		loadingView = root.findViewById(R.id.chart_loading);
		// Every global layout pass realigns the bubble with the current marker through
		// onGlobalLayout.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// set images
		firstIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_chart_resting_heart_rate));
		setColorIndicator((int) InspectUtils.dpToPx(10),
				firstNote,
				-1422145);
		firstNote.setText(R.string.inspect_note_resting);
		setColorIndicator((int) InspectUtils.dpToPx(10),
				firstUnit,
				-16740120);
		firstUnit.setText(R.string.inspect_note_average);

		secondIcon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_heart_rate));
		secondNote.setText(String.format("%s(%s3+)", getString(R.string.inspect_note_heart_rate), getString(R.string.chart_zone_label)));
		return scrollView;
	}

	/**
	 * Places the selected bubble against the marker's current x. It runs on each global layout and
	 * from updateBubblePosition.
	 */
	@Override
	public void onGlobalLayout()
	{
		HRPeriodChartView chart = (selectedChart == 1) ?
				firstChart : secondChart;

		View marker = (selectedChart == 1) ?
				firstMarker : secondMarker;

		MaBubble bubble = (selectedChart == 1) ?
				firstBubble : secondBubble;
		TimeViewUtils.alignToPoint(chart, marker.getX(), 50, bubble);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// Runs only once per marker. It aligns the dashed marker's bottom with the chart's bottom
		// padding; chart 1's padding is used for both markers. The new margin is posted: a layout request made
		// during the layout pass is dropped, and the marker would keep the chart's height until a later layout.
		v.removeOnLayoutChangeListener(this);
		// The listener is removed before this check, so a view that is neither marker still stops
		// reporting.
		if (v != firstMarker && v != secondMarker)
			return;

		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
		p.bottomMargin = firstChart.padding.bottom;
		v.post(() -> v.setLayoutParams(p));

		TimeViewUtils.setDashedBackground(getActivity(), v);
	}

	/**
	 * A selection already made is kept, so only the first long press chooses the chart. Returning
	 * false leaves the long click unconsumed.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		if (selectedChart == 0)
		{
			if (v == firstTouchArea)
				selectedChart = 1;
			else if (v == secondTouchArea)
				selectedChart = 2;
		}

		showBubble();
		setInterceptTouch(true);
		return false;
	}

	/**
	 * Each resume starts with no bubble and hidden chart labels before new data is requested.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		hideBubble();
		setChartsVisible(false);

		refreshData();
	}

	/**
	 * While a chart is selected, events from the other chart's touch area are ignored. Returning
	 * false lets the touch area keep its own handling, so long-press detection still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		priorX = event.getX();
		View parent;
		if (selectedChart == 1)
		{
			parent = firstTouchArea;
			if (v != parent)
				return false;
		}
		else if (selectedChart == 2)
		{
			parent = secondTouchArea;
			if (v != parent)
				return false;
		}
		else
			parent = null;

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (interceptingTouch)
				showBubble();
			break;

		case MotionEvent.ACTION_UP:
			hideBubble();
			break;
		}

		return false;
	}
}
