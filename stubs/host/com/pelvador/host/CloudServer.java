// Local replacement of the app's cloud API server (NetSdk: UserApiRequest/ApiRequests/TeamApiRequest), for runs
// and tests on 127.0.0.1. It answers each command the app sends from the state that earlier commands stored:
// accounts and tokens, friends, messages, uploads (workouts, daily summaries, health files), care pairing, push
// tokens, leaderboards, teams, images; and the device API (watch check, firmware lookup) with its files.
// Bodies use the protocol's own encodings: JSON, the ByteXor-coded "x.mascodec" JSON, multipart forms and
// the device API's XOR-coded XML. Not the real service: no e-mail, no push delivery to phones.
package com.pelvador.host;

import com.pelvador.ilib.net.v2.ByteXor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {
    public static final int PORT = 18088;
    /** Result codes: 0 ok, 2 bad parameters, 3 wrong account or password, 4 more pages, 5 not found, 6 token expired, 7 exists. */
    static final int OK = 0, BAD_PARAMS = 2, BAD_LOGIN = 3, MORE = 4, NOT_FOUND = 5, TOKEN_EXPIRED = 6, EXISTS = 7;

    static class Account {
        long uid;
        String account, password;
        final JSONObject profile = new JSONObject();
        final List<Long> friends = new ArrayList<>(), pending = new ArrayList<>(), paired = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>(), workouts = new ArrayList<>(), summaries = new ArrayList<>();
        final Map<Integer, JSONObject> files = new HashMap<>();      // type -> {time_anchor, time_upload, count}
        final List<JSONObject> pushes = new ArrayList<>();
        String pushToken;
        long created = System.currentTimeMillis() / 1000, synced;   // its sign-up, its last upload
    }

    private final HttpServer server;
    private final AtomicLong nextUid = new AtomicLong(1000);
    private final java.util.Random random = new java.util.Random();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> pairingKeys = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<Long, JSONObject> teams = new LinkedHashMap<>();
    private final Map<Long, long[]> shakes = new LinkedHashMap<>();            // shake id -> {uid, start ms, end ms (0 while open), lat, lng}
    private final Map<String, Map<String, String>> watches = new HashMap<>();   // bt address -> what its checks stored
    private final Map<String, byte[]> files = new HashMap<>();                  // firmware packages, EPO files
    private final Map<String, String[]> firmware = new HashMap<>();             // device name -> {version, file name}
    /** Every command received, in order, for a look at what the app sent. */
    public final List<String> commands = new ArrayList<>();

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api", this::handleApi);
        server.createContext("/qsports", this::handleApi);
        server.createContext("/images/", this::handleImage);
        server.createContext("/files/", this::handleFile);
        server.createContext("/q60/api.do", this::handleDeviceApi);
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    /** Starts a server on the fixed port, waiting (up to 2 min) while another run still holds it. */
    public static CloudServer startWhenFree() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new CloudServer().start();
            } catch (java.net.BindException e) {
                if (i == 12) throw e;
                Thread.sleep(10_000);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends the session behind a token, as the server does when a token times out. */
    public synchronized void expireToken(String token) {
        tokens.remove(token);
    }

    public synchronized Account account(long uid) {
        return accounts.get(uid);
    }

    /** The pushes (send_push payloads) sent to an account so far. */
    public synchronized List<JSONObject> pushesTo(long uid) {
        return new ArrayList<>(accounts.get(uid).pushes);
    }

    /** What the device API's checks stored for a watch (imei, key, fw_version), or null. */
    public synchronized Map<String, String> watch(String address) {
        return watches.get(address);
    }

    /** Publishes a firmware package for a watch model (its dev_name); upgrade checks offer it when newer. */
    public synchronized void publishFirmware(String deviceName, String version, byte[] data) {
        String name = deviceName.replace(' ', '_') + "-" + version + ".zip";   // a URL path: no spaces
        files.put(name, data);
        firmware.put(deviceName, new String[]{version, name});
    }

    /**
     * Publishes a watch model's firmware as its package (a zip) holds it: the system image, and the
     * language pack in the folder of the app's language (the app's devLng, "en").
     */
    public void publishFirmware(String deviceName, String version, byte[] image, byte[] languagePack) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("system_1.bin"));
            out.write(image);
            out.putNextEntry(new java.util.zip.ZipEntry("en/"));
            out.putNextEntry(new java.util.zip.ZipEntry("en/flash_00100000.bin"));
            out.write(languagePack);
        }
        publishFirmware(deviceName, version, zip.toByteArray());
    }

    /** Publishes a file (e.g. an EPO file) under /files/name. */
    public synchronized void publishFile(String name, byte[] data) {
        files.put(name, data);
    }

    // ---- HTTP ----

    private void handleFile(HttpExchange exchange) throws IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }

    /**
     * The device API: an XML <api action="check|upgrade|retrieve"> body, XOR-coded like its answer.
     * check registers a watch on its first call (keyed by bt_address) and answers its check key from then
     * on; a watch seen from another phone (imei) gets code 2. upgrade offers a newer published firmware,
     * retrieve the latest one.
     */
    private void handleDeviceApi(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        ByteXor.xorBytes(body, 0, body.length);
        String xml = new String(body, StandardCharsets.UTF_8);
        String action = attr(xml, "action");
        StringBuilder out = new StringBuilder();
        synchronized (this) {
            String address = tag(xml, "bt_address"), imei = tag(xml, "imei"), fw = tag(xml, "fw_version"), dev = tag(xml, "dev_name");
            Map<String, String> watch = watches.get(address);
            int code = 0;
            if (watch == null && "check".equals(action)) {
                watch = new HashMap<>();
                watch.put("imei", imei);
                watch.put("key", String.valueOf(1 + (Math.abs((address + imei + tag(xml, "seed1")).hashCode()) % 65535)));
                watches.put(address, watch);
            }
            if (watch == null) code = 1;
            else if (!watch.get("imei").equals(imei)) code = 2;
            else watch.put("fw_version", fw);
            // interval: a check is due again in a day; an upgrade or retrieve answer with a positive
            // interval would tell the app to wait and ask again (NetService.sendWithRetry), so those are final (0).
            out.append("<api action=\"").append(action).append("\" code=\"").append(code)
                    .append("\" interval=\"").append("check".equals(action) ? 86400 : 0).append("\">");
            if ("check".equals(action) && code == 0) {
                out.append("<check_key>").append(watch.get("key")).append("</check_key>");
            } else if (("upgrade".equals(action) || "retrieve".equals(action)) && code == 0) {
                String[] rom = firmware.get(dev);
                boolean offer = rom != null && ("retrieve".equals(action) || rom[0].compareTo(fw) > 0);
                out.append("<rom result=\"").append(offer ? 1 : 0).append("\">");
                if (offer) {
                    byte[] data = files.get(rom[1]);
                    out.append("<version>").append(rom[0]).append("</version><force>0</force>")
                            .append("<url>http://127.0.0.1:").append(PORT).append("/files/").append(rom[1]).append("</url>")
                            .append("<length>").append(data.length).append("</length><md5>").append(md5(data)).append("</md5>");
                }
                out.append("</rom>");
            }
            out.append("</api>");
        }
        byte[] answer = out.toString().getBytes(StandardCharsets.UTF_8);
        ByteXor.xorBytes(answer, 0, answer.length);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static String tag(String xml, String name) {
        int start = xml.indexOf("<" + name + ">"), end = xml.indexOf("</" + name + ">");
        return start < 0 || end < 0 ? "" : xml.substring(start + name.length() + 2, end);
    }

    private static String attr(String xml, String name) {
        int at = xml.indexOf(name + "=\"");
        return at < 0 ? "" : xml.substring(at + name.length() + 2, xml.indexOf('"', at + name.length() + 2));
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        byte[] data;
        synchronized (this) {
            data = images.get(exchange.getRequestURI().getPath().substring("/images/".length()));
        }
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        boolean coded = type.startsWith("application/x.mascodec+json")
                || "x-mascodec".equals(exchange.getRequestHeaders().getFirst("Content-Transfer-Encoding"));
        byte[] body = readAll(exchange.getRequestBody());
        int status = 200;
        byte[] out;
        try {
            JSONObject api;
            if (type.startsWith("multipart/form-data")) {
                api = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), coded);
            } else {
                if (coded) ByteXor.xorBytes(body, 0, body.length);
                api = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("api");
            }
            JSONObject answer;
            synchronized (this) {
                commands.add(api.optString("cmd"));
                answer = handle(exchange.getRequestURI().getPath(), api);
            }
            out = new JSONObject().put("api", answer).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            coded = false;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (coded) ByteXor.xorBytes(out, 0, out.length);
        exchange.getResponseHeaders().set("Content-Type", coded ? "application/x.mascodec+json" : "application/json");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    /** Form fields become api values: text as given (JSON text parsed), binary parts as byte[] kept under "$name". */
    private static JSONObject parseMultipart(byte[] body, String boundary, boolean coded) throws JSONException {
        JSONObject api = new JSONObject();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (coded) ByteXor.xorBytes(value, 0, value.length);
            int at = head.indexOf("name=\"") + 6;
            String name = head.substring(at, head.indexOf('"', at));
            if (head.contains("filename=")) {
                api.put("$" + name, value);
            } else {
                api.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
        return api;
    }

    // ---- commands ----

    private static JSONObject result(int code) throws JSONException {
        return new JSONObject().put("result", code);
    }

    private JSONObject handle(String path, JSONObject api) throws JSONException {
        String cmd = api.optString("cmd");
        switch (cmd) {
            case "login": return login(api);
            case "onestep_login": return oneStepLogin(api);
            case "quick_experience": return quickExperience(api);
            case "reset_password": return result(findAccount(api.optString("account")) != null ? OK : NOT_FOUND);
        }
        Account me = authed(api);
        if (me == null) return result(TOKEN_EXPIRED);
        if (cmd.startsWith("upload_")) me.synced = System.currentTimeMillis() / 1000;
        if (path.startsWith("/qsports")) return team(me, cmd, api);
        switch (cmd) {
            case "bind": return bind(me, api);
            case "create": return signedIn(me, result(OK)).put("qsvr_url", "http://127.0.0.1:" + PORT + "/").put("qsvrtoken", api.getString("token"));
            case "logout": tokens.remove(api.getString("token")); return result(OK);
            case "delete_account": accounts.remove(me.uid); tokens.values().removeIf(uid -> uid == me.uid); return result(OK);
            case "bind_app": me.profile.put("app_account", new JSONObject().put("app_type", api.optString("app_type")).put("user_id", api.optString("app_id"))); return result(OK);
            case "update_profile": return updateProfile(me, api);
            case "update_icon": return updateIcon(me, api);
            case "register_push_token": me.pushToken = api.optString("push_token"); return result(OK);
            case "send_capability": me.profile.put("capability", api.optLong("flags")); return result(OK);
            case "add_usage_stat": me.profile.put("usage", parseArray(api.opt("stats"))); return result(OK);
            case "get_friends": return page(profiles(me.friends), api);
            case "get_pending_list": {
                List<Long> sent = new ArrayList<>();
                for (Account a : accounts.values()) if (a.pending.contains(me.uid)) sent.add(a.uid);
                return page(profiles(me.pending), api).put("unconfirm", profiles(me.pending)).put("requested", profiles(sent));
            }
            case "request_friend": return requestFriend(me, api.optLong("friend_uid"));
            case "accept_friend": return acceptFriend(me, api.optLong("friend_uid"));
            case "unfriend": return unfriend(me, api.optLong("friend_uid"));
            case "query_accounts": return queryAccounts(api);
            case "query_authorize": return result(OK).put("white_list", me.profile.optJSONArray("white_list")).put("black_list", me.profile.optJSONArray("black_list"));
            case "authorize": me.profile.put("white_list", api.opt("white_list")).put("black_list", api.opt("black_list")); return result(OK);
            case "send_messages": return sendMessages(me, api);
            case "read_messages": return readMessages(me, api);
            case "delete_messages": return deleteMessages(me, api);
            case "send_push": return push(me, api.optLong("target_uid"), parseObject(api.opt("payload")));
            case "upload_workout": return addAll(me.workouts, parseArray(api.opt("workouts")), "time");
            case "upload_daily_summary": return addAll(me.summaries, parseArray(api.opt("summaries")), "begin");
            case "get_workout_list": return records(api, true);
            case "get_daily_summary": return records(api, false);
            case "query_leaderboard": return leaderboard(me);
            case "start_shake": {
                long id = shakes.size() + 1;
                shakes.put(id, new long[]{me.uid, System.currentTimeMillis(), 0, api.optLong("lat"), api.optLong("lng")});
                return result(OK).put("data", new JSONObject().put("anchor", id));
            }
            case "end_shake": return endShake(me, api.optLong("shake_id"));
            case "upload_file": return uploadFile(me, api);
            case "get_file_latest_time": return fileTimes(me);
            case "delete_all_files": me.files.clear(); return result(OK);
            case "init_pairing": return initPairing(me, api);
            case "claim_pairing": return claimPairing(me, api);
            case "release_pairing": me.paired.remove(api.optLong("paired_uid")); Account other = accounts.get(api.optLong("paired_uid")); if (other != null) other.paired.remove(me.uid); return result(OK);
            case "get_paired_list": return pairedList(me, api);
        }
        return result(BAD_PARAMS).put("reason", "unknown command " + cmd);
    }

    private Account authed(JSONObject api) {
        String token = api.optString(api.has("qsvrtoken") ? "qsvrtoken" : "token", null);
        Long uid = token == null ? null : tokens.get(token);
        return (uid != null && uid == api.optLong("uid", -1)) ? accounts.get(uid) : null;
    }

    private Account findAccount(String account) {
        for (Account a : accounts.values()) if (account.equals(a.account)) return a;
        return null;
    }

    /** The account of an account name and password: the one-step sign-in sends the service (fb, google) as the
     *  account and the user's id there as the password, so each pair is an account of its own. */
    private Account findAccount(String account, String password) {
        for (Account a : accounts.values()) if (account.equals(a.account) && password.equals(a.password)) return a;
        return null;
    }

    private JSONObject signedIn(Account a, JSONObject answer) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.uid);
        // The team server's session comes with every sign-in (the app opens one by "create" only where
        // PalsHelper.isFitLogEnabled, which is always false).
        answer.put("uid", a.uid).put("token", token).put("qsvr_url", "http://127.0.0.1:" + PORT + "/").put("qsvrtoken", token);
        for (java.util.Iterator<String> it = a.profile.keys(); it.hasNext(); ) {
            String key = it.next();
            answer.put(key, a.profile.get(key));
        }
        return answer;
    }

    private JSONObject login(JSONObject api) throws JSONException {
        Account a = findAccount(api.optString("account"), api.optString("password"));
        return a == null ? result(BAD_LOGIN) : signedIn(a, result(OK));
    }

    private JSONObject oneStepLogin(JSONObject api) throws JSONException {
        Account a = findAccount(api.optString("account"), api.optString("password"));
        if (a == null) return signUp(api.optString("account"), api.optString("password"), api);
        return signedIn(a, result(OK));
    }

    /** A trial account: the server names it (its uid) and gives it a password, answered as value1 and value2. */
    private JSONObject quickExperience(JSONObject api) throws JSONException {
        JSONObject answer = signUp(null, String.format("%06d", random.nextInt(1000000)), api);
        Account a = accounts.get(answer.getLong("uid"));
        a.account = String.valueOf(a.uid);
        return answer.put("value1", a.account).put("value2", a.password);
    }

    private JSONObject signUp(String account, String password, JSONObject api) throws JSONException {
        Account a = new Account();
        a.uid = nextUid.incrementAndGet();
        a.account = account;
        a.password = password;
        a.profile.put("user_id", account == null ? "" : account).put("user_name", api.optString("user_name"))
                .put("gender", api.optString("gender", "3")).put("region", api.optString("region"))
                .put("alias", "").put("intro", "").put("blog_url", "").put("user_icon_url", "");
        // No settings until the app sends its sharing permission (update_profile).
        accounts.put(a.uid, a);
        return signedIn(a, result(OK).put("created", true));
    }

    private JSONObject bind(Account me, JSONObject api) throws JSONException {
        Account other = findAccount(api.optString("account"));
        if (other != null && other != me) return result(EXISTS);
        me.account = api.optString("account");
        me.password = api.optString("password");
        me.profile.put("user_id", me.account).put("user_name", api.optString("user_name")).put("gender", api.optString("gender"));
        return signedIn(me, result(OK));
    }

    private JSONObject updateProfile(Account me, JSONObject api) throws JSONException {
        // An empty value or a permission of -1 leaves what the server holds (PalsAccountDialog's sign-in sends them so).
        for (String key : new String[]{"user_name", "gender", "birthday", "height", "weight", "region"}) {
            if (api.optString(key).length() > 0) me.profile.put(key, api.get(key));
        }
        if (api.has("password") && api.optString("password").length() > 0) me.password = api.optString("password");
        if (api.optInt("sharing_permission", -1) >= 0) me.profile.put("settings", new JSONObject().put("sharing_permission", api.optInt("sharing_permission")));
        return result(OK);
    }

    private JSONObject updateIcon(Account me, JSONObject api) throws JSONException {
        Object icon = api.opt("$icon");
        if (!(icon instanceof byte[])) return result(BAD_PARAMS);
        String name = me.uid + "-" + UUID.randomUUID() + ".png";
        images.put(name, (byte[]) icon);
        String url = "http://127.0.0.1:" + PORT + "/images/" + name;
        me.profile.put("user_icon_url", url);
        return result(OK).put("user_icon_url", url);
    }

    /**
     * Ends a shake and answers the users whose shakes overlapped it in time, near its place (coordinates in
     * millionths of a degree, within 0.01 degree). A shake not ended counts as lasting 20 s (the app ends its own after 10 s).
     */
    private JSONObject endShake(Account me, long id) throws JSONException {
        long[] mine = shakes.get(id);
        if (mine == null || mine[0] != me.uid) return result(NOT_FOUND);
        if (mine[2] == 0) mine[2] = System.currentTimeMillis();
        List<Long> met = new ArrayList<>();
        for (long[] other : shakes.values()) {
            long end = other[2] != 0 ? other[2] : other[1] + 20_000;
            if (other[0] != me.uid && !met.contains(other[0]) && other[1] <= mine[2] && end >= mine[1]
                    && Math.abs(other[3] - mine[3]) <= 10_000 && Math.abs(other[4] - mine[4]) <= 10_000) met.add(other[0]);
        }
        return result(OK).put("data", profiles(met));
    }

    private JSONArray profiles(List<Long> uids) throws JSONException {
        JSONArray list = new JSONArray();
        for (long uid : uids) {
            Account a = accounts.get(uid);
            if (a != null) list.put(new JSONObject(a.profile.toString()).put("uid", uid)
                    .put("thumb_url", a.profile.optString("user_icon_url")).put("user_gender", a.profile.optInt("gender", 3)));
        }
        return list;
    }

    /** anchor/maxsize paging over a list; result 4 and a next_anchor when more follow, next_anchor 0 on the last page. */
    private static JSONObject page(JSONArray all, JSONObject api) throws JSONException {
        int anchor = api.optInt("anchor", 0), max = api.optInt("maxsize", 20);
        JSONArray data = new JSONArray();
        for (int i = anchor; i < all.length() && data.length() < max; i++) data.put(all.get(i));
        boolean more = anchor + data.length() < all.length();
        // next_anchor 0 marks the last page, as the paging screens read it.
        return result(more ? MORE : OK).put("data", data)
                .put("anchor", anchor + data.length()).put("next_anchor", more ? anchor + data.length() : 0).put("total", all.length());
    }

    private JSONObject requestFriend(Account me, long uid) throws JSONException {
        Account other = accounts.get(uid);
        if (other == null) return result(NOT_FOUND);
        if (!other.pending.contains(me.uid) && !other.friends.contains(me.uid)) other.pending.add(me.uid);
        // told to the friend as a message push that opens the friend management screen
        push(me, uid, new JSONObject().put("data", new JSONObject().put("topic", "/topics/ilife").put("message", new JSONObject()
                .put("time", System.currentTimeMillis() / 1000).put("from_uid", me.uid).put("target_uids", new JSONArray().put(uid))
                .put("message", me.profile.optString("user_name") + " asks to be your friend").put("user_name", me.profile.optString("user_name"))
                .put("fromUserIconURL", me.profile.optString("user_icon_url")).put("user_gender", me.profile.optInt("gender", 3))
                .put("action", "BUTTON_ACTION_OPEN_FRIEND_MGT_ACT").toString())));
        return result(OK);
    }

    private JSONObject acceptFriend(Account me, long uid) throws JSONException {
        Account other = accounts.get(uid);
        if (other == null || !me.pending.remove(Long.valueOf(uid))) return result(NOT_FOUND);
        me.friends.add(uid);
        other.friends.add(me.uid);
        return result(OK);
    }

    private JSONObject unfriend(Account me, long uid) throws JSONException {
        Account other = accounts.get(uid);
        me.friends.remove(Long.valueOf(uid));
        if (other != null) other.friends.remove(Long.valueOf(me.uid));
        return result(OK);
    }

    private JSONObject queryAccounts(JSONObject api) throws JSONException {
        JSONArray wanted = parseArray(api.opt("accounts"));
        List<Long> found = new ArrayList<>();
        for (int i = 0; i < wanted.length(); i++) {
            Account a = findAccount(wanted.optString(i));
            if (a != null) found.add(a.uid);
        }
        return result(OK).put("data", profiles(found));
    }

    private JSONObject sendMessages(Account me, JSONObject api) throws JSONException {
        JSONArray targets = parseArray(api.opt("targets"));
        JSONObject message = parseObject(api.opt("message"));
        // A push body ({"data": {"message": ...}}) is kept as the message it carries, which is what the inbox reads back.
        Object body = message.has("data") && message.optJSONObject("data").has("message") ? message.getJSONObject("data").get("message") : message;
        // listed under the time the message carries, as its push (which the phone stores) carries it
        long time = new JSONObject(String.valueOf(body)).optLong("time", System.currentTimeMillis() / 1000);
        for (int i = 0; i < targets.length(); i++) {
            Account other = accounts.get(targets.getLong(i));
            if (other == null) return result(NOT_FOUND);
            other.messages.add(new JSONObject().put("from", me.uid).put("time", time).put("message", body));
            if (message.has("data")) push(me, other.uid, message);   // and pushed to the target's phone
        }
        return result(OK).put("time", time);
    }

    private JSONObject readMessages(Account me, JSONObject api) throws JSONException {
        long from = api.optLong("friend_uid", -1), since = api.optLong("time", 0);
        JSONArray list = new JSONArray();
        for (JSONObject m : me.messages) {
            if ((from < 0 || m.getLong("from") == from) && m.getLong("time") >= since) list.put(m);
        }
        return page(list, api);
    }

    private JSONObject deleteMessages(Account me, JSONObject api) throws JSONException {
        long from = api.optLong("friend_uid"), t0 = api.optLong("from"), t1 = api.optLong("to");
        me.messages.removeIf(m -> m.optLong("from") == from && m.optLong("time") >= t0 && m.optLong("time") <= t1);
        return result(OK);
    }

    private JSONObject push(Account me, long target, JSONObject payload) throws JSONException {
        Account other = accounts.get(target);
        if (other == null) return result(NOT_FOUND);
        other.pushes.add(new JSONObject().put("from", me.uid).put("payload", payload));
        return result(OK);
    }

    /** Adds the items, each replacing the one uploaded before for its key (a day's begin, a workout's time): each sync sends its days again. */
    private static JSONObject addAll(List<JSONObject> list, JSONArray items, String key) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            list.removeIf(old -> old.optLong(key) == item.optLong(key));
            list.add(item);
        }
        return result(OK).put("count", items.length());
    }

    private JSONObject records(JSONObject api, boolean workouts) throws JSONException {
        Account a = accounts.get(api.optLong("friend_uid"));
        if (a == null) return result(NOT_FOUND);
        return page(new JSONArray(workouts ? a.workouts : a.summaries), api);
    }

    /** The user and the user's friends, by steps. */
    private JSONObject leaderboard(Account me) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        rows.add(totals(me));
        for (long uid : me.friends) if (accounts.containsKey(uid)) rows.add(totals(accounts.get(uid)));
        rows.sort((x, y) -> Long.compare(y.optLong("steps"), x.optLong("steps")));
        for (int i = 0; i < rows.size(); i++) rows.get(i).put("order", i + 1);
        return result(OK).put("data", new JSONArray(rows));
    }

    private JSONObject uploadFile(Account me, JSONObject api) throws JSONException {
        if (!(api.opt("$data") instanceof byte[])) return result(BAD_PARAMS);
        int type = api.getInt("type");
        long time = api.getLong("time");
        JSONObject marker = me.files.get(type);
        if (marker == null) me.files.put(type, marker = new JSONObject().put("type", type).put("time_anchor", 0L).put("count", 0));
        marker.put("time_anchor", Math.max(time, marker.getLong("time_anchor")))
                .put("time_upload", System.currentTimeMillis() / 1000).put("count", marker.getInt("count") + 1);
        return result(OK);
    }

    private JSONObject fileTimes(Account me) throws JSONException {
        return result(OK).put("data", new JSONArray(me.files.values()));
    }

    private JSONObject initPairing(Account me, JSONObject api) throws JSONException {
        // four digits, as the wizard shows them (BindCareCodeFragment.showDigits); a new key replaces the user's last one
        pairingKeys.values().removeIf(uid -> uid == me.uid);
        String key;
        do key = String.format("%04d", random.nextInt(10000)); while (pairingKeys.containsKey(key));
        pairingKeys.put(key, me.uid);
        return result(OK).put("pairing_key", key).put("timeout", api.optInt("timeout"));
    }

    /** The carer's side: enters the key the watch wearer got from init_pairing. */
    private JSONObject claimPairing(Account me, JSONObject api) throws JSONException {
        Long owner = pairingKeys.remove(api.optString("pairing_key"));
        Account other = owner == null ? null : accounts.get(owner);
        if (other == null) return result(NOT_FOUND);
        long now = System.currentTimeMillis() / 1000;
        other.paired.add(me.uid);
        me.paired.add(other.uid);
        other.profile.put("paired_time_" + me.uid, now);
        me.profile.put("paired_time_" + other.uid, now);
        if (api.has("paired_settings")) other.profile.put("paired_settings_" + me.uid, api.getString("paired_settings"));
        // the wearer's wizard waits for the pairing result, a command in an icareu push
        push(me, other.uid, new JSONObject().put("data", new JSONObject().put("topic", "/topics/icareu").put("message", new JSONObject()
                .put("time", now).put("from_uid", me.uid).put("target_uids", new JSONArray().put(other.uid))
                .put("message", new JSONObject().put("cmd", "pair").put("result", 0).toString())
                .put("user_name", me.profile.optString("user_name")).put("user_gender", me.profile.optInt("gender", 3)).toString())));
        return result(OK);
    }

    private JSONObject pairedList(Account me, JSONObject api) throws JSONException {
        JSONArray list = new JSONArray();
        for (long uid : me.paired) {
            Account a = accounts.get(uid);
            if (a == null) continue;
            long time = me.profile.optLong("paired_time_" + uid);
            JSONObject user = new JSONObject().put("uid", uid).put("user_name", a.profile.optString("user_name"))
                    .put("alias", a.profile.optString("alias")).put("care_time", time).put("paired_time", time)
                    .put("thumb_url", a.profile.optString("user_icon_url"));
            if (me.profile.has("paired_settings_" + uid)) user.put("paired_settings", me.profile.getString("paired_settings_" + uid));
            list.put(user);
        }
        return page(list, api);
    }

    // ---- teams (/qsports) ----

    private final Map<Long, JSONObject> invites = new LinkedHashMap<>();   // invite_id -> {invite_id, teamid, from, to}
    private final List<JSONObject> reports = new ArrayList<>();

    private JSONObject team(Account me, String cmd, JSONObject api) throws JSONException {
        JSONObject team = teams.get(api.optLong("teamid", -1));
        boolean leader = team != null && team.getLong("leader") == me.uid;
        switch (cmd) {
            case "create_team": {
                long id = teams.size() + 1;
                team = new JSONObject().put("teamid", id).put("leader", me.uid).put("members", new JSONArray().put(me.uid));
                teams.put(id, team);
                return saveTeam(team, api).put("teamid", id);
            }
            case "update_team_detail":
                return team == null ? result(NOT_FOUND) : leader ? saveTeam(team, api) : result(BAD_PARAMS);
            case "get_team_detail":
                return team == null ? result(NOT_FOUND) : result(OK).put("team_info", team).put("data", profiles(members(team)));
            case "get_myteam_list": {
                JSONArray mine = new JSONArray();
                for (JSONObject t : teams.values()) if (members(t).contains(me.uid)) mine.put(listed(t, me.uid));
                return page(mine, api);
            }
            case "search_team": {
                JSONArray found = new JSONArray();
                String search = api.optString("search").equals("*") ? "" : api.optString("search");   // "*": the page's first load and Clear
                for (JSONObject t : teams.values()) {
                    if (t.optString("name").toLowerCase().contains(search.toLowerCase())
                            && (api.optString("region").isEmpty() || api.optString("region").equals(t.optString("region")))) found.put(listed(t, me.uid));
                }
                return page(found, api);
            }
            case "join_team": case "join_official_team":
                if (team == null) return result(NOT_FOUND);
                if (team.optInt("open") == 1) return addMember(team, me.uid);
                return invite(team, me.uid, team.getLong("leader"));
            case "quit_team": {
                if (team == null) return result(NOT_FOUND);
                List<Long> members = members(team);
                members.remove(me.uid);
                if (members.isEmpty()) teams.remove(team.getLong("teamid"));
                else if (leader) team.put("leader", members.get(0));
                team.put("members", new JSONArray(members));
                return result(OK);
            }
            case "add_team_members": {
                if (team == null) return result(NOT_FOUND);
                JSONArray uids = parseArray(api.opt("uids"));
                for (int i = 0; i < uids.length(); i++) invite(team, me.uid, uids.getLong(i));
                return result(OK);
            }
            case "del_team_members": {
                if (!leader) return result(team == null ? NOT_FOUND : BAD_PARAMS);
                List<Long> members = members(team);
                JSONArray uids = parseArray(api.opt("uids"));
                for (int i = 0; i < uids.length(); i++) if (uids.getLong(i) != me.uid) members.remove(uids.getLong(i));
                team.put("members", new JSONArray(members));
                return result(OK);
            }
            case "transfer_team":
                if (!leader || !members(team).contains(api.optLong("target_uid"))) return result(team == null ? NOT_FOUND : BAD_PARAMS);
                team.put("leader", api.optLong("target_uid"));
                return result(OK);
            case "get_invite": {
                JSONArray list = new JSONArray();
                for (JSONObject inv : invites.values()) {
                    if (inv.getLong(api.optInt("type") == 1 ? "from" : "to") != me.uid) continue;
                    // with the club as the club lists give it and its sender's profile, which the invite rows show
                    JSONObject t = teams.get(inv.getLong("teamid"));
                    list.put(new JSONObject(inv.toString()).put("team", t == null ? null : listed(t, me.uid))
                            .put("user", profiles(List.of(inv.getLong("from"))).optJSONObject(0)));
                }
                return result(OK).put("data", list).put("invite_list_count", list.length());
            }
            case "permit_invite": {
                JSONObject inv = invites.get(api.optLong("invite_id"));
                if (inv == null || inv.getLong("to") != me.uid) return result(NOT_FOUND);
                invites.remove(inv.getLong("invite_id"));
                JSONObject t = teams.get(inv.getLong("teamid"));
                if (t == null) return result(NOT_FOUND);
                // a join request is permitted by the leader for its sender, an invitation by its receiver
                return addMember(t, t.getLong("leader") == me.uid && inv.getLong("from") != me.uid ? inv.getLong("from") : me.uid);
            }
            case "cancel_invite": {
                JSONObject inv = invites.get(api.optLong("invite_id"));
                if (inv == null || (inv.getLong("from") != me.uid && inv.getLong("to") != me.uid)) return result(NOT_FOUND);
                invites.remove(inv.getLong("invite_id"));
                return result(OK);
            }
            case "search_uid": {
                List<Long> found = new ArrayList<>();
                if (accounts.containsKey(api.optLong("search"))) found.add(api.optLong("search"));
                return page(profiles(found), api);
            }
            case "search_member": {
                List<Long> found = new ArrayList<>();
                for (Account a : accounts.values()) {
                    if (a.profile.optString("user_name").toLowerCase().contains(api.optString("search").toLowerCase())) found.add(a.uid);
                }
                return page(profiles(found), api);
            }
            case "search_friends": {
                // The team ranking pages (TeamWeekRankFragment.loadFirstPage, TeamRankFragment.loadRankings) send the team's id
                // as self_id, the query time as teamid, their period (1 week, 2 month) as anchor and their anchor as mode:
                // the team's members ranked in the period of that time.
                JSONObject ranked = teams.get(api.optLong("self_id"));
                if (ranked == null) return result(NOT_FOUND);
                List<JSONObject> rows = ranking(ranked, period(ranked, api.optLong("teamid") + ranked.optLong("time_zone"), api.optInt("anchor")));
                return page(new JSONArray(rows), new JSONObject().put("anchor", api.optInt("mode")).put("maxsize", api.optInt("maxsize", 20)));
            }
            case "get_summary": {
                JSONArray uids = parseArray(api.opt("target_uids"));
                JSONArray data = new JSONArray();
                for (int i = 0; i < uids.length(); i++) {
                    Account a = accounts.get(uids.getLong(i));
                    if (a != null) data.put(summary(a));
                }
                return result(OK).put("data", data);
            }
            case "get_contest_history": {
                // One contest a period asked (1 week, 2 month), newest first: each period with uploaded days, its ranking.
                if (team == null) return result(NOT_FOUND);
                java.util.TreeSet<Long> starts = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
                for (long uid : members(team)) {
                    if (!accounts.containsKey(uid)) continue;
                    for (JSONObject day : accounts.get(uid).summaries) starts.add(period(team, day.optLong("begin"), api.optInt("period"))[0]);
                }
                JSONArray periods = new JSONArray();
                for (long start : starts)
                    periods.put(new JSONObject().put("time", start).put("ranking", new JSONArray(ranking(team, period(team, start, api.optInt("period"))))));
                return page(periods, api);
            }
            case "get_contest_result": {
                if (team == null) return result(NOT_FOUND);
                List<JSONObject> rows = new ArrayList<>();
                for (long uid : members(team)) if (accounts.containsKey(uid)) rows.add(totals(accounts.get(uid)));
                rows.sort((x, y) -> Long.compare(y.optLong("steps"), x.optLong("steps")));
                for (int i = 0; i < rows.size(); i++) rows.get(i).put("rank", i + 1);
                return page(new JSONArray(rows), api);
            }
            case "get_announce":
                return page(new JSONArray(), api);
            case "abuse_report":
                reports.add(new JSONObject().put("from", me.uid).put("target_uid", api.optLong("target_uid")).put("report_type", api.optInt("report_type")));
                return result(OK);
        }
        return result(BAD_PARAMS).put("reason", "unknown command " + cmd);
    }

    /**
     * A club as the club lists give it: with its captain's name and alias (leader_name, leader_alias) and the user's
     * rank in its ranking of this week and month (week_ranking, month_ranking; none for a user outside it), which their rows show.
     */
    private JSONObject listed(JSONObject team, long uid) throws JSONException {
        Account captain = accounts.get(team.getLong("leader"));
        JSONObject listed = new JSONObject(team.toString()).put("leader_name", captain == null ? "" : captain.profile.optString("user_name"))
                .put("leader_alias", captain == null ? "" : captain.profile.optString("alias"));
        long now = System.currentTimeMillis() / 1000 + team.optLong("time_zone");
        for (int period = 1; period <= 2; period++) {
            for (JSONObject row : ranking(team, period(team, now, period)))
                if (row.getLong("uid") == uid) listed.put(period == 1 ? "week_ranking" : "month_ranking", row.getInt("rank"));
        }
        return listed;
    }

    private JSONObject saveTeam(JSONObject team, JSONObject api) throws JSONException {
        for (String key : new String[]{"name", "region", "intro", "open", "time_zone"}) {
            if (api.has(key)) team.put(key, api.get(key));
        }
        if (api.has("rule")) team.put("rule", parseArray(api.opt("rule")));
        if (api.has("thumb")) {
            String name = "team-" + team.getLong("teamid") + "-" + UUID.randomUUID() + ".jpg";
            images.put(name, android.util.Base64.decode(api.getString("thumb"), android.util.Base64.DEFAULT));
            team.put("thumb_url", "http://127.0.0.1:" + PORT + "/images/" + name);
        }
        return result(OK);
    }

    /**
     * The period (2 a month, else a week from the first day of week of the club's region, as the phone there counts
     * it) holding a day: its start and end, in the local seconds (wall clock read as UTC) that uploaded days begin at.
     * The app sends a region as its three-letter code ("USA"), whose two-letter country the calendar knows.
     */
    private static long[] period(JSONObject team, long local, int period) {
        String region = team.optString("region");
        for (String country : java.util.Locale.getISOCountries()) if (new java.util.Locale("", country).getISO3Country().equals(region)) region = country;
        java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), new java.util.Locale("", region));
        cal.setTimeInMillis(Math.floorDiv(local, 86400L) * 86400_000L);
        if (period == 2) cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        else cal.add(java.util.Calendar.DAY_OF_MONTH, -Math.floorMod(cal.get(java.util.Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek(), 7));
        long start = cal.getTimeInMillis() / 1000;
        cal.add(period == 2 ? java.util.Calendar.MONTH : java.util.Calendar.DAY_OF_MONTH, period == 2 ? 1 : 7);
        return new long[]{start, cal.getTimeInMillis() / 1000};
    }

    /**
     * The members' rows of a period: the steps, distance (m) and calories of their days uploaded in it, the time and
     * aerobic time of their workouts, and the points (qpoint) that the club's rules give for these: each rule (type
     * 0 steps, 1 distance in m, 2 kcal) gives qpoint for every amount, counting up to its base where it has one.
     * Ranked by points, then steps.
     */
    private List<JSONObject> ranking(JSONObject team, long[] period) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (long uid : members(team)) {
            Account a = accounts.get(uid);
            if (a == null) continue;
            long[] sum = new long[5];   // steps, distance, calories, duration, aerobic
            for (JSONObject day : a.summaries) {
                if (day.optLong("begin") < period[0] || day.optLong("begin") >= period[1]) continue;
                sum[0] += day.optLong("steps");
                sum[1] += day.optLong("distance");
                sum[2] += day.optLong("calories");
            }
            for (JSONObject workout : a.workouts) {
                long local = workout.optLong("time") + team.optLong("time_zone");
                if (local < period[0] || local >= period[1]) continue;
                sum[3] += workout.optLong("duration");
                sum[4] += workout.optLong("aerobic");
            }
            long points = 0;
            JSONArray rules = team.optJSONArray("rule");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                if (rule == null || rule.optLong("amount") <= 0) continue;
                long amount = new long[]{sum[0], sum[1], sum[2] / 1000}[rule.optInt("type")];
                if (rule.has("base")) amount = Math.min(amount, rule.optLong("base"));
                points += amount / rule.optLong("amount") * rule.optLong("qpoint");
            }
            rows.add(new JSONObject().put("uid", uid).put("user_name", a.profile.optString("user_name")).put("steps", sum[0])
                    .put("distance", sum[1]).put("calories", sum[2]).put("duration", sum[3]).put("aerobic", sum[4]).put("qpoint", points));
        }
        rows.sort((x, y) -> x.optLong("qpoint") != y.optLong("qpoint") ? Long.compare(y.optLong("qpoint"), x.optLong("qpoint"))
                : Long.compare(y.optLong("steps"), x.optLong("steps")));
        for (int i = 0; i < rows.size(); i++) rows.get(i).put("rank", i + 1);
        return rows;
    }

    private static List<Long> members(JSONObject team) throws JSONException {
        List<Long> list = new ArrayList<>();
        JSONArray members = team.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) list.add(members.getLong(i));
        return list;
    }

    private JSONObject addMember(JSONObject team, long uid) throws JSONException {
        List<Long> members = members(team);
        if (!members.contains(uid)) members.add(uid);
        team.put("members", new JSONArray(members));
        return result(OK);
    }

    private JSONObject invite(JSONObject team, long from, long to) throws JSONException {
        long id = invites.size() + 1;
        while (invites.containsKey(id)) id++;
        invites.put(id, new JSONObject().put("invite_id", id).put("teamid", team.getLong("teamid")).put("from", from).put("to", to));
        return result(OK).put("invite_id", id);
    }

    /** A user's totals as get_summary gives them: the account's start and last upload, the days with steps, the step rank among the user and friends. */
    private JSONObject summary(Account a) throws JSONException {
        long activeDays = 0;
        for (JSONObject s : a.summaries) if (s.optLong("steps") > 0) activeDays++;
        JSONArray board = leaderboard(a).getJSONArray("data");
        long rank = 0;
        for (int i = 0; i < board.length(); i++) if (board.getJSONObject(i).getLong("uid") == a.uid) rank = i + 1;
        // No contest points are kept here, so the q-score is 0.
        return totals(a).put("since", a.created).put("latestsync", a.synced).put("aerobic_days", activeDays)
                .put("qscore", 0).put("ranking", rank).put("total", board.length());
    }

    private static JSONObject totals(Account a) throws JSONException {
        long steps = 0, distance = 0, calories = 0;
        for (JSONObject s : a.summaries) {
            steps += s.optLong("steps");
            distance += s.optLong("distance");
            calories += s.optLong("calories");
        }
        return new JSONObject().put("uid", a.uid).put("user_name", a.profile.optString("user_name"))
                .put("steps", steps).put("distance", distance).put("calories", calories);
    }

    private static JSONArray parseArray(Object value) throws JSONException {
        if (value instanceof JSONArray) return (JSONArray) value;
        return value == null ? new JSONArray() : new JSONArray(value.toString());
    }

    private static JSONObject parseObject(Object value) throws JSONException {
        if (value instanceof JSONObject) return (JSONObject) value;
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    /** Runs the server until the process ends (for running the app against it by hand). */
    public static void main(String[] args) throws Exception {
        new CloudServer().start();
        System.out.println("cloud server on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
