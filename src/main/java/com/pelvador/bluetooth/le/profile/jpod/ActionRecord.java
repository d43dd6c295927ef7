package com.pelvador.bluetooth.le.profile.jpod;

import app.log.Logger;
import com.pelvador.bluetooth.le.ByteUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity information is stored in a record, encoded with time deltas and tags.
 */
public class ActionRecord extends JPodRecord
{
	/**
	 * Represents a single action tag.
	 */
	public static class Action
	{
		public final int type;

		public final long timeUs;
		public final int value;

		/** Parameter value of an action. */
		public final int param;

		Action(int type, long timeUs, int value, int param)
		{
			this.type = type;
			this.timeUs = timeUs;
			this.value = value;
			// For jumps, 65535 means "no parameter" and is stored as -1.
			this.param = (type == 3 && param == 65535)? -1: param;
		}

		/**
		 * Returns the delay of a jump action (type 3), or -1.
		 */
		public int getDelay()
		{
			return (type == 3)? ActionRecord.computeScale(param): -1;
		}

		/**
		 * Returns the parameter of a type 5 action, or -1.
		 */
		public int getTarget()
		{
			return (type == 5)? param: -1;
		}
	}

	private static final String TAG = ActionRecord.class.getSimpleName();

	private List<Action> actions = new ArrayList<Action>();
	public final int stepSize = JPodProfile.defaultStepSize;

	ActionRecord(JPodRecord.HeadInfo head)
	{
		super(head);
	}

	/**
	 * Returns a record that contains the parsed activity data.
	 */
	static ActionRecord parseActions(JPodRecord.HeadInfo head, byte[] b)
	{
		if (head == null || head.getType() != 4 || b == null || b.length < 8) {
			return null;
		}
		// At most 120 bytes after the 8-byte header are parsed, matching setPayload.
		int pos = 8, end = Math.min(b.length - 8, 120) + 8;
		ActionRecord activity = new ActionRecord(head);
		activity.setPayload(b);
		long time = 0;
		int type = 2;
		int param = -1;
		// Quantum is in microseconds per tick: 10,000,000 / (500 - param); param 0 gives 20000.
		long quantum = 10000000 / (500 - head.getParam());
		loop:
		while (pos < end) {
			int v = ByteUtils.readUnsignedByte(b, pos++);
			// Values 1..250 are time deltas; 251 carries a 24-bit delta, 252..254 set the type of
			// the next action, 255 skips two bytes, and 0 is ignored.
			if (v < 1 || v > 250) {
				switch (v) {
				case 251:
					int remaining = end - pos;
					if (remaining < 3) {
						Logger.error(TAG, "Parsing Action record error! BAD CA_T24BITS length=" + remaining);
						// return early.. this may still produce usable data
						break loop;
					}
					v = ByteUtils.readUnsignedByte(b, pos);
					// The 24-bit delta is little-endian: the first byte is low, the next two bytes
					// the upper 16 bits.
					v |= ByteUtils.readUnsignedShort(b, pos + 1) << 8;
					pos += 3;
					break;
				case 252:
					type = 4;
					continue;
				case 253:
				case 254:
					if (v == 253) {
						type = 3;
					}
					else {
						type = 5;
					}
					remaining = end - pos;
					if (remaining < 2) {
						Logger.error(TAG, "Parsing Action record error! BAD action tpye=" + type + " length=" + remaining);
						// return early.. this may still produce usable data
						break loop;
					}
					param = ByteUtils.readUnsignedShort(b, pos);
					pos += 2;
					continue;
				case 255:
					// tag with two bytes that are skipped
					pos += 2;
					continue;
				default:
					continue;
				}
			}
			// Times accumulate; each action's time is the sum of all previous deltas.
			time += v * quantum;
			activity.actions.add(new Action(type, time, v, param));
			// each action starts over with the default type and no parameter
			type = 2;
			param = -1;
		}
		return activity;
	}

	/**
	 * Converts a raw jump parameter into its delay value.
	 */
	static int computeScale(int delay)
	{
		if (delay < 0)
			return -1;
		if (delay < 20)
			return 0;
		// Raw values under 20 map to 0; e.g. 100 gives 3 + round(1.225) = 4.
		return 3 + (int)(0.0001225f * (float)delay * (float)delay + 0.5);
	}

	/**
	 * Returns an estimate of the number of steps made.
	 */
	public final int getSteps()
	{
		int stepSize = this.stepSize;
		// A step size of 0 is treated as 2.
		if (stepSize == 0)
			stepSize = 2;
		return stepSize * countActions(2);
	}

	@Override
	public boolean isInvalid()
	{
		// A record with no parsed actions counts as invalid regardless of its head.
		return actions.isEmpty();
	}

	@Override
	public String toString()
	{
		return '{' +
				"" + super.toString() +
				", actions=" + getActionCount() +
				", steps=" + getSteps() +
				", jumps=" + countJumps() +
				'}';
	}

	public Action getAction(int n)
	{
		if (n >= 0 && n < actions.size())
			return actions.get(n);
		return null;
	}

	/**
	 * Returns the absolute time of an action tag.
	 */
	public final long getActionTime(Action a)
	{
		return getClockUs() + a.timeUs;
	}

	/**
	 * Returns the number of actions of this record.
	 */
	public int getActionCount()
	{
		return actions.size();
	}

	/**
	 * Returns the number of actions of the specified type.
	 */
	public int countActions(int type)
	{
		int count = 0;
		for (Action a : actions) {
			if (a.type == type)
				++count;
		}
		return count;
	}

	/**
	 * Returns the adjusted time of an action tag.
	 */
	public final long getAdjustedActionTime(Action a)
	{
		return adjustClock(getActionTime(a));
	}

	/**
	 * Returns the number of jumps.
	 */
	public final int countJumps()
	{
		return countActions(3);
	}
}
