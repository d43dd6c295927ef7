/*
 * Builds API calls and sends them over HttpURLConnection, singly or grouped in a RequestBatch.
 * send and sendAsync wrap the request in a batch, toHttpConnection builds the URL from the first
 * request, and writeBody picks the body format and streams it. parseResponses then reads the
 * replies through ApiResponse, and dispatchResponses hands each one to its request's callback on
 * the batch Handler. The batch's cancelled flag is checked before the body is written, after
 * replies are read, and again just before callbacks run.
 */
package com.pelvador.ilib.net.v2;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import app.log.Logger;
import app.util.CommonUtils;
import app.util.CountingOutputStream;
import app.util.ProgressTracker;

import com.pelvador.ilife.R;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest
{
	private static final String TAG = "m";

	/**
	 * A callback that also takes upload progress; when any request in a batch uses one, writeBody
	 * measures the body first so progress can be reported as bytes go out.
	 */
	public static interface ProgressListener extends ApiRequest.ResponseCallback
	{
		public void onProgress(ProgressTracker progress);
	}


	public static interface ResponseCallback
	{
		public void onCompleted(ApiResponse response);
	}

	protected NetSdk.HttpMethod httpMethod;
	protected String url;
	protected String command;
	protected int mode;
	/**
	 * Set by toJson, and only when command is non-empty.
	 */
	protected JSONObject body;
	protected Object userTag;
	protected Map<String,Object> httpParams;
	protected Map<String,Object> apiParams;
	protected ResponseCallback callback;
	protected String path;
	/**
	 * Milliseconds; batch() applies the largest timeout among its requests as both the connect and
	 * the read timeout.
	 */
	private int timeout = 90000;

	/**
	 * A null apiParams becomes an empty map so later loops need no null checks, and a null
	 * httpMethod becomes GET through setHttpMethod.
	 */
	ApiRequest(NetSdk.HttpMethod httpMethod, String path, String command, int mode, Map<String,Object> httpParams, Map<String,Object> apiParams, ResponseCallback callback) {
		this.path = path;
		this.command = command;
		this.httpParams = httpParams;
		Map<String,Object> params;
		if (apiParams == null) {
			params = new HashMap<>();
		} else {
			params = apiParams;
		}

		this.apiParams = params;
		this.mode = mode;
		this.setHttpMethod(httpMethod);
		this.setCallback(callback);
	}

	/**
	 * Always POST with no httpParams, so URLs built from this constructor carry no query string.
	 */
	public ApiRequest(String path, String command, int mode, Map<String,Object> apiParams, ResponseCallback callback) {
		this(NetSdk.HttpMethod.POST, path, command, mode, (Map)null, apiParams, callback);
	}

	/**
	 * Calls every non-null callback in array order with the same response; an exception from one
	 * stops the rest.
	 */
	static ApiRequest.ResponseCallback combineCallbacks(final ApiRequest.ResponseCallback... callbacks) {
		return new ApiRequest.ResponseCallback() {
			@Override
			public void onCompleted(ApiResponse response) {
				ApiRequest.ResponseCallback[] all = callbacks;
				int count = all.length;

				for (int index = 0; index < count; ++index) {
					ApiRequest.ResponseCallback callback = all[index];
					if (callback != null) {
						callback.onCompleted(response);
					}
				}

			}
		};
	}

	private static void writeBody(RequestBatch batch, HttpURLConnection connection) throws IOException, JSONException {
		int size = batch.size();
		boolean binary = hasBinaryParams(batch);
		boolean direct = false;
		if (getDirectFlag(batch) == 1) {
			direct = true;
		}

		// flags: low nibble = content type, 0x20 = gzip, 0x40 = mascodec encoding, 0x80 = fixed-length body
		int flags;
		// Worked values: binary params give 19|128, which is content type 3 (multipart) with a
		// fixed-length body, plus 64 in direct mode. Without binary params, direct gives 64|2
		// (mascodec JSON) and non-direct gives 1 (plain JSON, chunked).
		if (binary) {
			flags = 19 | 128 | (direct?64:0);
		} else {
			byte encoding;
			if (direct) {
				encoding = 64;
			} else {
				encoding = 0;
			}

			flags = encoding | (direct ? 2 : 1);
		}

		String method;
		// A single request keeps its own HTTP method; several requests always go as POST.
		if (size == 1) {
			method = batch.get(0).httpMethod.name();
		} else {
			method = NetSdk.HttpMethod.POST.name();
		}

		connection.setRequestMethod(method);
		setContentHeaders(connection, flags);
		connection.setConnectTimeout(batch.getTimeout());
		connection.setReadTimeout(batch.getTimeout());
		connection.setDoOutput(true);
		FilterOutputStream stream = null;
		BufferedOutputStream buffered = null;
		// For a fixed-length body the whole request is serialized once into a CountingOutputStream
		// only to learn its size, then serialized again below. Both passes must produce identical
		// bytes, or the declared length won't match what is sent.
		if ((flags & 128) != 0) {
			try {
				CountingOutputStream counter = new CountingOutputStream();
				writeRequest(batch, counter, flags);
				int length = (int)counter.getCount();
				connection.setFixedLengthStreamingMode(length);
				NetUtils.closeQuietly(counter);
			} catch (Throwable e) {
				NetUtils.closeQuietly(stream);
				throw e;
			}
		} else {
			connection.setChunkedStreamingMode(0);
		}

		try {
			buffered = new BufferedOutputStream(connection.getOutputStream());
		} catch (Throwable e) {
			NetUtils.closeQuietly(stream);
			throw e;
		}

		try {
			stream = buffered;
			FilterOutputStream output;
			// When progress is wanted, a further dry pass through InspectConfig collects the total
			// length and one ProgressReporter per request. BarAnimator wraps the real stream with
			// them, and the body is then written once more for real.
			if (needsMultipart(batch)) {
				InspectConfig inspector = new InspectConfig(batch.getHandler());
				writeRequest(batch, inspector, flags);
				long length = inspector.getLength();
				Map<ApiRequest, ProgressReporter> reporters = inspector.getReporters();
				output = new BarAnimator(buffered, batch, reporters, length);
			} else {
				output = buffered;
			}

			stream = output;
			writeRequest(batch, output, flags);
		} catch (Throwable e) {
			NetUtils.closeQuietly(stream);
			throw e;
		}

		NetUtils.closeQuietly(stream);
	}

	/**
	 * Maps the low four bits of flags to a Content-Type; values other than 1 to 4 set none. Bit 64
	 * adds Content-Transfer-Encoding only for multipart, and bit 32 adds a gzip Content-Encoding.
	 * For flags 66 the only header set is application/x.mascodec+json.
	 */
	private static void setContentHeaders(HttpURLConnection connection, int flags) {
		switch(flags & 15) {
			case 1:
				connection.setRequestProperty("Content-Type", "application/json");
				break;
			case 2:
				connection.setRequestProperty("Content-Type", "application/x.mascodec+json");
				break;
			case 3:
				connection.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", new Object[]{"db9c4D6dvA6bDfj8e4o1c5x2Zb5w1084d6c52q34"}));
				if ((flags & 64) != 0) {
					connection.setRequestProperty("Content-Transfer-Encoding", "x-mascodec");
				}
				break;
			case 4:
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}

		if((flags & 32) != 0) {
			connection.setRequestProperty("Content-Encoding", "gzip");
		}

	}

	/**
	 * The URL comes from the first request even for a batch. A cancelled batch still gets an
	 * opened connection, but no body is written to it. URL and JSON failures are rethrown as
	 * RequestException, while IOExceptions pass through unchanged.
	 */
	static HttpURLConnection toHttpConnection(RequestBatch batch) throws IOException {
		boolean batched;
		if (batch.size() > 1) {
			batched = true;
		} else {
			batched = false;
		}

		URL url;
		try {
			url = new URL(batch.get(0).getUrl(batched));
		} catch (MalformedURLException e) {
			throw new RequestException("toHttpConnection, could not construct URL for request!", e);
		}

		try {
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			if(!batch.isCancelled())
				writeBody(batch, connection);
			return connection;
		} catch (JSONException e) {
			throw new RequestException("toHttpConnection, could not construct request body!", e);
		}
	}

	static boolean hasToken(NetAccessToken token) {
		return token != null && !TextUtils.isEmpty(token.getToken());
	}

	/**
	 * Returns false at the first value that is null, a token without text, an empty String, a
	 * negative Number, an empty array or an empty JSONArray; zero passes. For ("id", 0, -1L) the
	 * check stops at -1L, and with no values it returns true.
	 */
	static boolean allParamsPresent(ApiRequest.ResponseCallback callback, Object ... values) {
		Object[] all = values;
		boolean result = false;
		int count = values.length;

		for (int index = 0; index < count; ++index) {
			Object value = all[index];
			if (value == null || value instanceof NetAccessToken && !hasToken((NetAccessToken) value) || value instanceof String && ((String) value).length() == 0 || value instanceof Number && ((Number) value).longValue() < 0L || value.getClass().isArray() && Array.getLength(value) == 0 || value instanceof JSONArray && ((JSONArray) value).length() == 0) {
				return result;
			}
		}

		result = true;
		return result;
	}

	/**
	 * Wraps only when there is a callback and logging is on; otherwise it returns the callback
	 * unchanged, possibly null. The log line says OK for a non-null response without error and NG
	 * otherwise, and is written before the callback is called.
	 */
	static ApiRequest.ResponseCallback wrapWithLogging(final ApiRequest.ResponseCallback callback) {
		return callback != null && Logger.getInstance().isEnabled()?new ApiRequest.ResponseCallback() {
			@Override
			public void onCompleted(ApiResponse response) {
				boolean ok;
				if(response != null && !response.hasError())
					ok = true;
				else
					ok = false;
				Logger.log(ApiRequest.TAG, "[NET] onCompleted/" + (ok ? "OK" : "NG") + ", response=" + response);
				callback.onCompleted(response);
			}
		}:callback;
	}

	private void onBuildUrl() {
	}

	/**
	 * Adds every httpParams entry as a query parameter in the map's iteration order, sending null
	 * values as empty strings; Uri.Builder encodes the keys and values. For example, path /user
	 * with a=null and b=2, iterated in that order, becomes /user?a=&b=2.
	 */
	private String appendQuery(String path) {
		if(this.httpParams != null) {
			Uri.Builder builder = (new Uri.Builder()).encodedPath(path);
			Iterator keys = this.httpParams.keySet().iterator();

			while(keys.hasNext()) {
				String key = (String)keys.next();
				Object param = this.httpParams.get(key);
				Object value = param;
				if(param == null) {
					value = "";
				}

				builder.appendQueryParameter(key, value.toString());
			}

			path = builder.toString();
		}

		return path;
	}

	static JSONObject buildBaseJson() throws JSONException {
		JSONObject json = new JSONObject();
		String[] versionInfo = CommonUtils.getAppVersionInfo(NetSdk.getAppContext());
		// Requests from "com.pelvador.icare" report the product as "com.pelvador.icareu";
		// buildQueryPairs does the same.
		if("com.pelvador.icare".equals(versionInfo[0]))
			versionInfo[0] = "com.pelvador.icareu";

		json.put("product", versionInfo[0]);
		json.put("version", versionInfo[1]);
		json.put("format", "1");
		json.put("platform", "android");
		return json;
	}

	/**
	 * The batch timeout is the largest request timeout, or 0 when no requests are given. The
	 * RequestBatch keeps its own copy of the list.
	 */
	static RequestBatch batch(ApiRequest ... requests) {
		Collection<ApiRequest> collection = Arrays.asList(requests);
		int timeout = 0;

		for (ApiRequest request : collection) {
			int requestTimeout = request.getTimeout();
			if (requestTimeout > timeout) {
				timeout = requestTimeout;
			}
		}

		RequestBatch batch = new RequestBatch(collection);
		batch.setTimeout(timeout);
		return batch;
	}

	/**
	 * Runs on the calling thread and blocks until the reply is read; anything other than exactly
	 * one response raises RequestException.
	 */
	static ApiResponse executeAndWait(ApiRequest request) {
		List<ApiResponse> responses = executeSync(request);
		if(responses == null || responses.size() != 1)
			throw new RequestException("executeAndWait, expected a single response!");
		return responses.get(0);
	}

	/**
	 * Failures while building the connection or writing the body become one error response per
	 * request, and these still go to the callbacks. Failures while reading replies are not caught
	 * here.
	 */
	static List<ApiResponse> executeBatch(RequestBatch batch) {
		HttpURLConnection connection;
		try {
			connection = toHttpConnection(batch);
		} catch (Exception e) {
			List<ApiResponse> responses = ApiResponse.fromException(batch.getRequests(), e);
			dispatchResponses(batch, responses);
			return responses;
		}

		return parseResponses(connection, batch);
	}

	static List<ApiResponse> executeSync(ApiRequest ... requests) {
		return executeBatch(batch(requests));
	}

	static RequestTask startBatchAsync(RequestBatch batch) {
		return (new RequestTask(batch)).start();
	}

	static RequestTask startAsync(ApiRequest ... requests) {
		return startBatchAsync(batch(requests));
	}

	/**
	 * The reply count must equal the batch size, because dispatchResponses pairs responses with
	 * requests by index. TokenStore is notified after dispatchResponses returns, and a cancelled
	 * batch returns its responses without dispatching them.
	 */
	static List<ApiResponse> parseResponses(HttpURLConnection connection, RequestBatch batch) {
		List<ApiResponse> responses = ApiResponse.execute(connection, batch);
		if(!batch.isCancelled()) {
			int size = batch.size();
			if(size != responses.size())
				throw new RequestException(String.format("Received %d responses while expecting %d", responses.size(), size));

			dispatchResponses(batch, responses);
			TokenStore store=TokenStore.getInstance();
			store.onResponsesHandled();
		}

		return responses;
	}

	/**
	 * Returns 1 when any request uses mode 1, else 0, so a single such request switches the whole
	 * body to the mascodec form.
	 */
	private static int getDirectFlag(RequestBatch batch) {
		for (ApiRequest request : batch) {
			if (request.mode == 1) {
				return 1;
			}
		}

		return 0;
	}

	/**
	 * True when any apiParams value counts as binary for ChartRenderer.isBinaryValue, which forces
	 * the multipart, fixed-length body.
	 */
	private static boolean hasBinaryParams(RequestBatch batch) {
		boolean found = false;
		Iterator requests = batch.iterator();

		while (requests.hasNext()) {
			ApiRequest request = (ApiRequest) requests.next();
			Iterator keys = request.apiParams.keySet().iterator();

			while (keys.hasNext()) {
				Object value = request.apiParams.get((String) keys.next());
				if (ChartRenderer.isBinaryValue(value)) {
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * True when a batch listener is a BatchProgressListener or a request callback is a
	 * ProgressListener; writeBody then adds progress reporting.
	 */
	private static boolean needsMultipart(RequestBatch batch) {
		for (RequestBatch.BatchCompleteListener listener : batch.getCallbacks()) {
			if (listener instanceof RequestBatch.BatchProgressListener) {
				return true;
			}
		}

		for (ApiRequest request : batch) {
			if (request.getCallback() instanceof ProgressListener) {
				return true;
			}
		}

		return false;
	}

	static ApiRequest.ResponseCallback defaultListener() {
		return Logger.getInstance().isEnabled()?new ApiRequest.ResponseCallback() {
			@Override
			public void onCompleted(ApiResponse response) {
				boolean ok;
				if(response != null && !response.hasError())
					ok = true;
				else
					ok = false;
				Logger.log(ApiRequest.TAG, "[NET] onCompleted/" + (ok ? "OK" : "NG") + ", response=" + response);
			}
		}:null;
	}

	/**
	 * Accepts only batches of at most one request. Content types 3 and 4 go through a
	 * ChartRenderer writer as separate parameters; other types write one JSON document, which is
	 * passed whole through ByteXor.xorBytes when bit 64 is set.
	 */
	private static void writeRequest(RequestBatch batch, OutputStream output, int flags) throws IOException, JSONException {
		int size = batch.size();
		if(size > 1)
			throw new RequestException("processRequest, Batch requests not supported!");

		boolean form;
		if((flags & 15)!=3 && (flags & 15)!=4)
			form=false;
		else
			form=true;

		boolean encoded;
		if((flags & 64)!=0)
			encoded=true;
		else
			encoded=false;

		ChartRenderer writer=null;
		if(form)
			writer = new ChartRenderer(output, (flags & 15) == 4, encoded);

		if(size == 1) {
			ApiRequest request = batch.get(0);
			if(writer != null) {
				Iterator pairs = request.buildQueryPairs().iterator();

				while(pairs.hasNext()) {
					Pair pair = (Pair)pairs.next();
					boolean hasNext = pairs.hasNext();
					writer.writeParam((String)pair.first, pair.second, hasNext, request);
				}
			} else {
				// The body holds the base fields plus an "api" object made of cmd and the
				// request's JSON-valued params.
				JSONObject json = buildBaseJson();
				json.put("api", request.toJson(null));
				String text = json.toString();
				byte[] bytes = text.getBytes();
				if(encoded)
					ByteXor.xorBytes(bytes, 0, bytes.length);

				output.write(bytes);
			}
		} else if (size > 1) {
			// For several requests, a form body gets one "api" parameter per request, each holding
			// a full base document, while a JSON body gets one document with an "apis" array.
			if(writer != null) {
				Iterator requests = batch.iterator();
				while(requests.hasNext()) {
					ApiRequest request = (ApiRequest)requests.next();
					JSONObject json = buildBaseJson();
					json.put("api", request.toJson(null));
					writer.writeParam("api", json, false, request);
				}
			} else {
				JSONObject json = buildBaseJson();
				JSONArray apis = new JSONArray();

				for (ApiRequest req : batch) {
					apis.put(req.toJson(null));
				}

				json.put("apis", apis);
				byte[] bytes = json.toString().getBytes();
				if(encoded) {

					ByteXor.xorBytes(bytes, 0, bytes.length);
				}

				output.write(bytes);
			}
		}

	}

	/**
	 * Pairs each request that has a callback with the response at the same index, then delivers
	 * them in one task followed by the batch listeners. The task runs at once when the batch has
	 * no Handler and is posted to it otherwise. Cancellation is checked again inside the task, so
	 * a cancel after posting drops every callback. When no request has a callback, the task is not
	 * built and batch listeners are not called here.
	 */
	private static void dispatchResponses(final RequestBatch batch, List<ApiResponse> responses) {
		if(!batch.isCancelled()) {
			int size = batch.size();
			ArrayList pending = new ArrayList();

			for (int index = 0; index < size; ++index) {
				ApiRequest request = batch.get(index);
				if (request.callback != null) {
					pending.add(new Pair(request.callback, responses.get(index)));
				}
			}

			if (pending.size() > 0) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if(batch.isCancelled())
							return;
						Iterator iterator = pending.iterator();

						while (iterator.hasNext()) {
							Pair pair = (Pair) iterator.next();
							((ResponseCallback) pair.first).onCompleted((ApiResponse) pair.second);
						}

						iterator = batch.getCallbacks().iterator();

						while (iterator.hasNext()) {
							RequestBatch.BatchCompleteListener listener = (RequestBatch.BatchCompleteListener) iterator.next();
							listener.onBatchComplete(batch);
						}

					}
				};
				Handler handler = batch.getHandler();
				if (handler == null) {
					task.run();
				} else {
					handler.post(task);
				}
			}
		}
	}

	public void setCallback(ApiRequest.ResponseCallback callback) {
		this.callback = callback;
	}

	public final void setHttpMethod(NetSdk.HttpMethod httpMethod) {
		if(httpMethod == null) {
			httpMethod = NetSdk.HttpMethod.GET;
		}

		this.httpMethod = httpMethod;
	}

	void onResponse(ApiResponse response) {
	}

	/**
	 * Form-body parameters in a fixed order: product, version, format and platform, then api_id
	 * "1" unless apiParams has one, then every apiParams entry in the map's iteration order with
	 * its raw value.
	 */
	List<Pair<String, Object>> buildQueryPairs() {
		ArrayList pairs = new ArrayList();
		String[] versionInfo = CommonUtils.getAppVersionInfo(NetSdk.getAppContext());
		if("com.pelvador.icare".equals(versionInfo[0]))
			versionInfo[0] = "com.pelvador.icareu";

		pairs.add(new Pair("product", versionInfo[0]));
		pairs.add(new Pair("version", versionInfo[1]));
		pairs.add(new Pair("format", "1"));
		pairs.add(new Pair("platform", "android"));
		if(!this.apiParams.containsKey("api_id"))
			pairs.add(new Pair("api_id", "1"));

		Iterator entries = this.apiParams.entrySet().iterator();

		while(entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			pairs.add(new Pair(entry.getKey(), entry.getValue()));
		}

		return pairs;
	}

	/**
	 * Fills target, or a new object when target is null, and copies only values that
	 * ChartRenderer.isJsonValue accepts. Outside paths starting with /qsports, create, login,
	 * onestep_login and quick_experience add dev_uuid, app_lng and time_zone; bind adds app_lng
	 * and time_zone; register adds app_lng. path must be non-null when a command is set.
	 */
	JSONObject toJson(JSONObject target) throws JSONException {
		JSONObject json;
		if(target == null)
			json = new JSONObject();
		else
			json = target;

		boolean empty = TextUtils.isEmpty(this.command);
		boolean hasCommand = true;
		if(!empty) {
			json.put("cmd", this.command);
		} else {
			hasCommand = false;
		}

		if(!this.apiParams.containsKey("api_id"))
			json.put("api_id", "1");

		for (Map.Entry<String,Object> entry : apiParams.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (ChartRenderer.isJsonValue(value)) {
				json.put(key, value);
			}
		}

		if(hasCommand) {
			boolean notSports = !this.path.startsWith("/qsports",0);

			boolean isLogin;
			if (notSports)
				isLogin = this.command.equals("create") || this.command.equals("login") || this.command.equals("onestep_login") || this.command.equals("quick_experience");
			else
				isLogin = false;

			boolean sendTimeZone;
			if (notSports && (isLogin || this.command.equals("bind")))
				sendTimeZone = true;
			else
				sendTimeZone = false;

			boolean sendLanguage;
			if (notSports && (sendTimeZone || this.command.equals("register")))
				sendLanguage = true;
			else
				sendLanguage = false;

			if(isLogin) {
				json.put("dev_uuid", CommonUtils.getDeviceId(NetSdk.getAppContext()));
			}

			if(sendLanguage) {
				json.put("app_lng", NetSdk.getAppContext().getString(R.string.app_lng));
			}

			if(sendTimeZone && !json.has("time_zone")) {
				Calendar calendar = Calendar.getInstance();
				// Calendar fields 15 and 16 are ZONE_OFFSET and DST_OFFSET in milliseconds, so
				// their sum divided by 1000 is the offset in seconds: UTC+9 without daylight time
				// gives 32400000 / 1000 = 32400. A time_zone the caller supplied is kept.
				json.put("time_zone", (calendar.get(15) + calendar.get(16)) / 1000);
			}

			this.body = json;
		}

		return json;
	}

	public ApiResponse send() {
		return executeAndWait(this);
	}

	public RequestTask sendAsync() {
		return startAsync(this);
	}

	public final ApiRequest.ResponseCallback getCallback() {
		return this.callback;
	}

	/**
	 * Also stores the result in url, which toString shows.
	 */
	public String getUrl(boolean batched) {
		String fullPath = buildPath(this.path, batched);
		this.onBuildUrl();
		this.url = this.appendQuery(fullPath);
		return this.url;
	}

	/** The server's base address is a setting (string resource netsdk_server_url). */
	String buildPath(String path, boolean batched) {
		String base = NetSdk.getAppContext().getString(R.string.netsdk_server_url);
		// Drops one trailing slash from the base when the path begins with one, so base "x/" and
		// path "/user" join as "x/user" rather than "x//user".
		if (base.endsWith("/") && path.startsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + path;
	}

	@Override
	public String toString() {
		String method = this.httpMethod.name();
		return "{httpMethod=" + method + ", path=" + this.path + ", url=" + this.url + ", command=" + this.command + ", httpParams=" + this.httpParams + ", apiParams=" + this.apiParams + ", userTag=" + this.userTag + ", callbask=" + this.callback + " }";
	}

	public int getTimeout() {
		return this.timeout;
	}
}
