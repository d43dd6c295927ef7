/*
 * Splits a stream of fixes into stays and movements around an origin point that moves.
 * startCluster sets the origin. While in motion, detectStay waits for a fix that comes back within
 * radiusLimit, then creates or extends a ChartStats record. While stationary, it refines the open
 * record, hands it over as the candidate once fixes stop improving on it, and starts motion at a
 * distance of 35 or more. Records wait in pendingStays until flushStays writes them to the
 * DataStore. stayNumber, lastDuration, averageSpeedKmh and averageSpeed report the latest record.
 */
package com.pelvador.ilib.service;

import android.location.Location;

import com.pelvador.ilib.storage.ChartStats;
import com.pelvador.ilib.storage.DataStore;

import java.util.ArrayList;

class StayDetector {
    private static long instanceCounter;
    private boolean exitPending;
    /**
     * Field initializers run before the constructor body, so sequence takes the counter's value
     * before the increment: after resetCounter the first detector gets 0 and the second 1.
     */
    public long sequence = instanceCounter;
    /**
     * Radius for a return to the origin. It rises from 15 to 20 when motion starts once a record
     * exists.
     */
    private long radiusLimit = 15;
    /**
     * Buffers new records until flushStays. An extension changes the last record here and adds
     * none.
     */
    private ArrayList<ChartStats> pendingStays = new ArrayList<>();
    public long clusterStart = -1;
    public long lastSeen = 0;
    public long stayStart = 0;
    private GeoPoint currentPoint = null;
    private GeoPoint previousPoint = null;
    private long weightSum = 0;
    private double sumLatitude = 0.0d;
    private double sumLongitude = 0.0d;
    /**
     * 9999 stands for no bearing yet; real bearings are kept in [0, 360).
     */
    private double lastBearing = 9999.0d;
    public boolean inMotion = false;
    public boolean accurate = false;
    public long stayNumber = 0;
    private int stayIndex = -1;
    public long lastDuration = 0;
    public long averageSpeed = -1;
    public long averageSpeedKmh = -1;
    private GeoPoint lastCluster = null;
    private double bestDistance = 0.0d;
    private ChartStats pendingStay = null;
    private GeoPoint candidate = null;
    private ChartStats candidateStay = null;

    StayDetector() {
        instanceCounter = 1 + instanceCounter;
    }

    static void resetCounter() {
        instanceCounter = 0L;
    }

    void onReset() {
    }

    /**
     * Saves and clears the buffered records; with none buffered, the store is not called.
     */
    void flushStays(DataStore store, long sessionId) {
        if (this.pendingStays.size() > 0) {
            store.saveGroups(sessionId, this.pendingStays);
            this.pendingStays.clear();
        }
    }

    /**
     * Must run before detectStay, which reads currentPoint without a null check. It clears motion,
     * the centroid sums and the bearing. previousPoint, stayIndex and the pending and candidate
     * records stay as they were.
     */
    void startCluster(long clusterId, double latitude, double longitude, float accuracy, long timestamp) {
        this.inMotion = false;
        this.lastSeen = clusterId;
        this.stayStart = timestamp;
        this.currentPoint = new GeoPoint();
        this.currentPoint.update(clusterId, latitude, longitude, timestamp);
        this.weightSum = 0;
        this.sumLatitude = 0.0d;
        this.sumLongitude = 0.0d;
        this.lastBearing = 9999.0d;
    }

    /**
     * Returns the origin's coordinates, or 0 before the first startCluster.
     */
    double getLatitude() {
        GeoPoint geoPoint = this.currentPoint;
        if (geoPoint == null) {
            return 0.0d;
        }
        return geoPoint.latitude;
    }

    double getLongitude() {
        GeoPoint geoPoint = this.currentPoint;
        if (geoPoint == null) {
            return 0.0d;
        }
        return geoPoint.longitude;
    }

    /**
     * Two-step re-entry test, called only when candidate and candidateStay are both set. A fix 12
     * or more from the candidate arms exitPending and returns false. A later fix within 8 adds the
     * time since the candidate's accuracy field to the record, sets that field to now and returns
     * true. Any other fix changes nothing.
     */
    boolean tryExtendStay(long clusterId, double latitude, double longitude, float accuracy, long timestamp) {
        double distance = this.candidate.distanceTo(latitude, longitude);
        long durationDelta = timestamp - this.candidate.accuracy;
        GeoPoint geoPoint = this.candidate;
        if (this.exitPending) {
            if (!(distance <= 8.0d)) {
                return false;
            }
            this.candidateStay.sumValue += durationDelta;
            this.candidateStay.average = clusterId;
            long elapsed = clusterId - this.candidateStay.count;
            this.stayNumber = 1 + this.stayIndex;
            this.lastDuration = this.candidateStay.sumValue;
            // sumValue per elapsed times 3600; below 1000, averageSpeed is -1, otherwise it is the
            // inverse times 1000. For sumValue 600 and elapsed 1000 this gives 2160 and then 1666.
            this.averageSpeedKmh = (long) ((((double) this.candidateStay.sumValue) / ((double) elapsed)) * 3600.0d);
            if (this.averageSpeedKmh < 1000) {
                this.averageSpeed = -1;
            } else {
                this.averageSpeed = (long) ((((double) elapsed) / ((double) this.candidateStay.sumValue)) * 1000.0d);
            }
            this.exitPending = false;
            geoPoint.accuracy = timestamp;
            return true;
        }
        if (!(distance >= 12.0d)) {
            return false;
        }
        long savedAverage = this.candidateStay.average;
        long savedCount = this.candidateStay.count;
        this.exitPending = true;
        return false;
    }

    /**
     * Returns the record this fix created, extended, refined or handed over, or null. The accurate
     * flag is set by a distance of 4 or less, or by a handover or extension.
     */
    ChartStats detectStay(long clusterId, double latitude, double longitude, float accuracy, long timestamp) {
        this.accurate = false;
        ChartStats result = null;
        double distance = this.currentPoint.distanceTo(latitude, longitude);
        long durationDelta = timestamp - this.currentPoint.accuracy;
        // accumulate a distance-weighted centroid of the fixes since the cluster began
        if (this.previousPoint == null) {
            this.weightSum++;
            this.sumLatitude += latitude;
            this.sumLongitude += longitude;
        } else {
            // Each later fix is weighted by its distance from the previous fix, cut to a whole
            // number, so 3.7 counts 3 and anything under 1 counts 0. If every weight is 0, the
            // bearing step is skipped.
            long weight = (long) this.previousPoint.distanceTo(latitude, longitude);
            this.weightSum += weight;
            this.sumLatitude += weight * latitude;
            this.sumLongitude += weight * longitude;
        }
        this.previousPoint = new GeoPoint();
        this.previousPoint.update(clusterId, latitude, longitude, timestamp);
        // While moving, only a fix back within radiusLimit of the origin is handled; any other fix
        // returns null.
        if (this.inMotion) {
            if (!(distance <= this.radiusLimit)) {
                return null;
            }
            boolean bearingDiff = false;
            double previousBearing = this.lastBearing;
            if (this.weightSum != 0) {
                // bearing from the cluster origin to the weighted centroid, normalized to [0, 360)
                float[] results = new float[3];
                double centerLat = this.sumLatitude / this.weightSum;
                double centerLon = this.sumLongitude / this.weightSum;
                Location.distanceBetween(this.currentPoint.latitude, this.currentPoint.longitude, centerLat, centerLon, results);
                double bearing = results[2];
                while (true) {
                    this.lastBearing = bearing;
                    if (!(this.lastBearing < 0.0d)) {
                        break;
                    }
                    bearing = this.lastBearing + 360.0d;
                }
                while (this.lastBearing >= 360.0d) {
                    this.lastBearing -= 360.0d;
                }
            }
            // The difference is a plain absolute value, so bearings 350 and 10 differ by 340 and
            // count as a turn of 90 or more.
            if (previousBearing != 9999.0d) {
                double diff = this.lastBearing >= previousBearing ? this.lastBearing - previousBearing : previousBearing - this.lastBearing;
                bearingDiff = diff >= 90.0d;
            }
            ChartStats stats = null;
            long pendingPointStart = this.currentPoint.accuracy;
            // A turn of 90 or more extends the last buffered record and keeps the previous return
            // point's start time. Otherwise, or with an empty buffer, a new record gets the next
            // stayIndex.
            if (bearingDiff) {
                int size = this.pendingStays.size();
                if (this.pendingStays.size() == 0) {
                    this.stayIndex++;
                    stats = new ChartStats();
                    stats.minValue = this.clusterStart;
                    stats.maxValue = this.stayIndex;
                    stats.sumValue = durationDelta;
                    stats.count = this.currentPoint.fixTime;
                    stats.average = clusterId;
                    this.pendingStays.add(stats);
                } else {
                    ChartStats stats2 = this.pendingStays.get(size - 1);
                    stats2.sumValue = stats2.sumValue + durationDelta;
                    stats = stats2;
                    stats.average = clusterId;
                    pendingPointStart = this.lastCluster.accuracy;
                }
            } else {
                this.stayIndex++;
                stats = new ChartStats();
                stats.minValue = this.clusterStart;
                stats.maxValue = this.stayIndex;
                stats.sumValue = durationDelta;
                stats.count = this.currentPoint.fixTime;
                stats.average = clusterId;
                this.pendingStays.add(stats);
            }
            long duration = stats.average - stats.count;
            this.stayNumber = 1 + this.stayIndex;
            this.lastDuration = stats.sumValue;
            this.averageSpeedKmh = (long) ((((double) stats.sumValue) / ((double) duration)) * 3600.0d);
            if (this.averageSpeedKmh < 1000) {
                this.averageSpeed = -1;
            } else {
                this.averageSpeed = (long) ((((double) duration) / ((double) stats.sumValue)) * 1000.0d);
            }
            this.lastCluster = this.currentPoint;
            this.bestDistance = distance;
            this.pendingStay = stats;
            // currentPoint is still the same object as lastCluster, so this stores the start time
            // that the stationary branch later subtracts.
            this.currentPoint.accuracy = pendingPointStart;
            this.accurate = distance <= 4.0d;
            // The first record moves the new origin two thirds of the way to the fix, so origin 0
            // and fix 3 give 2. Later records keep the old origin's coordinates.
            if (this.stayIndex == 0) {
                double mergedLat = ((latitude * 2.0d) + this.currentPoint.latitude) / 3.0d;
                double mergedLon = ((longitude * 2.0d) + this.currentPoint.longitude) / 3.0d;
                latitude = mergedLat;
                longitude = mergedLon;
            } else {
                latitude = this.currentPoint.latitude;
                longitude = this.currentPoint.longitude;
            }
            this.inMotion = false;
            this.currentPoint = new GeoPoint();
            this.currentPoint.update(clusterId, latitude, longitude, timestamp);
            this.candidate = this.currentPoint;
            this.candidateStay = null;
            // After a new record the bearing is kept, so the next return is compared against it;
            // after an extension it is cleared.
            if (bearingDiff) {
                this.lastBearing = 9999.0d;
            }
            this.weightSum = 0;
            this.sumLatitude = 0.0d;
            this.sumLongitude = 0.0d;
            result = stats;
        } else {
            // The open record is refined while fixes stay within radiusLimit and come closer to
            // its return point. The first fix that does not hands it over as the candidate and
            // returns it.
            if (this.pendingStay != null) {
                double clusterDistance = this.lastCluster.distanceTo(latitude, longitude);
                long clusterDuration = timestamp - this.lastCluster.accuracy;
                if (!(clusterDistance <= this.radiusLimit && clusterDistance < this.bestDistance)) {
                    this.accurate = true;
                    result = this.pendingStay;
                    long endTime = result.average;
                    this.exitPending = false;
                    this.candidateStay = result;
                    this.bestDistance = 0.0d;
                    this.pendingStay = null;
                } else {
                    // Re-times the record from the return point's start time up to this fix, and
                    // re-centres the origin by the same rule as at creation.
                    this.bestDistance = clusterDistance;
                    result = this.pendingStay;
                    result.sumValue = clusterDuration;
                    result.count = this.lastCluster.fixTime;
                    result.average = clusterId;
                    this.lastDuration = clusterDuration;
                    this.averageSpeedKmh = (long) (((double) clusterDuration / ((double) (clusterId - result.count))) * 3600.0d);
                    if (this.averageSpeedKmh < 1000) {
                        this.averageSpeed = -1;
                    } else {
                        this.averageSpeed = (long) (((double) (clusterId - result.count)) / ((double) clusterDuration) * 1000.0d);
                    }
                    this.accurate = clusterDistance <= 4.0d;
                    if (this.stayIndex == 0) {
                        latitude = ((latitude * 2.0d) + this.lastCluster.latitude) / 3.0d;
                        longitude = ((longitude * 2.0d) + this.lastCluster.longitude) / 3.0d;
                    } else {
                        latitude = this.lastCluster.latitude;
                        longitude = this.lastCluster.longitude;
                    }
                    this.currentPoint = new GeoPoint();
                    this.currentPoint.update(clusterId, latitude, longitude, timestamp);
                    this.candidate = this.currentPoint;
                    this.candidateStay = null;
                }
            }
            // A fix 35 or more from the origin starts motion and drops the candidate. radiusLimit
            // rises only once stayIndex shows that a record exists.
            if (distance >= 35) {
                if (this.stayIndex >= 0) {
                    this.radiusLimit = 20L;
                }
                this.inMotion = true;
                this.exitPending = false;
                this.candidate = null;
                this.candidateStay = null;
            } else if (this.candidate != null && this.candidateStay != null) {
                double candidateDistance = this.candidate.distanceTo(latitude, longitude);
                if (tryExtendStay(clusterId, latitude, longitude, accuracy, timestamp)) {
                    result = this.candidateStay;
                    this.accurate = true;
                } else if (candidateDistance <= 4.0d) {
                    long candidateDuration = timestamp - this.lastCluster.accuracy;
                    result = this.candidateStay;
                    result.sumValue = candidateDuration;
                    result.average = clusterId;
                    long candidateElapsed = clusterId - result.count;
                    this.lastDuration = candidateDuration;
                    this.averageSpeedKmh = (long) ((((double) candidateDuration) / ((double) candidateElapsed)) * 3600.0d);
                    if (this.averageSpeedKmh < 1000) {
                        this.averageSpeed = -1L;
                    } else {
                        this.averageSpeed = (long) ((((double) candidateElapsed) / ((double) candidateDuration)) * 1000.0d);
                    }
                    this.accurate = true;
                    this.candidate.accuracy = timestamp;
                }
            }
        }
        return result;
    }
}
