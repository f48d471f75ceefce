package com.norravio.social.qq;

import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts Tencent's IRequestListener callbacks to an IUiListener. A successful JSON response is
 * passed on to onComplete. Each of the eight failure callbacks calls onError(null), so the UI
 * listener receives no error detail and cannot tell the kinds of failure apart.
 */
public class BaseApiListener implements IRequestListener {

	/**
	 * This listener is used without a null check by every callback, so the constructor argument
	 * must not be null.
	 */
	private IUiListener mIUiListener;

	public BaseApiListener(IUiListener iUiListener) {
		mIUiListener = iUiListener;
	}

	@Override
	public void onComplete(JSONObject response) {
		mIUiListener.onComplete(response);
	}

	@Override
	public void onJSONException(JSONException e) {
		mIUiListener.onError(null);
	}

	@Override
	public void onIOException(IOException e) {
		mIUiListener.onError(null);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e) {
		mIUiListener.onError(null);
	}

	@Override
	public void onConnectTimeoutException(ConnectTimeoutException e) {
		mIUiListener.onError(null);
	}

	@Override
	public void onSocketTimeoutException(SocketTimeoutException e) {
		mIUiListener.onError(null);
	}

	@Override
	public void onUnknowException(Exception e) {
		mIUiListener.onError(null);
	}

	@Override
	public void onHttpStatusException(HttpUtils.HttpStatusException e) {
		mIUiListener.onError(null);
	}

	@Override
	public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
		mIUiListener.onError(null);
	}
}
