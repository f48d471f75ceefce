// Stand-in for the chat service SDK: the SDK's entry point. init starts a fresh in-memory chat service
// for the process; setAppInited tells it the app's UI is ready for events.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static final EMChat instance = new EMChat();

    private volatile boolean appInited;

    public static EMChat getInstance() {
        return instance;
    }

    /**
     * Starts the service for this process: no conversations, no listeners, no user logged in,
     * events held back until setAppInited.
     */
    public void init(Context context) {
        appInited = false;
        EMChatManager.reset(context.getApplicationContext());
        EMGroupManager.reset();
    }

    /**
     * From now on a new message is handed to the event listeners as it arrives; the messages that
     * arrived before are handed over as one EventOfflineMessage.
     */
    public void setAppInited() {
        appInited = true;
        EMChatManager.getInstance().deliverHeldMessages();
    }

    boolean isAppInited() {
        return appInited;
    }
}
