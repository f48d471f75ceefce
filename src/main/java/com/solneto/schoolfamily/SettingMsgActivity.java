/*
 * Shows on/off switches for message notification, sound and vibration. The "type" extra decides
 * which rows are visible and what the notification switch controls. On each click, the current
 * value is read from where it is stored, inverted, drawn on the switch and written back. Chat
 * values go to the SDK options, to EMChatManager and to the helper model. With TYPE_POST, the
 * notification switch instead controls SystemSetting's post-message flag.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.solneto.schoolfamily.common.SystemSetting;
import com.solneto.schoolfamily.widget.TitleBar;

/**
 * 消息设置
 */
public class SettingMsgActivity extends BaseActivity implements OnClickListener {
    /**
     * These select the visible rows. TYPE_NOTIFY and TYPE_POST show only the notification row,
     * and TYPE_SOUND shows sound and vibration.
     */
    public static final int TYPE_NOTIFY = 1;
    public static final int TYPE_SOUND = 2;
    public static final int TYPE_POST = 3;

    // 开启新消息通知
    private RelativeLayout layoutNotify;
    // 是否打开声音
    private RelativeLayout layoutSound;
    // 是否打开震动
    private RelativeLayout layoutshake;
    /**
     * Fetched once in onCreate. Every click changes this same instance and hands it back to
     * EMChatManager.
     */
    private EMChatOptions chatOptions;
    private int type = TYPE_NOTIFY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_setting_msg);
        Bundle bundle = getIntent().getExtras();
        // Without a "type" extra the screen stays in TYPE_NOTIFY.
        if (bundle != null && bundle.containsKey("type")) {
            type = bundle.getInt("type");
        }
        // Must be assigned before initUI, which reads it to draw the initial switch states.
        chatOptions = EMChatManager.getInstance().getChatOptions();
        initUI();
    }

    private void initUI() {
        TitleBar title = (TitleBar) findViewById(R.id.title_bar);
        TextView lefttv = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        title.setLeftListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title.addLeftView(lefttv);
        TextView centertv = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        centertv.setText("消息设置");
        title.addLeftView(centertv);

        layoutNotify = (RelativeLayout) findViewById(R.id.setting_msg_notify_layout);
        layoutSound = (RelativeLayout) findViewById(R.id.setting_msg_sound_layout);
        layoutshake = (RelativeLayout) findViewById(R.id.setting_msg_shake_layout);

        ImageView switchNotification = (ImageView) findViewById(R.id.setting_msg_notify);
        ImageView switchSound = (ImageView) findViewById(R.id.setting_msg_sound);
        ImageView switchVibrate = (ImageView) findViewById(R.id.setting_msg_shake);
        switchNotification.setOnClickListener(this);
        switchSound.setOnClickListener(this);
        switchVibrate.setOnClickListener(this);

        // The switch images start from the chat options (TYPE_POST notify: post flag). Each click then flips
        // the image together with the stored value.
        setButtonBack(switchNotification, type == TYPE_POST ? SystemSetting.getInstance(applicationContext).getShowPostMsg() : chatOptions.getNotificationEnable());
        setButtonBack(switchSound, chatOptions.getNoticedBySound());
        setButtonBack(switchVibrate, chatOptions.getNoticedByVibrate());

        // Any type other than TYPE_NOTIFY or TYPE_POST, including an unexpected value such as 7,
        // shows the sound and vibration rows.
        if (type == TYPE_NOTIFY || type == TYPE_POST) {
            layoutNotify.setVisibility(View.VISIBLE);
            layoutSound.setVisibility(View.GONE);
            layoutshake.setVisibility(View.GONE);
        } else {
            layoutNotify.setVisibility(View.GONE);
            layoutSound.setVisibility(View.VISIBLE);
            layoutshake.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_msg_notify:
                // In TYPE_POST the switch flips only the stored post-message flag and returns
                // early, so the chat options and helper model are left unchanged.
                if (type == TYPE_POST) {
                    boolean isPostOn = SystemSetting.getInstance(applicationContext).getShowPostMsg();
                    boolean turnPostOn = !isPostOn;
                    setButtonBack(v, turnPostOn);
                    SystemSetting.getInstance(applicationContext).setShowPostMsg(turnPostOn);
                    return;
                }
                // The new state is set on the options object, pushed back to the chat manager
                // and recorded in the helper model.
                boolean on = chatOptions.getNotificationEnable();
                boolean turnOn = !on;
                setButtonBack(v, turnOn);
                chatOptions.setNotificationEnable(turnOn);
                EMChatManager.getInstance().setChatOptions(chatOptions);
                HXSDKHelper.getInstance().getModel().setSettingMsgNotification(turnOn);
                break;
            // Sound follows the same read, invert, draw, store sequence as notification, with the
            // sound flag in each place.
            case R.id.setting_msg_sound:
                boolean soundOn = chatOptions.getNoticedBySound();
                boolean turnSoundOn = !soundOn;
                setButtonBack(v, turnSoundOn);
                chatOptions.setNoticeBySound(turnSoundOn);
                EMChatManager.getInstance().setChatOptions(chatOptions);
                HXSDKHelper.getInstance().getModel().setSettingMsgSound(turnSoundOn);
                break;
            // Vibration uses the same sequence with the vibrate flag.
            case R.id.setting_msg_shake:
                boolean vibrateOn = chatOptions.getNoticedByVibrate();
                boolean turnVibrateOn = !vibrateOn;
                setButtonBack(v, turnVibrateOn);
                chatOptions.setNoticedByVibrate(turnVibrateOn);
                EMChatManager.getInstance().setChatOptions(chatOptions);
                HXSDKHelper.getInstance().getModel().setSettingMsgVibrate(turnVibrateOn);
                break;

            default:
                break;
        }
    }

    /**
     * Only changes the background drawable. The real state lives in chatOptions or SystemSetting
     * and is read again on every click, so the picture matches only because each click updates
     * both together.
     */
    private void setButtonBack(View v, boolean isOn) {
        v.setBackgroundResource(isOn ? R.drawable.switch_on : R.drawable.switch_off);
    }

}
