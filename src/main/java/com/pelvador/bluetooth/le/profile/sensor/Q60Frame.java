/*
 * Decodes a raw notification buffer into a frame of 20 channel values and exposes it through the
 * Sample interface. FACTORY.create makes a frame with the given timestamp and runs parseChannels,
 * which fills channels[0] and keeps a copy of the payload. A frame comes back only when parsing
 * took some bytes; otherwise the result is null. Channel is an inner class, so each value takes
 * its time from the owning frame's timestamp. The heart rate is attached afterwards through setHr.
 * equals and hashCode compare flags, seq, hr and the channel arrays, but not the timestamp or the
 * payload.
 */
package com.pelvador.bluetooth.le.profile.sensor;

import com.pelvador.bluetooth.le.ByteUtils;

import java.util.Arrays;
import java.util.Locale;

public class Q60Frame implements Sample {
    public static final Sample.Factory<Q60Frame> FACTORY = new Sample.Factory<Q60Frame>() {
        @Override
        public Q60Frame create(long timestamp, byte[] buf) {
            Q60Frame result = new Q60Frame(timestamp);
            // parseChannels returns 0 for buffers it rejects, and create turns that into null.
            return parseChannels(result, buf) > 0 ? result : null;
        }

        private int parseChannels(Q60Frame frame, byte[] buf) {
            // Only buffers of at least BUFFER_SIZE (20) bytes or exactly 3 bytes are accepted, so
            // a 10-byte buffer yields 0.
            if (buf.length < Q60Frame.BUFFER_SIZE && buf.length != 3) {
                return 0;
            }

            frame.flags = buf[0];
            // The short read at offset 1 is the base value that the running sum starts from.
            int sum = ByteUtils.readShort(buf, 1);
            // A 3-byte buffer whose flags and base are both zero keeps the buffer itself as
            // payload and leaves channels[0] null, so isEmpty reports true for that frame.
            if (buf.length == 3 && frame.flags == 0 && sum == 0) {
                frame.payload = buf;
                return 3;
            }

            // Only the first of the three channel slots is filled by this parser.
            Channel[] ch = frame.channels[0] = new Channel[Q60Frame.NUM_CHANNEL];
            // Values are stored negated. For example, a base of 100 makes channel 0 equal to -100.
            ch[0] = frame.new Channel(0, 0 - sum);
            int size = Q60Frame.BUFFER_SIZE;

            // The condition reduces to buf.length >= BUFFER_SIZE, so a nonzero 3-byte buffer takes
            // the else branch.
            if (buf.length - Q60Frame.MIN_SIZE >= Q60Frame.BUFFER_SIZE - Q60Frame.MIN_SIZE) {
                // The reader covers only the bits after the 3 header bytes, starting at bit 24.
                BitReader reader = new BitReader(buf, Q60Frame.MIN_SIZE * 8, (buf.length - Q60Frame.MIN_SIZE) * 8);

                // Skip the 3 leading bits
                reader.skipBits(3);

                // chk ORs every running sum together, so it stays 0 only when all sums are zero.
                int chk = 0;
                for (int i = 1; i < Q60Frame.NUM_CHANNEL; ++i) {
                    // Each channel adds a 7-bit delta to the running sum. 3 skipped bits plus 19
                    // reads of 7 bits make 136 bits, which is the 17 bytes after the header in a
                    // 20-byte buffer. With base 100 and deltas 5 and 3, channels 1 and 2 become
                    // -105 and -108.
                    int tmp = reader.readBits(7);
                    sum += tmp;
                    ch[i] = frame.new Channel(i, 0 - sum);
                    chk |= sum;
                }

                // An all-zero frame keeps only the 3 header bytes as payload; any other keeps the
                // first 20 bytes, and longer buffers are cut to that size.
                frame.payload = Arrays.copyOf(buf, chk != 0 ? Q60Frame.BUFFER_SIZE : Q60Frame.MIN_SIZE);
            } else {
                for (int i = 1; i < Q60Frame.NUM_CHANNEL; ++i) {
                    // A 3-byte buffer with a nonzero header carries no deltas, so channels 1 to 19
                    // are set to 0.
                    ch[i] = frame.new Channel(i, 0f);
                }

                size = 3;
                frame.payload = Arrays.copyOf(buf, size);
            }

            return size;
        }
    };

    private static final int NUM_CHANNEL = 20;
    private static final int MIN_SIZE = 3;

    private static final int BUFFER_SIZE = 20;

    private int flags;
    private int seq;
    private int hr;

    private long timestamp;
    /**
     * Three slots are allocated in the constructor, but the factory fills only index 0.
     */
    private Channel[][] channels;
    private byte[] payload;

    public Q60Frame() {
        this(0);
    }

    public Q60Frame(long timestamp) {
        // A timestamp of 0 is replaced by the current wall-clock time in milliseconds, which is
        // how the no-arg constructor stamps a frame.
        this.timestamp = timestamp != 0 ? timestamp : System.currentTimeMillis();

        this.payload = null;
        // -1 marks seq and hr as having no value yet.
        this.seq = -1;
        this.hr = -1;

        channels = new Channel[3][];
    }

    public class Channel {
        final int seq;
        final float value;

        Channel(int seq, float value) {
            this.seq = seq;
            this.value = value;
        }

        public long getTime() {
            // Channels are 50 ms apart, so channel 19 falls 950 ms after the frame timestamp and a
            // whole frame spans 1000 ms.
            return timestamp + 50 * seq;
        }

        public float getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof Channel)) {
                return false;
            }

            Channel other = (Channel)obj;
            return seq == other.seq && value == other.value;
        }

        @Override
        public int hashCode() {
            // Casting the float to int keeps the hash consistent with equals, because equal values
            // truncate to equal ints.
            return seq * 31 + (int)value;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "{seq=%d, value=%f}", seq, value);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Q60Frame)) {
            return false;
        }

        Q60Frame other = (Q60Frame)obj;
        return flags == other.flags
                && seq == other.seq
                && hr == other.hr
                && Arrays.deepEquals(channels, other.channels);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        return (flags * 31 + seq) * 31 + hr + Arrays.deepHashCode(channels);
    }

    @Override
    public byte[] getPayload() {
        // Callers never get null here; a frame without a payload gives an empty array.
        return payload != null ? payload : new byte[0];
    }

    public int getFlags() {
        return flags;
    }

    public int getHr() {
        return hr;
    }

    public Channel[] getChannel(int idx) {
        // Indices outside 0..2 return null, and so do slots that were never filled.
        if (idx >= 0 && idx < channels.length) {
            return channels[idx];
        }

        return null;
    }

    public boolean isEmpty() {
        // Because getType returns 2, the result depends only on whether channels[0] holds any
        // channels.
        if (getType() == 2) {
            if (channels[0] != null && channels[0].length != 0 ) {
                return false;
            } else {
                return true;
            }
        } else if (seq == -1) {
            return true;
        }

        for (int i = 0; i < channels.length; ++i) {
            if (channels[i] != null && channels[i].length != 0) {
                return false;
            }
        }

        return true;
    }

    void setHr(int hr) {
        this.hr = hr;
    }

    @Override
    public String toString() {
        String fmt = "{flags=0x%x, seq=%d, hr=%d, channels=%s}";
        return String.format(Locale.getDefault(), fmt, flags, seq, hr, Arrays.deepToString(channels));
    }
}
