package com.pelvador.ilife.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.WorkoutEntry;
import com.pelvador.ilife.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The workout graph of WorkoutChartFragment: the primary series over the background series and
 * the heart-rate zone bands, the secondary series on the right axis, all following the horizontal
 * scroll over them. The series are the workout's stored chart rows (WorkoutEntry, type = the chart
 * code of each ChartAttr); the split unit and amount set the x step. The canvases report their
 * drawing back here (hint, progress, cursor).
 */
public class ChartFragment extends Fragment {

	BaseCanvasView backgroundCanvas;
	BaseCanvasView primaryCanvas;
	BaseCanvasView secondCanvas;
	BaseCanvasView rainbowCanvas;
	final ChartAttr backgroundAttr = new ChartAttr();
	final ChartAttr primaryAttr = new ChartAttr();
	final ChartAttr secondaryAttr = new ChartAttr();
	final ChartAttr rainbowAttr = new ChartAttr();
	HorizontalScrollView scrollView;
	/** When set, the cursor label also shows the background series' value. */
	boolean rightToggled;

	private long workoutId = -1;
	private List<WorkoutEntry> givenPoints;
	private View progressView;
	private TextView hintText;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/** The canvases draw from the scroll view's position. */
	private final ViewTreeObserver.OnScrollChangedListener scrollListener = () -> {
		for (BaseCanvasView canvas : new BaseCanvasView[] { backgroundCanvas, primaryCanvas, secondCanvas, rainbowCanvas })
			canvas.setScrollX(scrollView.getScrollX());
	};
	/** The latest series read; an earlier read that finishes later is not shown. */
	private int loadGeneration;

	public static ChartFragment newInstance(Activity activity) {
		return new ChartFragment();
	}

	public void setSplitUnit(ChartAttr.SplitType splitType, int amount) {
		for (ChartAttr attr : new ChartAttr[] { backgroundAttr, primaryAttr, secondaryAttr, rainbowAttr }) {
			attr.setSplitType(splitType);
			attr.elapsedValue = amount;
		}
		loadSeries();
	}

	public void setPrimaryType(ChartAttr.DataType2 type) {
		primaryAttr.setDataType(type);
		backgroundAttr.setDataType(type);
		loadSeries();
	}

	/** points: the series to draw, or null to read the workout's stored rows. */
	public void setSecondaryType(ChartAttr.DataType2 type, List<WorkoutEntry> points) {
		secondaryAttr.setDataType(type);
		givenPoints = points;
		loadSeries();
	}

	public void setWorkoutId(long workoutId) {
		this.workoutId = workoutId;
		loadSeries();
	}

	public boolean isProgressVisible() {
		return progressView != null && progressView.getVisibility() == View.VISIBLE;
	}

	public void setProgressVisible(boolean visible) {
		if (progressView != null)
			progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void onHintVisibilityChanged(boolean visible) {
		if (hintText != null)
			hintText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void onPreviewCleared() {
		if (hintText != null)
			hintText.setText("");
	}

	/** Shows the values under the cursor at pixel x of the primary canvas. */
	public void updateForPosition(float x) {
		if (primaryCanvas == null || hintText == null)
			return;
		ChartAttr.LabelInfo info = primaryCanvas.getInfoAt(primaryCanvas.pixelToPoint(x, 0).xValue);
		if (info == null) {
			hintText.setText("");
			return;
		}
		hintText.setText(info.label != null ? info.unit + "  " + info.label : info.unit);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// the labels and units of the chart attrs, as the plan's chart host does
		ChartAttr.init(getContext());
		View root = inflater.inflate(R.layout.chart_fragment, container, false);
		backgroundCanvas = root.findViewById(R.id.chart_background);
		primaryCanvas = root.findViewById(R.id.chart_primary);
		secondCanvas = root.findViewById(R.id.chart_secondary);
		rainbowCanvas = root.findViewById(R.id.chart_rainbow);
		scrollView = root.findViewById(R.id.chart_scroll);
		progressView = root.findViewById(R.id.chart_progress);
		hintText = root.findViewById(R.id.chart_hint);
		bind(backgroundCanvas, backgroundAttr, ChartAttr.ColorRole.BACKGROUND);
		bind(primaryCanvas, primaryAttr, ChartAttr.ColorRole.FIRST);
		bind(secondCanvas, secondaryAttr, ChartAttr.ColorRole.SECOND);
		bind(rainbowCanvas, rainbowAttr, ChartAttr.ColorRole.RAINBOW);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		scrollListener.onScrollChanged(); // a new graph starts where its scroll view does, not at the last graph's scroll
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadSeries();
	}

	private void bind(BaseCanvasView canvas, ChartAttr attr, ChartAttr.ColorRole role) {
		canvas.owner = this;
		canvas.attr = attr;
		canvas.chartMode = role;
		// the scrolled content, widened to the series by the first canvas
		canvas.contentView = scrollView.findViewById(R.id.chart_content);
	}

	/** Reads the workout's rows off the main thread and hands each canvas its series. */
	private void loadSeries() {
		if (getView() == null || (workoutId < 0 && givenPoints == null))
			return;
		setProgressVisible(true);
		final Context context = getActivity().getApplicationContext();
		final long id = workoutId;
		final List<WorkoutEntry> given = givenPoints;
		final int generation = ++loadGeneration;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<WorkoutEntry> rows = id >= 0 ? new DataManager(context).getEntriesForTime(id) : null;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getView() == null || generation != loadGeneration)
							return;
						ChartAttr.maxValue = 0; // each graph's span is its own series'
						onPreviewCleared(); // and its hint its own value: a graph with no data shows none
						show(backgroundCanvas, backgroundAttr, seriesOf(backgroundAttr, rows));
						show(primaryCanvas, primaryAttr, seriesOf(primaryAttr, rows));
						show(secondCanvas, secondaryAttr, given != null ? given : seriesOf(secondaryAttr, rows));
						// the heart-rate zone bands and their bpm under the line that draws heart rate, if one draws any
						ChartAttr heart = primaryAttr.getYType() == ChartAttr.YType.HRM ? primaryAttr : secondaryAttr;
						rainbowAttr.setDataType(heart.getDataType());
						show(rainbowCanvas, rainbowAttr, heart.getYType() == ChartAttr.YType.HRM && heart.hasData ? heart.dataPoints : null);
					}
				});
			}
		}).start();
	}

	private static List<WorkoutEntry> seriesOf(ChartAttr attr, List<WorkoutEntry> rows) {
		if (rows == null)
			return null;
		Integer code = attr.getChartCode();
		List<WorkoutEntry> series = new ArrayList<WorkoutEntry>();
		for (WorkoutEntry row : rows) {
			if (code != null && row.getType() == code) // the canvases draw ChartPoints; -10000 is a missing value
				series.add(new ChartAttr.ChartPoint(row.getX(), row.getY() == -10000L ? null : Double.valueOf(row.getY())));
		}
		return series;
	}

	/** The series' value range and time span go to the attr before the canvas draws it. */
	private void show(BaseCanvasView canvas, ChartAttr attr, List<WorkoutEntry> points) {
		attr.dataPoints = points;
		attr.hasData = false;
		if (points != null) {
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (WorkoutEntry p : points) {
				if (p.getY() == -10000L)
					continue; // a missing value
				min = Math.min(min, p.getY());
				max = Math.max(max, p.getY());
				ChartAttr.maxValue = Math.max(ChartAttr.maxValue, p.getX());
			}
			attr.hasData = min <= max; // a list of missing values only holds no data
			attr.range = new BaseCanvasView.Range(min <= max ? min : 0, min <= max ? max : 0);
		}
		canvas.setData(points);
		canvas.invalidate();
		if (!attr.hasData)
			setProgressVisible(false);
	}
}
