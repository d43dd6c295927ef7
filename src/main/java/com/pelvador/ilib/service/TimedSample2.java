package com.pelvador.ilib.service;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class TimedSample2 {
    public double distance = 0.0d;
    public int index = -1;
    public boolean isMoving = false;
    public boolean isStay = false;
    public double latitude = 0.0d;
    public long startTime = 0;
    public long endTime = 0;

    /**
     * Same ordering as SpeedSample: ascending distance, stable for ties.
     */
    public static void sortByDistance(List<TimedSample2> list) {
        Collections.sort(list, new Comparator<TimedSample2>() {
            @Override
            public int compare(TimedSample2 o1, TimedSample2 o2) {
                if (o1.distance == o2.distance) return 0;
                return Double.compare(o1.distance, o2.distance);
            }
        });
    }
}
