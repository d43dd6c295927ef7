/*
 * One three-axis accelerometer reading with device time and host receive time; copies clone the
 * axes array.
 */
package com.pelvador.bluetooth.le.profile.jpod;

public class AccelSample {
    public long time;
    public long hostTime;
    public final int[] axes;
    public AccelSample() {
        axes = new int[3];
    }
    public AccelSample(AccelSample src) {
        time = src.time;
        hostTime = src.hostTime;
        axes = src.axes.clone();
    }

    public boolean isValid() {
        // Valid only with non-zero time and no axis at -32768, the smallest short.
        boolean valid = (axes[0] != -32768 && axes[1] != -32768 && axes[2] != -32768);
        return time != 0 && valid;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this == o) return true;
        if (!(o instanceof AccelSample)) return false;
        AccelSample other = (AccelSample) o;
        // Ignores hostTime, so one reading received twice compares equal.
        return other.time == time && other.axes[0] == axes[0] && other.axes[1] == axes[1] && other.axes[2] == axes[2];
    }
}
