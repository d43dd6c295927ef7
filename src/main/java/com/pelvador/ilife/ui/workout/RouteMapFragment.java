package com.pelvador.ilife.ui.workout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/** A map fragment whose view is wrapped in a MapTouchWrapper, so its hosts learn of map gestures. */
public class RouteMapFragment extends SupportMapFragment {

    private MapTouchWrapper touchWrapper;
    private MapTouchWrapper.WorkoutPanelListener touchListener;
    private WorkoutPanel.WorkoutPanelListener panelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchWrapper = new MapTouchWrapper(inflater.getContext());
        touchWrapper.addView(mapView);
        touchWrapper.setTouchListener(touchListener);
        touchWrapper.setPanelListener(panelListener);
        return touchWrapper;
    }

    public void setMapTouchListener(MapTouchWrapper.WorkoutPanelListener listener) {
        touchListener = listener;
        if (touchWrapper != null) touchWrapper.setTouchListener(listener);
    }

    public void setPanelListener(WorkoutPanel.WorkoutPanelListener listener) {
        panelListener = listener;
        if (touchWrapper != null) touchWrapper.setPanelListener(listener);
    }
}
