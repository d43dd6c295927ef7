/*
 * Shows one workout's summary: duration, distance and pace text read from DataManager, a child
 * WorkoutHistoryFragment, and a child RouteMapFragment that draws the route. The map path runs
 * onResume, initMapFragment, getMapAsync, onMapReady and setupMap. Once the map has loaded, loader
 * 602 starts, and onLoadFinished turns its point list into a polyline with start and end markers.
 * The map, polyline and polylineOptions fields are shared with the camera listener, which redraws
 * the line at a width recomputed for each zoom. onDestroyView destroys loader 602 and drops the
 * map so the next view requests it afresh.
 */
package com.pelvador.ilife.ui.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.WorkoutSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.ui.workout.RouteMapFragment;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;

import java.util.ArrayList;

public class WorkoutSummaryFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<ArrayList<LatLng>>, OnMapReadyCallback {
	private static final String TAG = WorkoutSummaryFragment.class
			.getSimpleName();
	/**
	 * Null until onMapReady and again after onDestroyView; computeLineWidth, setupMap,
	 * initMapFragment and onLoadFinished check it first.
	 */
	private GoogleMap map;
	private Polyline polyline;
	/**
	 * Kept from onLoadFinished so the camera listener can rebuild the polyline with a new width.
	 */
	private PolylineOptions polylineOptions;
	private long workoutId;
	private View rootView;

	/**
	 * Projects pixels (0,0) and (1,0) to coordinates and measures d, the meters one pixel spans.
	 * For d under 6 the width is 6 / d clamped to 10..20: d = 0.4 gives 15, d = 1 gives 6 and so
	 * 10, and d = 0.1 gives 60 and so 20. A d of 0 gives float infinity, clamped to 20. Any d of 6
	 * or more gives 10, and with no map it returns 0.
	 */
	private float computeLineWidth() {
		if (map == null) {
			return 0;
		}
		Projection projection = map.getProjection();
		LatLng tl = projection.fromScreenLocation(new Point(0, 0));
		LatLng tr = projection.fromScreenLocation(new Point(1, 0));
		float[] dist = new float[1];
		Location.distanceBetween(tl.latitude, tl.longitude, tr.latitude,
				tr.longitude, dist);
		float d = dist[0];
		// horizontal span of the pixel in meter
		final float MIN_D = 6, WIDTH_MIN = 10, WIDTH_MAX = 20;
		float lineWidth = WIDTH_MIN;
		if (d >= MIN_D) {
			lineWidth = WIDTH_MIN; // the line width set to minimum
		} else {
			lineWidth = MIN_D / d;
			if (lineWidth < WIDTH_MIN) {
				lineWidth = WIDTH_MIN;
			} else if (lineWidth > WIDTH_MAX) {
				lineWidth = WIDTH_MAX;
			}
		}
		return lineWidth;
	}

	/**
	 * Turns the map into a fixed preview with no compass, no zoom controls and no scroll, tilt or
	 * zoom gestures, and waits until the map has loaded before starting the route loader.
	 */
	private void setupMap() {
		if (map == null) {
			return;
		}

		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setPadding(40, 40, 40, 40);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setScrollGesturesEnabled(false);// scroll
		map.getUiSettings().setTiltGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setZoomGesturesEnabled(false);// pinch
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				// Keep the zoom level below the map's maximum zoom level.
				final float MAX_ZOOM_DIFFERENCE = 3;
				// For example, with a maximum zoom of 21, any camera zoom above 18 is pulled back
				// to 18 at the same target.
				float maxRecommendedZoom = map.getMaxZoomLevel()
						- MAX_ZOOM_DIFFERENCE;
				if (position.zoom > maxRecommendedZoom) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							position.target, maxRecommendedZoom));
				}
				// Polyline width is given in screen pixels, so after each camera change the line
				// is removed and re-added with a width recomputed for the new zoom.
				if (polyline != null) {
					polyline.remove();
					polylineOptions.width(computeLineWidth());
					polyline = map.addPolyline(polylineOptions);
				}
			}
		});
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				Bundle bundle = new Bundle();
				bundle.putLong("workoutId", workoutId);
				// Uses the activity's LoaderManager with id 602, the same id onDestroyView
				// destroys; the workout id travels in the bundle that onCreateLoader reads instead
				// of the field.
				getActivity().getSupportLoaderManager().initLoader(602,
						bundle, WorkoutSummaryFragment.this);
			}
		});
	}

	/**
	 * Returns early when a map is already held, so repeated onResume calls request it once. It
	 * also returns when R.id.map holds no fragment, which is the case when onCreateView added no
	 * RouteMapFragment.
	 */
	private void initMapFragment() {
		if (map != null) {
			return;
		}
		// Get map
		SupportMapFragment workoutSummaryFragment = (RouteMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.map);
		if (workoutSummaryFragment == null) {
			return;
		}
		workoutSummaryFragment.getMapAsync(this);
	}

	public static WorkoutSummaryFragment newInstance(long workoutId) {
		WorkoutSummaryFragment f = new WorkoutSummaryFragment();
		// Supply workoutId input as an argument.
		Bundle args = new Bundle();
		args.putLong("workoutId", workoutId);
		f.setArguments(args);
		return f;
	}

	@Override
	public Loader<ArrayList<LatLng>> onCreateLoader(
			int id, Bundle args) {
		long workoutId = args.getLong("workoutId");
		return new CachedTeamListLoader(getActivity(), workoutId);
	}

	@Override
	public void onLoadFinished(
			Loader<ArrayList<LatLng>> loader,
			ArrayList<LatLng> list) {

		// Nothing is drawn without a map or with an empty list; a one-point list puts both markers
		// on the same spot.
		if (map != null && list.size() > 0) {
			polylineOptions = new PolylineOptions();
			polylineOptions.color(Color.parseColor("#00A2E8"));
			polylineOptions.width(computeLineWidth());
			polylineOptions.geodesic(true);
			// Every point goes into the bounds, so the camera move below fits the whole route,
			// with no padding beyond the map's own 40 pixels.
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int z = 0; z < list.size(); z++) {
				LatLng point = list.get(z);
				builder.include(point);
				polylineOptions.add(point);
			}
			LatLng firstPoint = list.get(0);
			map.addMarker(MapHelper.createMarkerOptions(getActivity(),
					firstPoint, R.drawable.ic_map_waypoint_a,
					50, 50, 0.104166666f, 0.9375f, 0.8f));
			LatLng lastPoint = list.get(list.size() - 1);
			map.addMarker(MapHelper.createMarkerOptions(getActivity(),
					lastPoint, R.drawable.ic_map_waypoint_b,
					50, 50, 0.104166666f, 0.9375f, 0.8f));
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
					builder.build(), 0);
			map.moveCamera(cu);
			// Stored so the camera listener can replace the line when the zoom changes.
			polyline = map.addPolyline(polylineOptions);
		}
	}

	@Override
	public void onResume() {
		// The map is requested only when the Play services check passes.
		if (MapHelper.checkPlayServices(getActivity())) {
			initMapFragment();
		}
		super.onResume();
	}

	@Override
	public void onLoaderReset(
			Loader<ArrayList<LatLng>> arg0) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("m_workoutId", workoutId);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			workoutId = getArguments().getLong("workoutId");
		}
		// Saved state is read after the arguments, so the restored id wins.
		if (savedInstanceState != null) {
			workoutId = savedInstanceState.getLong("m_workoutId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater layoutInflater = inflater;
		final Context context = layoutInflater.getContext();
		WorkoutFormatter formatter = new WorkoutFormatter(context);
		rootView = layoutInflater.inflate(R.layout.fragment_workout_summary,
				container, false);
		final TextView durationTextView = (TextView) rootView
				.findViewById(R.id.durationTextView);
		final TextView distTextView = (TextView) rootView
				.findViewById(R.id.distTextView);
		final TextView distUnitTextView = (TextView) rootView
				.findViewById(R.id.distUnitTextView);
		final TextView paceTextView = (TextView) rootView
				.findViewById(R.id.paceTextView);
		final TextView paceUnitTextView = (TextView) rootView
				.findViewById(R.id.paceUnitTextView);
		final DataManager dm = new DataManager(getActivity());
		ExerciseSummary summary = dm.queryKeyRecord(workoutId);
		WorkoutFormatter workoutFormatter = new WorkoutFormatter(getActivity());
		// Duration is narrowed to int for formatHms and distance to long for formatDistanceValue,
		// and both unit labels follow isMetric.
		durationTextView.setText(formatter.formatHms((int) summary
				.getDuration()));
		distTextView.setText(workoutFormatter.formatDistanceValue((long) summary.getDistance()));
		distUnitTextView.setText(getString(workoutFormatter.isMetric() ? R.string.km_unit : R.string.miles_unit));
		paceTextView.setText(workoutFormatter.formatPace(summary.getAvgPace()));
		paceUnitTextView.setText(getString(workoutFormatter.isMetric() ? R.string.pace_minkm_unit
				: R.string.pace_minmile_unit));
		{
			// One transaction adds a new RouteMapFragment each time the view is built, if Play
			// services are available, and adds the history fragment only when none exists yet; a
			// single commit applies both.
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction transaction = fm
					.beginTransaction();
			Context ctx = getActivity();
			if (MapHelper.checkPlayServicesWithDialog(getActivity(), false, 0)) {
				RouteMapFragment workoutSummaryFragment = new RouteMapFragment();
				transaction.replace(R.id.map, workoutSummaryFragment);
			}
			WorkoutHistoryFragment workoutHistoryFragment = (WorkoutHistoryFragment) fm
					.findFragmentById(R.id.workoutHistoryFragment);
			if (workoutHistoryFragment == null) {
				transaction.replace(
						R.id.workoutHistoryFragment, WorkoutHistoryFragment
								.newInstance(workoutId));
			}
			transaction.commit();
		}
		Button routeButton = (Button) rootView.findViewById(R.id.routeButton);
		routeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final DataManager dm = new DataManager(getActivity());
				ArrayList<WorkoutSummary> list = dm.getDayTotals(workoutId);
				// The route screen opens only when getDayTotals returns more than one entry;
				// otherwise a toast reports insufficient GPS samples.
				if (list != null && list.size() > 1) {
					Intent intent = new Intent(getActivity(),
							WorkoutRouteActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("workout_id", workoutId);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.insufficient_gps_samples),
							Toast.LENGTH_LONG).show();
				}
			}
		});
		return rootView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map is stored before setupMap runs, since setupMap returns immediately on a null
		// map.
		map = googleMap;
		setupMap();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Destroying loader 602 and clearing both listeners stops their callbacks after the view
		// is gone, and nulling map lets initMapFragment request a fresh map for the next view.
		super.onDestroyView();
		DeviceUtils.destroyLoader(getActivity(), 602);
		if (map != null) {
			map.setOnMapLoadedCallback(null);
			map.setOnCameraChangeListener(null);
			map = null;
		}
	}
}
