/*
 * Holds one workout's summary figures as plain fields with getters and setters, and can be
 * serialized as a Java object.
 */
package com.pelvador.ilib.storage;

import java.io.Serializable;

public class WorkoutSummary implements Serializable
{
private double avgSpeed;
private long duration;
private	double maxSpeed;
private	long startTime;
private long endTime;
private long pauseTime;
private long elapsedTime;

private double distance;

private long sessionId;

private int sportType;

/**
 * Marks unset values: -1 for times and duration, NaN for speeds and distance, so a reader can tell
 * a missing value from zero. elapsedTime and sessionId keep Java's default of 0, and sportType is
 * set to 0.
 */
public WorkoutSummary()
	{
	setStartTime(-1);
	setAvgSpeed(Double.NaN);
	setMaxSpeed(Double.NaN);
	setDistance(Double.NaN);
	setDuration(-1);
	setEndTime(-1);
	setSportType(0);
	setPauseTime(-1);
	}

public double getDistance()
	{
	return distance;
	}

public long getEndTime() {
	return endTime;
}

public long getPauseTime() {
	return pauseTime;
}

public long getElapsedTime() {
	return elapsedTime;
}

public int getSportType() {
	return sportType;
}

public double getAvgSpeed()
	{
	return avgSpeed;
	}

public double getMaxSpeed()
	{
	return maxSpeed;
	}

public long getDuration()
	{
	return duration;
	}

public long getStartTime()
	{
	return startTime;
	}

/**
 * Only the package and subclasses can read or set the session id, unlike the public fields.
 */
protected long getSessionId()
	{
	return sessionId;
	}

public void setDistance(double d)
	{
	this.distance = d;
	}

public void setEndTime(long endTime) {
	this.endTime = endTime;
}

public void setPauseTime(long pauseTime) {
	this.pauseTime = pauseTime;
}

public void setElapsedTime(long elapsedTime) {
	this.elapsedTime = elapsedTime;
}

public void setSportType(int type) {
	this.sportType = type;
}

public void setAvgSpeed(double avg)
	{
	this.avgSpeed = avg;
	}

public void setMaxSpeed(double max)
	{
	this.maxSpeed = max;
	}

public void setDuration(long duration)
	{
	this.duration = duration;
	}

public void setStartTime(long startTime)
	{
	this.startTime = startTime;
	}

protected void setSessionId(long sessionId)
	{
	this.sessionId = sessionId;
	}
}
