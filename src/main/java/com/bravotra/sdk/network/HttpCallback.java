/*
 * Receives an HTTP request's outcome: status, body and headers, or an error.
 */
package com.bravotra.sdk.network;

import java.util.List;
import java.util.Map;

public interface HttpCallback {
	void onSuccess(int statusCode, Object body, Map<String, List<String>> headers);

	void onFailure(Exception error);
}
