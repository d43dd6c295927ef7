package com.pelvador.bluetooth.le.profile.jpod;

import com.pelvador.bluetooth.le.ByteUtils;
import java.io.Serializable;
import java.util.List;

/**
 * The base class for pOD records. A record has an Id, a type and a clock.
 * Subclasses such as {@link ActionRecord} implement the details.
 */
public class JPodRecord implements Cloneable
{
	/** Time offset in microseconds. */
	long timeOffset = -1;

	/** Timing info and type description. */
	HeadInfo head;

	/** Host time in milliseconds, or -1 while the record has none. */
	long time = -1;

	/** Payload bytes. */
	public byte[] payload;

	/**
	 * Record flags.
	 */
	int flags;

	JPodRecord(HeadInfo head)
	{
		this.head = head;
	}

	/**
	 * Read a (soc type based) timestamp.
	 */
	public static long readTimestamp(byte[] b, int i)
	{
		// The NRF layout stores one unsigned 32-bit value; other SoCs store two 16-bit halves,
		// high half first, combined here into the same 32-bit range.
		long clock;
		if (JPodBleProfile.socType == ChipType.SOC_NRF) {
			clock = ByteUtils.readUnsignedInt(b, i);
		}
		else {
			clock = (long)(ByteUtils.readUnsignedShort(b, i)) << 16;
			i += 2;
			clock |= (long)(ByteUtils.readUnsignedShort(b, i));
		}
		return clock;
	}

	/**
	 * Read a wide timestamp: 16 upper bits followed by a (soc type based) timestamp.
	 */
	public static long readWideTimestamp(byte[] b, int i)
	{
		// The upper 16 bits land at bits 32..47, giving a 48-bit clock; e.g. 0x0001 followed by
		// 0x00000002 yields 0x100000002.
		long clock = (long)(ByteUtils.readUnsignedShort(b, i)) << 32;
		clock |= readTimestamp(b, i + 2);
		return clock;
	}

	/**
	 * Parse the head information into a reusable structure.
	 */
	static HeadInfo parseHead(int id, byte[] b, int offset, HeadInfo head)
	{
		// A head needs 2 type bytes plus 6 timestamp bytes after offset; a null return tells the
		// caller no head could be read.
		if (b == null || b.length - offset < 8) {
			return null;
		}
		int type = ByteUtils.readUnsignedShort(b, offset);
		long clock = readWideTimestamp(b, offset + 2);
		if (JPodBleProfile.socType == ChipType.SOC_NRF) {
			// Only NRF clocks are multiplied by PodClock.scale here; other SoCs keep the raw
			// value.
			clock *= PodClock.scale;
		}
		// A passed-in head is overwritten in place so one instance can be reused across records;
		// only a null head allocates.
		if (head == null) {
			head = new HeadInfo(id, type, clock);
		}
		else {
			head.id = id;
			head.type = type;
			head.clockUs = clock;
		}
		return head;
	}

	@Override
	public JPodRecord clone()
	{
		try {
			// This is a shallow copy: the clone shares the same HeadInfo and payload array with
			// the original.
			return (JPodRecord)super.clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Adjust a clock value.
	 */
	long adjustClock(long clock)
	{
		// With an offset set, the offset is added before dividing by 1000; without one, PodClock
		// does the conversion.
		if (hasTimeOffset())
			return (clock + timeOffset) / 1000;
		return PodClock.toSeconds(clock);
	}

	/**
	 * Store the payload of this record.
	 */
	void setPayload(byte[] b)
	{
		// The payload starts after the 8 header bytes and holds at most 120 bytes.
		copyPayload(b, 8, 120);
	}

	/**
	 * Copy data into the payload of this record.
	 */
	void copyPayload(byte[] src, int pos, int size)
	{
		// An out-of-range start or a non-positive size leaves the current payload unchanged; a
		// null src throws.
		if (pos < 0 || pos >= src.length || size <= 0)
			return;
		// Copies only what remains in src, e.g. 50 bytes from pos 8 of a 58-byte array even when
		// size is 120.
		int amount = Math.min(src.length - pos, size);
		byte[] payload = new byte[amount];
		System.arraycopy(src, pos, payload, 0, amount);
		this.payload = payload;
	}

	public long getClockUs()
	{
		return head.clockUs;
	}

	public int getId()
	{
		return head.id;
	}

	public long getAdjustedClockUs()
	{
		return adjustClock(head.clockUs);
	}

	public int getType()
	{
		return head.getType();
	}

	/**
	 * Returns true if the other record is at or before this one in the given container and every
	 * record from it up to this one (except type 7 records) has an earlier clock.
	 */
	boolean isOrderedBefore(JPodRecord other, List<JPodRecord> container)
	{
		// indexOf uses equals, which is not overridden here, so records are matched by identity.
		int index = container.indexOf(other), lastIndex = container.indexOf(this);
		if (index == -1 || lastIndex == -1 || index > lastIndex) {
			return false;
		}
		long clock = getClockUs();
		while (index < lastIndex) {
			JPodRecord r2 = container.get(index);
			// Type 7 records are skipped whatever their clock; any other record at or after this
			// clock ends the check.
			if (clock > r2.getClockUs() || r2.getType() == 7) {
				 ++index;
			}
			else {
				return false;
			}

		}
		return true;
	}

	/**
	 * Returns true if the other record is at or after this one in the given container and every
	 * record from this one up to it has an earlier clock than the other record.
	 */
	boolean isOrderedAfter(JPodRecord other, List<JPodRecord> container)
	{
		int index = container.indexOf(this), lastIndex = container.indexOf(other);
		if (index == -1 || lastIndex == -1 || index > lastIndex) {
			return false;
		}
		long clock = other.getClockUs();
		while (index < lastIndex) {
			if (clock > container.get(index).getClockUs()) {
				++index;
			}
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if this record is in the container, its clock is before the given clock
	 * and no record after it reaches the given clock.
	 */
	boolean isLatestBefore(long clockUs, List<JPodRecord> container)
	{
		int index = container.indexOf(this);
		// The given clock must be strictly later than this record's clock.
		if (index == -1 || clockUs <= getClockUs()) {
			return false;
		}
		int size = container.size();
		for (int i = index + 1; i < size; ++i) {
			if (clockUs <= container.get(i).getClockUs())
				return false;
		}
		return true;
	}

	/**
	 * Whether the record has a host time; a record with a time offset gets its time from it.
	 */
	public boolean hasTime()
	{
		if (time == -1 && hasTimeOffset()) {
			time = adjustClock(head.clockUs);
		}
		return time != -1;
	}

	public long getTime()
	{
		return hasTime() ? time : -1;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	/**
	 * Times this record and the records after it, up to the next type-5 record, that have no time
	 * yet, from a host-minus-device offset in microseconds, when their clocks rise in order.
	 * @return false when the offset is unknown or the clocks are out of order
	 */
	boolean syncWithOffset(long offsetUs, List<JPodRecord> container)
	{
		int index = container.indexOf(this);
		if (offsetUs == -1 || index == -1) {
			return false;
		}
		int end = index + 1;
		while (end < container.size() && container.get(end).getType() != 5) {
			++end;
		}
		JPodRecord last = container.get(end - 1);
		if (last != this && !isOrderedAfter(last, container)) {
			return false;
		}
		for (int i = index; i < end; ++i) {
			JPodRecord r = container.get(i);
			if (!r.hasTime()) {
				r.setTimeOffset(offsetUs);
				r.time = r.adjustClock(r.head.clockUs);
			}
		}
		return true;
	}

	/**
	 * Times the records from this one on by the device epoch (host minus device clock, in
	 * microseconds); the newest of them must be before the device clock now.
	 */
	boolean syncWithEpoch(long epochUs, List<JPodRecord> container)
	{
		if (epochUs == -1) {
			return false;
		}
		long nowClock = System.currentTimeMillis() * 1000 - epochUs;
		if (!isLatestBefore(nowClock, container)) {
			return false;
		}
		return syncWithOffset(epochUs, container);
	}

	/** Times the records from this one on by a timed earlier header. */
	boolean syncWithPrevious(PanicRecord previous, List<JPodRecord> container)
	{
		if (!previous.hasTime() || !previous.isOrderedAfter(this, container)) {
			return false;
		}
		return syncWithOffset(previous.time * 1000 - previous.getClockUs(), container);
	}

	/** Times the records from this one on by a timed later header. */
	boolean syncWithNext(JPodRecord next, List<JPodRecord> container)
	{
		if (!next.hasTime() || !isOrderedAfter(next, container)) {
			return false;
		}
		return syncWithOffset(next.time * 1000 - next.getClockUs(), container);
	}

	public boolean isInvalid()
	{
		return !head.isValid();
	}

	public boolean hasTimeOffset()
	{
		// Bit 0 of flags marks that timeOffset holds a real value.
		return (0 != (flags & 1));
	}

	void setTimeOffset(long timeOffset)
	{
		// -1 is the "no offset" sentinel, so it clears the flag instead of storing an offset.
		if (timeOffset == -1) {
			this.timeOffset = -1;
			flags &= ~1;
		}
		else {
			this.timeOffset = timeOffset;
			flags |= 1;
		}
	}

	@Override
	public String toString()
	{
		return String.format("{Head=%s, flags=0x%x}", head.toString(), flags);
	}

	/**
	 * Stores basic information about the record.
	 */
	static class HeadInfo implements Cloneable, Serializable
	{
		private static final long serialVersionUID = 9028129217576961L;

		/** "Id". */
		int id;

		/** Encoded type: type in the low byte, parameter in the next byte. */
		private int type;

		/** "Clock". Depends on the SoC. */
		long clockUs;

		public HeadInfo()
		{
			// Id -1 marks the head invalid; type 4 matches the type ActionRecord.parseActions
			// accepts.
			this(-1, 4, 0);
		}

		public HeadInfo(int id, int type, long clockUs)
		{
			this.id = id;
			this.type = type;
			this.clockUs = clockUs;
		}

		@Override
		public HeadInfo clone()
		{
			try {
				return (HeadInfo)super.clone();
			}
			catch (CloneNotSupportedException e) {
				return null;
			}
		}

		void copy(HeadInfo other)
		{
			id = other.id;
			type = other.type;
			clockUs = other.clockUs;
		}

		/**
		 * Return the parameter field of this record.
		 */
		int getParam()
		{
			// Bits 8..15 hold the parameter; e.g. type 0x1E04 gives param 0x1E and type 4.
			return (0xFF & (type >>> 8));
		}

		/**
		 * Return the type field of this record.
		 */
		int getType()
		{
			return (0xFF & type);
		}

		boolean isValid()
		{
			return id != -1;
		}

		void reset()
		{
			// Type is kept; only id and clock return to their invalid defaults.
			id = -1;
			clockUs = 0;
		}

		@Override
		public String toString()
		{
			return String.format("{id=%d, type=%d (0x%x), clock=0x%x}", id, getType(), type, clockUs);
		}
	}
}
