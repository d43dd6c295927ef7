/*
 * Mutable tally of a distance with hit and sample counts, an index range, timestamps and a maximum
 * age of 59 seconds by default.
 */
package com.pelvador.ilib.service;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SpeedSample {
    public long timestamp = 0;
    public int maxAgeSeconds = 59;
    public long lastSeen = 0;
    public double distance = 0.0;
    public int hitCount = 0;
    public int startIndex = -1;
    public int endIndex = -1;
    public int count = 0;
    public boolean valid = false;

    /**
     * Sorts in place in ascending order of distance. Equal distances, including 0.0 against -0.0,
     * compare as ties and keep their order.
     */
    public static void sortByDistance(List<SpeedSample> list) {
        Collections.sort(list, new Comparator<SpeedSample>() {
            @Override
            public int compare(SpeedSample o1, SpeedSample o2) {
                if (o1.distance == o2.distance) return 0;
                return Double.compare(o1.distance, o2.distance);
            }
        });
    }
}
