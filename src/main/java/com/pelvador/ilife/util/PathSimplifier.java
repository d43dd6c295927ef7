package com.pelvador.ilife.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Thins a GPS route for drawing: a point is kept when it lies at least the given distance (metres)
 * from the last kept point, when it is marked (a restart or a colour change), or when it is the
 * first or last point. index receives, for each kept point, its position in the input.
 */
public class PathSimplifier {

	public static ArrayList<LatLng> simplify(List<LatLng> points, int[] index, boolean[] marked, double minDistance) {
		ArrayList<LatLng> kept = new ArrayList<LatLng>();
		if (points == null || points.isEmpty())
			return kept;
		float[] dist = new float[1];
		LatLng last = null;
		int n = points.size();
		for (int i = 0; i < n; i++) {
			LatLng p = points.get(i);
			boolean keep = last == null || i == n - 1 || (marked != null && i < marked.length && marked[i]);
			if (!keep) {
				Location.distanceBetween(last.latitude, last.longitude, p.latitude, p.longitude, dist);
				keep = dist[0] >= minDistance;
			}
			if (keep) {
				if (index != null && kept.size() < index.length)
					index[kept.size()] = i;
				kept.add(p);
				last = p;
			}
		}
		return kept;
	}

	public static ArrayList<LatLng> simplifyKeepingMarked(List<LatLng> points, int[] index, boolean[] marked, double tolerance) {
		return simplify(points, index, marked, tolerance);
	}
}
