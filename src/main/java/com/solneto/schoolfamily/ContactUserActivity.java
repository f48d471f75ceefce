/*
 * Hosts the contact list screen: it adds a ContactlistFragment and builds a title bar and a row of
 * tabs. The tabs are add (a popup with two invite entries), delete-mode toggle, applications and
 * settings. The shared state field switches between normal and delete mode and is passed to the
 * fragment whenever the list is refreshed. While in the foreground (onResume to onPause) the
 * activity is registered with the chat SDK and pushed on the SDK helper's activity stack. Incoming
 * chat events there only trigger list refreshes, plus sender bookkeeping and a notifier call for
 * new messages.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.MyHXSDKHelper;
import com.solneto.schoolfamily.user.ContactUserManager;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.ContactlistFragment;
import com.solneto.schoolfamily.widget.TitleBar;

public class ContactUserActivity extends BaseActivity implements EMEventListener {
    private ContactlistFragment contactListFragment;

    /**
     * Two list modes; state starts at normal, is toggled by the delete tab and is reset to normal
     * on every resume.
     */
    private final int STATE_NORMAL = 1, STATE_DELETE = 2;
    private int state = STATE_NORMAL;

    /**
     * Created once in initLeftPopupView at the end of initUI; onDestroy dismisses it, so it relies
     * on onCreate having completed.
     */
    private PopupWindow leftMenuPopup;
    private View leftMenuView;

    public ContactUserActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_contact_users);
        initUI();
        // The fragment is created after initUI, but the tab listeners read contactListFragment
        // only when clicked, so the field is set by then.
        contactListFragment = new ContactlistFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, contactListFragment);
        transaction.show(contactListFragment).commit();

        EMChat.getInstance().setAppInited();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any callbacks still queued on the shared handler; free() does the same.
        handler.removeCallbacksAndMessages(null);
        leftMenuPopup.dismiss();
    }
    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        // Title bar clicks on its left side finish the activity; both this view and the "返回" label
        // are added there.
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);
        TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        leftView.setText("返回");
        titleBar.addLeftView(leftView);

        // Users who are neither teacher nor admin get no tab strip and instead a title-bar button
        // opening the same notify settings screen as the settings tab.
        if (!UserInfo.getInstance(applicationContext).isTeacher() && !UserInfo.getInstance(applicationContext).isAdmin()) {
            findViewById(R.id.user_tab_container).setVisibility(View.GONE);
            TextView rightView = (TextView) View.inflate(applicationContext, R.layout.v_title_right_btn, null);
            rightView.setBackgroundResource(R.drawable.btn_setting);
            titleBar.addRightView(rightView);
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(applicationContext, SettingMsgActivity.class);
                    intent.putExtra("type", SettingMsgActivity.TYPE_NOTIFY);
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.user_add_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: a click while the menu shows closes it, otherwise it drops
                // down directly below the tapped tab with zero offset.
                if (!leftMenuPopup.isShowing()) {
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    leftMenuPopup.showAsDropDown(v, 0, 0);

                } else {
                    leftMenuPopup.dismiss();
                }

            }
        });

        findViewById(R.id.user_delete_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between the two modes, highlights the tab while in delete mode, and hands
                // the new mode to the fragment.
                if (state == STATE_DELETE) {
                    state = STATE_NORMAL;
                    v.setBackgroundResource(R.color.white);
                } else {
                    state = STATE_DELETE;
                    v.setBackgroundResource(R.drawable.list_item_selected);
                }
                contactListFragment.refresh(state);
            }
        });
        findViewById(R.id.user_apply_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ApplyMsgActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.user_setting_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(applicationContext, SettingMsgActivity.class);
                intent.putExtra("type", SettingMsgActivity.TYPE_NOTIFY);
                startActivity(intent);
            }
        });

        initLeftPopupView();

    }
    private void refreshNum() {
        TextView num = (TextView) findViewById(R.id.msg_num);
        // The badge appears only for a logged-in user with a positive count, e.g. 3 shows "3";
        // zero or logged-out hides it.
        if (UserInfo.getInstance(getApplicationContext()).hasLogin() && UserInfo.getInstance(getApplicationContext()).apply_msg_num > 0) {
            num.setText(""+ UserInfo.getInstance(getApplicationContext()).apply_msg_num);
            num.setVisibility(View.VISIBLE);
        } else {
            num.setVisibility(View.GONE);
        }
    }


    private void initLeftPopupView(){
        leftMenuView = View.inflate(applicationContext, R.layout.v_popup_invite_menu, null);
        // Wrap-content size with focusable set to false.
        leftMenuPopup  = new PopupWindow(leftMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // chose_new_button launches AddFriendsActivity with identity "2", chose_hot_button with
        // identity "1".
        View inviteParent = leftMenuView.findViewById(R.id.chose_new_button);
        View inviteTeacher = leftMenuView.findViewById(R.id.chose_hot_button);
        inviteParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is dismissed before starting the next activity, so it is closed on
                // return.
                leftMenuPopup.dismiss();
                Intent intent = new Intent(getApplicationContext(), AddFriendsActivity.class);
                intent.putExtra("identity","2");
                startActivity(intent);
            }
        });
        inviteTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftMenuPopup.dismiss();
                Intent intent = new Intent(getApplicationContext(), AddFriendsActivity.class);
                intent.putExtra("identity","1");
                startActivity(intent);
            }
        });
    }

    @Override
    public void free() {
        handler.removeCallbacksAndMessages(null);
    }

    protected void onResume() {
        super.onResume();
        // Leaving and returning always exits delete mode and restores the white tab background,
        // then rebuilds the list and the application badge.
        state = STATE_NORMAL;
        findViewById(R.id.user_delete_container).setBackgroundResource(R.color.white);
        refreshUI();
        refreshNum();

        // Paired with popActivity in onPause, so the helper only holds this activity while it is
        // resumed.
        MyHXSDKHelper sdkHelper = (MyHXSDKHelper) MyHXSDKHelper.getInstance();
        sdkHelper.pushActivity(this);

        // Listens for new messages, delivery acks and read acks only while resumed; onPause
        // unregisters.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventDeliveryAck, EMNotifierEvent.Event.EventReadAck});

    }

    @Override
    protected void onPause() {
        super.onPause();

        EMChatManager.getInstance().unregisterEventListener(this);

        MyHXSDKHelper sdkHelper = (MyHXSDKHelper) MyHXSDKHelper.getInstance();
        sdkHelper.popActivity(this);
    }
    Handler handler = new Handler();

    /**
     * runOnUiThread runs the refresh immediately on the UI thread or posts it there otherwise, so
     * onEvent can call this from a non-UI thread; the null check covers calls before the fragment
     * exists.
     */
    private void refreshUI() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (contactListFragment != null) {
                    contactListFragment.refresh(state);
                }
            }
        });

    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        // Each handled event ends in refreshUI with the current mode, so the list keeps showing
        // delete mode if it was active.
        switch (event.getEvent()) {
            case EventNewMessage: // 普通消息
            {
                EMMessage message = (EMMessage) event.getData();

                // Group messages skip the per-sender bookkeeping; only one-to-one senders are
                // passed to ContactUserManager.newMessage.
                if (message.getChatType() != EMMessage.ChatType.GroupChat) {
                    String username = message.getFrom();
                    // 好友资料管理器
                    ContactUserManager userManager = ContactUserManager.getInstance(applicationContext);
                    userManager.newMessage(username);
                }
                // 刷新联系列表
                refreshUI();
                // 声音和震动提示有新消息
                HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
                // falls through
            }
            // Reached directly or by fall-through from a new message, so a new message refreshes
            // the list a second time here.
            case EventDeliveryAck: // 发送
            {
                EMMessage data = (EMMessage) event.getData();
                // 刷新联系列表
                refreshUI();
                break;
            }
            case EventReadAck: // 已读
            {
                EMMessage data = (EMMessage) event.getData();
                // 刷新联系列表
                refreshUI();

                break;
            }
            // Refreshes the list like the other cases but is not among the event types registered
            // in onResume.
            case EventOfflineMessage: {
                refreshUI();

                break;
            }
            default:
                break;

        }

    }

}
