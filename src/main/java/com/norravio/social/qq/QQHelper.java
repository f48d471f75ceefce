package com.norravio.social.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * Wraps the Tencent QQ SDK for login, logout, session queries, user info, and sharing to QQ
 * friends or Qzone. Each method gets its client through Tencent.createInstance(APP_ID, context),
 * and the class keeps no instance of its own. The session queries report whatever state that
 * client holds after login. The share methods pack their arguments into a Bundle and pass it to
 * doShare, which picks the SDK call from a type constant.
 */
public class QQHelper {

    public QQHelper() {
    }

    private static final String APP_ID = "YOUR_QQ_APP_ID";

    /**
     * These values only select a branch in doShare; any other type value makes the thread do
     * nothing.
     */
    private static final int TYPE_QQFriend = 1;
    private static final int TYPE_QZone = 2;

    private static void doShare(final Activity activity, final Bundle params,final IUiListener iUiListener, final int type) {
        final Tencent tencent = Tencent.createInstance(APP_ID, activity);
        // The share call runs on a new thread, so doShare returns before shareToQQ or shareToQzone
        // is invoked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (type == TYPE_QQFriend) {
                    tencent.shareToQQ(activity, params, iUiListener);
                } else if (type == TYPE_QZone) {
                    tencent.shareToQzone(activity, params, iUiListener);
                }
            }
        }).start();
    }

    public static boolean hasOAuthed(Context context) {
        Tencent tencent = Tencent.createInstance(APP_ID, context);
        // Counts as logged in only when the session is valid and an open id is present.
        return tencent.isSessionValid() && tencent.getOpenId() != null;
    }

    public static String getOpenId(Context context) {
        Tencent tencent = Tencent.createInstance(APP_ID, context);
        return tencent.getOpenId();
    }

    public static String getAccessToken(Context context) {
    	 Tencent tencent = Tencent.createInstance(APP_ID, context);
    	 return tencent.getAccessToken();
    }
    
    public static long getExpiresin(Context context) {
   	 		Tencent tencent = Tencent.createInstance(APP_ID, context);
   	 		return tencent.getExpiresIn();
   }
    
    public static void login(Activity activity, IUiListener listener) {
        Tencent tencent = Tencent.createInstance(APP_ID, activity);
        tencent.login(activity, "all", listener);
    }

    public static void logout(Context context) {
        // Any exception from logout is caught and ignored, so the caller gets no sign of a failed
        // logout.
        try {
            Tencent tencent = Tencent.createInstance(APP_ID, context);
            tencent.logout(context);
        } catch (Exception e) {

        }
    }

    public static void getUserInfo(Context context, IUiListener iUiListener) {
        Tencent tencent = Tencent.createInstance(APP_ID, context);
        // The request uses the token of the current session, and the result arrives through
        // iUiListener.
        UserInfo info = new UserInfo(context, tencent.getQQToken());
        info.getUserInfo(iUiListener);
    }

    public static void shareToQQFriend(Activity activity,
                                          String title,
                                          String targetUrl,
                                          String summary,
                                          String imageUrl,
                                          String appName,
                                          IUiListener iUiListener) {
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        params.putString("appName", appName);
        params.putInt("req_type", 1);
        params.putInt("cflag", 0);
        doShare(activity, params, iUiListener, TYPE_QQFriend);
    }

    public static void shareToQzone(Activity activity,
                                   String title,
                                   String targetUrl,
                                   String summary,
                                   String imageUrl,
                                   String appName,
                                   IUiListener iUiListener) {
        // The Qzone bundle holds only the title, summary, target URL and image URL.
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        doShare(activity, params, iUiListener, TYPE_QZone);
    }
}
