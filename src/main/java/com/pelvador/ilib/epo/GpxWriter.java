/*
 * Streams a GPX 1.1 document to a file as points arrive. open creates the file (gzip-compressed
 * for a .gz name) and writes the header and optional metadata; startTrack, startSegment and
 * addPoint then build XML in StringBuilders, each point moving from its segment's buffer into the
 * track's buffer, which goes to the writer every 10 points. Only one track and one segment are
 * open at a time, and starting a new one closes the previous. close finishes the open track,
 * writes </gpx> and closes the stream; calls made before open return null or drop the point.
 */
package com.pelvador.ilib.epo;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.CommonUtils;
import app.util.DateTimeUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * GPX writer that supports creating Tracks and Track Segments.
 */
public class GpxWriter implements Closeable {
    /**
     * When set in flags, speed goes directly in <trkpt>; otherwise it goes under <extensions>.
     */
    public final static int FLAG_SPEED = 1;

    private final int flags;
    private final String creator;
    private File file;
    private Metadata metadata;
    private OutputStreamWriter writer;
    private Track track;

    public GpxWriter(@NonNull String creator, int flags) {
        this(creator, null, null, flags);
    }

    /**
     * Metadata is created only when a name or description is given, and stamps its time now, not
     * when the file is opened.
     */
    public GpxWriter(@NonNull String creator, @Nullable String name, @Nullable String description, int flags) {
        this.creator = creator;
        this.flags = flags;

        if(!TextUtils.isEmpty(name) || !TextUtils.isEmpty(description)) {
            metadata = new Metadata(name, description);
        }
    }

    /**
     * The file is captured first because close() clears this.file.
     */
    private void closeAndMaybeDelete(boolean delete) {
        File file = this.file;
        close();

        if(delete && file != null) {
            file.delete();
        }
    }

    /**
     * & is replaced first so the entities made by later steps are not escaped again, e.g. "<"
     * becomes "&lt;" rather than "&amp;lt;".
     */
    static String escapeXml(String string) {
        return string.replaceAll("&", "&amp;")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
    }

    /**
     * Returns null until open succeeds; an earlier track is closed, flushing its buffer and
     * </trk>, before a new one is made at one tab of indent.
     */
    public Track startTrack(@Nullable String name) throws IOException {
        if(writer == null) {
            return null;
        }

        if(track != null) {
            track.close();
        }

        track = new Track(name, "\t");
        return track;
    }

    public TrackSegment startSegment() throws IOException {
        if(track == null) {
            startTrack(null);
        }
        // Null when the writer is not open, since startTrack then leaves track unset.
        return track != null ? track.newSegment() : null;
    }

    /**
     * Creates a track and segment on demand; when the writer is not open the point is dropped
     * without error.
     */
    public void addPoint(@NonNull Location location, int extraFlags) throws IOException {
        if(track == null || track.segment == null) {
            startSegment();
        }
        TrackSegment segment = track != null ? track.segment : null;
        if(segment != null) {
            segment.addPoint(location, extraFlags);
        }
    }

    public Track getTrack() {
        return track;
    }

    public File getFile() {
        return file;
    }

    public boolean open(File file) {
        if(writer != null) {
            close();
        }

        File parent = file.getParentFile();
        if(parent != null) {
            parent.mkdirs();
        }

        // The path written is the one returned by CommonUtils.createUniqueFile, so getFile can
        // differ from the argument; a null result fails the open.
        file = CommonUtils.createUniqueFile(file.getParent(), file.getName());
        if(file == null) {
            return false;
        }

        try {
            this.file = file;
            FilterOutputStream stream;
            // The compression choice follows the returned name, case-insensitively; both streams
            // buffer 4096 bytes.
            if(file.getName().toLowerCase().endsWith(".gz")) {
                stream = new GZIPOutputStream(new FileOutputStream(file), 4096);
            } else {
                stream = new BufferedOutputStream(new FileOutputStream(file), 4096);
            }
            writer = new OutputStreamWriter(stream, "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
            // creator sits inside a quoted attribute, hence the escaping.
            writer.write("<gpx version=\"1.1\" creator=\"" + escapeXml(creator) + "\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns=\"http://www.topografix.com/GPX/1/1\" " +
                    "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n");
            if(metadata != null) {
                writer.write(metadata.toXml("\t"));
            }

            return true;
        } catch(IOException e) {
            // A failed setup deletes the partly written file and returns false with all fields
            // cleared.
            closeAndMaybeDelete(true);
            return false;
        }
    }

    /**
     * The track is closed before </gpx> so its buffered points and </trk> reach the file first;
     * write errors are ignored so the stream is still closed, and the fields are reset so open can
     * be called again, leaving getFile null afterwards.
     */
    @Override
    public void close() {
        try {
            if(track != null) {
                track.close();
            }
            if(writer != null) {
                writer.write("</gpx>\r\n");
            }
        } catch(Exception ex) {

        } finally {
            CommonUtils.closeQuietly(writer);
            file = null;
            writer = null;
            track = null;
        }
    }


    /**
     * Inner class because it writes through the outer writer and reads its flags.
     */
    public class Track {
        private boolean closed;
        private String name;
        private String indent;
        private TrackSegment segment;
        /**
         * Holds XML not yet written; pendingPoints counts the points in it and totalPoints all
         * points ever added.
         */
        private StringBuilder buffer;
        private int totalPoints;
        private int pendingPoints;

        Track(String name, String indent) {
            this.name = name;
            this.indent = indent != null ? indent : "";
            this.closed = false;

            buffer = new StringBuilder();

            buffer.append(String.format(Locale.US, "%s<trk>\r\n",
                    this.indent));
            if(!TextUtils.isEmpty(name)) {
                buffer.append(String.format(Locale.US, "%s\t<name>%s</name>\r\n", this.indent, escapeXml(name)));
            }
        }

        public TrackSegment newSegment() {
            if(closed) {
                return null;
            }

            if(segment != null) {
                segment.close();
            }

            segment = new TrackSegment(this);
            return segment;
        }

        /**
         * The open segment is closed first so its </trkseg> lands in the buffer ahead of </trk>;
         * later calls do nothing.
         */
        public void close() throws IOException {
            if(closed) {
                return;
            }

            if(segment != null) {
                segment.close();
                segment = null;
            }

            buffer.append(String.format(Locale.US, "%s</trk>\r\n", indent));
            writer.write(buffer.toString());
            buffer.setLength(0);

            closed = true;
        }

        /**
         * Writes once 10 points are pending, e.g. 25 points give two writes and the last 5 wait
         * for the next flush or close.
         */
        void flushIfNeeded() throws IOException {
            if(pendingPoints >= 10) {
                writer.write(buffer.toString());
                buffer.setLength(0);
                pendingPoints = 0;
            }
        }

        boolean isSpeedEnabled() {
            return (flags & FLAG_SPEED) != 0;
        }
    }

    /**
     * Static nested class, so it holds its track explicitly and reaches the writer only through
     * it.
     */
    public static class TrackSegment {
        private Track track;
        private String indent;
        private boolean closed;
        private StringBuilder buffer;
        private int pointCount;

        TrackSegment(Track track) {
            this.track = track;
            // One tab deeper than the track, so the tag gets two tabs under the default track
            // indent.
            this.indent = track.indent != null ? (track.indent + "\t") : "";
            this.closed = false;
            this.buffer = new StringBuilder();

            this.buffer.append(String.format(Locale.US, "%s<trkseg>\r\n", indent));
        }

        /**
         * Throws EOFException once this segment or its track is closed.
         */
        public void addPoint(Location location, int extraFlags) throws IOException {
            if(closed || track.closed) {
                throw new EOFException("Cannot add point to a closed segment");
            }

            // Locale.US keeps a dot as the decimal separator; %f gives six decimals.
            buffer.append(indent).append(String.format(Locale.US, "\t<trkpt lat=\"%f\" lon=\"%f\">\r\n", location.getLatitude(), location.getLongitude()));
            if(location.hasAltitude()) {
                buffer.append(indent).append(String.format(Locale.US, "\t\t<ele>%.2f</ele>\r\n", location.getAltitude()));
            }
            buffer.append(indent).append(String.format(Locale.US, "\t\t<time>%s</time>\r\n", DateTimeUtils.formatDateOptionalUtc(location.getTime(), true)));

            if(location.hasSpeed() && track.isSpeedEnabled()) {
                buffer.append(indent).append(String.format(Locale.US, "\t\t<speed>%.2f</speed>\r\n", location.getSpeed()));
            }

            int heartRateFromLocation = -1;

            if(location.getExtras() != null) {
                Bundle extras = location.getExtras();

                // A satellite count is written only when positive, and a heart rate is read here
                // for the extensions block.
                int satellites = extras.getInt("satellites", -1);
                if(satellites > 0) {
                    buffer.append(indent).append(String.format(Locale.US, "\t\t<sat>%d</sat>\r\n", satellites));
                }

                heartRateFromLocation = extras.getInt("heartRate", -1);
            }

            // in any case need to check if trkpt should have a separate extensions tag;
            // we may choose to omit the speed from trkpt and when the accuracy is
            // present or when an adjustment is made
            boolean dualSpeed = location.hasSpeed() && !track.isSpeedEnabled(); // format:<trkpt>...<extensions><speed>...</speed></extensions></trkpt>
            boolean haveAccuracy = location.hasAccuracy();

            // <extensions> appears only when it has content; e.g. extraFlags 10 adds
            // <adjustment>0xa</adjustment>.
            boolean includeExtensions = dualSpeed || haveAccuracy || extraFlags != 0 || heartRateFromLocation > 0;
            if(includeExtensions) {
                buffer.append(indent).append("\t\t<extensions>\r\n");
                if(dualSpeed) {
                    buffer.append(indent).append(String.format(Locale.US, "\t\t\t<speed>%.2f</speed>\r\n", location.getSpeed()));
                }
                if(haveAccuracy) {
                    buffer.append(indent).append(String.format(Locale.US, "\t\t\t<accuracy>%.2f</accuracy>\r\n", location.getAccuracy()));
                }
                if(extraFlags != 0) {
                    buffer.append(indent).append(String.format(Locale.US, "\t\t\t<adjustment>0x%x</adjustment>\r\n", extraFlags));
                }
                if(heartRateFromLocation > 0) {
                    buffer.append(indent).append(String.format(Locale.US, "\t\t\t<heartrate>%d</heartrate>\r\n", heartRateFromLocation));
                }
                buffer.append(indent).append("\t\t</extensions>\r\n");
            }

            buffer.append(indent).append("\t</trkpt>\r\n");

            // Moving the whole buffer carries the opening <trkseg>, left there by the constructor,
            // along with the first point, so it precedes the point in the track output.
            track.buffer.append(buffer.toString());
            buffer.setLength(0);

            ++pointCount;
            ++track.pendingPoints;
            ++track.totalPoints;

            track.flushIfNeeded();
        }

        /**
         * Adds no pending point, so the closing tag waits in the track buffer until a later flush
         * or track close; with no points the opening tag is still in buffer, giving an empty
         * <trkseg></trkseg> pair.
         */
        public void close() {
            if(closed) {
                return;
            }

            buffer.append(String.format(Locale.US, "%s</trkseg>\r\n", indent));
            track.buffer.append(buffer.toString());
            buffer.setLength(0);

            closed = true;
        }
    }

    private static class Metadata {
        final String desc;
        final Date time;
        final String name;

        Metadata(String name, String desc) {
            this.name = name;
            this.desc = desc;
            this.time = new Date();
        }

        /**
         * Returns an empty string when both name and description are empty; otherwise both are
         * escaped and nested one tab deeper than <metadata>.
         */
        String toXml(String indent) {
            if(isEmpty()) {
                return "";
            }

            if(indent == null) {
                indent = "";
            }

            String indent2 = indent + '\t';

            StringBuilder builder = new StringBuilder();
            builder.append(indent).append("<metadata>\r\n");

            if(!TextUtils.isEmpty(name)) {
                builder.append(String.format(Locale.US, "%s<name>%s</name>\r\n", indent2, escapeXml(name)));
            }
            if(!TextUtils.isEmpty(desc)) {
                builder.append(String.format(Locale.US, "%s<desc>%s</desc>\r\n", indent2, escapeXml(desc)));
            }

            builder.append(String.format(Locale.US, "%s<time>%s</time>\r\n", indent2, DateTimeUtils.formatDateTime(time, true)));

            builder.append(indent).append("</metadata>\r\n");
            return builder.toString();
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(name) &&
                    TextUtils.isEmpty(desc);
        }

        @Override
        public String toString() {
            return "{name=" + name + ", desc=" + desc + ", time=" + time + "}";
        }
    }
}
