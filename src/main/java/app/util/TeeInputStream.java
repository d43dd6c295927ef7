package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A tee input stream whose source is another input stream. */
public class TeeInputStream extends FilterInputStream {

    /** The stream receiving copied data from {@link #in}. */
    private final OutputStream output;

    /** {@code true} to automatically close the {@link #output} stream. */
    private final boolean closeOutput;

    public TeeInputStream(InputStream input, OutputStream output) {
        this(input, output, false);
    }

    public TeeInputStream(InputStream input, OutputStream output, boolean closeOutput) {
        super(input);
        this.output = output;
        this.closeOutput = closeOutput;
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally block makes sure output is still closed, if requested, even when closing
            // the source throws.
            super.close();
        } finally {
            if (closeOutput) {
                output.close();
            }
        }
    }

    /** Reads the entire stream, copying the source to the output stream; returns the byte count. */
    public int drain() throws IOException {
        int total = 0;
        byte[] buffer = new byte[4096];
        // The loop goes through read(byte[]), which FilterInputStream routes to the three-argument
        // read below, so every chunk is also copied to output.
        for (int bytesRead; (bytesRead = read(buffer)) != -1;) {
            // The count is an int, so a stream past Integer.MAX_VALUE bytes wraps negative.
            total += bytesRead;
        }
        return total;
    }

    @Override
    public int read() throws IOException {
        int value = in.read();
        // Only real bytes from 0 to 255 are copied; -1 marks the end of the stream.
        if (value >= 0) {
            output.write(value);
        }
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int value = in.read(buffer, offset, length);
        // A zero or -1 (end of stream) result writes nothing to output.
        if (value > 0) {
            output.write(buffer, offset, value);
        }
        return value;
    }
}
