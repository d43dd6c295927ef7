/*
 * Mutable record of a span with distance, index, moving and stay flags, latitude and start/end
 * times.
 */
package com.pelvador.ilib.service;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MovementSpan {
    public double distance = 0.0d;
    public int index = -1;
    public boolean isMoving = false;
    public boolean isStay = false;
    public double latitude = 0.0d;
    public long startTime = 0;
    public long endTime = 0;

    /**
     * Sorts in place in ascending order of distance. The equality check makes 0.0 and -0.0 tie,
     * and Collections.sort keeps tied spans in their order.
     */
    public static void sortByDistance(List<MovementSpan> list) {
        Collections.sort(list, new Comparator<MovementSpan>() {
            @Override
            public int compare(MovementSpan o1, MovementSpan o2) {
                if (o1.distance == o2.distance) return 0;
                return Double.compare(o1.distance, o2.distance);
            }
        });
    }
}
