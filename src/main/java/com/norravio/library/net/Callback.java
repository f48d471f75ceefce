/*
 * Abstract request description and listener. An Http connector reads the URL, headers, timeouts,
 * method and redirect setting from it, then reports back through onStart, onConnect, onProgress,
 * onFinished, onException and onJumpUrl.
 */
package com.norravio.library.net;

import android.content.Context;

import java.io.OutputStream;

public abstract class Callback {
    //url
    public abstract String getUrl();

    public int getConnectTimeOut() {
        return 35000;
    }

    public int getReadTimeOut() {
        return 35000;
    }

    public String getRequestMethod() {
        return "GET";
    }

    public boolean getFollowRedirects() {
        return true;
    }

    public abstract Context getContext();

    public abstract Param getHeader();

    public abstract void onStart();

    /**
     * percent is -1 when the response has no usable Content-Length, and data holds only the bytes
     * of one read.
     */
    public abstract void onProgress(byte[] data, int percent);

    public abstract void onFinished();

    public abstract void onException(Exception e);

    public abstract void onConnect();

    public OutputStream getOutputStream() {
        return null;
    }

    public abstract void onWrite(OutputStream output);

    public void onJumpUrl(int code, String url) {
    }
}
