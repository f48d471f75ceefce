package com.norravio.library.net;

import java.net.URL;

/**
 * Addresses for a carrier wap network, where requests go to the gateway and the real host travels
 * in the X-Online-Host header. The gateway is the http proxy the system has set for that network.
 */
public class NetHelper {

	/**
	 * The url with its host replaced by the gateway, keeping the path. Without a system proxy
	 * (or with a url that does not parse) the url is returned as it is.
	 */
	public static String getCMWapHost(String url, String netType) {
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost == null || proxyHost.length() == 0) {
			return url;
		}
		String proxyPort = System.getProperty("http.proxyPort");
		try {
			URL u = new URL(url);
			return u.getProtocol() + "://" + proxyHost
					+ (proxyPort == null || proxyPort.length() == 0 ? "" : ":" + proxyPort)
					+ u.getFile();
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * The real host of the url, with its port when it has one, for X-Online-Host.
	 */
	public static String getCMWapParam(String url) {
		try {
			URL u = new URL(url);
			return u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
		} catch (Exception e) {
			return url;
		}
	}
}
