package com.pelvador.ilib.net.v2;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes request parameters as a form body: multipart/form-data parts (the boundary ApiRequest puts
 * in Content-Type) or, in url-encoded mode, name=value pairs. In encoded mode each part's value is
 * XORed with ByteXor, as the JSON body is.
 */
class ChartRenderer {

    static final String BOUNDARY = "db9c4D6dvA6bDfj8e4o1c5x2Zb5w1084d6c52q34";

    private final OutputStream out;
    private final boolean urlEncoded;
    private final boolean encoded;

    ChartRenderer(OutputStream out, boolean urlEncoded, boolean encoded) {
        this.out = out;
        this.urlEncoded = urlEncoded;
        this.encoded = encoded;
    }

    /** byte[], Bitmap, a content/file Uri or a ParcelMimeResource go as binary parts. */
    static boolean isBinaryValue(Object value) {
        return value instanceof byte[] || value instanceof Bitmap || value instanceof Uri || value instanceof ParcelMimeResource;
    }

    static boolean isJsonValue(Object value) {
        return !isBinaryValue(value) && NetUtils.wrapJsonValue(value) != null;
    }

    void writeParam(String name, Object value, boolean hasNext, ApiRequest request) throws IOException {
        if (out instanceof InspectConfig) {
            ((InspectConfig) out).setRequest(request);
        } else if (out instanceof BarAnimator) {
            ((BarAnimator) out).setRequest(request);
        }

        if (urlEncoded) {
            String text = URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(NetUtils.wrapJsonValue(value)), "UTF-8");
            write((hasNext ? text + "&" : text).getBytes("UTF-8"));
            return;
        }

        boolean binary = isBinaryValue(value);
        StringBuilder head = new StringBuilder();
        head.append("--").append(BOUNDARY).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (binary) {
            head.append("; filename=\"").append(name).append('"');
        }
        head.append("\r\n");
        head.append("Content-Type: ").append(binary ? mimeTypeOf(value) : "text/plain; charset=UTF-8").append("\r\n\r\n");
        write(head.toString().getBytes("UTF-8"));

        byte[] data = binary ? toBytes(value) : String.valueOf(NetUtils.wrapJsonValue(value)).getBytes("UTF-8");
        if (encoded) {
            data = data.clone();
            ByteXor.xorBytes(data, 0, data.length);
        }
        write(data);
        write("\r\n".getBytes("UTF-8"));
        if (!hasNext) {
            write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        }
    }

    private void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    private static String mimeTypeOf(Object value) {
        if (value instanceof Bitmap) {
            return "image/png";
        }
        if (value instanceof ParcelMimeResource) {
            return ((ParcelMimeResource<?>) value).getMimeType();
        }
        return "application/octet-stream";
    }

    private static byte[] toBytes(Object value) throws IOException {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof ParcelMimeResource) {
            value = ((ParcelMimeResource<?>) value).getResource();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (value instanceof Bitmap) {
            ((Bitmap) value).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        } else if (value instanceof Uri) {
            NetUtils.copy(NetSdk.getAppContext().getContentResolver().openInputStream((Uri) value), bytes, true);
        }
        return bytes.toByteArray();
    }
}
