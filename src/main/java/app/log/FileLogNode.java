/*
 * Appends formatted log lines to a file and rotates the file once it reaches a size limit. Each
 * println first calls prepareWriter, which closes the writer when the file has vanished, has grown
 * past rotateSize, or the writer reports an error. It then reopens the writer through open, and
 * the record is dropped if opening fails. Rotation either deletes the file and starts it again, or
 * moves on to a new unique file name in the same directory.
 */
package app.log;

import android.os.Environment;
import android.util.Log;

import app.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class FileLogNode implements Logger.LogNode {

    private static final String TAG = FileLogNode.class.getSimpleName();
    private boolean append;
    private File file;
    private String fileName;
    private Logger.LogFormatter formatter;
    private PrintWriter writer;
    private long rotateSize = -1;
    private RotationPolicy rotation = RotationPolicy.NONE;

    public FileLogNode(File file, boolean append) {
        this.file = file;
        fileName = file.getName();
        // A bare name with no parent directory is placed in external storage.
        if (this.file.getParent() == null) {
            this.file = new File(Environment.getExternalStorageDirectory(), fileName);
        }
        this.append = append;
    }

    private boolean prepareWriter() {
        if (file.exists()) {
            // Rotation needs a positive size and a policy other than NONE; e.g. with rotateSize
            // 1000, a file of 1000 bytes or more is rotated before the next write.
            if (rotateSize > 0 && rotation != RotationPolicy.NONE && file.length() >= rotateSize) {
                CommonUtils.closeQuietly(this);

                if (rotation == RotationPolicy.REWIND) {
                    file.delete();
                } else {
                    // NEW_FILE leaves the full file in place and continues in a file that
                    // CommonUtils.createUniqueFile builds from the same directory and base name.
                    file = CommonUtils.createUniqueFile(file.getParent(), fileName);
                }
            }
        } else {
            // If the file was removed, any open writer is closed so that open recreates the file.
            CommonUtils.closeQuietly(this);
        }

        // checkError flushes and reports any earlier write failure, and a failed writer is closed
        // so it can be reopened below.
        if (writer != null && writer.checkError()) {
            CommonUtils.closeQuietly(this);
        }

        if (writer == null) {
            try {
                open();
            } catch (Exception e) {
                // Open failures are swallowed: this record is dropped and the next println tries
                // again.
                return false;
            }
        }

        return true;
    }

    public void setRotation(long rotateSize, RotationPolicy rotation) {
        // A non-positive size or a null policy stores NONE, which turns rotation off.
        if (rotateSize <= 0 || rotation == null) {
            rotation = RotationPolicy.NONE;
        }
        this.rotateSize = rotateSize;
        this.rotation = rotation;
    }

    @Override
    public void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    @Override
    public void println(long currentTime, int tid, Logger.LogLevel level, String tag, Object msg, Throwable tr) {
        if (prepareWriter()) {
            String text = formatter.format(currentTime, tid, level, tag, msg, tr);
            writer.println(text);
        }
    }

    /**
     * Does nothing if a writer is already open. Otherwise it installs TimestampFormatter when no
     * formatter is set, creates missing parent directories and the file, and throws IOException
     * when the file can't be created or written. The PrintWriter flushes on each println.
     */
    public void open() throws IOException {
        if (writer != null) {
            return;
        }

        if (formatter == null) {
            formatter = new TimestampFormatter();
        }

        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (!file.createNewFile()) {
                Log.e(TAG, "Unable to create the logfile!");
                throw new IOException("Unable to create the logfile");
            }
        }
        if (!file.canWrite()) {
            Log.e(TAG, "The logfile can not be write!");
            throw new IOException("The logfile can not be write!");
        }
        OutputStream os = new FileOutputStream(file, append);
        writer = new PrintWriter(os, true);
    }

    public enum RotationPolicy {
        NONE, REWIND, NEW_FILE
    }
}
