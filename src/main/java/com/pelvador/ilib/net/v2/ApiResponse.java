/*
 * Turns the HTTP reply to a batch of API requests into one ApiResponse per request, in request
 * order. execute checks for cancellation, reads the status, picks the error or normal stream and
 * records the content type only for 2xx replies, then hands everything to parse. parse reads the
 * body through NetUtils.readResponseBody and either maps a 400+ status to per-request HTTP errors
 * or parses the JSON and pairs each "apis" entry with the request at the same index. Any exception
 * escaping parse, including a count mismatch, becomes one exception error per request, and the
 * stream is closed on every path.
 */
package com.pelvador.ilib.net.v2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

	private final ApiRequest request;
	private final JSONObject json;
	/**
	 * Null on success, which is what hasError tests; whenever an error comes from an HTTP status
	 * or an exception, json is null.
	 */
	private final ApiError error;
	
	private ApiResponse(ApiRequest request, JSONObject json, ApiError error) {
		this.request = request;
		this.json = json;
		this.error = error;
	}
	
	/**
	 * Every request in the batch gets the same failure, with the status and the raw body text as
	 * its message; an empty batch yields an empty list.
	 */
	static List<ApiResponse> fromHttpError(List<ApiRequest> requests, int httpStatus, String msg) {
		List<ApiResponse> results = new ArrayList<ApiResponse>(requests.size());
		for (int i = 0, count = requests.size(); i < count; i++) {
			results.add(new ApiResponse(requests.get(i), null, ApiError.ofHttp(httpStatus, msg)));
		}
		return results;
	}
	
	/**
	 * Each request gets its own ApiError built from the same exception, so all entries report one
	 * cause.
	 */
	static List<ApiResponse> fromException(List<ApiRequest> requests, Exception ex){
		List<ApiResponse> results = new ArrayList<ApiResponse>(requests.size());
		for (int i = 0, count = requests.size(); i < count; i++) {
			results.add(new ApiResponse(requests.get(i), null, ApiError.ofException(ex)));
		}
		return results;
	}
	
	static List<ApiResponse> parse(InputStream inputStream, int httpStatus, String contentType, RequestBatch requests)
		throws IOException, JSONException
	{
		// Only the exact content type string selects the encoded read path; a null type, which
		// execute passes for non-2xx replies, reads the body as a plain string.
		String bodyBytes = NetUtils.readResponseBody(inputStream, "application/x.mascodec+json".equals(contentType));
		// The status check comes before JSON parsing, so an error body that is not JSON still
		// reaches the caller as text inside each request's error.
		if (httpStatus >= 400) return fromHttpError(requests, httpStatus, bodyBytes);
		JSONObject respJSON = new JSONObject(bodyBytes);		
		// A single request is answered with "api" instead of "apis"; normalize it to an array
		if (requests.size() == 1) {
			JSONObject singleAPIResp = respJSON.getJSONObject("api");
			respJSON.remove("api");
			JSONArray apis = new JSONArray();
			apis.put(singleAPIResp);
			respJSON.put("apis", apis);
		}
		JSONArray apis = respJSON.getJSONArray("apis");
		// Results are matched to requests purely by index, so a count mismatch cannot be paired;
		// execute catches this exception and reports it on every request.
		if (apis.length() != requests.size()) {
			throw new RuntimeException("Unexpected number of results");
        }

		int count = requests.size();
		List<ApiResponse> results = new ArrayList<>(count);
		for (int i = 0; i < apis.length(); i++) {
			ApiRequest request = null;
			try {
				request = requests.get(i);
				JSONObject apiResp = apis.getJSONObject(i);
				// ApiError.parse decides per entry whether that entry carries an error, so a batch
				// can mix successes and failures.
				ApiError error = ApiError.parse(apiResp);
				ApiResponse response = new ApiResponse(request, apiResp, error);
				// Only entries that parsed reach onResponse; if getJSONObject throws, the request
				// gets an exception error instead and is not notified.
				request.onResponse(response);
				results.add(response);
			} catch (JSONException jex) {
				results.add(new ApiResponse(request, null, ApiError.ofException(jex)));
			}
		}

		return results;
	}
	
	static List<ApiResponse> execute(final HttpURLConnection conn, final RequestBatch requests) {
		// A batch cancelled before the response code is read fails every request with
		// RequestCancelledException and never touches the connection.
		if (requests.isCancelled()) return fromException(requests, new RequestCancelledException());
		InputStream inputStream = null;
		String contentType = null;
		try {	
			int httpStatus = conn.getResponseCode();
			// For status 400 and up the body comes from getErrorStream, and contentType stays
			// null, so error and 3xx bodies always take the plain string path in parse.
			if (httpStatus >= 400 ) {
				inputStream = conn.getErrorStream();
			} else {
				if (httpStatus >= 200 && httpStatus < 300) {
					contentType = conn.getContentType();
				}
				inputStream = conn.getInputStream();
			}
			return parse(inputStream, httpStatus, contentType, requests);
		} catch (Exception e) {
			return fromException(requests, e);
		} finally {
			// Runs after every return above, including the cancellation-free error paths;
			// closeQuietly ignores a null stream.
			NetUtils.closeQuietly(inputStream);
		}
	}		
	
	public ApiError getError() {
		return error;
	}
	
	public JSONObject getJson() {
		return json;
	}
	
	public ApiRequest getRequest() {
		return request;
	}

	public boolean hasError() {
		return error != null;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("{request=").append(request).append(", respJSON=").append(json).append(", error=").append(error).append(" }");
		return buffer.toString();
	}    
}
