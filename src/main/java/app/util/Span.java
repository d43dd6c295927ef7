package app.util;

import java.util.Locale;

/**
 * Wraps a range instance with a starting location and length.
 */
public final class Span implements Cloneable {

    /** EMPTY span instance. */
    public static Span EMPTY = new Span(0, 0);

    /** The location information for this instance. */
    public int start;

    /** The length of this span. */
    public int length;

    /**
     * Constructs a new instance of the zero-length span.
     */
    public Span() {
    }

    /**
     * Constructs a new instance of the span defined by the range {@code location}
     * and {@code length}.
     * @param location the starting offset
     * @param length the length of the span
     */
    public Span(int location, int length) {
        this.start = location;
        this.length = length;
    }

    /**
     * Indicates whether this span lies within the <var>other</var> range.
     * @param other the other range to compare against
     */
    public boolean contains(Span other) {
        // The end check is strict, so a span that ends exactly where other ends is not counted as
        // contained, and a span does not contain itself.
        return this.start >= other.start && 
               this.start+this.length < other.start+other.length;
    }

    /**
     * Indicates whether <var>other</var> location offset falls in this range.
     * @param other the location offset to test
     */
    public boolean contains(int other) {
        // The range is half-open, from start up to but not including end. A zero-length span
        // contains nothing.
        return other >= this.start && other < this.start + this.length;
    }

    /** Returns the ending offset of this span. */
    public int end() {
        return start + length;
    }

    // Overrides:

    @Override
    public Object clone() throws CloneNotSupportedException {
        Span newObj = (Span)super.clone();
        newObj.start = this.start;
        newObj.length = this.length;
        return newObj;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Span) {
            Span range = (Span)obj;
            return this.start == range.start &&
                   this.length == range.length;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since it uses only start and length. Example: (start 2, length
        // 5) gives 608.
        return length*122-start;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{loc=%d, len=%d}", start, length);
    }
}
