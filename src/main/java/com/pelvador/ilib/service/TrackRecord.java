package com.pelvador.ilib.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class TrackRecord {
    public long time = 0;
    public double distance = 0;
    public short type = -1;
    public long duration = 0;
    public boolean active = false;
    public boolean valid = false;
    public ArrayList<SleepDetector.SleepSegment> records = null;

    /**
     * Sorts ascending by time; on equal times a type-1001 record on the right puts the left after
     * it. Records with equal times that both have, or both lack, type 1001 compare as equal.
     */
    public static void sortByTime(List<TrackRecord> dataList) {
        Collections.sort(dataList, new Comparator<TrackRecord>() {
            @Override
            public int compare(TrackRecord lhs, TrackRecord rhs) {
                long duration = lhs.time - rhs.time;
                if (duration < 0)
                    return -1;

                if (duration == 0) {
                    // On equal times, records of type 1001 are ordered first.
                    if (rhs.type == 1001 && lhs.type != 1001)
                        return 1;
                    else if (lhs.type == 1001 && rhs.type != 1001)
                        return -1;
                    else
                        return 0;
                }
                return 1;
            }
        });
    }

}
