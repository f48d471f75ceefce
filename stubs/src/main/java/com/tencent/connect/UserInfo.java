// Stand-in for the QQ SDK: the QQ user-info request. There is no QQ sign-in service here, so no
// token has a session and the request is answered with an error.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    /** UiError code: the token has no signed-in session. */
    public static final int ERROR_NOT_SIGNED_IN = -2;

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(ERROR_NOT_SIGNED_IN, "not signed in to QQ", token.getAppId()));
    }
}
