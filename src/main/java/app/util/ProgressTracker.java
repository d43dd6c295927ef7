package app.util;

/** Keeps track of progress within a range. */
public class ProgressTracker {

    /** Minimum value of range. */
    private long min;

    /** Maximum value of range. */
    private long max;

    /** Current progress within range. */
    private long position;

    /** Constructs a new progress tracker with the normalized range of 0-100. */
    public ProgressTracker() {
        setRange(0, 100);
    }

    /**
     * Sets the min-max range within which progress is constrained.
     * @param min the min value of the range
     * @param max the max value of the range
     */
    public ProgressTracker(long min, long max) {
        setRange(min, max);
    }

    /** Copy constructor. */
    public ProgressTracker(ProgressTracker other) {
        // The copy constructor does not synchronise, so copying a tracker that another thread is
        // changing can mix old and new fields.
        min = other.min;
        max = other.max;
        position = other.position;
    }

    /** Returns the maximum value of the progress range. */
    public long getMax() {
        return max;
    }

    /** Returns the current progress as a percentage. */
    synchronized public float getPercent() {
        float progress = (position-min);
        float range = (float)getRange();
        // A zero range reports 0% instead of dividing by zero.
        return (range == 0) ? 0 : (progress*100)/range;
    }

    /** Returns the current progress integer. */
    public long getPosition() {
        // Unsynchronised, so the long read is not guaranteed atomic.
        return position;
    }

    /** Returns the range defined by this progress. */
    synchronized public long getRange() {
        return max-min;
    }

    /** Sets the position, clamped to the range. */
    synchronized public void setPosition(long _position) {
        if (_position < min) {
            _position = min;
        }
        else if (_position > max) {
            _position = max;
        }
        this.position = _position;
    }

    /** Sets the constraint range. */
    synchronized public void setRange(long min, long max) {
        // Reversed bounds are swapped, not rejected.
        if (min <= max) {
            this.min = min;
            this.max = max;
        }
        else {
            this.min = max;
            this.max = min;
        }
        // Re-clamps the current position into the new range.
        setPosition(position);
    }

    /** Advances the position by {@code advanceBy} count. */
    synchronized public void advance(int advanceBy) {
        // An advance that would leave the range is clamped, not rejected.
        setPosition(getPosition()+advanceBy);
    }

    // Overrides:

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        {
            sb.append("{").append(super.toString()).append(", ");
            // Uses the default locale, so the decimal separator may differ.
            sb.append(String.format("%.2f%%", getPercent()));
            sb.append(", ");
            sb.append("pos=").append(position).append(", ");
            sb.append("min=").append(min).append(", ");
            sb.append("max=").append(max);
            sb.append("}");
        }
        return sb.toString();
    }
}
