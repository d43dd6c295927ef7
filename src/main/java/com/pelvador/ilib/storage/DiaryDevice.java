/*
 * Holds one device's id, name, notes and start time; the start-time accessors are package-private.
 */
package com.pelvador.ilib.storage;

public class DiaryDevice
{
private long id;
private String name;
private String notes;
private long startTime;

public DiaryDevice()
	{
	}

/**
 * Never returns null, so after setName(null) this reads back as an empty string; getNotes behaves
 * the same way.
 */
public String getName()
	{
	return name != null ? name : "";
	}

public String getNotes()
	{
	return notes != null ? notes : "";
	}

public long getId()
	{
	return id;
	}

long getStartTime()
	{
	return startTime;
	}

public void setName(String name)
	{
	this.name = name;
	}

public void setNotes(String notes)
	{
	this.notes = notes;
	}

public void setId(final long id)
	{
	this.id = id;
	}

void setStartTime(long startTime)
	{
	this.startTime = startTime;
	}
}
