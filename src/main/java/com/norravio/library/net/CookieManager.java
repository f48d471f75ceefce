package com.norravio.library.net;

import android.content.Context;

import com.norravio.library.util.FLog;

import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies the server sets, in memory for the life of the process, and sends them back
 * with later requests to the same host.
 */
public class CookieManager {
	private java.net.CookieManager store = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

	public CookieManager(Context context) {
		// The cookies live in memory only, so the context is not needed to keep them.
	}

	/**
	 * Adds a Cookie header with the stored cookies that match the request URL. Call before the
	 * request is sent.
	 */
	public void setCookies(HttpURLConnection conn) {
		try {
			Map<String, List<String>> cookies = store.get(conn.getURL().toURI(),
					new HashMap<String, List<String>>());
			List<String> values = cookies.get("Cookie");
			if (values != null && !values.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String value : values) {
					if (sb.length() > 0) {
						sb.append("; ");
					}
					sb.append(value);
				}
				conn.setRequestProperty("Cookie", sb.toString());
			}
		} catch (Exception e) {
			FLog.w(e);
		}
	}

	/**
	 * Stores the Set-Cookie headers of a response that has been received.
	 */
	public void storeCookies(Context context, HttpURLConnection conn) {
		try {
			URI uri = conn.getURL().toURI();
			store.put(uri, conn.getHeaderFields());
		} catch (Exception e) {
			FLog.w(e);
		}
	}
}
