/*
 * Holds a workout id, a type and an x/y pair; id and type are set only from the package or
 * subclasses, and toString prints all four as decimal numbers.
 */
package com.pelvador.ilib.storage;

public class WorkoutEntry {
    private long workoutId;
    private long type;
    private long x;
    private long y;

    public WorkoutEntry() {
    }

    /**
     * Leaves workoutId and type at 0.
     */
    public WorkoutEntry(long x, long y) {
        setX(x);
        setY(y);
    }

    public long getType() {
        return type;
    }

    protected long getWorkoutId() {
        return workoutId;
    }

    public long getX() {
        return x;
    }

    public long getY() {
        return y;
    }

    protected void setType(long type) {
        this.type = type;
    }

    protected void setWorkoutId(long workoutId) {
        this.workoutId = workoutId;
    }

    public void setX(long x) {
        this.x = x;
    }

    public void setY(long y) {
        this.y = y;
    }

    /**
     * Output looks like "workoutid=3,type=1,x=10,y=20".
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("workoutid=%d", workoutId));
        sb.append(String.format(",type=%d", type));
        sb.append(String.format(",x=%d", x));
        sb.append(String.format(",y=%d", y));

        return sb.toString();
    }
}
