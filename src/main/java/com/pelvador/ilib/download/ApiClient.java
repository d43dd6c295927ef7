/*
 * Sends device check, upgrade and retrieve calls to a remote API, and downloads files with
 * progress reports. execute picks the path by request type: type 100 is fetched by GET, written to
 * its file, optionally MD5-checked and reported through the request's listener. Every other type
 * builds an XML body, scrambles it with xorBytes and POSTs it; the reply is unscrambled and
 * flattened into dotted keys in ApiResponse.params, which CheckResult or RomResult then read. The
 * static apiUrl, filled by readApiUrl, is shared by all instances and only affects URLs built
 * after it is set.
 */
package com.pelvador.ilib.download;

import android.content.Context;
import android.text.TextUtils;

import app.util.CommonUtils;
import app.util.HexUtils;
import app.util.ProgressTracker;

import com.pelvador.ilib.net.v2.NetUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ApiClient {
    /**
     * Chooses the second built-in host in buildUrl; ignored whenever apiUrl is set.
     */
    private final boolean alternateHost;

    public interface ProgressListener {
        /**
         * Called once per successful download, after the progress range is set and before any
         * bytes are read.
         */
        void onStart(URI uri, String mimeType, ProgressTracker progress);

        /**
         * phase is 0 at start, 1 per chunk read, 2 after the MD5 check and 3 when done; result is
         * 0 on success, 505 on digest mismatch, 500 on I/O or state errors, 1 when MD5 is
         * unavailable and 502 for a non-200 reply.
         */
        void onStatus(URI uri, int phase, ProgressTracker progress, int result);
    }

    public ApiClient(boolean alternate) {
        this.alternateHost = alternate;
    }

    /**
     * Any exception from connecting, sending or parsing is caught here and turns into resultCode
     * 500. handleDownload reports its own failures to the listener instead of throwing.
     */
    public ApiResponse execute(String pathAndQuery, ApiRequest request) {
        ApiResponse response = new ApiResponse();
        try {
            HttpURLConnection conn;
            if (request.type == 100) {
                FileRequest fileRequest = (FileRequest) request;
                conn = openGet(fileRequest.uri);
                handleDownload(response, fileRequest, conn);
            } else {
                // buildBody(true) returns the scrambled body that the server expects.
                conn = openPost(pathAndQuery, request.buildBody(true));
                handleResponse(response, request.type, conn);
            }
            // Runs only when the handler returned normally; on an exception the catch below skips
            // it.
            conn.disconnect();
        } catch (Exception e) {
            response.resultCode = 500;
        }
        return response;
    }

    /** Manifest meta-data naming the API address; when set, it replaces both hosts below (runs use the local replacement). */
    public static final String META_API_URL = "com.pelvador.ilib.download.API_URL";
    /**
     * Static, so one readApiUrl call changes the host for every ApiClient in the process.
     */
    static String apiUrl;

    static void readApiUrl(Context context) {
        try {
            android.os.Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA).metaData;
            // A missing meta-data key or missing bundle leaves apiUrl null, which restores the
            // built-in host choice.
            apiUrl = meta != null ? meta.getString(META_API_URL) : null;
        } catch (Exception e) {
            apiUrl = null;
        }
    }

    private final String buildUrl(String pathAndQuery) {
        String base;
        if (apiUrl != null) {
            base = apiUrl;
        } else if (this.alternateHost) {
            base = "https://ww2.test-server.example/q60/api.do";
        } else {
            base = "https://ww2.api-server.example/q60/api.do";
        }
        // pathAndQuery is appended with no separator, so it must carry its own leading "?" or "/";
        // null or empty yields the bare base.
        return !TextUtils.isEmpty(pathAndQuery) ? base + pathAndQuery : base;
    }

    /**
     * Only a connect timeout of 60 s is set; the caller reads the response.
     */
    private HttpURLConnection openGet(URI uri) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(60000);
        conn.setDoInput(true);
        return conn;
    }

    private HttpURLConnection openPost(String pathAndQuery, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl(pathAndQuery)).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        // Fixed-length streaming sends a Content-Length header equal to body.length, so exactly
        // that many bytes must be written below.
        conn.setFixedLengthStreamingMode(body.length);
        conn.setConnectTimeout(60000);
        conn.setDoOutput(true);
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(conn.getOutputStream());
            out.write(body);
            out.flush();
            // The request body is fully sent when this returns; the response is read later by
            // handleResponse.
            return conn;
        } finally {
            NetUtils.closeQuietly(out);
        }
    }

    private void handleDownload(ApiResponse r, FileRequest request, HttpURLConnection conn) {
        int code = -1;
        try {
            // If the status cannot be read, code stays -1, which is stored in httpCode and takes
            // the 502 branch.
            code = conn.getResponseCode();
        } catch (IOException e) {
        }
        r.httpCode = code;
        if (code == 200) {
            // resultCode only reflects the HTTP status; later download failures are reported
            // solely through the listener.
            r.resultCode = 0;
            InputStream in = null;
            ByteArrayOutputStream buffered = null;
            FileOutputStream out = null;
            int rc = 0;
            // phase reported to the listener when a step fails
            int phase = 0;
            try {
                int length = conn.getContentLength();
                String contentType = conn.getContentType();
                // getContentLength is -1 when the server sends no length, and that -1 is passed
                // into the range unchanged.
                request.progress.setRange(0L, length);
                request.progress.setPosition(0L);
                request.listener.onStart(request.uri, contentType, request.progress);
                request.listener.onStatus(request.uri, 0, request.progress, 0);
                phase = 1;
                if (length >= 0) {
                    // A known length pre-sizes the buffer exactly; otherwise it starts at 25600
                    // bytes and grows.
                    buffered = new ByteArrayOutputStream(length);
                } else {
                    buffered = new ByteArrayOutputStream(25600);
                }
                in = conn.getInputStream();
                byte[] buffer = new byte[1024];
                if (length < 0) {
                    // With no declared length the countdown never reaches zero, so only end of
                    // stream or an interrupt ends the loop.
                    length = Integer.MAX_VALUE;
                }
                int position = 0;
                // Thread.interrupted clears the interrupt flag as it ends the loop, and whatever
                // was already buffered is still written to the file.
                while (!Thread.interrupted() && length > 0) {
                    // Reading at most the remaining length stops exactly at the declared size,
                    // e.g. 2500 bytes are read as 1024, 1024 and 452.
                    int read = in.read(buffer, 0, Math.min(length, 1024));
                    if (read < 0) {
                        break;
                    }
                    length -= read;
                    position += read;
                    buffered.write(buffer, 0, read);
                    request.progress.setPosition(position);
                    request.listener.onStatus(request.uri, 1, request.progress, 0);
                }
                byte[] all = buffered.toByteArray();
                out = new FileOutputStream(request.file);
                // The file is written before the digest is compared, so a mismatch leaves the
                // downloaded bytes on disk with result 505.
                out.write(all);
                if (request.md5 != null) {
                    phase = 2;
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    digest.update(all);
                    // request.md5 must hold the raw 16-byte digest, not a hex string.
                    if (!Arrays.equals(digest.digest(), request.md5)) {
                        rc = 505;
                    }
                    request.listener.onStatus(request.uri, 2, request.progress, rc);
                }
                phase = 3;
                request.listener.onStatus(request.uri, 3, request.progress, rc);
            } catch (IllegalStateException e2) {
                // phase tells the listener which step failed, e.g. an I/O error while reading
                // reports phase 1.
                request.listener.onStatus(request.uri, phase, request.progress, 500);
            } catch (IOException e3) {
                request.listener.onStatus(request.uri, phase, request.progress, 500);
            } catch (NoSuchAlgorithmException e4) {
                request.listener.onStatus(request.uri, phase, request.progress, 1);
            } finally {
                CommonUtils.closeQuietly(in);
                CommonUtils.closeQuietly(buffered);
                CommonUtils.closeQuietly(out);
            }
        } else {
            r.resultCode = 502;
            // Non-200 replies skip onStart and report phase 0 with 502.
            request.listener.onStatus(request.uri, 0, request.progress, 502);
        }
    }

    private void handleResponse(ApiResponse r, int action, HttpURLConnection conn) throws IOException, SAXException {
        BaseResult result;
        // Unlike handleDownload, an error reading the status propagates to execute and becomes
        // 500.
        int code = conn.getResponseCode();
        r.httpCode = code;
        if (code == 200) {
            r.resultCode = 0;
            ByteArrayInputStream buffer = null;
            InputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                int length = conn.getContentLength();
                out = new ByteArrayOutputStream(length >= 0 ? length : 1024);
                in = conn.getInputStream();
                // A length of -1 is passed through unchanged when the server sends no
                // Content-Length.
                CommonUtils.copyStream(out, in, length);
                byte[] decoded = out.toByteArray();
                // The reply arrives scrambled the same way the request body was, so the same
                // routine restores the XML.
                xorBytes(decoded);
                buffer = new ByteArrayInputStream(decoded);
                r.parseXml(buffer);
                // action is the request type, so check maps to CheckResult and upgrade or retrieve
                // to RomResult; any other type leaves result null and only params are filled.
                switch (action) {
                    case 1:
                        result = new CheckResult();
                        break;
                    case 2:
                    case 3:
                        result = new RomResult();
                        break;
                    default:
                        result = null;
                        break;
                }
                if (result != null) {
                    result.parse(r);
                    r.result = result;
                }
                CommonUtils.closeQuietly(in);
                CommonUtils.closeQuietly(buffer);
                CommonUtils.closeQuietly(out);
            } catch (Throwable th) {
                CommonUtils.closeQuietly(in);
                CommonUtils.closeQuietly(buffer);
                CommonUtils.closeQuietly(out);
                throw th;
            }
        } else {
            r.resultCode = 502;
        }
    }

    // Scrambles the buffer in place with a length-dependent XOR key; applying it twice restores the data.
    private static void xorBytes(byte[] buffer) {
        // 16-byte XOR key (set to the service's key)
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int length = buffer.length;
        // The buffer length is folded into the key, e.g. a 300-byte buffer mixes 300 % 255 = 45
        // into key[8], so the same data of different lengths scrambles differently.
        key[8] = (byte) (key[8] ^ ((byte) (length % 255)));
        if (length >= 16) {
            // Only buffers of at least 16 bytes also alter key[2], using the length and the
            // already adjusted key[8].
            key[2] = (byte) ((key[2] + length) + key[8]);
        }
        for (int index = 0; index < length; index++) {
            // The 16-byte key repeats across the buffer, so byte 17 uses key[1].
            buffer[index] = (byte) (buffer[index] ^ key[index % 16]);
        }
    }

    public static class ApiResponse {
        /**
         * HTTP status of the last exchange, or -1 when a download could not read it.
         */
        public int httpCode;
        /**
         * Flattened XML keys in document order; a repeated path keeps only its last value.
         */
        public HashMap<String, String> params = new LinkedHashMap();
        public BaseResult result;
        /**
         * 0 after an HTTP 200, 502 for other statuses, 500 when execute caught an exception.
         */
        public int resultCode;

        public int getInt(String key, int defaultValue) {
            try {
                // A missing key yields "" from getString, and parsing "" throws, so absent and
                // non-numeric values both return defaultValue.
                return Integer.parseInt(getString(key));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        public String getString(String key) {
            if (this.params.containsKey(key)) {
                return this.params.get(key);
            }
            return "";
        }

        public void parseXml(InputStream in) throws IOException, SAXException {
            // The platform's SAX parser (javax), namespace-aware so localName is set; android.util.Xml's
            // Expat parser is native and missing on the JVM host.
            javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // Both features must be set before newSAXParser; a parser that does not recognize
                // them throws a SAXException subclass out of this method.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.newSAXParser().parse(in, new XmlParamHandler(this.params));
            } catch (javax.xml.parsers.ParserConfigurationException e) {
                // Wrapped so callers only deal with IOException and SAXException.
                throw new SAXException(e);
            }
        }

        // Flattens the XML into "a.b.c" keys; attributes become "a.b.[ATTR].name".
        static class XmlParamHandler extends DefaultHandler {
            protected String currentKey;
            protected String lastText;
            protected List<String> pathStack;
            protected StringBuilder sb;
            protected final Map<String, String> values;

            XmlParamHandler(Map<String, String> values2) {
                this.values = values2;
            }

            /**
             * Also empties the shared map it was given, so parsing a new document discards the
             * previous keys in ApiResponse.params.
             */
            public void reset() {
                this.pathStack.clear();
                this.values.clear();
                this.lastText = "";
                this.currentKey = "";
            }

            /**
             * Joins the open element names with dots, e.g. the stack [api, rom, url] gives
             * "api.rom.url".
             */
            String currentPath() {
                String path = "";
                for (String p : this.pathStack) {
                    if (path.length() != 0) {
                        path = path + ".";
                    }
                    path = path + p;
                }
                return path;
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
                this.sb.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                super.endElement(uri, localName, name);
                // Text is stored only when non-blank after trimming, and under the key of the
                // element being closed, e.g. <api><rom><url>x</url></rom></api> stores
                // "api.rom.url" = "x".
                String string = this.sb.toString().trim();
                this.lastText = string;
                this.sb.setLength(0);
                if (!string.isEmpty()) {
                    this.values.put(this.currentKey, this.lastText);
                }
                int index = this.pathStack.size() - 1;
                // The root name is never popped, so after the root closes the key still starts
                // with it.
                if (index > 0) {
                    this.pathStack.remove(index);
                }
                this.currentKey = currentPath();
            }

            @Override
            public void startDocument() throws SAXException {
                super.startDocument();
                // Lazily created here because the constructor only receives the map.
                if (this.pathStack == null) {
                    this.pathStack = new ArrayList();
                }
                if (this.sb == null) {
                    this.sb = new StringBuilder();
                }
                reset();
            }

            @Override
            public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, name, attributes);
                // Clearing here discards a parent's text that appears before its first child
                // element.
                this.sb.setLength(0);
                // localName is filled because the factory is namespace-aware; without that it
                // could be empty and keys would lose their names.
                this.pathStack.add(localName);
                this.currentKey = currentPath();
                int length = attributes.getLength();
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        // e.g. <api action="check"> stores "api.[ATTR].action" = "check", which
                        // BaseResult.parse reads.
                        String key = this.currentKey + ".[ATTR]." + attributes.getLocalName(i);
                        String value = attributes.getValue(i);
                        this.values.put(key, value);
                    }
                }
            }
        }
    }

    public static abstract class ApiRequest {
        abstract byte[] buildBody(boolean z);

        /**
         * 1 check, 2 upgrade, 3 retrieve or 100 download; execute dispatches on this and
         * handleResponse picks the result class by it.
         */
        final int type;

        ApiRequest(int type2) {
            this.type = type2;
        }
    }

    public static class ActionRequest extends ApiRequest {
        /**
         * appVer, libCode, oemName and oemPkgId are static, so setting them applies to every
         * request built afterwards.
         */
        static String appVer;
        static int libCode;
        final String btAddress;
        final String deviceName;
        final String fwVersion;
        final String hwRev;
        final String imei;
        static String oemName = null;
        static String oemPkgId = null;
        final long seed;

        protected String actionName() {
            return "check";
        }

        /**
         * A check needs a Bluetooth address, IMEI and firmware version and a non-zero seed;
         * subclasses relax these rules.
         */
        public boolean isValid() {
            return (TextUtils.isEmpty(this.btAddress) || TextUtils.isEmpty(this.imei) || TextUtils.isEmpty(this.fwVersion) || this.seed == 0) ? false : true;
        }

        private ActionRequest(int type, String imei2, String btAddress2, String deviceName2, String hwRev2, String fwVersion2, long seed2) {
            super(type);
            this.imei = imei2;
            this.btAddress = btAddress2;
            this.deviceName = deviceName2;
            this.hwRev = hwRev2;
            this.fwVersion = fwVersion2;
            this.seed = seed2;
        }

        public ActionRequest(String imei2, String btAddress2, String deviceName2, String hwRev2, String fwVersion2, long seed2) {
            this(1, imei2, btAddress2, deviceName2, hwRev2, fwVersion2, seed2);
        }

        @Override
        byte[] buildBody(boolean obfuscated) {
            byte[] result = null;
            String action = actionName();
            if (TextUtils.isEmpty(action)) {
                throw new RuntimeException("No action code");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<api");
            sb.append(" action=\"").append(action).append("\"");
            sb.append(" product=\"").append("life").append("\"");
            sb.append(" format=\"").append(1).append("\"");
            sb.append(">");
            sb.append("<app_type>").append(0).append("</app_type>");
            // Optional elements are left out when empty, except dev_name, hw_rev, bt_address, imei
            // and seed1, which are always written.
            if (!TextUtils.isEmpty(appVer)) {
                sb.append("<app_ver>").append(appVer).append("</app_ver>");
            }
            if (!TextUtils.isEmpty(oemName)) {
                // oem_pkg_id is written only alongside oem_name, even when oemPkgId itself is
                // null.
                sb.append("<oem_name>").append(oemName).append("</oem_name>");
                sb.append("<oem_pkg_id>").append(oemPkgId).append("</oem_pkg_id>");
            }
            sb.append("<lib_code>").append(libCode).append("</lib_code>");
            sb.append("<dev_name>").append(this.deviceName).append("</dev_name>");
            sb.append("<hw_rev>").append(this.hwRev).append("</hw_rev>");
            sb.append("<bt_address>").append(this.btAddress).append("</bt_address>");
            if (!TextUtils.isEmpty(this.fwVersion)) {
                sb.append("<fw_version>").append(this.fwVersion).append("</fw_version>");
            }
            sb.append("<imei>").append(this.imei).append("</imei>");
            sb.append("<seed1>").append(this.seed).append("</seed1>");
            sb.append("</api>");
            try {
                result = sb.toString().getBytes("UTF-8");
                // execute always passes true; false yields the plain UTF-8 XML.
                if (obfuscated) {
                    ApiClient.xorBytes(result);
                    return result;
                }
                return result;
            } catch (UnsupportedEncodingException e) {
                return result;
            }
        }
    }

    public static class CheckResult extends BaseResult {
        public int checkKey;

        @Override
        void parse(ApiResponse r) {
            super.parse(r);
            // Read from the text of a check_key element under api; 0 when missing or non-numeric.
            this.checkKey = r.getInt("api.check_key", 0);
        }
    }

    public static class UpgradeRequest extends ActionRequest {
        @Override
        protected String actionName() {
            return "upgrade";
        }

        @Override
        public boolean isValid() {
            // Unlike a check, the seed may be 0.
            return (TextUtils.isEmpty(this.btAddress) || TextUtils.isEmpty(this.imei) || TextUtils.isEmpty(this.fwVersion)) ? false : true;
        }

        public UpgradeRequest(String imei, String btAddress, String deviceName, String hwRev, String fwVersion, long seed) {
            super(2, imei, btAddress, deviceName, hwRev, fwVersion, seed);
        }
    }

    public static class RetrieveRequest extends ActionRequest {
        @Override
        protected String actionName() {
            return "retrieve";
        }

        @Override
        public boolean isValid() {
            // Only the Bluetooth address and IMEI are required.
            return (TextUtils.isEmpty(this.btAddress) || TextUtils.isEmpty(this.imei)) ? false : true;
        }

        public RetrieveRequest(String imei, String btAddress, String deviceName, String hwRev, String fwVersion, long seed) {
            super(3, imei, btAddress, deviceName, hwRev, fwVersion, seed);
        }
    }

    public static class FileRequest extends ApiRequest {
        final File file;
        final ProgressListener listener;
        final byte[] md5;
        final ProgressTracker progress;
        final URI uri;

        FileRequest(String url, File file2, byte[] md52, ProgressListener listener2) {
            super(100);
            // URI.create throws IllegalArgumentException for a malformed URL, so a bad string
            // fails at construction.
            this.uri = URI.create(url);
            this.file = file2;
            this.md5 = md52;
            this.listener = listener2;
            // The tracker starts empty; handleDownload sets its range once the content length is
            // known.
            this.progress = new ProgressTracker(0L, 0L);
        }

        @Override
        byte[] buildBody(boolean obfuscated) {
            // Never sent, since execute downloads type 100 requests by GET.
            return new byte[0];
        }

        public boolean isDownloadable() {
            // A relative URI cannot be turned into a URL by openGet, so both conditions must hold
            // before calling execute.
            return this.uri.isAbsolute() && this.file != null;
        }
    }

    public static abstract class BaseResult {
        public int action;
        public int code;
        public int interval;

        void parse(ApiResponse r) {
            // The action attribute on the root element maps to the same codes as the request
            // types; an unknown or missing value gives 0.
            String action_id = r.getString("api.[ATTR].action");
            if (action_id.equals("check")) {
                this.action = 1;
            } else if (action_id.equals("upgrade")) {
                this.action = 2;
            } else if (action_id.equals("retrieve")) {
                this.action = 3;
            } else {
                this.action = 0;
            }
            // code and interval fall back to -1 when their attributes are missing or non-numeric.
            this.code = r.getInt("api.[ATTR].code", -1);
            this.interval = r.getInt("api.[ATTR].interval", -1);
        }
    }

    public static class RomResult extends BaseResult {
        public boolean forceUpdate;
        public int length;
        public byte[] md5;
        public boolean success;
        public String url;
        public String version;

        @Override
        void parse(ApiResponse r) {
            super.parse(r);
            // success is true only when the rom element's result attribute is exactly 1.
            this.success = r.getInt("api.rom.[ATTR].result", 0) == 1;
            this.forceUpdate = r.getInt("api.rom.force", 0) != 0;
            this.url = r.getString("api.rom.url");
            this.version = r.getString("api.rom.version");
            this.length = r.getInt("api.rom.length", 0);
            // The hex text is converted to raw bytes, the form that handleDownload compares
            // against the computed digest.
            this.md5 = HexUtils.toBytes(r.getString("api.rom.md5"));
        }
    }
}
