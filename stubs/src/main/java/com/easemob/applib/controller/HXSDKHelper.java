// Stand-in for the chat service's app helper: starts the chat service, applies the saved message
// settings, logs the user in and out, and holds the model and the notifier.
package com.easemob.applib.controller;

import android.content.Context;

import com.easemob.applib.model.HXSDKModel;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

public abstract class HXSDKHelper {

    private static HXSDKHelper me;

    private HXSDKModel model;
    private final HXNotifier notifier = new HXNotifier(this);

    /** The last helper created is the one getInstance returns. */
    public HXSDKHelper() {
        me = this;
    }

    public static HXSDKHelper getInstance() {
        return me;
    }

    /** Starts the chat service for the process and gives it the saved message settings. */
    public void onInit(Context context) {
        Context appContext = context.getApplicationContext();
        EMChat.getInstance().init(appContext);
        model = new HXSDKModel(appContext);
        EMChatOptions options = EMChatManager.getInstance().getChatOptions();
        options.setNotificationEnable(model.getSettingMsgNotification());
        options.setNoticeBySound(model.getSettingMsgSound());
        options.setNoticedByVibrate(model.getSettingMsgVibrate());
        EMChatManager.getInstance().setChatOptions(options);
    }

    public HXSDKModel getModel() {
        return model;
    }

    public HXNotifier getNotifier() {
        return notifier;
    }

    /** Logs the user in to the chat service. */
    public void loginHX(String username, String password) {
        EMChatManager.getInstance().login(username, password);
    }

    public boolean isLogined() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    /** Logs the user out of the chat service. */
    public void logout() {
        EMChatManager.getInstance().logout();
    }

    /** Whether one of the app's screens is in front (the app's helper tracks them). */
    protected abstract boolean hasForegroundActivities();
}
