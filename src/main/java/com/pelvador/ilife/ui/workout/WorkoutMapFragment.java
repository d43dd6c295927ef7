/*
 * Shows a workout's track on a Google map, with a dot and ripple overlay for the current fix and
 * buttons for locking, centering and swiping. Location fixes enter through onLocationChanged and
 * are appended under routeLock to shared point lists. Each new fix can recenter the route and
 * start a background polyline rebuild, which posts its result to uiHandler so it is drawn on the
 * main thread. The dragging and flinging flags come from panel gestures and a camera-idle poll,
 * and they hold back overlay updates while the camera moves. Setup order matters: onCreate builds
 * uiHandler and stored points, onCreateView adds the map fragment, onResume requests the map, and
 * onMapReady configures it.
 */
package com.pelvador.ilife.ui.workout;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.util.CommonUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.WorkoutSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.ui.StreetViewReceiver;
import com.pelvador.ilife.ui.dashboard.SwipeGestureDetector;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.util.PathSimplifier;

import java.util.ArrayList;

/**
 * Network changes arrive from StreetViewReceiver, swipes on the lock button from
 * SwipeGestureDetector, and the map itself from getMapAsync in attachPanelFragment.
 */
public class WorkoutMapFragment
    extends Fragment
    implements StreetViewReceiver.StreetViewListener, SwipeGestureDetector.SwipeListener, OnMapReadyCallback
{
    private static final String logTag = WorkoutMapFragment.class.getSimpleName();

    /**
     * Implemented by the parent fragment. A swipe to the next page calls onWorkoutStarted and a
     * swipe to the previous page calls onWorkoutStopped; both are ignored when the parent doesn't
     * implement this.
     */
    public interface WorkoutCallback {
        void onWorkoutStarted();

        void onWorkoutStopped();
    }

    private View                    rootView;
    private ViewGroup               container;
    private ImageView				locationDot;
    private LocationRippleView		rippleView;
    /**
     * When true, the lock button shows, the center button hides, and centerRouteIfNeeded may move
     * the camera. It is saved and restored under the key m_lock.
     */
    private boolean                 locked;
    private Button                  lockButton;
    private Button 					centerButton;

    /**
     * True between onResume and onPause; redrawPolylineIfResumed starts a rebuild only while this
     * is set.
     */
    private boolean                 resumed;
    /**
     * Stays true until a fix passes updateMyLocation's checks and animates the camera to it;
     * onGpsDisconnected sets it back.
     */
    private boolean                 firstLocationPending = true;

    private WorkoutRouteView        routeView;
    private Location 				myLocation;
    private GoogleMap				googleMap;

    private float 					currentZoom;
    /**
     * Zoom cap that setupMap sets to three below the map's maximum. The camera listener snaps any
     * larger zoom back to it, and first-fix camera moves use it.
     */
    private float					targetZoom;
    private boolean 				trackingEnabled;
    /**
     * Ascending speed bounds matched index for index with speedColors; onCreate points this at
     * zoomSpeedsLow.
     */
    private float[] 				speedThresholds;
    /**
     * LatLng under screen pixel (0, 0) at the previous idle-poll sample. Two equal samples in a
     * row mean the camera has stopped.
     */
    private LatLng 					lastCameraCenter;

    private LatLngBounds.Builder 	routeBounds = new LatLngBounds.Builder();
    /**
     * routePoints and routeLatLngs hold the same positions in the same order, so an index the
     * simplifier returns for one also picks the matching entry in the other. routeBounds covers
     * every point in them.
     */
    private ArrayList<TrackPoint> 	routePoints = new ArrayList<TrackPoint>();
    private ArrayList<LatLng>       routeLatLngs = new ArrayList<LatLng>();


    private boolean dragging = false;			//draging google map, multi touch,
    private boolean flinging = false;			//flinging google map, fling,

    private boolean routeFlag = false;
    private Handler uiHandler = null;
    private boolean mapLoaded = false;				//true, after google map initialized,
    private Thread polylineThread;
    /**
     * Guards routePoints, routeLatLngs and routeBounds between addRoutePoint on the main thread
     * and the polyline worker thread.
     */
    private final Object routeLock = new Object();
    private float lineWidth = 5.0F;
    /**
     * Ground distance of one horizontal screen pixel, never below 5, refreshed on each camera
     * change. It is the simplifier's tolerance, so zooming out drops more points.
     */
    private double metersPerPixel = 5.0;

    /**
     * -1 means no stored workout. onCreate loads stored points only when this is set before
     * onCreate runs or restored from saved state.
     */
    private long 					workoutId = -1;
    /**
     * addRoutePoint simplifies once the list reaches 20 times this value, that is 2000 points, and
     * simplifyRoute aims to bring it below that count.
     */
    private static final int MAXROUTESIZE = 100;

    static int m_idx_start=0;
    static int maxRoutSize = 100 ;
    static int m_routeVersion = 0 ;
    static float m_routeScale = 0.0F;
    /**
     * Upper limit on how many times simplifyRoute doubles its tolerance while looking for a short
     * enough result.
     */
    private static final int ROUTE_SIMPLIFIED_FAIL_COUNT = 20;

    // route colors from green over yellow to red, one per speed range
    private int[] speedColors = { -16711936, -13238527, -9896191, -6553855, -3145983, -256, -4607, -9215,
            -13823, -18687, -23039, -31743, -40191, -48639, -57087, -65536 };

    private WorkoutPreferences workoutSession;

    /**
     * Installed as speedThresholds: sixteen ascending bounds, one per entry of speedColors.
     */
    private float[] zoomSpeedsLow  = { 0.833f, 1.055f,  1.277f,  1.499f,  1.721f,  1.944f,  2.110f,  2.277f,
            2.444f, 2.610f,  2.777f,  2.943f,  3.110f,  3.276f,  3.443f,  3.611f };

    private float[] zoomSpeedsHigh = { 2.777f, 3.054f,  3.332f,  3.610f,  3.882f,  4.166f,  4.721f,  5.277f,
            5.832f, 6.388f,  6.944f,  7.499f,  8.055f,  8.611f,  9.166f,  9.722f };

    private float[] zoomLevels     = { 0.0f,   1.111f,  2.222f,  3.333f,  4.444f,  5.555f,  6.666f,  7.777f,
            8.888f, 9.999f, 11.111f, 12.221f, 13.332f, 14.443f, 15.554f, 16.665f };
    private boolean dayMode;
    private Marker myLocationMarker = null;
    private Marker[] markers = new Marker[20];
    private StreetViewReceiver    networkReceiver;

    private LayoutTransition      layoutTransition;

    private PolylineOptions polylineOptions = null;

    private Polyline polyline = null;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment WorkoutMapFragment.
     */
    public static WorkoutMapFragment newInstance(Boolean dayMode) {
        WorkoutMapFragment fragment = new WorkoutMapFragment();

        Bundle args = new Bundle();
        // onSaveInstanceState uses the same key, and onCreate reads the arguments first and then
        // lets saved state override them.
        args.putBoolean("m_dayMode", dayMode);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Thins the route while routeLock is held (it is only reached from addRoutePoint). It
     * simplifies routeLatLngs, then rebuilds routePoints, routeLatLngs and routeBounds from only
     * the kept indices.
     */
    private void simplifyRoute(){
        System.gc();
        int sz = routePoints.size();

        int idx[] = new int[sz];

        boolean flag[] = new boolean[sz];
        // The first and last points are marked, so the simplified route still starts and ends
        // where the recorded one did. This assumes a non-empty list, which addRoutePoint
        // guarantees by calling only at 2000 points.
        flag[sz-1] = true;
        flag[0] = true;

        ArrayList<LatLng> latLngs= null;

        // The tolerance starts at twice the current pixel size, so simplification here is coarser
        // than the on-screen redraw. For example, 5 m per pixel gives first tries of 10, then 20,
        // then 40 m.
        double metersPerPixel =  this.metersPerPixel * 2;

        for(int k = ROUTE_SIMPLIFIED_FAIL_COUNT; k > 0 ; --k){
            latLngs = PathSimplifier.simplifyKeepingMarked(routeLatLngs, idx, flag, metersPerPixel);

            // Accepts the first result under 2000 points. If all twenty tries fail, the last
            // result is still applied even though it is at or above that size.
            if(latLngs.size() < MAXROUTESIZE * 20){
                break;
            }else{
                metersPerPixel *= 2;
            }
        }



        {
            // An empty simplifier result leaves all three route collections untouched.
            if(latLngs.size() > 0){
                routeBounds = new LatLngBounds.Builder();

                ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
                for(int i = 0; i < latLngs.size(); i++){
                    // The simplifier fills idx with the source index of each kept point. That is
                    // how the matching TrackPoint, with its time and speed, is carried over.
                    TrackPoint point = routePoints.get(idx[i]);
                    points.add(point);
                    routeBounds.include(point.getLocation());
                }
                routePoints.clear();
                routePoints = points;
                routeLatLngs.clear();
                routeLatLngs = latLngs;
            }
        }
    }
    /**
     * The guard stops a second registration if onResume runs twice without onPause.
     * unregisterNetworkReceiver in onPause undoes this.
     */
    private void registerNetworkReceiver() {
        if( this.networkReceiver != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        networkReceiver = new StreetViewReceiver(this);
        getActivity().registerReceiver(networkReceiver, filter);
    }
    /**
     * Finds how many metres one screen pixel spans by projecting two horizontally adjacent pixels
     * at the top-left corner and measuring the distance between them.
     */
    private void updateMetersPerPixel()
    {
        Projection projection = googleMap.getProjection();
        LatLng core1 = projection.fromScreenLocation(new Point(0, 0));
        LatLng core2 = projection.fromScreenLocation(new Point(1, 0));

        float[] res = new float[1];
        Location.distanceBetween(core1.latitude, core1.longitude, core2.latitude, core2.longitude, res);

        metersPerPixel = res[0];
        // Keeps the value at 5 or more, so at high zoom the simplifier never works at a tolerance
        // finer than 5 m.
        if(metersPerPixel < 5) {
            metersPerPixel = 5;
        }
    }

	/**
	 * Each call installs a new 500 ms LayoutTransition on container, so visibility changes of its
	 * children animate rather than jump.
	 */
	private void enableLayoutAnimation() {
        layoutTransition = new LayoutTransition();
        container.setLayoutTransition(layoutTransition);
        layoutTransition.setDuration(500);
    }
    /**
     * Moves the camera to fit the whole route, but only when the view is locked, there is at least
     * one point, and some part of the route lies outside the inset visible area.
     */
    private void centerRouteIfNeeded()
    {
        String tag = logTag;
        Logger.info(tag, "_centerRouteIfNeed");

        if(googleMap == null) return;

        if(routePoints != null && routePoints.size() > 0 && locked){
            LatLngBounds visibleRegion = computeVisibleBounds();
            LatLngBounds route = this.routeBounds.build();

            // Tests only the two corners of the route bounds. If both are inside the visible area,
            // the whole box is inside, and the camera is left alone.
            if( !visibleRegion.contains(route.northeast)|| !visibleRegion.contains(route.southwest)){
                Logger.info(tag, "center route...");

                // The overlay is hidden during the bounds animation; startCameraIdleWatch shows it
                // again through uiHandler message 3 once the camera settles.
                setLocationUiVisible(false);

                routeView.clearRoute();

                int padding = (int) DisplayUtils.dpToPixels(100, getActivity());

                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(routeBounds.build(), padding);

                // Building or animating a bounds update can throw IllegalStateException before the
                // map has been laid out. It is caught, so centering is simply skipped this time.
                try {

                    googleMap.animateCamera(cu);
                    startCameraIdleWatch();

                } catch (IllegalStateException ex ){

                }
            }
        }
    }

    /**
     * Reached from onMapLoaded and from the first camera change, whichever comes first. Running it
     * twice only replaces the click listener.
     */
    private void setupCenterButton()
    {
			mapLoaded = true;
			centerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// A click sends message 1 rather than moving the camera here, so the handler can skip
			// the move while myLocation is null.
			Message msg = new Message();
			msg.what = 1;
			uiHandler.sendMessageDelayed(msg, 0);
            }
			});
    }

    private void redrawPolylineIfResumed() {
        if( this.resumed) this.rebuildPolyline();
    }

    /**
     * Stops any earlier worker, then builds simplified points on a new thread. The map is touched
     * only in a Runnable posted to uiHandler, because the polyline can be changed only on the main
     * thread.
     */
    private void rebuildPolyline() {

        try {
            // interrupt only sets the old thread's flag, and its loop doesn't check that flag. An
            // old worker can therefore still finish and post its points.
            if(polylineThread != null && polylineThread.isAlive()){
                    polylineThread.interrupt();
                    polylineThread = null;
            }
        } catch (Exception ex) {
        }

        GoogleMap map = this.googleMap;
        if(map == null) return;
        final Projection projection = map.getProjection();
        polylineThread = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<LatLng> latLngs;
                    // The whole marking and simplifying pass holds routeLock, so addRoutePoint
                    // cannot grow or replace the lists while indices into them are in use.
                    synchronized (routeLock) {
                    if (routePoints == null || routePoints.size() <= 0) {
                        synchronized (this) {
                            polylineThread = null;
                        }
                        return;
                    }

                    long bt = System.currentTimeMillis();

                    int sz = 0;
                    synchronized(this){ sz = routePoints.size(); }

                    int[] idx = new int[sz];

                    boolean[] flags = new boolean[sz];

                    int currColor = 0;

                     // mark the points where the route color changes so the simplifier keeps them
                     for (int i = 0; i < sz; i++) {
                         // A fling that starts mid-pass ends the worker without posting anything.
                         // The idle watch's message 3 later triggers a fresh rebuild.
                         if (flinging) {
                             return;
                         }

                         flags[i] = false;

                         TrackPoint points = routePoints.get(i);

                         // Valid points are always kept and reset the running color. The next
                         // point after one then counts as a change unless its color value is 0.
                         if (points.isValid()) {
                             flags[i] = true;
                             currColor = 0;
                             continue;
                         }

                         // Feeds the point's getAccuracy value through speedToColor. A point is
                         // marked when its color differs from the previous point's, so each color
                         // run keeps its boundary vertices.
                         float attr = points.getAccuracy();

                         int nextColor = speedToColor(attr);
                         if (currColor != nextColor) {
                             flags[i] = true;
                             currColor = nextColor;
                         }
                     }

                     // Uses the current metersPerPixel as the tolerance, so the polyline carries
                     // about one vertex per pixel of movement at the current zoom.
                     latLngs = PathSimplifier.simplifyKeepingMarked(routeLatLngs, idx, flags, metersPerPixel);
                    }

                    // The options, with their color, width and first point list, are built only
                    // once. Later rebuilds reach the map through polyline.setPoints instead.
                    if (polylineOptions == null) {

                        polylineOptions = new PolylineOptions();
                        polylineOptions.color(Color.parseColor("#289500"));
                        polylineOptions.width(lineWidth);
                        polylineOptions.geodesic(true);

                        polylineOptions.addAll(latLngs);
                    }

                     WorkoutMapFragment.this.uiHandler.post(new Runnable() {
                         @Override
                         public void run() {
                             synchronized (this) {
                                 polylineThread = null;
                             }

                             // A fling that started after the worker finished discards this
                             // result; the rebuild after the camera settles replaces it.
                             if (flinging) return;

                             long t = System.currentTimeMillis();

                             // The polyline is added once, from the options built above. Each
                             // later rebuild swaps in the new points on the same polyline object.
                             if (polyline == null) {
                                 polyline = googleMap.addPolyline(polylineOptions);
                             } else {
                                 polyline.setPoints(latLngs);
                             }
                         }
                     });
                } catch (Exception ex) {

                }
            }
        } );

        polylineThread.start();
    }


    /**
     * Looks up ResId only inside the map_warning_group view, and does nothing when no such child
     * exists there.
     */
    private void setGroupVisible(boolean bVisible,int ResId){

        ViewGroup target = (ViewGroup) rootView.findViewById(R.id.map_warning_group);
        ViewGroup group = (ViewGroup)target.findViewById(ResId);
        if (null!=group) {
            group.setVisibility(bVisible?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Positions the location dot and the accuracy ripple at the projected fix. While the map is
     * missing, not loaded, or being dragged or flung, it only records the fix and hides the
     * overlay.
     */
    private void updateMyLocation(Location loc, boolean repositionRequired)
    {
        String tag = logTag;

        Logger.debug(tag, "_updateMyLocation force " + repositionRequired );

        if(googleMap != null && loc != null && !flinging && !dragging && mapLoaded){
            float accuracyInMeters = loc.getAccuracy();

            // get my location
            LatLng myLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
            // Screen coordinates in map pixels. Because the dot is placed with setX/setY, it
            // follows the map only when this runs again after a camera change.
            Point center = MapHelper.toScreenPoint(myLatLng, googleMap);

            // calculated my marker's position
            int offset = (int) DisplayUtils.dpToPixels(10, getActivity());

            locationDot.setVisibility(View.VISIBLE);
            locationDot.setX(center.x - offset);
            locationDot.setY(center.y - offset);
            // change accuracy circle size
            Point eastPoint  = MapHelper.toScreenPoint(MapHelper.offsetLatLng(myLatLng, accuracyInMeters / 1000,  90), googleMap);
            if(repositionRequired) {
                    rippleView.stopRipple();
                }

            // Example: a fix whose east offset lands 40 px to the right gives a radius of 40,
            // which the next check raises to 80.
            int radius = Math.abs(eastPoint.x - center.x);
            Logger.debug(tag, "updateMyLocation location -> " +  loc + " pt1 -> " + center + " p2 = -> " + eastPoint+ " accuracy -> "
                    + loc.getAccuracy() + " radius (min 80) -> " + radius);
            if(radius < 80) radius = 80;   // clamp min size

            if(radius > 3){
                    rippleView.startRipple(center.x, center.y, radius);

                    // Accuracy up to 10 m, from over 15 to 30 m, and over 30 m each pick a color
                    // set. For accuracy over 10 up to 15 m, setColors isn't called and the ripple
                    // keeps its previous colors.
                    if (accuracyInMeters <= 10) {
                        rippleView.setColors(Color.parseColor("#FF00BFF3"), 1, Color.parseColor("#0000A0"));
                    } else if(accuracyInMeters > 15 && accuracyInMeters <= 30){
                        rippleView.setColors(Color.parseColor("#FFFF7F27"), 1, Color.parseColor("#F26100"));
                    } else if( accuracyInMeters > 30){
                        rippleView.setColors(Color.parseColor("#F0FF4242"), 1, Color.parseColor("#BF0000"));
                    }
                }

            // record my location
            myLocation = loc;
            // first time
            if(firstLocationPending){
                // The first accepted fix sends message 0 after 200 ms to animate the camera to it
                // at targetZoom. Later fixes leave the camera where the user put it.
                firstLocationPending = false;
                Message msg = new Message();
                msg.what = 0;
                msg.obj = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
                        targetZoom);
                uiHandler.sendMessageDelayed(msg, 200);
            }
        } else {
            Logger.debug(tag, "Skip -> force " + repositionRequired +
                    " location " + loc + " m_bMapLoaded = " + mapLoaded +
                    " m_bIsFling = " + flinging + " m_bIsDraging = " + dragging
            );
            // The fix is still stored, so message 3 or the camera listener can show it once the
            // map settles.
            myLocation = loc;
            setLocationUiVisible(false);
        }
    }

    /**
     * Showing the overlay still leaves the dot and ripple invisible while there is no fix. Hiding
     * also stops the ripple animation.
     */
    private void setLocationUiVisible(boolean visible)
    {

        if (!visible)
        {
            rippleView.stopRipple();
        }

        locationDot.setVisibility(visible?
                myLocation == null ? View.INVISIBLE : View.VISIBLE :
                View.INVISIBLE);
        rippleView.setVisibility(visible? myLocation == null ? View.INVISIBLE : View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Adds a fix to the route and refreshes it on screen. A null location means "refresh what
     * exists" and comes from camera-settled paths.
     */
    private void onLocationUpdate(Location loc)
    {
        // While the map can't be drawn on, fixes are still recorded but nothing is redrawn; the
        // next null refresh after the gesture picks them up.
        if(googleMap == null || flinging || dragging || !mapLoaded){
            if(loc == null) return;

            addRoutePoint(loc);

            return ;
        }

        boolean routeChanged = false;

        // A null refresh with an empty route has nothing to draw. With points, it recenters and
        // redraws.
        if(loc == null){
            if(routePoints.size() <= 0){
                return;
            }
            routeChanged = true;
        }else{
            if(routePoints.size() > 1){
                TrackPoint lastTrackPoint = routePoints.get(routePoints.size() - 1);
                // A fix at exactly the last point's coordinates is dropped and only recenters. For
                // example, with points [A, B], a new fix at B adds nothing.
                if(lastTrackPoint.getLatitude() != loc.getLatitude() || lastTrackPoint.getLongitude() != loc.getLongitude()){

                    routeChanged = true;
                    addRoutePoint(loc);
                }else{
                    centerRouteIfNeeded();
                    return;
                }
            }else{
                // With zero or one stored point, the fix is appended without the duplicate check,
                // so a second identical point can be stored.
                routeChanged = true;
                addRoutePoint(loc);
            }
        }

        if(routeChanged){
            centerRouteIfNeeded();
            redrawPolylineIfResumed();
        }
    }

    /**
     * Non-null while an idle poll is scheduled; startCameraIdleWatch uses this to avoid scheduling
     * a second poll.
     */
    private Runnable idleCheckTask;


    /**
     * Marks the camera as moving and polls until it stops. The first check comes after 500 ms and
     * each later one 200 ms after the previous, ending when two samples of pixel (0, 0) give the
     * same LatLng.
     */
    private void startCameraIdleWatch()
    {
        flinging = true;

        if(idleCheckTask == null) {
            // poll the camera until it stops moving, then show the location UI again
            idleCheckTask = new Runnable() {
                @Override
                public void run() {
                    // A new fling during polling keeps changing this sample, so polling continues
                    // until that motion also ends.
                    LatLng latLng = MapHelper.fromScreenPoint(new Point(0, 0), googleMap);

                    if(latLng.equals(lastCameraCenter)){

                        flinging = false;

                        if (uiHandler != null) {

                            Message msg = new Message();
                            msg.what = 3;
                            uiHandler.sendMessage(msg);
                        }

                        // Clearing the field lets the next call to startCameraIdleWatch schedule a
                        // new poll.
                        idleCheckTask = null;

                    }else{
                        lastCameraCenter = latLng;

                        uiHandler.postDelayed(idleCheckTask, 200);
                    }
                }
            };
            lastCameraCenter = MapHelper.fromScreenPoint(new Point(0, 0), googleMap);
            // If a poll is already running, a repeat call only sets flinging again; that poll
            // clears it when the camera stops.
            uiHandler.postDelayed(idleCheckTask, 500);
        }
    }

    /**
     * Clears the reference after unregistering, so a repeated onPause doesn't unregister twice and
     * onResume can register again.
     */
    private void unregisterNetworkReceiver() {
        if( this.networkReceiver != null) {
            getActivity().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }
    private void addRoutePoint(Location loc)
    {
        synchronized (routeLock) {
        // Simplifies before appending when the list has reached 2000 points, so the list usually
        // stays near that size while a workout records.
        if(routePoints.size() >= MAXROUTESIZE * 20){
            simplifyRoute();
        }
        // The second, sixth and seventh constructor arguments are fixed at 0, 0 and false for live
        // fixes; onCreate fills the second from stored data.
        TrackPoint point = new TrackPoint(
                loc.getTime(),
                0,
                new LatLng(loc.getLatitude(), loc.getLongitude()),
                loc.getAltitude(),
                loc.getSpeed(), 0,false
        );

        routePoints.add(point);
        routeLatLngs.add(point.getLocation());
        routeBounds.include(point.getLocation());
        }
    }


    /**
     *
     * @return 可視化的LatLngBounds
     */
    private LatLngBounds computeVisibleBounds()
    {
        // 取四個頂點（留100px余量）
        Point nw = new Point(100,                    100);
        // Uses routeView's width and height as the screen area. The corners sit 100 px inside each
        // edge, so a route near the border still counts as outside.
        Point ne = new Point(routeView.getWidth()-100, 100);
        Point sw = new Point(100,                    routeView.getHeight()-100);
        Point se = new Point(routeView.getWidth()-100, routeView.getHeight()-100);

        LatLngBounds.Builder b = new LatLngBounds.Builder();

        b.include(MapHelper.fromScreenPoint(nw, googleMap));
        b.include(MapHelper.fromScreenPoint(ne, googleMap));
        b.include(MapHelper.fromScreenPoint(sw, googleMap));
        b.include(MapHelper.fromScreenPoint(se, googleMap));

        return b.build();
    }

    /**
     * Maps a value to a speedColors entry by finding the threshold band it falls in. Example with
     * the low table: 1.1 lies between 1.055 and 1.277, so it gets speedColors[1].
     */
    private int speedToColor(float speed)
    {
        if (speed <= speedThresholds[0]) {
            return speedColors[0];
        }

        // Bands include both ends, and the lower band wins on a tie. A value exactly equal to
        // 1.055 therefore gets index 0, not 1.
        for (int i = 0; i < speedThresholds.length - 1; ++i) {
            if (speed >= speedThresholds[i] && speed <= speedThresholds[i + 1]) {
                return speedColors[i];
            }
        }

        if (speed >= speedThresholds[speedThresholds.length - 1]) {
            return speedColors[speedThresholds.length - 1];
        }

        // Reached only when a comparison fails for every band, as with NaN, which then gets the
        // first color.
        return speedColors[0];
    }

    /**
     * Sets gesture and control options, queues the first camera move from the last GPS fix, and
     * installs the camera and load callbacks that drive the overlay from then on.
     */
    private void setupMap(){
        if( this.googleMap == null) return;

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);

        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        Location myLocation = null;

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last fix is used, and only while that provider is on. Otherwise
        // the camera waits for the first live fix in updateMyLocation.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
            myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // set the maximum zoom level.
        targetZoom = googleMap.getMaxZoomLevel()- 3;
        // targetZoom is the map's maximum minus three; for example, a maximum of 21 gives a cap of
        // 18. The first move goes through message 0 after 500 ms, not straight to the map.
        if (myLocation != null) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
                    targetZoom);
            uiHandler.sendMessageDelayed(msg, 500);
        }

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()  {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // A camera change before onMapLoaded also counts as loaded here, so the center
                // button and the overlay start working at the earlier of the two events.
                if(!mapLoaded) setupCenterButton();

                // Refreshes the pixel size on every camera change, so the next rebuild uses a
                // tolerance for the new zoom.
                updateMetersPerPixel();

                currentZoom = cameraPosition.zoom;
                // Zooming past the cap moves straight back to the cap at the same target, then
                // hides the overlay until the idle watch sees the camera stop.
                if( currentZoom > targetZoom){
                    // disable the zooming larger than the maximum zoom level.
                    currentZoom = targetZoom;
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, targetZoom));

                    setLocationUiVisible(false);
                    startCameraIdleWatch();
                }  else {
                    // On each settled camera change, the overlay is shown, the route is rechecked
                    // and redrawn, and the dot is moved to its new screen position.
                    if(!dragging && !flinging && mapLoaded){
                        setLocationUiVisible(true);

                        onLocationUpdate(null);
                        updateMyLocation(WorkoutMapFragment.this.myLocation, true);
                    }
                }
            }
        });
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                setupCenterButton();
            }
        });
    }

    /**
     * Takes effect for stored points only if called before onCreate, since onCreate is where they
     * are loaded.
     */
    public void setWorkoutId(long workoutId)
    {
        this.workoutId = workoutId;
    }

    /**
     *  Expose a location update.
     * @param location
     */
    public void onLocationChanged(Location location, boolean withHint)
    {
        // Only fixes with the hint enter the route. Every fix updates the dot.
        if(withHint){
            this.onLocationUpdate(location);
        }

        // The ripple restarts only when the position changes or when this is the first fix since
        // the last disconnect.
        boolean force = myLocation == null || (myLocation.getLatitude() != location.getLatitude() || myLocation.getLongitude() != location.getLongitude());

        this.updateMyLocation(location, force);
    }
    @Override
    public void onStreetViewUpdate()
    {
        // Fires on connectivity or Wi-Fi state broadcasts and shows the no-internet warning while
        // CommonUtils reports no connection.
        this.enableLayoutAnimation();
        this.setGroupVisible(!CommonUtils.isNetworkConnected(getActivity()), R.id.warning_no_internet_mapview);
    }
    @Override
    public void onSwipeNext() {
        Fragment parent = this.getParentFragment();
        if (parent instanceof WorkoutCallback)
            ((WorkoutCallback)parent).onWorkoutStarted();
    }

    @Override
    public void onSwipePrevious() {
        Fragment parent = this.getParentFragment();
        if (parent instanceof WorkoutCallback)
            ((WorkoutCallback)parent).onWorkoutStopped();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read first, and saved state then overrides dayMode. locked and workoutId
        // come only from saved state or from setWorkoutId called earlier.
        Bundle args = getArguments();
        if (args != null) {
            this.dayMode = args.getBoolean("m_dayMode");
        }

        if (savedInstanceState != null) {
            this.dayMode = savedInstanceState.getBoolean("m_dayMode");
            this.locked = savedInstanceState.getBoolean("m_lock");
            this.workoutId = savedInstanceState.getLong("m_workoutId");
        }

        // Created in onCreate on the main thread. Every message is ignored until the map exists
        // and while the fragment has no activity.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(WorkoutMapFragment.this.googleMap == null) return;
                Activity activity = getActivity();
                if(activity == null) return;

                switch (msg.what) {
                    // Sent when the camera settles. It shows the overlay, refreshes and recenters
                    // the route, and moves the dot back onto the current fix.
                    case 3:{
                        Logger.info(logTag, "MAP_SHOW_UI_OBJECT");

                        setLocationUiVisible(true);
                        onLocationUpdate(null);
                        updateMyLocation(myLocation, true);
                        break;
                    }
                    // Carries a ready CameraUpdate in obj; used for the first-fix camera moves.
                    case 0: {
                        Logger.info(logTag, "MAP_FIND_MY_LOCATION");
                        CameraUpdate cameraUpdate = (CameraUpdate) msg.obj;
                        googleMap.animateCamera(cameraUpdate);
                        break;
                    }
                    // Center-button action. It does nothing without a fix; otherwise it animates
                    // to the fix, hides the overlay and lets the idle watch restore it.
                    case 1: {

                        if ( myLocation!= null) {
                            Logger.info(logTag, "MAP_CENTER_MY_LOCATION");
                            LatLng lng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(lng);
                            googleMap.animateCamera(cameraUpdate);

                            routeView.clearRoute();

                            setLocationUiVisible(false);
                            startCameraIdleWatch();
                        }
                        break;
                    }
                    // Expects a Long in obj. Any value of 1 or more enables the map's my-location
                    // button, and anything less disables it.
                    case 2: {
                        Logger.info(logTag, "MAP_SHOW_MY_LOCATION_BUTTON");
                        int enable = (int) ((Long) msg.obj).longValue();
                        if(enable >= 1){
                            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        }else {
                            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        WorkoutFormatter utils = new WorkoutFormatter(getActivity());
        trackingEnabled = utils.isMetric();

        speedThresholds = zoomSpeedsLow;


        // Matches densityDpi only against exact bucket values: 120 and 160 give a width of 5, 240
        // gives 8, 320 gives 10, 480 gives 13 and 640 gives 16. Any other value, such as 420,
        // keeps the default 5.
        long density = getResources().getDisplayMetrics().densityDpi;
        if(density != 120 ){
            if( density == 160){
                lineWidth = 5;
            }else if( density == 240){
                lineWidth = 8;
            } else if( density == 320){
                lineWidth = 10;
            } else if( density == 480){
                lineWidth = 13;
            }else if( density == 640){
                lineWidth = 16;
            }
        }else{
            lineWidth = 5;
        }

        {
            // Rebuilds the route from stored summaries without taking routeLock, which works
            // because no worker thread exists yet.
            if (workoutId != -1 )
            {

                DataManager DM = new DataManager(this.getActivity());
                ArrayList<WorkoutSummary> arrayMap = DM.getDayTotals(workoutId);

                if (arrayMap != null)
                {
                    for (int i = 0; i < arrayMap.size(); i++) {
                        WorkoutSummary summary = arrayMap.get(i);


                        if (summary.getDuration() == -1) {
                            continue;
                        }
                        // Together with the previous check, this drops every summary whose
                        // duration is negative.
                        if (summary.getDuration() < 0) {
                            continue;
                        }

                        // The stored position comes from the summary's getAvgSpeed value as
                        // latitude and its getMaxSpeed value as longitude.
                        LatLng location = new LatLng(summary.getAvgSpeed(), summary.getMaxSpeed());

                        TrackPoint point = new TrackPoint(
                                summary.getStartTime(),
                                summary.getPauseTime(),
                                location,
                                summary.getDistance(),
                                summary.getDuration(),
                                0,
                                false
                        );
                         routePoints.add(point);
                         routeLatLngs.add(point.getLocation());

                         routeBounds.include(point.getLocation());
                    }

                    // The last summary in the list becomes the starting myLocation with 10 m
                    // accuracy, even if it was skipped above for a negative duration.
                    if( arrayMap.size() >= 1){


                        WorkoutSummary summary = arrayMap.get(arrayMap.size() - 1);

                        Location location = new Location(LocationManager.GPS_PROVIDER);
                        location.setLatitude(summary.getAvgSpeed());
                        location.setLongitude(summary.getMaxSpeed());
                        location.setAccuracy(10);
                        this.myLocation = location;
                    }
                }
            }

        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {

        // Inflates the overlay views and adds the child map fragment. The map itself is requested
        // later, from onResume.
        rootView = inflater.inflate(R.layout.layout_map_fragment, group, false);
        container = (ViewGroup) rootView.findViewById(R.id.btnGr_map_google);
        rippleView = (LocationRippleView) rootView.findViewById(R.id.rippleView);
        centerButton = (Button)rootView.findViewById(R.id.button_center);


        workoutSession = WorkoutPreferences.load(getActivity());
        // Tracked workout types never show the center button; setLocked keeps it hidden for them
        // too.
        if (WorkoutTypeChecker.isTrackedType(workoutSession.type)) {
            centerButton.setVisibility(ViewGroup.GONE);
        }

        lockButton = (Button) rootView.findViewById(R.id.button_map_lock);
        lockButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        final SwipeGestureDetector swipeDetector = new SwipeGestureDetector(getActivity(), this);
        // setOnTouchListener replaces the listener set just above, so lock-button touches go to
        // the swipe detector. A swipe calls onSwipeNext or onSwipePrevious.
        lockButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return swipeDetector.onTouchEvent(event);
            }
        });


        ViewGroup btnGroup = (ViewGroup) rootView.findViewById(R.id.btnGr_map_top_right);
        // Night mode shows the top-right buttons and day mode hides them. The start state is set
        // without animation, and setDayMode then animates to the same value.
        btnGroup.setAlpha(this.dayMode ? 0 : 1);

        locationDot = (ImageView)rootView.findViewById(R.id.dot_map_myLocation);
        routeView = (WorkoutRouteView) rootView.findViewById(R.id.view_workout_route);
        // Without Play services, the route overlay is hidden; onResume will also never request the
        // map.
        if ( !MapHelper.checkPlayServices(getActivity())) {
            routeView.setVisibility(View.GONE);
        }

        // setLocked needs lockButton, centerButton and workoutSession, all assigned above. Its
        // centerRouteIfNeeded call does nothing while googleMap is still null.
        setLocked(this.locked);
        setDayMode(this.dayMode);

        RouteMapFragment routeMapFragment = new RouteMapFragment();
        FragmentManager childFragmentManager = getChildFragmentManager();

        // Adds the map fragment only when the container is empty, so a restored child fragment
        // isn't stacked under a second one.
        if (childFragmentManager.findFragmentById(R.id.map) == null)
        {
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.replace(R.id.map, routeMapFragment);
            transaction.commit();
        }

        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Drops pending messages and posted runnables, including a scheduled idle poll and any
        // posted polyline update, before the fragment goes away.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // Configures the map first, so the rebuild that follows has a projection and sizes the
        // polyline for the current view.
        this.googleMap = googleMap;

        setupMap();
        redrawPolylineIfResumed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops new rebuilds from starting. A worker already running can still post its result.
        unregisterNetworkReceiver();
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // The map is requested only with Play services and, on Android M and later, location
        // permission. Without them googleMap stays null and all map paths stay idle.
        registerNetworkReceiver();

        boolean isLocationPermissionGranted = true;
        boolean isGooglePlayServiceAvailable = MapHelper.checkPlayServices(getActivity());

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isLocationPermissionGranted = MapHelper.checkBackgroundLocationPermission(getActivity(), false);
        }

        if(isGooglePlayServiceAvailable && isLocationPermissionGranted){
            attachPanelFragment ();
        }

        // Set before the redraw, so resuming with an existing map and route repaints it at once.
        resumed = true;
        redrawPolylineIfResumed();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same keys that onCreate reads back.
        outState.putBoolean("m_dayMode", dayMode);
        outState.putBoolean("m_lock", locked);
        outState.putLong("m_workoutId", workoutId);

        super.onSaveInstanceState(outState);
    }

    public void setDayMode( boolean dayMode)
    {
        this.dayMode = dayMode;
        // A fragment with no view yet gets dayMode applied in onCreateView.
        if (rootView == null) return;

        ViewGroup buttonGroup = (ViewGroup) rootView.findViewById(R.id.btnGr_map_top_right);

        // Fades from the old mode's alpha to the new one over 300 ms. Day mode animates the
        // buttons from 1 to 0 and night mode from 0 to 1.
        ObjectAnimator animator = ObjectAnimator.ofFloat(buttonGroup, "alpha", this.dayMode ? 1 : 0, this.dayMode ? 0 : 1);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300);
        animator.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // Reads the dayMode field when the fade ends, so the final alpha matches the latest
            // setDayMode call even if another call started a new fade midway.
            @Override
            public void onAnimationEnd(Animator animation) {
                ((ViewGroup) rootView.findViewById(R.id.btnGr_map_top_right))
                        .setAlpha(dayMode ? 0 : 1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }
    /**
     * Clears the fix and hides the overlay. Resetting firstLocationPending makes the next accepted
     * fix animate the camera to it again.
     */
    public void onGpsDisconnected() {
        final String tag = logTag;
        Logger.debug(tag, "gpsDisconnected");
        this.myLocation = null;
        this.setLocationUiVisible(false);
        this.rippleView.stopRipple();
        this.firstLocationPending = true;
    }

    public void attachPanelFragment ( ) {
        // Returns once googleMap is set and also when the child map fragment can't be found yet.
        // In either case no listener is attached and no map is requested.
        if( googleMap != null ) return;

        FragmentManager m = getChildFragmentManager();

        RouteMapFragment mapFragment = ( RouteMapFragment) m.findFragmentById( R.id.map);

        if( mapFragment == null ) return;
        mapFragment.setPanelListener(new WorkoutPanel.WorkoutPanelListener() {
            @Override
            public void onDragStarted()
            {
                // Dragging clears the route overlay view and blocks overlay updates until
                // onTouchEnded.
                routeView.clearRoute();

                dragging = true;
                setLocationUiVisible(false);
            }
            @Override
            public void onMultiTouchStarted()
            {
                dragging = true;
                setLocationUiVisible(false);
            }

            @Override
            public void onTouchEnded(boolean cameraMoved)
            {
                // Clears the drag state and refreshes the route if the camera moved. The dot and
                // ripple come back through the camera-change listener.
                dragging = false;
                if( cameraMoved) onLocationUpdate(null);
            }

            @Override
            public void onFlingStarted()
            {
                // A fling gets no end event from the panel, so the idle watch decides when the
                // camera has stopped.
                routeView.clearRoute();

                setLocationUiVisible(false);
                startCameraIdleWatch();
            }
            });

            // Delivers the map to onMapReady on this fragment.
            mapFragment.getMapAsync(this);
    }
    /**
     * Must run after onCreateView, since it uses lockButton, centerButton and workoutSession. When
     * locked, the route is recentered at once if it no longer fits.
     */
    public void setLocked(boolean locked)
    {
        Logger.debug(logTag, "lock -> " + locked);
        this.locked = locked;
        lockButton.setVisibility(locked ? View.VISIBLE : View.GONE);

        if (WorkoutTypeChecker.isTrackedType(workoutSession.type)) {
            centerButton.setVisibility(ViewGroup.GONE);
        }
        else {
            // For other workout types, the center button shows only while unlocked, when the
            // camera is free to move.
            centerButton.setVisibility(locked ? View.GONE : View.VISIBLE);
        }

        centerRouteIfNeeded();
    }
}
