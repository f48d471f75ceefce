// Stand-in for the QQ SDK: the listener that gets the answer of a QQ call (sign-in, share, user info).
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
