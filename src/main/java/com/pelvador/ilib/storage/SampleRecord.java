/*
 * Plain holder of a sample record's count, duration, 16-bit flags, record id and start time, each
 * set through its own setter.
 */
package com.pelvador.ilib.storage;

public class SampleRecord
{
private int count;
private long duration;
private short flags;
private long recordId;
private long startTime;

public SampleRecord()
	{
	}

public void setDuration(final long duration)
	{
	this.duration = duration;
	}

public void setFlags(final short flags)
	{
	this.flags = flags;
	}

public void setStartTime(final long startTime)
	{
	this.startTime = startTime;
	}

public void setCount(final int count)
	{
	this.count = count;
	}

public void setRecordId(final long recordId)
	{
	this.recordId = recordId;
	}
}
