package com.norravio.library.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Request fields or headers in insertion order. Each key appears once: appending a key again
 * replaces its value in place. A null value is not appended, so a field with no value (user_id
 * before login) is left out of the request.
 */
public class Param {
	private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public Param append(String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
		return this;
	}

	public Param append(Param param) {
		values.putAll(param.values);
		return this;
	}

	public void remove(String key) {
		values.remove(key);
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	/**
	 * The pairs sorted by key, "a=1&b=2": the same fields give the same text whatever their order.
	 */
	public String toAscString() {
		return join(new TreeMap<String, String>(values));
	}

	/**
	 * "k=v&k=v" in insertion order; nothing is encoded.
	 */
	@Override
	public String toString() {
		return join(values);
	}

	public ArrayList<NameValuePair> toList() {
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Entry<String, String> entry : values.entrySet()) {
			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return list;
	}

	public HashMap<String, String> toMap() {
		return new LinkedHashMap<String, String>(values);
	}

	private static String join(java.util.Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		for (Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
