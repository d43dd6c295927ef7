/* Stand-in for Google Maps (play-services-maps is not served): a camera move, applied by GoogleMap. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final float zoomBy;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, float zoomBy, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move on a map of the given size in pixels. */
    CameraPosition apply(CameraPosition from, int width, int height) {
        if (bounds != null) {
            LatLng c = bounds.getCenter();
            float z = GoogleMap.MAX_ZOOM;
            int w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
            while (z > 0) {
                double dx = Math.abs(Projection.worldX(bounds.northeast.longitude, z) - Projection.worldX(bounds.southwest.longitude, z));
                double dy = Math.abs(Projection.worldY(bounds.northeast.latitude, z) - Projection.worldY(bounds.southwest.latitude, z));
                if (dx <= w && dy <= h) break;
                z -= 0.5f;
            }
            return new CameraPosition(c, Math.max(0, z), from.tilt, from.bearing);
        }
        LatLng t = target != null ? target : from.target;
        float z = zoom != null ? zoom : from.zoom + zoomBy;
        return new CameraPosition(t, Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, z)), from.tilt, from.bearing);
    }
}
