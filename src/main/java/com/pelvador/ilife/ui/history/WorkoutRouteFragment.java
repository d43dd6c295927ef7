/*
 * Shows one stored workout's GPS track on a Google map as a speed-colored line, with a slider that
 * picks a track point and a bubble plus text fields showing its time, distance, speed, altitude
 * and heart-rate zone. The workout id comes from the arguments; onResume attaches the child map
 * fragment, onMapReady configures the map, and the loader that fetches the TrackPoint list starts
 * only after the map reports it has loaded. onLoadFinished copies the result into the parallel
 * points and routeLatLngs lists and triggers a draw. Drawing runs on a worker thread that
 * simplifies the path and builds colored segments, then posts screen points back through the
 * main-thread handler to routeView. Every camera movement hides the overlay and starts a poll that
 * redraws only once the camera stands still, and the isMapLoaded, isUserMoving and isCameraMoving
 * flags gate each redraw.
 */
package com.pelvador.ilife.ui.history;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.pelvador.ilib.service.CalorieCalculator;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.ui.workout.MapTouchWrapper;
import com.pelvador.ilife.ui.workout.RouteMapFragment;
import com.pelvador.ilife.ui.workout.TrackPoint;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.ui.workout.WorkoutRouteView;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.util.PathSimplifier;

import app.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WorkoutRouteFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<TrackPoint>>,
	OnMapReadyCallback {

	/**
	 * Inclusive run of consecutive indices into routeLatLngs, and so into the parallel points
	 * list, whose locations lie in the visible map region; rebuildVisibleRanges builds these and
	 * findRealIndex maps the slider onto them.
	 */
	private class IndexRange {
		int start;
		int end;

		public IndexRange(int _start, int _end) {
			this.start = _start;
			this.end = _end;
		}
	}

	private static final String TAG = WorkoutRouteFragment.class.getSimpleName();
	
	private WorkoutFormatter settings;

	private Button centerButton;

	private ArrayList<IndexRange> visibleRanges;
	/**
	 * Index into points of the point last shown in the bubble, -1 before any; stepSlider compares
	 * a new index against it to know when the thumb has reached another point.
	 */
	private int selectedIndex = - 1;
	
	/**
	 * Heart-rate zone limits from CalorieCalculator for the workout's maximum heart rate, filled
	 * in onCreate; findZoneIndex reads entries 0 to 5, so it needs at least six.
	 */
	private ArrayList<Integer> zoneBounds;

	/**
	 * Threshold table for speedToColor; onCreate points it at speedKmhLevels, whose sixteen
	 * ascending entries pair one to one with zoneColors and are compared against
	 * TrackPoint.getSpeed without conversion.
	 */
	private float[] speedThresholds;
	private float[] speedKmhLevels = { 0.833F ,
		1.055F ,
		1.277F ,
		1.499F ,
		1.721F ,
		1.944F ,
		2.11F ,
		2.277F ,
		2.444F ,
		2.61F ,
		2.777F ,
		2.943F ,
		3.11F ,
		3.276F ,
		3.443F ,
		3.611F ,
	} ;
	private float[] speedMphLevels = { 2.777F ,
		3.054F ,
		3.332F ,
		3.61F ,
		3.882F ,
		4.166F ,
		4.721F ,
		5.277F ,
		5.832F ,
		6.388F ,
		6.944F ,
		7.499F ,
		8.055F ,
		8.611F ,
		9.166F ,
		9.722F ,
	} ;
	private float[] distanceLevels = { 0F ,
			1.111F ,
			2.222F ,
			3.333F ,
			4.444F ,
			5.555F ,
			6.666F ,
			7.777F ,
			8.888F ,
			9.999F ,
			11.111F ,
			12.221F ,
			13.332F ,
			14.443F ,
			15.554F ,
			16.665F ,
	} ;

	/**
	 * Sixteen opaque ARGB colors running from green through yellow to red; entry i colors speeds
	 * from threshold i up to threshold i+1.
	 */
	private int[] zoneColors = { 0xff00ff00,
		0xff35ff01,
		0xff68ff01,
		0xff9bff01,
		0xffcfff01,
		0xffffff00,
		0xffffee01,
		0xffffdc01,
		0xffffca01,
		0xffffb701,
		0xffffa601,
		0xffff8401,
		0xffff6301,
		0xffff4201,
		0xffff2101,
		0xffff0000 } ;
	/**
	 * Color resources per heart-rate zone, filled in onCreate and indexed by findZoneIndex's
	 * result.
	 */
	private int[] zoneColorIds ;

	private ViewGroup sliderFrame;
	private ImageView sliderThumb;
	private ImageView startMarker;
	private ImageView endMarker;
	private ImageView currentMarker;
	
	/**
	 * Horizontal distance between the finger and the left edge of the touched view, taken on
	 * ACTION_DOWN so the thumb does not jump under the finger while dragging.
	 */
	private int dragOffset;
	private View infoBubble;

	private TextView timeText;
	private TextView speedText;
	private TextView zoneText;

	private TextView bubbleTimeText;
	private TextView bubbleExtraText;
	
	private TextView bubbleSpeedText;
	private TextView bubbleValueText;
	private TextView bubbleZoneText;

	/**
	 * Horizontal inset at both ends of the slider frame; findRealIndex, moveThumb and both touch
	 * listeners keep the thumb inside it.
	 */
	private int paddingWidth;

	private WorkoutRouteView routeView;
	private View rootView;

	/**
	 * Stays -1 until onCreate reads it from the arguments or saved state.
	 */
	private long workoutId = - 1;

	/**
	 * Set in onResume and cleared in onPause; a finished background draw is dropped while this is
	 * false.
	 */
	private boolean isResumed;

	/**
	 * Created in onCreate without an explicit looper, so messages and posted runnables run on the
	 * main thread; the draw thread and the settle poll use it to get back there.
	 */
	private Handler handler;

	private GoogleMap map;
	/**
	 * Last zoom seen by the camera listener, clamped to zoomLimit; the zoom-in button checks it.
	 */
	private float currentZoom;
	/**
	 * Collects every loaded location; centerRoute frames the camera to the bounds built from it.
	 */
	private LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
	/**
	 * Loaded track points; routeLatLngs holds their locations at the same indices, so one index is
	 * valid in both lists.
	 */
	private ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();

	private Location lastLocation;
	private boolean autoCenter = true;
	private boolean busy = false;
	private Button zoomInButton;
	private Button zoomOutButton;

	/**
	 * Route stroke width in pixels, chosen in onCreate from screen density.
	 */
	private float lineWidth = 5F;

	/**
	 * isUserMoving is true while a finger drags the map, isCameraMoving from scheduleCameraCheck
	 * until the camera is seen still; either one blocks refreshRoute and aborts a draw in
	 * progress.
	 */
	private boolean isUserMoving = false, isCameraMoving = false;
	/**
	 * Set when the map's loaded callback fires; camera changes and the buttons do nothing before
	 * then.
	 */
	private boolean isMapLoaded = false;

	private ArrayList<LatLng> routeLatLngs = new ArrayList<LatLng>();

	/**
	 * Metres covered by one screen pixel at the current zoom, never below 5, passed to
	 * PathSimplifier as its tolerance so zoomed-out views keep fewer points.
	 */
	private double minStepDistance = 5;
	/**
	 * Highest zoom the camera listener allows, three levels below the map's maximum.
	 */
	private float zoomLimit;

	private LatLngBounds routeBounds;
	private LatLng lastCameraCenter;
	/**
	 * Pending camera-settle poll; non-null while one is scheduled, so scheduleCameraCheck never
	 * starts a second.
	 */
	private Runnable settleRunnable;
	private boolean useMetric;
	
	static int g_nTimeStamp = 0;
	static int g_nErroCode = 0;
	static float g_fSpeed = 0.0f;

	public WorkoutRouteFragment() {

	}
	
	/**
	 * Format time of day as HH:mm:ss or hh:mm:ss aa
	 */
	private String formatTimeOfDay(long time) {
		// The timestamp is in seconds, so it is scaled to milliseconds for Date; the pattern
		// follows the device's 12/24-hour setting.
		java.util.Date dt = new java.util.Date(time * 1000) ;
		SimpleDateFormat sdf ;
		if(DateFormat.is24HourFormat(getActivity()))
			sdf = new java.text.SimpleDateFormat("HH:mm:ss") ;
		else
			sdf = new java.text.SimpleDateFormat("hh:mm:ss aa") ;
		return sdf.format(dt) ;
	}

	
	/**
	 * Format duration as H:mm:ss
	 */
	private String formatDuration(long start, long end) {
		// Arguments are seconds. Example: start 0 and end 3725 give hour 1, min (3725-3600)/60 = 2
		// and sec 125 % 60 = 5, so "1:02:05"; hours are not wrapped at 24.
		long diff = (end - start) ;
		int hour = (int)diff / 3600 ;
		int min = (int)(diff - hour * 3600) / 60 ;
		int sec = (int)(diff - hour * 3600) % 60 ;
		String strRetTime = String.format("%d:%02d:%02d", hour, min, sec) ;
		return strRetTime ;
	}

	
	/**
	 * Get current screen's bounds, inset by 30 pixels
	 */
	private LatLngBounds getScreenBounds() {
		// Corners 30 pixels inside routeView, which overlays the map, are projected to coordinates
		// and combined into the smallest bounds holding all four.
		Point ptTopLeft = new Point(30, 30) ;
		Point ptTopRight = new Point(routeView.getWidth() - 30, 30) ;
		Point ptBottomLeft = new Point(30, routeView.getHeight() - 30) ;
		Point ptBottomRight = new Point(routeView.getWidth() - 30, routeView.getHeight() - 30) ;
		
		LatLng latTopLeft = MapHelper.fromScreenPoint(ptTopLeft, map) ;
		LatLng latTopRight = MapHelper.fromScreenPoint(ptTopRight, map) ;
		LatLng latBottomLeft = MapHelper.fromScreenPoint(ptBottomLeft, map) ;
		LatLng latBottomRight = MapHelper.fromScreenPoint(ptBottomRight, map) ;
		
		LatLngBounds.Builder builder = new LatLngBounds.Builder() ;
		builder.include(latTopLeft) ;
		builder.include(latTopRight) ;
		builder.include(latBottomLeft) ;
		builder.include(latBottomRight) ;

		LatLngBounds llBounds = builder.build() ;
		return llBounds ;
	}

	/**
	 * Get zone color
	 */
	private int getZoneColor(int nIdx) {
		// Takes a heart rate; -1 or a rate with no zone gives white, otherwise the color resource
		// for its zone.
		if(nIdx == -1) return 0xffffffff ;
		int nZone = findZoneIndex(nIdx) ;
		if(nZone == -1) return 0xffffffff ;
		return getResources().getColor(zoneColorIds[nZone]) ;
	}

	/**
	 * Compare special return -1, 0-5
	 */
	private int findZoneIndex(int nSpeed) {
		// Returns 0 below the first limit, i+1 when the rate lies in interval i, 5 above the last
		// limit and -1 otherwise; intervals after the first start one above the previous limit, so
		// a rate equal to a limit belongs to the lower zone. Example with limits
		// 100,120,140,160,180,200: 95 gives 0, 120 gives 1, 121 gives 2 and 210 gives 5.
		int nRet = -1 ;
	
		if(nSpeed < zoneBounds.get(0)) return 0 ;
		int i ;
		for(i = 0 ; i < 5 ; ++i) {
			Integer nMin = 0, nMax = zoneBounds.get(i+1) ;
			nMin = (i == 0) ? zoneBounds.get(i) : zoneBounds.get(i) + 1 ;
			if(nSpeed >= nMin && nSpeed <= nMax) {
				return i+1 ;
			}
		}
		if(nSpeed > zoneBounds.get(zoneBounds.size() - 1)) {
			return 5 ;
		}
		
		return nRet ;

	}
	
	/**
	 * Blanks the three readouts in white and hides the bubble and markers; findRealIndex calls it
	 * when no route point is on screen.
	 */
	private void resetInfoText() {
		timeText.setText("--:--:--");
		timeText.setTextColor(0xffffffff) ;
		speedText.setText("--.-");
		speedText.setTextColor(0xffffffff) ;
		zoneText.setText("---");
		zoneText.setTextColor(0xffffffff) ;
		setUiVisible(false) ;
	}
	
	/**
	 * Figure out route's color according to speeds
	 */
	private int speedToColor(float fSpeed) {
		// Speeds at or below the first threshold get the first color; otherwise the first interval
		// from threshold i to i+1 that holds the speed picks color i, and speeds at or past the
		// last threshold get the last color. Example with speedKmhLevels: 1.3 lies between entries
		// 2 and 3, so color 2; a speed exactly on a threshold takes the lower interval's color,
		// and NaN falls through to the first color.
		if(fSpeed <= speedThresholds[0]) {
			return zoneColors[0] ;
		} else {
			for(int i = 0 ; i < speedThresholds.length - 1 ; i++) {
				if(fSpeed >= speedThresholds[i] && fSpeed <= speedThresholds[i+1]) {
					return zoneColors[i] ;
				}
			}
			if(fSpeed >= speedThresholds[speedThresholds.length - 1]) {
				return zoneColors[speedThresholds.length - 1] ;
			}
		}
		return zoneColors[0] ;
	}
	
	/**
	 * Update information bubble according to current parameters
	 */
	private void updateInfoBubble() {
		// The slider position decides the point, and selectedIndex is updated here so stepSlider
		// can see when the point changes.
		if(map == null || points == null || points.size() <= 0 || visibleRanges == null) return ;
		selectedIndex = findRealIndex() ;
		if(selectedIndex < 0) return ;
		TrackPoint tr = points.get(selectedIndex) ;
		// The elapsed time goes into timeText, while the bubble header shows the point's time of
		// day.
		timeText.setText(formatDuration(0, tr.getElapsedTime())) ;
		bubbleTimeText.setText(formatTimeOfDay(tr.getTimestamp())) ;
		bubbleExtraText.setText("") ;
		int nColor = speedToColor((float) tr.getSpeed()) ;
		// getSpeed is scaled by 3600/1000 from metres per second to kilometres per hour, and
		// further by 0.6213712 to miles per hour. Example: 2.5 gives "9.0" km/h or "5.6" mph.
		float fKPH = (float) tr.getSpeed() * 3600.0f / 1000 ;
		String sSpeed = "" ;
		if(useMetric) {
			sSpeed = String.format("%.1f", fKPH) ;
		} else {
			sSpeed = String.format("%.1f", fKPH * 0.6213712f) ;
		}
		// speedText receives this formatted distance; the speed itself is shown in the bubble.
		String sDist = settings.formatDistance((long)tr.getDistance()) ;
		long lDist = (long)tr.getAltitude() ;

		// An altitude of -9999 marks a missing value and leaves "---"; otherwise it is shown in
		// metres or converted to feet.
		String sOutput = "---" ;
		if(useMetric) {
			if(lDist != -9999L) { // invalid data
				sOutput = String.format("%d", lDist) ;
			}
		} else {
			if(tr.getAltitude() != -9999) {
				lDist = DeviceUtils.metersToFeet(lDist) ;
				sOutput = String.format("%d", lDist) ;
			}
		}
		speedText.setText(sDist) ;

		int nHR = tr.getHeartRate() ;
		String zone = "---" ;
		// Non-positive heart rates leave "---"; otherwise the text is zone then rate, so zone 2 at
		// 130 gives "2-130".
		if(nHR != -1 && nHR > 0) {
			int nZone = findZoneIndex(nHR) ;
			zone = String.format("%d-%d", nZone, nHR) ;
		}

		int nHRColor = getZoneColor(nHR) ;
		zoneText.setText(zone) ;
		zoneText.setTextColor(nHRColor) ;
		
		// Start, end and selected points are projected with the current camera so the overlay pins
		// line up with the map beneath them.
		Projection projection = map.getProjection() ;
		Point ptStart = projection.toScreenLocation(points.get(0).getLocation()) ;
		Point ptEnd = projection.toScreenLocation(points.get(points.size() - 1).getLocation()) ;
		Point pt = projection.toScreenLocation(tr.getLocation()) ;
		
		// Start and end pins get their left edge 8 pixels left of the point and their bottom edge
		// 2 pixels below it; the current marker is centered on the point.
		positionMarker(startMarker, ptStart, 8, startMarker.getHeight() - 2) ;
		positionMarker(endMarker, ptEnd, 8, endMarker.getHeight() - 2) ;
		positionMarker(currentMarker, pt, currentMarker.getWidth() / 2, currentMarker.getHeight() / 2) ;

		showBubble(infoBubble, pt, sSpeed, nColor, zone, nHRColor, sOutput) ;
	}

	private void setupMap() {
		// Skipped until onMapReady has stored the map; attachMapFragment calls it again to
		// reinstall the camera listener that onPause removed.
		if(map == null) return ;

		map.setMapType(GoogleMap.MAP_TYPE_NORMAL) ;
		
		UiSettings uiSettings = map.getUiSettings() ;
		uiSettings.setCompassEnabled(false) ;
		uiSettings.setScrollGesturesEnabled(true) ;
		uiSettings.setTiltGesturesEnabled(false) ;
		uiSettings.setZoomGesturesEnabled(true) ;
	
		// The camera listener pulls any zoom beyond this limit back down.
		zoomLimit = map.getMaxZoomLevel() ;
		zoomLimit -= 3 ;
		
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition cp) {
				// Ignored until the map has loaded; every change recomputes the visible point
				// ranges and the metres-per-pixel tolerance before deciding how to redraw.
				if(!isMapLoaded) return ;
				int nCount = rebuildVisibleRanges() ;
				updateMinStepDistance() ;
				currentZoom = cp.zoom ;
				// A zoom past the limit is undone by moving the camera back at the same target,
				// which fires this listener again; the overlay stays hidden until the settle poll
				// redraws.
				if(currentZoom > zoomLimit) {
					currentZoom = zoomLimit ;
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(cp.target, zoomLimit)) ;
					setUiVisible(false) ;
					scheduleCameraCheck() ;
				}
				else {
					// While a drag or a camera settle is in progress nothing is redrawn; the
					// finger-up handler or the settle poll redraws later.
					if(isUserMoving || isCameraMoving) {
					} else {
						if(isMapLoaded) {
							// The overlay is shown only when some route point is on screen;
							// refreshRoute(false) redraws without moving the camera.
							if(nCount > 0)
								setUiVisible(true) ;
							refreshRoute(false) ;
						}
					}
				}
			} // onCameraChange
			
		}) ; // setOnCameraChangeListener

		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {		
			@Override
			public void onMapLoaded() {
				// isMapLoaded is set before the loader starts, so by onLoadFinished refreshRoute
				// no longer skips on it.
				isMapLoaded = true ;
				startLoader() ;
			}
		}) ;
	}

	private void positionMarker(ImageView imgv, Point pt, int nOffsetX, int nOffsetY) {
		// Invisible pins are shown first, so the first placement also reveals them; the offsets
		// name the pixel in the image that should sit on the point.
		if(imgv.getVisibility() == View.INVISIBLE) {
			imgv.setVisibility(View.VISIBLE) ;
		}

		int nX = pt.x - nOffsetX ;
		int nY = pt.y - nOffsetY ;
		imgv.setX(nX) ;
		imgv.setY(nY) ;
	}

	private void attachMapFragment() {
		// With a map already obtained, as when returning from pause, the camera listener is
		// reinstalled and the route recentered and redrawn; otherwise the child map fragment gets
		// the touch listener and is asked for the map.
		if(map != null) {
			setupMap() ;
			refreshRoute(true) ;
			return ;
		}
		
		RouteMapFragment crMapFrag = (RouteMapFragment)(getChildFragmentManager().findFragmentById(R.id.route_map)) ;
		// The child is added in onCreateView; if it cannot be found, nothing is attached.
		if(crMapFrag == null) return ;
		crMapFrag.setMapTouchListener(new MapTouchWrapper.WorkoutPanelListener() {

			@Override
			public void onTouchDown() {
				// A touch clears the drawn route and hides the overlay, since screen-space points
				// would no longer match a moving map.
				routeView.clearRoute() ;

				isUserMoving = true ;
				setUiVisible(false) ;
			}

			@Override
			public void onTouchMove() {
				isUserMoving = true ;
			}

			@Override
			public void onTouchUp(boolean refresh) {
				isUserMoving = false ;
				// isUserMoving is cleared first so refreshRoute passes its gate; a redraw happens
				// only when the wrapper asks for one.
				if(refresh) {
					refreshRoute(false) ;
				}
			}

			@Override
			public void onZoom() {
				// Pinch zoom clears the route and hands off to the settle poll, which redraws once
				// the camera stops.
				routeView.clearRoute() ;

				setUiVisible(false) ;
				scheduleCameraCheck() ;
			}
		}) ;
		// The map arrives asynchronously in onMapReady.
		crMapFrag.getMapAsync(this) ;
	}

	private void showBubble(View crBubble, Point pt, String sValue, int nValueColor, String sZone, int nZoneColor, String sExtra) {
	
		// The bubble goes above the point when it fits between the top and the point after the
		// offsets, and right of the point when it fits before routeView's right edge; each of the
		// four combinations picks a background whose pointer faces the point. Example: with pt.y
		// 100, bubble height 80, nOffsetY 30 and nOffsetX 10, 100-80-30-10 is -20, so the bubble
		// goes below.
		int nWidth = routeView.getWidth(), nHeight = routeView.getHeight() ;
		// nOffsetY clears half the marker plus 5 dp so the bubble does not cover the pin.
		int nOffsetX = (int)DisplayUtils.dpToPx(5, getActivity()) , nOffsetY = (int)(currentMarker.getHeight() / 2 + DisplayUtils.dpToPx(5, getActivity())) ;
		
		boolean bLeft = true, bTop = true ;
		int nBubbleWidth = crBubble.getWidth(), nBubbleHeight = crBubble.getHeight() ;
		
		if((pt.y - nBubbleHeight) - nOffsetY - nOffsetX > 0) {
			bTop = true ;
		}
		else {
			bTop = false ;
		}
		if(pt.x + nBubbleWidth + nOffsetX < nWidth) {
			bLeft = true ;
		}
		else {
			bLeft = false ;
		}

		if(bTop && bLeft) {
			crBubble.setBackgroundResource(R.drawable.workout_info_bg_tc) ;
			crBubble.setX(pt.x) ;
			crBubble.setY(pt.y - nBubbleHeight - nOffsetY) ;
		}
		else if(bTop && bLeft == false) {
			crBubble.setBackgroundResource(R.drawable.workout_info_bg_bl) ;
			crBubble.setX(pt.x - nBubbleWidth) ;
			crBubble.setY(pt.y - nBubbleHeight - nOffsetY) ;
		}
		else if(bLeft == false && bTop == false) {
			crBubble.setBackgroundResource(R.drawable.workout_info_bg_bc) ;
			crBubble.setX(pt.x - nBubbleWidth) ;
			crBubble.setY(pt.y + nOffsetY) ;
		}
		else if(bLeft && bTop == false) {
			crBubble.setBackgroundResource(R.drawable.workout_info_bg_br) ;
			crBubble.setX(pt.x) ;
			crBubble.setY(pt.y + nOffsetY) ;
		}

		crBubble.setVisibility(View.VISIBLE) ;

		bubbleSpeedText.setTextColor(nValueColor) ;
		bubbleSpeedText.setText(sValue) ;

		bubbleValueText.setText(sExtra) ;
		bubbleZoneText.setText(sZone) ;
		bubbleZoneText.setTextColor(nZoneColor) ;
	}

	private void startLoader() {
		// The first call creates loader 604, which onDestroy also destroys; later calls restart it
		// with the same arguments so the data is fetched again instead of a kept result being
		// delivered.
		Bundle args = new Bundle() ;
		args.putLong("workoutId", workoutId) ;
		final int nLoaderId = 604 ;
		if(null == getActivity().getSupportLoaderManager().getLoader(nLoaderId)) {
			getActivity().getSupportLoaderManager().initLoader(nLoaderId, args, this) ;
		}
		else {
			getActivity().getSupportLoaderManager().restartLoader(nLoaderId, args, this) ;
		}
	}

	@Override
	public Loader<ArrayList<TrackPoint>> onCreateLoader(int id, Bundle args) {
		// The id comes from the arguments built in startLoader.
		long workoutId = args.getLong("workoutId") ;
		return new RouteLoader(getActivity(), workoutId) ;
	}

	private void updateMinStepDistance() {
	    // Measures the ground distance between two horizontally adjacent pixels at the top-left
	    // corner, that is metres per pixel there, with a 5 m floor. Example: if one pixel spans 12
	    // m the tolerance is 12; at 0.3 m it becomes 5.
	    Projection projection = map.getProjection() ;
	    LatLng ll0 = projection.fromScreenLocation(new Point(0, 0)) ;
	    LatLng ll2 = projection.fromScreenLocation(new Point(1, 0)) ;

	    float[] distance = new float[1] ;
	    Location.distanceBetween(ll0.latitude, ll0.longitude, ll2.latitude, ll2.longitude, distance) ;

	    minStepDistance = distance[0] ;
	    if(minStepDistance < 5) {
	    	minStepDistance = 5 ;
	    }
	}

	public static WorkoutRouteFragment newInstance(long workout_id) {
		WorkoutRouteFragment fragment = new WorkoutRouteFragment() ;
		Bundle args = new Bundle() ;
		// The key matches the one onCreate and onSaveInstanceState use.
		args.putLong("m_workoutId", workout_id) ;
		fragment.setArguments(args) ;

		return fragment ;
	}

	/**
	 * Move slider according to steps
	 * @param moveSteps how many pixels to move
	 */
	private void stepSlider(int moveSteps) {
		// Moves the thumb moveSteps pixels at a time until the point under it changes in the
		// direction of travel, so one button press reaches the next visible point even when many
		// pixels map to the same point.
		Logger.debug(TAG, "moveSteps -> " + moveSteps) ;
		if(visibleRanges == null) return ;
		// The visible point count is computed only for the log.
		int nPtCnt = 0 ;
		for(IndexRange rg : visibleRanges) {
			nPtCnt += (rg.end - rg.start) + 1 ;
		}

		Logger.debug(TAG, "nInScreenPtCount -> " + nPtCnt) ;
		int nGuard = 100 ;
		// moveThumb returns false at either end of the frame, which ends the loop without touching
		// the bubble.
		while(moveThumb(moveSteps) == true) {
			int nRealTarget = findRealIndex() ;
			Logger.debug(TAG, "_findRealIndex -> " + nRealTarget + " m_nRealIdx -> " + selectedIndex) ;
			// Backward stops at a smaller index or the first point, forward at a larger one; the
			// guard caps the search at about 100 pixel steps, and -1 means nothing is on screen.
			boolean bDone = (moveSteps < 0) ? (nRealTarget < selectedIndex || nRealTarget <= 0) : (nRealTarget > selectedIndex ) ;
			if(bDone || nGuard <= 0 || nRealTarget == -1) {
				updateInfoBubble() ;
				return ;
			}
			nGuard-- ;
		}
	}

	private int rebuildVisibleRanges() {
		// Walks routeLatLngs once and records each run of consecutive points inside the visible
		// region as an inclusive range. Example: inside flags F T T F T T T for points 0 to 6 give
		// ranges (1,2) and (4,6), and 2 is returned.
		Projection projection = map.getProjection() ;
		VisibleRegion vr = projection.getVisibleRegion() ;
		if(visibleRanges == null) {
			visibleRanges = new ArrayList<IndexRange>() ;
		}
		int nStart = -1 ;
		synchronized(visibleRanges) {
			visibleRanges.clear() ;
	
			for(int i = 0 ; i < routeLatLngs.size() ; i++) {
				LatLng ll = routeLatLngs.get(i) ;
				if(vr.latLngBounds.contains(ll)) {
					if(nStart == -1) nStart = i ;
				} else {
					if(nStart != -1) {
						visibleRanges.add(new IndexRange(nStart, i-1)) ;
						nStart = -1 ;
					}
				}
			}
			// A run that reaches the last point is closed here.
			if(nStart != -1) {
				visibleRanges.add(new IndexRange(nStart, routeLatLngs.size()-1)) ;
			}
		}
		// The slider now maps onto the new ranges, so the bubble is refreshed and selectedIndex
		// may change.
		updateInfoBubble() ;
		return visibleRanges.size() ;
	}
	
	private void centerRoute() {
		Logger.debug(TAG, "_centerRouteIfNeed") ;
		if(map == null) return ;
		if(points == null || points.size() <= 0) return ;

		getScreenBounds() ;
		boundsBuilder.build() ;
		
		Logger.debug(TAG, "center route...") ;

		setUiVisible(false) ;
		// The camera is framed to every loaded point with 30 dp padding; the overlay is hidden
		// first and the settle poll redraws it.
		int nPadding = (int)DisplayUtils.dpToPx(30, getActivity()) ;
		CameraUpdate tmp = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), nPadding) ;
		// If moveCamera throws IllegalStateException the camera stays where it was and no settle
		// poll starts.
		try {
			map.moveCamera(tmp) ;
			scheduleCameraCheck() ;
		}
		catch(IllegalStateException ex) {

		}
	}

	/**
	 * Simplify the route and build its speed colored segments in a background thread,
	 * then hand them to the route view
	 */
	private void drawRoutePath() {
		// The projection is taken on the main thread before the worker starts, so the screen
		// points belong to the camera at call time; a camera move during the work aborts it
		// through isCameraMoving.
		final Projection projection = map.getProjection() ;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.debug("_drawPath", "Thread start...") ;
					long millis = System.currentTimeMillis() ;
					int count ;
					synchronized (WorkoutRouteFragment.this) {
						count = points.size() ;
					}

					// restart marks points where a new colored run begins; index is passed to
					// PathSimplifier and read below as the original point index of each simplified
					// point.
					int[] index = new int[count] ;
					boolean restart[] = new boolean[count] ;
					int last = 0, current = 0 ;

					// First pass: an invalid point is marked, as is the point before it when i > 1
					// and that point is valid, and a color change from the previous valid point
					// marks a restart. last starts at 0, which no opaque color equals, so the
					// first valid point always starts a run, and each invalid point resets it so
					// the next valid one starts another.
					for (int i = 0; i < count; i++) {
						if (isCameraMoving) return ;
						restart[i] = false ;
						TrackPoint p = points.get(i) ;
						if (!p.isValid()) {
							restart[i] = true ;
							if (i > 1 && points.get(i - 1).isValid()) {
								restart[i - 1] = true ;
							}
							last = 0 ;
							continue ;
						}
						float speed = (float) p.getSpeed() ;
						current = speedToColor(speed) ;
						if (last != current) {
							last = current ;
							restart[i] = true ;
						}
					}

					// Returns the kept locations; since minStepDistance is the current metres per
					// pixel, fewer points survive when zoomed out.
					ArrayList<LatLng> data = PathSimplifier.simplify(routeLatLngs, index, restart, minStepDistance) ;

					final ArrayList<WorkoutRouteView.RouteSegment> segments = new ArrayList<WorkoutRouteView.RouteSegment>() ;
					// Second pass turns runs of one color into segments over simplified indices:
					// lastCol is the current run's color and lastqual the simplified index where
					// it began. Solid segments pass the same color twice with both flags false;
					// transition segments pass the old and new colors with the fifth flag true.
					int lastCol = 0, lastqual = - 1, current2 ;
					boolean rs ;
					for (int i = 0; i < data.size(); i++) {
						if (isCameraMoving) return ;
						float spd = (float) points.get(index[i]).getSpeed() ;
						rs = !points.get(index[i]).isValid() ;
						current2 = speedToColor(spd) ;
						// lastCol is 0 only at the first simplified point; a one-point route still
						// gets a segment so something is drawn.
						if (lastCol == 0) {
							if (data.size() == 1) {
								segments.add(new WorkoutRouteView.RouteSegment(i,
										i, current2, current2, false, false)) ;
							}
							lastCol = current2 ;
							lastqual = i ;
							continue ;
						}
						if (lastCol != current2 || rs == true) {
							int n = i - 1 ;
							// When the run began at the previous point there is no room for a
							// solid part, so the whole step becomes the transition.
							if (n <= lastqual) {
								segments.add(new WorkoutRouteView.RouteSegment(lastqual,
										i,
										lastCol,
										current2,
										true, rs)) ;
							} else {
								// An invalid point ends the solid run one step early and makes the
								// last step a restart transition.
								if (rs) {
									segments.add(new WorkoutRouteView.RouteSegment(lastqual,
											n,
											lastCol,
											lastCol, false, false)) ;
									segments.add(new WorkoutRouteView.RouteSegment(n,
											i, lastCol, current2, true, true)) ; // restart segment
								} else {
									// walk back until about 100 m were covered, the color transition starts there
									double dwSum = 0 ;
									int m ;
									// dwSum adds speed times seconds for each step going back, an
									// estimate of distance travelled; steps whose timestamps do
									// not increase add nothing. Example: at 2.5 m/s and 10 s per
									// step each adds 25, the sum reaches 100 at m = i-3, so the
									// transition runs from i-4 to i.
									for (m = i; m > lastqual + 1; m--) {
										int nInterval = ((int)points.get(index[m]).getTimestamp() - (int)points.get(index
												[m - 1]).getTimestamp()) ;
										if (nInterval > 0) {
											dwSum += (points.get(index[m - 1]).getSpeed() * nInterval) ;
										}
										if (dwSum >= 100) {
											break ;
										}
									}

									// If the walk back reached the run's start, the whole run is
									// the transition; otherwise a solid part precedes it.
									if (lastqual < m - 1) {
										segments.add(new WorkoutRouteView.RouteSegment(lastqual, m - 1, lastCol,
												lastCol,
												false, rs)) ;
										segments.add(new WorkoutRouteView.RouteSegment(m - 1, i, lastCol,
												current2,
												true,
												rs)) ;
									}
									else {
										segments.add(new WorkoutRouteView.RouteSegment(lastqual, i, lastCol,
												current2,
												true,
												rs)) ;
									}
								}
							}
							// The new color's run starts at this point.
							lastCol = current2 ;
							lastqual = i ;
						}
					}
					// The last run, if points remain after its start, is closed as a solid
					// segment.
					if (lastqual < data.size() - 1) {
						segments.add(new WorkoutRouteView.RouteSegment(lastqual, data.size() - 1, lastCol, lastCol,
								false, false)) ;
					}

					// Simplified points are projected with the captured projection into screen
					// pixels for routeView.
					final Point[] pointData = new Point[data.size()] ;
					for (int i = 0; i < data.size(); i++) {
						if (data.size() > count) return ;
						pointData[i] = projection.toScreenLocation(data.get(i)) ;
					}
					// Results go back to the main thread and are dropped if the camera started
					// moving or the fragment paused in the meantime.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isCameraMoving || isResumed == false) return ;
							// Ranges are rebuilt so the slider and bubble match the redrawn route
							// before it is handed to routeView.
							rebuildVisibleRanges() ;
							
							System.currentTimeMillis() ;
							routeView.setRoute(pointData, segments, lineWidth) ;

							// The stop button is hidden once a route has been drawn.
							Button stopButton = (Button)rootView.findViewById(R.id.stop_button) ;
							stopButton.setVisibility(View.GONE) ;
						}
					}) ;
				} catch (Exception ex) {

				}
			}
		}).start() ;
	}

	private void resizeLayout() {
		// Map container and routeView get the screen height minus 92 dp for the button area.
		// Example: 1920 px at three pixels per dp leaves 1920 - 276 = 1644 px.
		int layoutHeight = DisplayUtils.getScreenHeight(getActivity()) ;
		int buttonHeight = (int)DisplayUtils.dpToPx(92, getActivity()) ;
		
		int centerHeight = layoutHeight - buttonHeight ;

		View mapContainer = (View)rootView.findViewById(R.id.map_container) ;
		mapContainer.getLayoutParams().height = centerHeight ;
		mapContainer.requestLayout() ;

		routeView.getLayoutParams().height = centerHeight ;
		routeView.requestLayout() ;
	}
	
	/**
	 * Determine which point on the map is selected.
	 */
	private int findRealIndex() {
		// Maps the thumb's left edge linearly onto the visible points counted across all ranges,
		// then turns that position back into an index in points. Example: ranges (1,2) and (4,6)
		// make 5 visible points; with nTake 400 and nXOffset 250, 250*5/400 = 3, which skips the 2
		// points of the first range and lands on 4 + 1 = 5.
		int nFrameWidth = sliderFrame.getWidth(), nThumbWidth = sliderThumb.getWidth() ;
		int nTake = nFrameWidth - nThumbWidth - paddingWidth * 2 ;
		int nXOffset = (int)sliderThumb.getX() - paddingWidth ;

		int nInScreenPtCount = 0 ;
		for(IndexRange rg : visibleRanges) {
			nInScreenPtCount += (rg.end - rg.start) + 1 ;
		}
		// With nothing on screen the readouts are blanked and -1 tells callers to stop.
		if(nInScreenPtCount <= 0)
		{
			resetInfoText();
			return -1 ;
		}
		int nIndexWithArtifical = ( nXOffset * nInScreenPtCount / nTake ) ;
		// The thumb at the far end would give the count itself, one past the last visible point.
		if(nIndexWithArtifical >= nInScreenPtCount)
			--nIndexWithArtifical ;
		int nArtifical = 0, nIndexWithReal = -1 ;
		for(IndexRange rg : visibleRanges) {
			int nRangeCount = rg.end - rg.start + 1 ;
			if(nIndexWithArtifical < nArtifical + nRangeCount) {
				nIndexWithReal = rg.start + nIndexWithArtifical - nArtifical ;
				break ;
			}
			else {
				nArtifical += nRangeCount ;
			}
		}
		if(nIndexWithReal == -1) return -1 ;

		return nIndexWithReal ;
	}
	
	private void showProgress(boolean b) {
		// Does nothing if the layout has no progress bar.
		ProgressBar loading = (ProgressBar)rootView.findViewById(R.id.progress_loading) ;
		if(loading != null) {
			loading.setVisibility(b ? View.VISIBLE : View.INVISIBLE) ;
		}
	}

	/**
	 * Move the slider thumb by the given pixels, if it stays inside the frame
	 */
	private boolean moveThumb(int nSteps) {
		// Refuses a move that would put the thumb left of the padding or its right edge on or past
		// the frame width minus padding; otherwise the thumb moves and true is returned.
		int nThumbWidth = sliderThumb.getWidth() ;
		int nTake = sliderFrame.getWidth() - paddingWidth ;
		int nX = (int)(sliderThumb.getX() + nSteps) ;
		if(nX - paddingWidth < 0) {
			return false ;
		}
		if(nThumbWidth + nX >= nTake) {
			return false ;
		}
		sliderThumb.setX(nX) ;
		return true ;
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<TrackPoint>> loader, ArrayList<TrackPoint> data) {
		showProgress(false) ;

		// An empty result keeps any earlier route and only shows a message.
		if(data.size() <= 0) {
			Toast toast = Toast.makeText(getActivity(), getString(R.string.heart_rate_gps_missing_data), Toast.LENGTH_LONG) ;
			toast.setGravity(Gravity.CENTER, 0, 0) ;
			toast.show() ;
			return ;
		}
		
		// Both lists are rebuilt together so their indices stay aligned, and boundsBuilder is
		// extended with every location for centerRoute.
		routeLatLngs.clear() ;
		points.clear() ;
		for(int i = 0 ; i < data.size() ; i++) {
			TrackPoint p = data.get(i) ;
			points.add(p) ;
			routeLatLngs.add(p.getLocation()) ;
			boundsBuilder.include(p.getLocation()) ;
		}
		routeBounds = boundsBuilder.build() ;

		// Centers on the new route and draws it.
		refreshRoute(true) ;
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<TrackPoint>> arg0) {

	}

	/**
	 * Create Route Layout UI, init all objects and connect signal slots
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.workout_route_fragment, container, false) ;

		centerButton = (Button)rootView.findViewById(R.id.center_button) ;
		centerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The buttons do nothing until the map has loaded.
				if(!isMapLoaded || map == null) return ;
				centerRoute() ;
			}

		}) ;

		zoomInButton = (Button)rootView.findViewById(R.id.zoomin_button) ;
		zoomInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isMapLoaded || map == null) return ;
					// Zooming in is refused once it would reach two levels below the map's
					// maximum; the camera listener's own limit is three below.
					float maxZoom = map.getMaxZoomLevel() - 2 ;
					if((double)currentZoom + 1.0 < maxZoom) {
						setUiVisible(false) ;
						map.moveCamera(CameraUpdateFactory.zoomIn()) ;
						scheduleCameraCheck() ;
					}
					} // onClick
		}) ; // new view.OnclickListener()

		zoomOutButton = (Button)rootView.findViewById(R.id.zoomout_button) ;
		zoomOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isMapLoaded || map == null) return ;

				setUiVisible(false) ;
				// Zooming out has no limit here; the overlay is hidden and redrawn after the
				// camera settles.
				map.moveCamera(CameraUpdateFactory.zoomOut()) ;
				scheduleCameraCheck() ;
			}

		}) ;
		
		
		
		routeView = (WorkoutRouteView)rootView.findViewById(R.id.route_view) ;
		
		// Without Play services routeView is hidden, and onResume never attaches the map.
		if(MapHelper.checkPlayServices(getActivity()) == false) {
			routeView.setVisibility(View.GONE) ;
		}
		
		currentMarker = (ImageView)rootView.findViewById(R.id.marker_pin) ;
		startMarker = (ImageView)rootView.findViewById(R.id.start_pin) ;
		endMarker = (ImageView)rootView.findViewById(R.id.end_pin) ;

		// Trap click event from bubbling through 
		ViewGroup clickGroup = (ViewGroup)rootView.findViewById(R.id.clickGroup) ;

		// setOnClickListener marks the view clickable even with a null listener, so it consumes
		// taps.
		clickGroup.setOnClickListener(null) ;

		sliderFrame = (ViewGroup)rootView.findViewById(R.id.slider_frame) ;
		sliderFrame.setOnTouchListener(frameTouchListener) ;
		
		sliderThumb = (ImageView)rootView.findViewById(R.id.slider_thumb) ;
		sliderThumb.setOnTouchListener(thumbTouchListener) ;

		infoBubble = (View)rootView.findViewById(R.id.info_bubble) ;
		infoBubble.setVisibility(View.INVISIBLE) ;
		
		bubbleTimeText = (TextView)infoBubble.findViewById(R.id.time_text) ;
		bubbleExtraText = (TextView)infoBubble.findViewById(R.id.address_text) ;
		
		// These titles depend on useMetric, which onCreate has already set.
		bubbleSpeedText = (TextView)infoBubble.findViewById(R.id.value_text) ;
		((TextView)infoBubble.findViewById(R.id.title_text)).setText(useMetric ? 
				getActivity().getString(R.string.time_pace) : getActivity().getString(R.string.time_pace_mile)) ;
		
		bubbleValueText = (TextView)infoBubble.findViewById(R.id.extra_value_text) ;
		((TextView)infoBubble.findViewById(R.id.extra_value_text_label)).setText(
			useMetric ? getActivity().getString(R.string.route_altitude_m) : getActivity().getString(R.string.route_altitude_ft)
			) ;

		bubbleZoneText = (TextView)infoBubble.findViewById(R.id.zone_text) ;
		
		paddingWidth = (int)DisplayUtils.dpToPx(0, getActivity()) ;

		TextView lengthTitle = (TextView)rootView.findViewById(R.id.length_title_text_view) ;
		lengthTitle.setText(useMetric ?
			getActivity().getString(R.string.length_units) :
			getActivity().getString(R.string.length_units_mile)) ;
		timeText = (TextView)rootView.findViewById(R.id.time_text_view) ;
		
		speedText = (TextView)rootView.findViewById(R.id.speed_text_view) ;
		
		zoneText = (TextView)rootView.findViewById(R.id.hr_text_view) ;
		
		currentMarker = (ImageView)rootView.findViewById(R.id.marker_pin) ;
		startMarker = (ImageView)rootView.findViewById(R.id.start_pin) ;
		endMarker = (ImageView)rootView.findViewById(R.id.end_pin) ;
		
		ImageView lastButton = (ImageView)rootView.findViewById(R.id.move_last_button) ;
		lastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stepSlider(- 1) ;
			}			
		}) ;

		ImageView nextButton = (ImageView)rootView.findViewById(R.id.move_next_button) ;
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stepSlider(1) ;
			}
			
		}) ;

		// The map child is added only when the child manager has none, so a restored child is
		// reused after recreation; attachMapFragment finds it under R.id.route_map.
		FragmentManager crMgr = getChildFragmentManager() ;
		Fragment frag = crMgr.findFragmentById(R.id.route_map) ;
		if(frag == null) {
			RouteMapFragment crMapFrag = new RouteMapFragment() ;
			
			FragmentTransaction trans = crMgr.beginTransaction() ;
			trans.replace(R.id.route_map, crMapFrag) ;
			trans.commit() ;
		}
		
		return rootView ;
	}
	
	/**
	 * Thumb dragged, make the information bubble follow...
	 */
	private View.OnTouchListener thumbTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Multi-finger gestures are not handled here. Down grabs the finger offset and uses a
			// hardware layer for the drag; move and up clamp the thumb between the padding and the
			// frame end, refreshing the bubble each time.
			if(event.getPointerCount() > 1) return false ;
			int nX ;
			int nRawX = (int)event.getRawX() ;
			int nThumbWidth = sliderThumb.getWidth() ;
			int nWidth = sliderFrame.getWidth() ;
			int nTake = nWidth - paddingWidth ;
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				sliderThumb.setLayerType(View.LAYER_TYPE_HARDWARE, null) ;
				dragOffset = nRawX - (int)sliderThumb.getX() ;
				updateInfoBubble() ;
				return true ;
			case MotionEvent.ACTION_MOVE:
				nX = nRawX - dragOffset ;
				if(nX - paddingWidth < 0) {
					nX = paddingWidth ;
				}
				else if(nX + nThumbWidth >= nTake) {
					nX = nTake - nThumbWidth ;
				}
				sliderThumb.setX(nX) ;
				updateInfoBubble() ;
				return true ;
			case MotionEvent.ACTION_UP:
				nX = nRawX - dragOffset ;
				if(nX - paddingWidth < 0) {
					nX = paddingWidth ;
				}
				else if(nX + nThumbWidth >= nTake) {
					nX = nTake - nThumbWidth ;
				}
				sliderThumb.setX(nX) ;
				updateInfoBubble() ;
				// The layer is released once the drag ends.
				sliderThumb.setLayerType(View.LAYER_TYPE_NONE, null) ;
				return true ;
			case MotionEvent.ACTION_CANCEL:
				return true ;
			default:
				return false ;
			}
		}
		
	} ;
	

	/**
	 * Tap on the slider frame centers the thumb on the tapped position
	 */
	private View.OnTouchListener frameTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the lift places the thumb: the tap's raw x minus the frame's x becomes the
			// thumb's center, clamped so the whole thumb stays inside. Example: frame 400 wide,
			// thumb 40, no padding: a tap at 10 is raised to 20 and the thumb's left edge goes to
			// 0.
			if(event.getPointerCount() > 1) return false ;
			int nX ;
			int nThumbWidth = sliderThumb.getWidth() ;
			int nWidth = sliderFrame.getWidth() ;
			int nTake = nWidth - paddingWidth ;
			int nRawX = (int)event.getRawX() ;
			Logger.debug(TAG, "X = " + nRawX + " m_paddingWidth = " + paddingWidth) ;
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Down only records the offset; the thumb moves on lift.
				dragOffset = nRawX - (int)sliderFrame.getX() ;
				Logger.debug(TAG, "ACTION_DOWN m_slierFrame.getX() =  " + sliderFrame.getX()) ;
				return true ;
			case MotionEvent.ACTION_UP:
				nX = nRawX - (int)sliderFrame.getX() ;
				int nHalfThumb = nThumbWidth / 2 ;
				if(nX - paddingWidth - nHalfThumb < 0) {
					nX = paddingWidth + nHalfThumb ;
				}
				else if(nX > nTake - nHalfThumb) {
					nX = nTake - nHalfThumb ;
				}

				sliderThumb.setX(nX - nHalfThumb) ;
				Logger.debug(TAG, "m_sliderThumb.setX(nRawX)" + nX) ;
				updateInfoBubble() ;
				return true ;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				return true ;
			default:
				return false ;
			}
		}
		
	} ;
	
	private void setUiVisible(boolean bVisible) {
		// Hiding also clears the drawn route; showing first rebuilds the visible ranges, which
		// also refreshes the bubble text and position.
		Logger.debug(TAG, "showUIObject -> " + bVisible) ;
		if(bVisible == false) {
			routeView.clearRoute() ;
		}
		else {
			rebuildVisibleRanges() ;
		}
		
		infoBubble.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE) ;
		currentMarker.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE) ;
		startMarker.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE) ;
		endMarker.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE) ;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity) ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		settings = new WorkoutFormatter(getActivity()) ;
		Bundle args = getArguments() ;
		if(args != null) {
			workoutId = args.getLong("m_workoutId") ;
		}
		// A saved id replaces the argument one after recreation.
		if(savedInstanceState != null) {
			workoutId = savedInstanceState.getLong("m_workoutId") ;
		}
		
		// Message 0 moves the camera to the CameraUpdate in obj, 1 animates to lastLocation, 2
		// enables the my-location button when the Long in obj is at least 1, and 3 redraws once
		// points exist; scheduleCameraCheck sends 3. Messages are ignored without a map or an
		// activity.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(map == null || getActivity() == null) return ;
				switch(msg.what) {
				case 0:
					CameraUpdate cameraupdate = (CameraUpdate)msg.obj ;
					map.moveCamera(cameraupdate) ;
					break ;
				case 1:
					if(lastLocation != null) {
						Logger.debug(TAG, "center my location...") ;
						LatLng latlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()) ;
						CameraUpdate update = CameraUpdateFactory.newLatLng(latlng) ;
						map.animateCamera(update) ;
						setUiVisible(false) ;
						scheduleCameraCheck() ;
					}
					break ;
				case 2:
					int nButtonStatus = (int)(long)((Long)msg.obj) ;
					map.getUiSettings().setMyLocationButtonEnabled(nButtonStatus >= 1) ;
					break ;
				case 3:
					if(points != null && points.size() > 0)
						refreshRoute(false) ;
					break ;
				default:
					break ;
				}
			}
		} ;
	
		int nWorkoutId = 0 ;
		// The workout summary is read here, synchronously, to derive the heart-rate zone limits.
		DataManager crDM = new DataManager(getContext()) ;
		ExerciseSummary summary = crDM.queryKeyRecord(workoutId) ;
		// The profile's maximum heart rate stored with the workout (not its top rate); 0 or below falls back to one computed from age and gender,
		// and the zone bounds come from that value.
		if((nWorkoutId = summary.getUserMaxHeartRate()) <= 0) {
			nWorkoutId = CalorieCalculator.computeIndex(summary.getAge(), summary.getSex() == 1) ;			
		}

		zoneBounds = CalorieCalculator.getHrZoneLimits(nWorkoutId) ;
		// Units are read once here; onCreateView and updateInfoBubble rely on the result.
		useMetric = new WorkoutFormatter(getActivity()).isMetric() ;
		
		speedThresholds = speedKmhLevels ;

		// 480 and 640 are the xxhigh and xxxhigh densities; densities not listed keep the default
		// of 5.
		int nDensity = this.getResources().getDisplayMetrics().densityDpi ;
		switch(nDensity) {
		case DisplayMetrics.DENSITY_LOW:
			lineWidth = 5 ;
			break ;
		case DisplayMetrics.DENSITY_MEDIUM:
			lineWidth = 5 ;
			break ;
		case DisplayMetrics.DENSITY_HIGH:
			lineWidth = 8 ;
			break ;
		case DisplayMetrics.DENSITY_XHIGH:
			lineWidth = 10 ;
			break ;
		case 480:
			lineWidth = 13 ;
			break ;
		case 640:
			lineWidth = 16 ;
			break ;
		}

		// Seven resources; findZoneIndex yields 0 to 5 for getZoneColor.
		zoneColorIds = new int[] { R.color.zone_color_less, R.color.zone_color_1, R.color.zone_color_2, R.color.zone_color_3,
			R.color.zone_color_4, R.color.zone_color_5, R.color.zone_color_9 } ;
		
		super.onCreate(savedInstanceState) ;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState) ;
		// Sizing needs rootView, which onCreateView has set by now.
		resizeLayout() ;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item) ;
	}

	@Override
	public void onMapReady(GoogleMap gmap) {
		// The map is configured and a draw started; the loader itself starts only once the map
		// reports it has loaded.
		map = gmap ;
		setupMap() ;
	
		drawRoutePath() ;
	}

	@Override
	public void onPause() {
		isResumed = false ;
		// Removing the camera listener stops redraws while paused. setupMap sets it again, from
		// onMapReady and, once the map exists, from onResume through attachMapFragment.
		if(map != null) {
			map.setOnCameraChangeListener(null) ;
		}

		super.onPause() ;
	}

	@Override
	public void onResume() {
		// Attaching runs on every resume: the first time it requests the map, later it reinstalls
		// the camera listener and redraws.
		isResumed = true ;
		
		if(MapHelper.checkPlayServices(getActivity())) {
			attachMapFragment() ;
		}

		super.onResume() ;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("m_workoutId", workoutId) ;

		super.onSaveInstanceState(outState) ;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView() ;
	}

	@Override
	public void onDestroy() {
		// Destroys loader 604 and removes pending messages and runnables on the handler, including
		// a scheduled settle poll.
		DeviceUtils.destroyLoader(this.getActivity(), 604) ;
		handler.removeCallbacksAndMessages(null) ;

		super.onDestroy() ;
	}

	private void refreshRoute(boolean centerIfNeed) {
		// Skipped while the map is missing, moving, being dragged or not yet loaded; the settle
		// poll or the finger lift calls it again later.
		if(map == null || isCameraMoving || isUserMoving || isMapLoaded == false) return ;

		if(centerIfNeed) {
			centerRoute() ;
		}
		drawRoutePath() ;

	}

	/**
	 * Poll the map's top left corner until the camera stops moving, then redraw the route
	 */
	private void scheduleCameraCheck() {
		// Marks the camera moving at once so draws stop. The first check runs after 500 ms and
		// repeats every 200 ms, comparing the coordinate under the top-left pixel with the
		// previous one; when two checks agree the flag clears and message 3 redraws. Example: a
		// camera that stops at 600 ms differs at 500 and 700 ms, and is seen still at 900 ms.
		isCameraMoving = true ;
		
		// Calls made while a poll is pending only set the flag again; the existing poll carries
		// on.
		if(settleRunnable == null) {
			settleRunnable = new Runnable() {

				@Override
				public void run() {
					LatLng center = MapHelper.fromScreenPoint(new Point(0,0), map) ;
					if(center.equals(lastCameraCenter)) {
						isCameraMoving = false ;
						if(handler != null) {
							Message msg = new Message() ;
							msg.what = 3 ;
							handler.sendMessage(msg) ;
						}
						settleRunnable = null ;
					}
					else {
						lastCameraCenter = center ;
						handler.postDelayed(settleRunnable, 200) ;
					}
				}
				
			} ;
			lastCameraCenter = MapHelper.fromScreenPoint(new Point(0,0), map) ;

			handler.postDelayed(settleRunnable, 500) ;
		}
	}
	
	static int s_nDefaultStepCount = 10 ;
}
