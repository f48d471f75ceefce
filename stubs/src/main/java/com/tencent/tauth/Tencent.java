// Stand-in for the QQ SDK: the QQ entry point (sign-in, session, share to QQ and Qzone). The QQ
// services are not rebuilt here: a share is kept in lastShared (for a test to see) and
// answered as completed; sign-in is answered with an error, so no session is ever valid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {

    /** UiError code of a sign-in: there is no QQ sign-in service here. */
    public static final int ERROR_SIGN_IN_UNAVAILABLE = -1;

    /** The params of the last share, to QQ or Qzone. */
    public static volatile Bundle lastShared;

    private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();

    private final String appId;
    private QQToken token;

    private Tencent(String appId) {
        this.appId = appId;
        this.token = new QQToken(appId, null, null);
    }

    /** One instance per app id, so its session is the same for every caller. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = instances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            instances.put(appId, tencent);
        }
        return tencent;
    }

    public synchronized boolean isSessionValid() {
        return token.isSessionValid();
    }

    public synchronized String getOpenId() {
        return token.getOpenId();
    }

    public synchronized String getAccessToken() {
        return token.getAccessToken();
    }

    /** Seconds the session stays valid: 0 while there is none. */
    public synchronized long getExpiresIn() {
        return 0;
    }

    public synchronized QQToken getQQToken() {
        return token;
    }

    /** Answers listener.onError: QQ sign-in is not available here. */
    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(ERROR_SIGN_IN_UNAVAILABLE, "QQ sign-in is not available", scope));
    }

    public synchronized void logout(Context context) {
        token = new QQToken(appId, null, null);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    private static void share(Bundle params, IUiListener listener) {
        lastShared = params;
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onComplete(response);
    }
}
