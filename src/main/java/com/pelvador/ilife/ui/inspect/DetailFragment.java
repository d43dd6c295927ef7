/*
 * Shows the detail page of an inspected metric: a header with a legend for the page type, two time
 * charts, and a floating info panel with a marker and a dashed cursor line. The public show
 * methods take a touch x. They fill the panel from a SummaryRow and set the expanded state.
 * onGlobalLayout then places the panel, arrow and marker, either just above the primary chart or
 * at a y captured by onLayoutChange, and centers them on the cursor line's x. updateHeader runs on
 * each resume before refreshData and hides the panel, marker and cursor.
 */
package com.pelvador.ilife.ui.inspect;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.TimeViewUtils;
import com.pelvador.ilife.util.DisplayUtils;

public class DetailFragment extends InspectBaseFragment implements View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = DetailFragment.class.getName();

    FrameLayout chartFrame;
    TimeChartView primaryChart, secondaryChart;
    private FrameLayout root;
    private ViewGroup headerPanel, sleepPanel, infoPanel;
    private ImageView iconView, toggleArrow, marker;
    private TextView titleText, rangeText, noteText, hintText, topLeft, topRight, topEnd, bottomLeft, bottomRight;
    private MaTextView primaryValue, secondaryValue;
    TextView titleLabel;

    private View cursorLine, promptDivider, promptView;
    /**
     * The header panel's y from its first resumed layout change; used as the collapsed position in
     * onGlobalLayout.
     */
    private float layoutY;
    /**
     * Set on the first collapsed global layout pass and never cleared in this class.
     */
    boolean layoutReady;
    /**
     * True after showSecondaryInfo and false after showPrimaryInfo; onGlobalLayout uses it to
     * choose where the panel sits.
     */
    private boolean expanded;

    /**
     * The icon changes only when attr.hasData is set. The arrow is turned 180 degrees when
     * expanded and 0 when collapsed.
     */
    private void setExpanded(boolean expand, int iconId) {
        expanded = expand;
        if (attr.hasData) {
            iconView.setImageResource(iconId);
        }
        toggleArrow.setRotation(expand ? 180 : 0);
    }

    @Override
    protected void dispatchDataToChild(InspectAttr data) {
        primaryChart.setData(data);
    }

    @Override
    protected void updateHeader(InspectAttr data) {
        // With no data or no page type, the header and the visibility of the panel, marker and
        // cursor are left as they were.
        if (data == null || data.pageType == null) return;
        String pattern = "%s: %s";
        int padding = (int) InspectUtils.dpToPx(10);
        // A record already attached to the data is reused; one is built for the start and end
        // times only when it is absent, so today is non-null below.
        DailyRecord today = data.currentRecord;
        android.content.Context context = InspectUtils.context;
        DataManager manager = new DataManager(context);
        long dayStart = data.startTime, dayEnd = data.endTime;
        if (today == null) {
            today = DailyRecord.createForDay(context, manager, dayStart, dayEnd);
        }
        // Only the sleep branch sets minimum widths, so they are cleared first; otherwise widths
        // from a sleep page would carry over to a step page.
        clearMinWidths();
        switch (data.pageType) {
            // The calorie, step and distance cases differ only in the title. Each shows three
            // legend labels coloured with the first three bar colours and hides the sleep row.
            case PAGE_COLORIE: {
                String dataName = String.format("%s(%s)", getString(R.string.detail), getString(R.string.kcal));
                titleLabel.setText(dataName);
                topLeft.setVisibility(View.VISIBLE);
                topRight.setVisibility(View.VISIBLE);
                topEnd.setVisibility(View.VISIBLE);
                sleepPanel.setVisibility(View.GONE);
                setColorIndicator(padding, topLeft, InspectAttr.barColors[0]);
                setColorIndicator(padding, topRight, InspectAttr.barColors[1]);
                setColorIndicator(padding, topEnd, InspectAttr.barColors[2]);
                topLeft.setText(R.string.morning_detail);
                topRight.setText(R.string.afternoon_detail);
                topEnd.setText(R.string.evening_detail);
                break;
            }
            case PAGE_STEP: {
                titleLabel.setText(R.string.steps_title);
                topLeft.setVisibility(View.VISIBLE);
                topRight.setVisibility(View.VISIBLE);
                topEnd.setVisibility(View.VISIBLE);
                sleepPanel.setVisibility(View.GONE);
                setColorIndicator(padding, topLeft, InspectAttr.barColors[0]);
                setColorIndicator(padding, topRight, InspectAttr.barColors[1]);
                setColorIndicator(padding, topEnd, InspectAttr.barColors[2]);
                topLeft.setText(R.string.morning_detail);
                topRight.setText(R.string.afternoon_detail);
                topEnd.setText(R.string.evening_detail);
                break;
            }
            case PAGE_DISTANCE: {
                String dataName = getString(R.string.distance);
                titleLabel.setText(dataName);
                topLeft.setVisibility(View.VISIBLE);
                topRight.setVisibility(View.VISIBLE);
                topEnd.setVisibility(View.VISIBLE);
                sleepPanel.setVisibility(View.GONE);
                setColorIndicator(padding, topLeft, InspectAttr.barColors[0]);
                setColorIndicator(padding, topRight, InspectAttr.barColors[1]);
                setColorIndicator(padding, topEnd, InspectAttr.barColors[2]);
                topLeft.setText(R.string.morning_detail);
                topRight.setText(R.string.afternoon_detail);
                topEnd.setText(R.string.evening_detail);
                break;
            }
            // The sleep page uses four legend labels in two rows with the line colours. topEnd and
            // the secondary value are hidden, and each label shows a duration taken from the day's
            // summary.
            case PAGE_SLEEP: {
                titleLabel.setText(R.string.sleep);
                setColorIndicator(padding, topLeft, InspectAttr.lineColors[0]);
                setColorIndicator(padding, topRight, InspectAttr.lineColors[1]);
                setColorIndicator(padding, bottomLeft, InspectAttr.lineColors[2]);
                setColorIndicator(padding, bottomRight, InspectAttr.lineColors[3]);
                topLeft.setVisibility(View.VISIBLE);
                topRight.setVisibility(View.VISIBLE);
                topEnd.setVisibility(View.GONE);
                sleepPanel.setVisibility(View.VISIBLE);
                secondaryValue.setVisibility(View.GONE);
                DailyRecord.Summary summary = today.toSummary();
                topLeft.setText(String.format(pattern, getString(R.string.awake_detail), TimeViewUtils.formatMinutesSeconds(summary.awakeHours)));
                topRight.setText(String.format(pattern, getString(R.string.light_sleep_detail), TimeViewUtils.formatMinutesSeconds(summary.liteHours)));
                bottomLeft.setText(String.format(pattern, getString(R.string.deep_sleep_detail), TimeViewUtils.formatMinutesSeconds(summary.deepHours)));
                bottomRight.setText(String.format(pattern, getString(R.string.rem_detail), TimeViewUtils.formatMinutesSeconds(summary.remHours)));
                int MARGIN_DP = 13;
                // all four labels are measured with the top left label's paint
                Paint paint = topLeft.getPaint();
                // Each column's width is the wider of its two labels plus a 13 dp margin, rounded
                // up. For example, if the labels measure 80.2 and 95.6 px and 13 dp comes to 26
                // px, the result is ceil(121.6) = 122, and both left labels get 122 so the rows
                // line up.
                int leftTextWidth = (int) Math.ceil(Math.max(paint.measureText(topLeft.getText().toString()), paint.measureText(bottomLeft.getText().toString())) + DisplayUtils.dpToPx(MARGIN_DP, InspectUtils.context));
                topLeft.setMinWidth(leftTextWidth);
                bottomLeft.setMinWidth(leftTextWidth);
                int rightTextWidth = (int) Math.ceil(Math.max(paint.measureText(topRight.getText().toString()), paint.measureText(bottomRight.getText().toString())) + DisplayUtils.dpToPx(MARGIN_DP, InspectUtils.context));
                topRight.setMinWidth(rightTextWidth);
                bottomRight.setMinWidth(rightTextWidth);
                break;
            }
            // Other page types keep the legend from the previous header but still go through the
            // resets below.
            default:
                break;
        }
        // After every header update the panel, marker and cursor are hidden and the prompt is
        // shown, until a show method is called.
        setMarkerVisible(false);
        setCursorLineVisible(false);
        setPanelVisible(false);
        dispatchUserVisible(true);
    }

    @Override
    protected void dispatchUserVisible(boolean visible) {
        // The divider becomes INVISIBLE and keeps its space, while the prompt becomes GONE. Hiding
        // also sets attr.hasData, which lets setExpanded change the icon afterwards.
        promptDivider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        promptView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            attr.hasData = true;
        }
    }

    int getPanelHeight() {
        // The panel's full height, with the toggle arrow counted on top of the header.
        return headerPanel.getHeight() + toggleArrow.getHeight();
    }

    public float getMarkerY() {
        return marker.getY();
    }

    public void resetValueViews() {
        primaryValue.resetWidth();
        secondaryValue.resetWidth();
    }

    public void clearMinWidths() {
        topLeft.setMinWidth(0);
        topRight.setMinWidth(0);
        bottomLeft.setMinWidth(0);
        bottomRight.setMinWidth(0);
    }

    /**
     * Uses the first chart with mouse events enabled, preferring the primary chart, and returns
     * without change when neither has them. The x position from pixelToData, or 0 when there is no
     * point, is stored in attr.zoomLevel and passed to buildRecordInfo.
     */
    public void showPrimaryInfo(float posX) {
        double pixelX = 0;
        attr.showUnits = false;
        TimeChartView selected = null;
        if (primaryChart.isMouseEventEnabled()) {
            selected = primaryChart;
        } else if (secondaryChart.isMouseEventEnabled()) {
            selected = secondaryChart;
        } else {
            return;
        }
        TimeChartView.ChartPoint selectedPoint = selected.pixelToData(posX, 0);
        if (selectedPoint != null) {
            pixelX = selectedPoint.pixelX;
        }
        attr.zoomLevel = pixelX;
        TimeViewUtils.centerViewAt(primaryChart, posX, cursorLine);
        InspectAttr.SummaryRow row = selected.buildRecordInfo(pixelX);
        // A row with no title means there is nothing to show at this position, so the panel is
        // hidden and the rest is skipped.
        if (row.title == null) {
            setPanelVisible(false);
            return;
        }
        titleText.setText(row.title);

        primaryValue.setText(row.value);
        // The value is end-aligned when a unit follows it, and start-aligned when the unit view is
        // gone.
        primaryValue.setGravity(Gravity.END);
        if (row.unit == null) {
            secondaryValue.setVisibility(View.GONE);
            primaryValue.setGravity(Gravity.START);
        } else {
            secondaryValue.setText(row.unit);
            secondaryValue.setVisibility(View.VISIBLE);
        }
        rangeText.setVisibility(View.GONE);
        noteText.setVisibility(View.GONE);

        // Each RGB channel of the row colour is halved and the alpha is made opaque. For example,
        // 0xFF4080C0 becomes 0xFF204060.
        int infoColor = Color.argb(0xFF, Color.red(row.colorIndex) / 2, Color.green(row.colorIndex) / 2, Color.blue(row.colorIndex) / 2);
        primaryValue.setTextColor(infoColor);
        infoPanel.setVisibility(View.VISIBLE);

        setExpanded(false, row.iconIndex);
        // With showTotal set, the panel is filled but kept hidden, and the marker and cursor keep
        // their previous visibility.
        if (attr.showTotal) {
            setPanelVisible(false);
        } else {
            setPanelVisible(true);
            setMarkerVisible(true);
            setCursorLineVisible(true);
        }
    }

    /**
     * Always reads the primary chart's selected segment rather than the touched point. The panel
     * shows the title, the value in fixed dark grey, the time range and an optional note, in the
     * expanded layout with no marker or cursor line.
     */
    public void showSecondaryInfo(float posX) {
        attr.showUnits = true;
        TimeChartView.ChartPoint selectedPoint = primaryChart.pixelToData(posX, 0);
        double pixelX = 0;
        if (selectedPoint != null) {
            pixelX = selectedPoint.pixelX;
        }
        attr.zoomLevel = pixelX;
        TimeViewUtils.centerViewAt(primaryChart, posX, cursorLine);
        TimeChartView selected = primaryChart;
        InspectAttr.SummaryRow row = selected.buildSegmentInfo(selected.selectedSegment);
        if (row.title == null) {
            setPanelVisible(false);
            return;
        }
        titleText.setText(row.title);

        primaryValue.setText(row.value);
        primaryValue.setGravity(Gravity.START);
        primaryValue.setTextColor(0xFF323232);

        secondaryValue.setVisibility(View.GONE);

        rangeText.setText(row.timeLabel);
        rangeText.setVisibility(View.VISIBLE);
        if (row.note != null) {
            noteText.setText(row.note);
            noteText.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.GONE);
        }
        setExpanded(true, row.iconIndex);
        setPanelVisible(true);
        setMarkerVisible(false);
        setCursorLineVisible(false);
    }

    void setPanelVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps these views laid out, so their heights stay usable in
        // onGlobalLayout and getPanelHeight.
        headerPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        toggleArrow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setMarkerVisible(boolean visible) {
        marker.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void setCursorLineVisible(boolean visible) {
        cursorLine.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setHintVisible(boolean visible) {
        // The text is chosen again on every call from InspectAttr.sleepDebug.
        hintText.setText(InspectAttr.sleepDebug ? R.string.sleep_raw_data : R.string.touch_hint);
        hintText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_inspect_detail, container, false);
        root = (FrameLayout) rootView.findViewById(R.id.detailRoot);

        headerPanel = (ViewGroup) rootView.findViewById(R.id.viewContainerCursor);
        // This listener and the one on cursorLine remove themselves after their first resumed
        // callback, so each view is handled once.
        headerPanel.addOnLayoutChangeListener(this);

        iconView = (ImageView) rootView.findViewById(R.id.accessoryIcon);
        titleText = (TextView) rootView.findViewById(R.id.trackerValue);
        primaryValue = (MaTextView) rootView.findViewById(R.id.textValuePrimary);
        secondaryValue = (MaTextView) rootView.findViewById(R.id.textValueSecondary);
        rangeText = (TextView) rootView.findViewById(R.id.textRange);
        noteText = (TextView) rootView.findViewById(R.id.textNote);

        infoPanel = (ViewGroup) rootView.findViewById(R.id.viewContainerInfo);
        toggleArrow = (ImageView) rootView.findViewById(R.id.togglePanel);

        cursorLine = rootView.findViewById(R.id.viewCursor);
        cursorLine.addOnLayoutChangeListener(this);

        chartFrame = (FrameLayout) rootView.findViewById(R.id.frameChartContainer);
        hintText = (TextView) rootView.findViewById(R.id.hintText);
        primaryChart = (TimeChartView) rootView.findViewById(R.id.chartDetailPrimary);
        secondaryChart = (TimeChartView) rootView.findViewById(R.id.chartDetailSecondary);
        // Both charts share one host and get this fragment as their panel.
        primaryChart.host = secondaryChart.host = getChartHost();
        primaryChart.panel = secondaryChart.panel = this;

        marker = (ImageView) rootView.findViewById(R.id.markerImage);

        promptDivider = rootView.findViewById(R.id.viewLine);
        promptView = rootView.findViewById(R.id.wearPrompt);

        titleLabel = (TextView) rootView.findViewById(R.id.textTitle);
        topLeft = (TextView) rootView.findViewById(R.id.textLeft);
        topRight = (TextView) rootView.findViewById(R.id.textRight);
        topEnd = (TextView) rootView.findViewById(R.id.textEnd);
        sleepPanel = (ViewGroup) rootView.findViewById(R.id.sleepPrompt);
        bottomLeft = (TextView) rootView.findViewById(R.id.textBottomLeft);
        bottomRight = (TextView) rootView.findViewById(R.id.textBottomRight);

        // Registered on root's observer here and removed from the same observer in onDestroyView.
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Layout passes while the fragment is not resumed are ignored.
        if (!isResumed()) return;
        if (expanded) {
            // Expanded placement is tied to the primary chart's top. For example, with a top of
            // 300, an arrow height of 20, 2 dp = 4 px and 1.5 dp = 3 px, the panel sits at 316 and
            // the arrow at 316 - 20 + 3 = 299.
            headerPanel.setY(primaryChart.topY() + toggleArrow.getHeight() - DisplayUtils.dpToPx(2, InspectUtils.context));
            toggleArrow.setY(headerPanel.getY() - toggleArrow.getHeight() + DisplayUtils.dpToPx(1.5f, InspectUtils.context));
        } else {
            // Collapsed placement restores the captured y and puts the arrow at the panel's
            // bottom, overlapping it by 1.5 dp.
            headerPanel.setY(layoutY);
            toggleArrow.setY(headerPanel.getY() + headerPanel.getHeight() - DisplayUtils.dpToPx(1.5f, InspectUtils.context));
            if (!layoutReady) layoutReady = true;

            // Charts that flag a pending size check are laid out again and redrawn, but only in
            // collapsed passes.
            if (primaryChart.pendingSizeCheck) {
                primaryChart.updateLayout();
                primaryChart.invalidate();
            }

            if (secondaryChart.pendingSizeCheck) {
                secondaryChart.updateLayout();
                secondaryChart.invalidate();
            }
        }

        // In both states the panel, arrow and marker are centered on the cursor line's current x.
        float cursorX = cursorLine.getX();
        TimeViewUtils.centerViewAt(primaryChart, cursorX, headerPanel);
        TimeViewUtils.centerViewAt(primaryChart, cursorX, toggleArrow);
        TimeViewUtils.centerViewAt(primaryChart, cursorX, marker);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Calls made before resume keep the listener attached, so the first resumed layout is the
        // one that gets handled.
        if (!isResumed()) return;
        v.removeOnLayoutChangeListener(this);
        if (v == cursorLine) {
            // The dashed background is applied after cursorLine has its size from layout.
            TimeViewUtils.setDashedBackground(getActivity(), cursorLine);
        } else if (v == headerPanel) {
            layoutY = headerPanel.getY();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is rebuilt on each resume before the data refresh, which also hides any panel
        // left from a previous visit.
        updateHeader(attr);
        refreshData();
    }
}
