/*
 * Static helpers shared by the networking code: TLS socket factories built from a PKCS#12-style
 * keystore in the app's assets, stream reading and copying, Base64 and AES wrappers, hex digests,
 * country code lookup and conversion of Java values into org.json types. Several helpers reach the
 * application through NetSdk.getAppContext, so NetSdk.init must have run before getContentLength,
 * getDeviceCountryCode or any socket factory creation. Most helpers swallow exceptions and report
 * failure as null or -1 instead of throwing, so callers must check those values. readResponseBody
 * is the entry point ApiResponse.parse uses for every reply body.
 */
package com.pelvador.ilib.net.v2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.util.TeeInputStream;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final public class NetUtils {
    
    /**
     * Wraps another SSLSocketFactory and passes each created socket through enableTls; every
     * factory method delegates, so only the enabled protocols differ from the wrapped factory.
     */
    static class TlsSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory delegate;
        
        private  TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }
        
        /**
         * The keystore loaded from the asset file feeds only the TrustManagerFactory, and the key
         * manager argument is null, so it decides which servers are trusted and no client
         * certificate is sent.
         */
        public static SSLSocketFactory create(String p12, String passwd, String protocol) {
            try {
                AssetManager mgr = NetSdk.getAppContext().getAssets();
                InputStream f = mgr.open(p12);
                KeyStore p12Store = KeyStore.getInstance("");
                p12Store.load(f, passwd.toCharArray());
                TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustMgrFactory.init(p12Store);
                SSLContext ctx = SSLContext.getInstance(protocol);
                ctx.init(null, trustMgrFactory.getTrustManagers(), new SecureRandom());
                SSLSocketFactory factory = ctx.getSocketFactory();
                // Only SDK levels below 20 get the wrapper; newer devices use the context's
                // factory unchanged.
                if (Build.VERSION.SDK_INT >= 20) {
                    return factory;
                } else {
                    return new TlsSocketFactory(factory);
                }
            } catch (Exception e) {
                return null;
            }
        }
        
        /**
         * Null and non-SSL sockets pass through unchanged; SSL sockets have their enabled
         * protocols replaced before being returned.
         */
        private Socket enableTls(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket)socket).setEnabledProtocols(new String[]{"", ""});
            }
            return socket;
        }
        
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }
        
        @Override
        public Socket createSocket(String host, int port, InetAddress localhost, int localport) throws IOException {
            return enableTls(delegate.createSocket(host, port, localhost, localport));
        }
        
        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }
        
        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(delegate.createSocket(address, port, localAddress, localPort));
        }
        
        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)  throws IOException {
            return enableTls(delegate.createSocket(s, host, port, autoClose));
        }
        
        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }
        
        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }
    
    /**
     * Null is ignored and any exception from close is dropped, which lets finally blocks call this
     * without their own checks.
     */
    public static void closeQuietly(Closeable closeable) {
        if  (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // swallow me
            }
        }
    }
    
    public static int copy(InputStream inputStream, OutputStream outputStream, boolean close) throws IOException {
        // The TeeInputStream is given a buffered view of the source together with the output
        // stream; the int from drain is returned as is, and the close flag decides whether the tee
        // is closed here.
        TeeInputStream in = new TeeInputStream(new BufferedInputStream(inputStream), outputStream);
        int result = in.drain();
        if (close) in.close();
        return result;
    }
    
    public static byte[] decodeBase64(String base64) {
        return decodeBase64WithFlags(base64, Base64.NO_WRAP);
    }
    
    /**
     * Android's Base64.decode throws IllegalArgumentException on bad padding or characters; that
     * and any other failure turns into a null result.
     */
    public static byte[] decodeBase64WithFlags(String base64, int flags) {
        byte[] result = null;
        try {
            result = Base64.decode(base64, flags);
        } catch (Exception e) {
        }
        return result;
    }
    
    public static String encodeBase64(byte[] binary) {
        return encodeBase64WithFlags(binary, Base64.NO_WRAP);
    }
    
    /**
     * A null input makes encodeToString throw, which is caught, so the result is null.
     */
    public static String encodeBase64WithFlags(byte[] binary, int flags) {
        String result = null;
        try {
            result = Base64.encodeToString(binary, flags);
        } catch (Exception e) {
            // swallow this - Base64 isn't supposed to throw exceptions here
        }
        return result;
    }
    
    // SHA1 hex digest, falling back to the default digest if SHA1 is unavailable
    public static String hashBytes(byte[] bytes) {
        // The fallback runs only when sha1Hex returns null, which digestHex does when the
        // algorithm lookup or hashing fails.
        String result = sha1Hex(bytes);
        
        return result != null ? result : hashBytesDefault(bytes);
    }
    
    public static String hashString(String data) {
        return digestHex("", data.getBytes());
    }
    
    /**
     * Mode, key and IV are all caller-supplied; any failure, such as a key or IV of the wrong
     * length, gives null instead of an exception.
     */
    public static byte[] aesCipherWithKeys(boolean encrypt, byte[] inputBytes, byte[] ivBytes, byte[] keyBytes) {
        byte[] result = null;
        
        try {
            Key key = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            Cipher cipher = Cipher.getInstance("");
            cipher.init(mode, key, iv);
            result = cipher.doFinal(inputBytes);
        } catch (Exception e) {
        }
        
        return result;
    }
    
    private final static byte key[] = new byte[]{};
    private final static byte iv[] = new byte[]{};
    
    /**
     * Uses the class-level iv and key arrays, so every caller of this method shares them; failures
     * come back as null as in aesCipherWithKeys.
     */
    public static byte[] aesCipher(boolean encrypt, byte[] inputBytes) {
        return aesCipherWithKeys(encrypt, inputBytes, iv, key);
    }
    
    /**
     * Returns -1 when the provider gives no cursor, has no OpenableColumns.SIZE column or returns
     * no rows; the cursor is closed on every path, and a null app context throws before the query.
     */
    public static long getContentLength(Uri uri) {
        Cursor cursor = null;
        
        try {
            Context context = NetSdk.getAppContext();
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(uri, null, null, null, null);
            if (cursor == null) return -1;
            int indx = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (indx < 0 || !cursor.moveToFirst()) return -1;
            return cursor.getLong(indx);
        } finally {
            closeQuietly(cursor);
        }
    }
    
    /**
     * The SIM country wins; the network country is tried only when the SIM reports none and the
     * phone is not CDMA. A found two-letter code is turned into three letters, so "fr" becomes
     * Locale("", "fr") and getISO3Country gives "FRA".
     */
    public static String resolveCountryCode(Context context, String defaultCode) {
        
        // A null context throws here, outside the try, so this call needs a usable context.
        TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = null;
        Locale locale = null;
        
        try {
            String networkCountry = mgr.getSimCountryIso();
            if (networkCountry == null || networkCountry.length() == 0) {
                // No SIM country; the network country is unreliable on CDMA phones
                if (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    networkCountry = mgr.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() > 0) {
                        locale = new Locale("", networkCountry);
                    }
                }
            } else {
                locale = new Locale("", networkCountry);
            }
            
            if (locale != null) return locale.getISO3Country();
            
        } catch (Exception e) {
        }
        
        // countryCode is never assigned, so the result is the upper-cased default or null when no
        // default was given.
        return defaultCode != null ? defaultCode.toUpperCase() : countryCode;
    }
    
    public static String getDeviceCountryCode(Context context) {
        
        Resources af = context.getApplicationContext().getResources();
        Configuration conf = af.getConfiguration();
        // The configured locale's three-letter country, such as "USA" for en_US, becomes the
        // fallback passed to resolveCountryCode.
        String lang = conf.locale != null ? conf.locale.getISO3Country() : "";
        // The lookup uses NetSdk's stored context rather than the argument, so NetSdk.init must
        // have run or resolveCountryCode fails on a null context.
        Context crr = NetSdk.getAppContext();
        return resolveCountryCode(crr, lang);
    }
    
    private static Map<String, SSLSocketFactory> socketFactoryCache;
    
    public static SSLSocketFactory getSslSocketFactory(String p12, String password) {
        return getCachedSslSocketFactory(p12, password, "");
    }
    
    /**
     * The cache is keyed by the asset name alone, so a second call with the same p12 but another
     * password or protocol returns the first factory; a failed creation is not stored and is
     * retried on the next call.
     */
    public static SSLSocketFactory getCachedSslSocketFactory(String p12, String password, String protocol) {
        SSLSocketFactory factory = null;
        if (socketFactoryCache == null) {
            socketFactoryCache = new HashMap<String, SSLSocketFactory>();
        }
        factory = socketFactoryCache.get(p12);
        if (factory == null) {
            // See if we can read the p12 file 
            factory = TlsSocketFactory.create(p12, password, protocol);
            if (factory != null) {
                socketFactoryCache.put(p12, factory);
            }
        }
        
        return factory;
    }
    
    public static boolean isHttpUri(Uri uri) {
        // Scheme matching ignores case, so "HTTPS" counts, and a null uri or missing scheme gives
        // false.
        return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }
    
    /**
     * Each byte is widened to a signed int and split into two masked nibbles, so sign extension
     * never leaks in: 0xAB is -85, -85 >> 4 & 0x0F is 10 giving "a", and -85 & 0x0F is 11 giving
     * "b", so the pair is "ab". Any failure, such as an unknown algorithm name, returns null.
     */
    private static String digestHex(String messageDigestAlgorithm, byte[] bytes) {
        String result = null;
        
        try {
            MessageDigest sha1 = MessageDigest.getInstance(messageDigestAlgorithm);
            sha1.update(bytes);
            byte[] digest = sha1.digest();
            StringBuilder hex = new StringBuilder();
            for (int aByte : digest) {
                int val = aByte;
                hex.append(Integer.toHexString(val >> 4 & 0x0F));
                hex.append(Integer.toHexString(val >> 0 & 0x0F));
            }
            result = hex.toString();
        } catch (Exception e) {
        }
        
        return result;
    }
    
    public static String hashBytesDefault(byte[] bytes) {
        return digestHex("", bytes);
    }
    
    /**
     * Maps a value onto something org.json accepts: null becomes JSONObject.NULL, JSON types,
     * boxed primitives and String pass through, collections and maps become JSONArray or
     * JSONObject, and arrays are converted element by element through toJsonArray.
     */
    public static Object wrapJsonValue(Object o) {
        Object result;
        
        if (o == null) {
            result = JSONObject.NULL;
        } else if (o instanceof JSONArray || o instanceof JSONObject) {
            // Those are ok
            result = o;
        } else if (o.equals(JSONObject.NULL)) {
            result = o;
        } else {
            boolean ok = true;
            try {
                if (o instanceof Collection) {
                    result = new JSONArray((Collection)o);
                } else if (o.getClass().isArray()) {
                    result = toJsonArray(o);
                } else if (o instanceof Map) {
                    result = new JSONObject((Map)o);
                } else if (
                        o instanceof Boolean ||
                                o instanceof Byte ||
                                o instanceof Character ||
                                o instanceof Double ||
                                o instanceof Float ||
                                o instanceof Integer ||
                                o instanceof Long ||
                                o instanceof Short ||
                                o instanceof String
                ) {
                    result = o;
                } else {
                    // Other java.* classes become their toString text, and anything else is
                    // rejected as null; a class whose getPackage is null throws here and is
                    // caught, also giving null.
                    String packageName = o.getClass().getPackage().getName();
                    if (packageName.startsWith("java.")) {
                        result = o.toString();
                    } else {
                        ok = false;
                        result = null;
                    }
                }
            } catch (Exception e) {
                ok = false;
                result = null;
            }
            
            if (!ok) {
                result = null;
            }
        }
        
        return result;
    }
    
    /**
     * Each element is passed back through wrapJsonValue, so new int[]{1, 2} becomes [1,2] and
     * nested arrays are converted recursively; a non-array argument returns null, and a null one
     * throws.
     */
    public static JSONArray toJsonArray(Object array) {
        
        JSONArray result = null;
        
        if (array.getClass().isArray()) {
            int sz = Array.getLength(array);
            result = new JSONArray();
            for (int i = 0; i < sz; i++) {
                result.put(wrapJsonValue(Array.get(array, i)));
            }
        }
        
        return result;
    }
    
    /**
     * The reader uses the platform default charset and is closed in finally, which also closes the
     * caller's stream.
     */
    public static String readString(final InputStream in) throws IOException {
        Reader reader = null;
        try {
            reader = new InputStreamReader(new BufferedInputStream(in));
            StringBuilder buffer = new StringBuilder();
            int count;
            char[] buf = new char[8192];
            while ((count = reader.read(buf)) != -1) {
                buffer.append(buf, 0, count);
            }
            return buffer.toString();
        } finally {
            closeQuietly(reader);
        }
    }
    
    /**
     * Plain bodies go through readString; encoded bodies are read as raw bytes, run through
     * ByteXor.xorBytes and then turned into a string.
     */
    public static String readResponseBody(final InputStream in, boolean mcd) throws IOException{
        if (!mcd) {
            return readString(in);
        }
        BufferedInputStream bufStream = null;
        try {
            bufStream = new BufferedInputStream(in);
            // Encoded bodies are read into a fixed 512 KB buffer and decoded in place
            byte[] utf8Data = new byte[524288];
            int totalRead = 0;
            // r tracks the room left in the buffer, so the loop stops at end of stream or once
            // 524288 bytes are read, and anything beyond that is left unread.
            for (int r = 524288; ;) {
                int read = bufStream.read(utf8Data, totalRead, r);
                if (read == -1) break;
                totalRead += read;
                r -= read;
                if (r <= 0) break;
            }
            
            // Only the totalRead bytes actually filled are passed on, so the unused tail of the
            // buffer is never touched.
            ByteXor.xorBytes(utf8Data, 0, totalRead);
            
            // The string is built with the platform default charset from exactly the bytes read.
            return new String(utf8Data, 0, totalRead);
        }
        finally {
            closeQuietly(bufStream);
        }
    }
    
    /**
     * Hashes the string's bytes in the platform default charset and returns the lower-case hex
     * digest, or null on failure.
     */
    public static String sha1String(String data) {
        return digestHex("SHA1", data.getBytes());
    }
    
    public static String sha1Hex(byte[] bytes) {
        return digestHex("SHA1", bytes);
    }
}
