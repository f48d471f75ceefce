// Stand-in for the chat service SDK: the chat options (new-message notification, its sound and vibration).
package com.easemob.chat;

public class EMChatOptions {

    private boolean notificationEnable = true;
    private boolean noticedBySound = true;
    private boolean noticedByVibrate = true;

    public boolean getNotificationEnable() {
        return notificationEnable;
    }

    public void setNotificationEnable(boolean notificationEnable) {
        this.notificationEnable = notificationEnable;
    }

    public boolean getNoticedBySound() {
        return noticedBySound;
    }

    public void setNoticeBySound(boolean noticedBySound) {
        this.noticedBySound = noticedBySound;
    }

    public boolean getNoticedByVibrate() {
        return noticedByVibrate;
    }

    public void setNoticedByVibrate(boolean noticedByVibrate) {
        this.noticedByVibrate = noticedByVibrate;
    }
}
