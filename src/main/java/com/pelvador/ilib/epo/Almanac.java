/*
 * Derives validity periods from a file of fixed-size 2304-byte records, each starting with a
 * three-byte start hour, and splits such a file into per-record in-memory sources. Source caches
 * the period in GPS seconds and derives the Unix-seconds span from it on demand, with each
 * subclass supplying load(). FileSource reads only the first and last record headers to get the
 * whole file's span. Its readFiltered and readOverlapping walk every record and wrap each one
 * whose span passes a test in a MemorySource, which starts with its span already cached.
 */
package com.pelvador.ilib.epo;

import app.util.CommonUtils;

import app.log.Logger;

import com.pelvador.bluetooth.le.ByteUtils;
import com.pelvador.ilib.epo.GpsTimeUtils.TimeSpan;
import com.pelvador.ilib.epo.GpsTimeUtils.TimeSpanPredicate;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Almanac
{
    public static abstract class Source
    {
        // index 0: period in GPS time, index 1: period in Unix time
        TimeSpan[] cache;

        public Source()
        {
            this.cache = new TimeSpan[2];
        }

        /**
         * Loads the GPS span on first use; a GPS load clears the Unix entry so it is rebuilt from
         * the new value. A failed load leaves the entry null, so load() runs again on the next
         * call, and the caller gets an empty TimeSpan rather than null.
         */
        public TimeSpan getPeriod(boolean unixTime)
        {
            if (this.cache[unixTime ? 1 : 0] == null)
            {
                if (!unixTime)
                {
                    this.cache[0] = this.load();
                    this.cache[1] = null;
                }
                else
                {
                    if (this.cache[0] == null)
                    {
                        TimeSpan[] cache = this.cache;
                        int n = 0;
                        cache[n] = this.load();
                    }
                    if (this.cache[0] != null)
                        this.cache[1] = new TimeSpan(GpsTimeUtils.gpsToUnixSeconds(
                                this.cache[0].from), this.cache[0].duration);
                }
            }
            if (unixTime)
                return (this.cache[1] != null) ? this.cache[1] : new TimeSpan();
            return (this.cache[0] != null) ? this.cache[0] : new TimeSpan();
        }

        abstract TimeSpan load();

        // The first three bytes of a record hold its start hour; each record is valid
        // for 6 hours, extended by the distance to the last record when one is given.
        TimeSpan parseValidity(byte[] rec1, byte[] recLast)
        {
            // Returns null when the first record, or a supplied last record, has fewer than four
            // bytes.
            if (rec1 != null && rec1.length >= 4)
            {
                if (recLast == null || recLast.length >= 4)
                {
                    int v = 0;
                    // The fourth byte stays zero so only the three start-hour bytes feed the read,
                    // also when buf is reused for the last record.
                    byte[] buf = new byte[]{rec1[0], rec1[1], rec1[2], (byte) 0x00};
                    v = (int) ByteUtils.readUnsignedInt(buf, 0);

                    // Example: first hour 100 and last hour 118 give 6 + 18 = 24 hours, returned
                    // as TimeSpan(360000, 86400) in seconds.
                    int hours = 6;
                    if (recLast != null)
                    {
                        buf[0] = recLast[0];
                        buf[1] = recLast[1];
                        buf[2] = recLast[2];

                        hours += (int) ByteUtils.readUnsignedInt(buf, 0) - v;
                    }
                    return new TimeSpan(v * 60 * 60, hours * 60 * 60);
                }
            }
            return null;
        }
    }

    private static final String TAG = "g";

    public static class FileSource extends Source
    {
        public final File file;

        FileSource(File source)
        {
            this.file = source;
        }

        @Override
        TimeSpan load()
        {
            TimeSpan ts = null;
            RandomAccessFile raf = null;
            try
            {
                byte[] rec1 = new byte[4];
                byte[] recLast = new byte[4];

                raf = new RandomAccessFile(this.file, "r");
                raf.readFully(rec1);
                // records are 2304 bytes long; read the start of the last one
                raf.seek(-2304L + raf.length());
                raf.readFully(recLast);

                ts = this.parseValidity(rec1, recLast);
            }
            catch (Exception e)
            {
                Logger.error(TAG, "getValidityPeriod, read error", e);
            }
            finally
            {
                CommonUtils.closeQuietly(raf);
            }
            return ts;
        }

        /**
         * A null period means the whole file's span from getPeriod(false), which is empty if the
         * file can't be read; a record is kept when its span overlaps the period.
         */
        public Almanac.MemorySource[] readOverlapping(TimeSpan period)
        {
            Almanac.MemorySource[] res;
            if (period == null)
                period = this.getPeriod(false);
            final TimeSpan period_ = period;
            res = this.readFiltered(new TimeSpanPredicate()
            {
                @Override
                public boolean test(TimeSpan plen)
                {
                    return plen.overlaps(period_);
                }
            });
            return res;
        }

        public Almanac.MemorySource[] readFiltered(TimeSpanPredicate filter)
        {
            DataInputStream is = null;
            List<Almanac.MemorySource> ret = new ArrayList<Almanac.MemorySource>();
            try
            {
                byte[] buf = new byte[2304];
                is = new DataInputStream(new BufferedInputStream(new FileInputStream(this.file)));
                // Integer division drops a trailing partial record.
                int recordsLeft = (int) (this.file.length() / 2304L);
                for (int i = 0; i < recordsLeft; ++i)
                {
                    is.readFully(buf);
                    TimeSpan plen = this.parseValidity(buf, null);
                    if (!filter.test(plen))
                        continue;
                    // buf is reused for the next read, so each kept record gets its own copy.
                    ret.add(new Almanac.MemorySource(plen, Arrays.copyOf(buf, buf.length)));
                }
                return ret.toArray(new Almanac.MemorySource[0]);
            }
            catch (EOFException e)
            {
                // If the file ends early, the records collected so far are returned; any other
                // failure, including one thrown by the filter, yields an empty array.
                return ret.toArray(new Almanac.MemorySource[0]);
            }
            catch (Exception e)
            {
                return new Almanac.MemorySource[0];
            }
            finally
            {
                CommonUtils.closeQuietly(is);
            }
        }
    }

    public static class MemorySource extends Source
    {
        public final byte[] bytes;

        MemorySource(TimeSpan plen, byte[] bytes)
        {
            // Seeding the GPS entry lets getPeriod(false) return plen without calling load(),
            // which runs only when plen is null.
            this.cache[0] = plen;
            this.bytes = bytes;
        }

        @Override
        TimeSpan load()
        {
            if (this.bytes != null && this.bytes.length >= 4)
                return this.parseValidity(this.bytes, null);
            return null;
        }
    }
}
