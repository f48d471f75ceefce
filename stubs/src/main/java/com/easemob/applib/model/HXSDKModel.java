// Stand-in for the chat service's app helper: the helper's model, the message settings
// (notification, sound, vibration) kept in SharedPreferences.
package com.easemob.applib.model;

import android.content.Context;
import android.content.SharedPreferences;

public class HXSDKModel {

    private static final String PREFS_NAME = "hx_sdk_model";
    private static final String KEY_NOTIFICATION = "setting_msg_notification";
    private static final String KEY_SOUND = "setting_msg_sound";
    private static final String KEY_VIBRATE = "setting_msg_vibrate";

    private final SharedPreferences preferences;

    public HXSDKModel(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getSettingMsgNotification() {
        return preferences.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setSettingMsgNotification(boolean on) {
        preferences.edit().putBoolean(KEY_NOTIFICATION, on).apply();
    }

    public boolean getSettingMsgSound() {
        return preferences.getBoolean(KEY_SOUND, true);
    }

    public void setSettingMsgSound(boolean on) {
        preferences.edit().putBoolean(KEY_SOUND, on).apply();
    }

    public boolean getSettingMsgVibrate() {
        return preferences.getBoolean(KEY_VIBRATE, true);
    }

    public void setSettingMsgVibrate(boolean on) {
        preferences.edit().putBoolean(KEY_VIBRATE, on).apply();
    }
}
