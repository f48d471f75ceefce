/*
 * Sends a request as a URL-encoded POST body and derives its cache key from the URL and
 * parameters. getCacheKey hashes the URL joined with the parameters, minus "sign_ran" and "code",
 * so requests that differ only in those two values share one key. onCallbackWrite asks
 * getCallbackPostParam for the body bytes and writes them to the connection stream. A write
 * failure is reported through onCallbackException and the request is cancelled.
 */
package com.norravio.library.webapi;

import android.content.Context;

import com.norravio.library.net.NetProtocol;
import com.norravio.library.net.Param;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class LibProtocol extends NetProtocol {

	public LibProtocol(Context context, String url, Param param, Param header, boolean forceUpdate, int cacheLevel) {
		super(context, url, param, header, forceUpdate, cacheLevel);
	}

	@Override
	public String getCacheKey() {
		// The keys are removed from this new Param rather than from the one returned by
		// getParam().
		Param params = new Param();
		params.append(getParam());
		params.remove("sign_ran");
		params.remove("code");
		
		// The URL string and the filtered parameter string are joined and passed through
		// Tools.MD5encode.
		return Tools.MD5encode(getUrl() + params.toAscString());
	}

	@Override
	protected String getCallbackRequestMethod() {
		return "POST";
	}

	@Override
	protected void onCallbackWrite(OutputStream os) {
		byte[] body = getCallbackPostParam();
		try {
			os.write(body);
		} catch (IOException e) {
			e.printStackTrace();
			// The caller is told, and the request is cancelled instead of reading a reply.
			onCallbackException(e);
			cancel();
		}
	}

	@Override
	protected void onCallbackStart() {
		super.onCallbackStart();
	}

	@Override
	protected void onCallbackConnect() {
		super.onCallbackConnect();
	}

	@Override
	protected void onCallbackRecieve(byte[] data) {
		super.onCallbackRecieve(data);
	}

	protected byte[] getCallbackPostParam() {
		try {
			Param nparam = getParam();
			Param param = new Param();

			ArrayList<NameValuePair> pairs = nparam.toList();
			// Only the values are URL-encoded, one pair at a time; the names are appended
			// unchanged.
			for (int i = 0; i < pairs.size(); i++) {
				String value = pairs.get(i).getValue();
				String name = pairs.get(i).getName();
				param.append(name, URLEncoder.encode(value));
			}

			// The password and the verification code are left out of the log line.
			Param logged = new Param().append(param);
			logged.remove("password");
			logged.remove("verificode");
			FLog.w("POST Param: " + logged.toString());
			// The encoded pairs are turned into UTF-8 bytes. If any step throws, the error is
			// logged and reported, and the method returns null.
			return param.toString().getBytes("utf-8");
		} catch (Exception e) {
			FLog.w(e);
			onCallbackException(new IllegalArgumentException("Get post param error !"));
		}
		return null;
	}

}
