/*
 * Describes one failed API call as an HTTP status error, a server result code, or a thrown
 * exception. The three factories set the fields that don't apply to -1 or null, and parse turns a
 * server JSON reply into an error, or into null when the reply reports success.
 */
package com.pelvador.ilib.net.v2;

import org.json.JSONObject;

public final class ApiError
{
	public final ApiError.ErrorCategory category;

	public final int httpStatus;
	public final int resultCode;
	public final String reason;
	public final Exception exception;

	private ApiError(ApiError.ErrorCategory category, int httpStatus, int resultCode, String reason, Exception exception) {
		this.category = category;
		this.httpStatus = httpStatus;
		this.resultCode = resultCode;
		this.reason = reason;
		this.exception = exception;
	}

	static ApiError parse(JSONObject json) {
		ApiError error;
		try {
			// Parses "result" through its text form, so 3 and "3" both work, and 0 means success.
			// {"result":"3"} gives SERVER with resultCode 3 and reason "". A missing or
			// non-numeric result falls into the catch.
			int result = Integer.valueOf(json.get("result").toString()).intValue();
			if(result == 0)
				return null;
			error = ofServer(result, json.optString("reason", ""));
		} catch (Exception e) {
			error = ofException(new NetworkException("Bad response!", e));
		}

		return error;
	}

	public static ApiError ofException(Exception exception) {
		// A NetworkException, including the one parse wraps around a bad reply, counts as SERVER;
		// any other exception counts as OTHER.
		boolean isNetwork = exception instanceof NetworkException;
		ApiError.ErrorCategory other = ApiError.ErrorCategory.OTHER;
		ApiError.ErrorCategory category = other;
		if(isNetwork) {
			category = ApiError.ErrorCategory.SERVER;
		}

		byte none = -1;
		return new ApiError(category, none, none, null, exception);
	}

	static ApiError ofHttp(int httpStatus, String reason) {
		return new ApiError(ApiError.ErrorCategory.HTTP, httpStatus, -1, reason, null);
	}

	static ApiError ofServer(int resultCode, String reason) {
		return new ApiError(ApiError.ErrorCategory.SERVER, -1, resultCode, reason, null);
	}

	@Override
	public String toString() {
		String name = this.category.name();
		return "{category=" + name + ", httpStatus=" + this.httpStatus + ", resultCode=" + this.resultCode + ", reason=" + this.reason + ", exception=" + this.exception + " }";
	}

	public static enum ErrorCategory {
		HTTP, SERVER, OTHER;
	}
}
