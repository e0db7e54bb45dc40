/*
 * Builds a POST from a url, headers and a JSON body, then on send() writes the body as UTF-8 on a
 * fresh thread and reads the whole answer into memory. Setters belong before send(), since the
 * thread reads the fields only when it runs. Without a callback the outcome is dropped.
 */
package com.bravotra.sdk.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A POST of a JSON body, sent off the main thread.
 */
public class HttpRequest {
	private final String url;
	/**
	 * Kept in insertion order; adding a name again replaces its earlier value.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private JSONObject body = null;
	private HttpCallback callback = null;

	public HttpRequest(String url) {
		this.url = url;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}

	public void setCallback(HttpCallback callback) {
		this.callback = callback;
	}

	/**
	 * Sends the request on a new thread. The callback runs on that thread: onSuccess for a 2xx
	 * answer, onFailure for any other answer or an I/O error.
	 */
	public void send() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					for (Map.Entry<String, String> header : headers.entrySet())
						conn.setRequestProperty(header.getKey(), header.getValue());

					OutputStream out = conn.getOutputStream();
					// String.valueOf turns a null body into the text null, so a request without
					// setBody sends those four characters.
					out.write(String.valueOf(body).getBytes("UTF-8"));
					out.close();

					int status = conn.getResponseCode();
					// Any status outside 200..299, such as 404 or 500, becomes an IOException and
					// so reaches onFailure below.
					if (status < 200 || status > 299)
						throw new IOException("HTTP " + status + " from " + url);

					InputStream in = conn.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Copies the answer in 4096-byte chunks until read returns -1 at the end of
					// the stream.
					for (int n; (n = in.read(buffer)) != -1; )
						data.write(buffer, 0, n);
					in.close();

					if (callback != null)
						callback.onSuccess(status, data.toString("UTF-8"), conn.getHeaderFields());
				} catch (Exception e) {
					if (callback != null)
						callback.onFailure(e);
				}
			}
		}).start();
	}
}
