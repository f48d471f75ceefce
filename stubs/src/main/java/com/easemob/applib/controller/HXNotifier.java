// Stand-in for the chat service's app helper: the app-side new-message notifier. While one of the
// app's screens is in front it alerts with sound/vibration; otherwise it posts a status-bar notification.
package com.easemob.applib.controller;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

public class HXNotifier {

    private final HXSDKHelper helper;

    HXNotifier(HXSDKHelper helper) {
        this.helper = helper;
    }

    public void onNewMsg(EMMessage message) {
        if (helper.hasForegroundActivities()) {
            EMChatManager.getInstance().getNotifier().alert(message);
        } else {
            EMChatManager.getInstance().getNotifier().showNotification(message);
        }
    }
}
