/*
 * Shows the class contact list, loaded once from the server and kept in the shared
 * ContactUserManager. onActivityCreated binds a ContactUserAdapter to the manager's current
 * contacts and calls request, which fetches contacts through WebAPI.getUserContacts while a
 * progress dialog shows. The result is posted to handler, sorted by last chat time from the chat
 * SDK's conversations, given a group-chat entry at the top, stored in the manager and displayed. A
 * failed request shows a message and finishes the hosting activity. refresh lets other code redraw
 * from the manager with a new adapter state.
 */
package com.solneto.schoolfamily.widget;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.solneto.schoolfamily.R;
import com.solneto.schoolfamily.WebAPI;
import com.solneto.schoolfamily.adapter.ContactUserAdapter;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ContactBean;
import com.solneto.schoolfamily.bean.ContactList;
import com.solneto.schoolfamily.user.ContactUserManager;
import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 联系人列表
 * 
 */
public class ContactlistFragment extends BaseFragment {
    private ListView listView;
    private Sidebar sidebar;
    private ContactUserAdapter adapter;
    private ContactUserManager contactUserManager;
    /**
     * Runs posted network results on the thread that created the fragment; its queue is cleared in
     * both onDestroy and onDetach.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_contact_user_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        contactUserManager = ContactUserManager.getInstance(getActivity().getApplicationContext());

        listView = (ListView) getView().findViewById(R.id.list);
        sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
        sidebar.setVisibility(View.GONE);
        sidebar.setListView(listView);
        
        // Shows whatever the manager already holds until request replaces it.
        adapter = new ContactUserAdapter(getActivity(), contactUserManager.getContacts());
        listView.setAdapter(adapter);

        request();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    /**
     * refresh ui
     */
    public void refresh(final int state) {
        // When the fragment is detached, getActivity() returns null; the resulting exception is
        // caught and printed, so the refresh is skipped.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rereads the manager's list on each refresh, because setContacts after a
                    // request may have replaced it.
                    adapter.setUserList(contactUserManager.getContacts());
                    adapter.setState(state);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 请求好友列表
     *
     */
    private void request() {
        Common.showProgress(getActivity(), "", "正在获取，请稍候", false);
        WebAPI.getUserContacts(getActivity(), UserInfo.getInstance(getActivity()).class_id).startTrans(
            new NetProtocol.OnJsonProtocolResult(ContactList.class) {

                @Override
                public void onResult(final Bean result) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The progress dialog is dismissed on this early return too, so it
                            // does not stay up while the host finishes.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                Common.dismissProgress();
                                return;
                            }
                            ContactList contactList = (ContactList) result;
                            // Sorting happens before the group entry is added, so that entry ends
                            // up first whatever the message times are.
                            sortByLastChatTime(contactList.contact_list);
                            //添加bean到第一项
                            ContactBean bean = new ContactBean();
                            // The entry's id is the user's im_group value rather than a contact
                            // id.
                            bean.id = UserInfo.getInstance(getActivity()).im_group;
                            bean.nick = "群聊";
                            bean.type = 2;
                            contactList.contact_list.add(0, bean);
                            
                            contactUserManager.setContacts(contactList.contact_list);
                            adapter.setUserList(contactUserManager.getContacts());
                            adapter.notifyDataSetChanged();
                            Common.dismissProgress();
                        }
                    });
                }

                @Override
                public void onException(final Exception e) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Dismissed before the detachment check, so the dialog closes in every
                            // case.
                            Common.dismissProgress();
                            if (getActivity() == null) {
                                return;
                            }
                            if(e instanceof WebAPIException) {
                                showMessage(e.getMessage());
                            }
                            else if(e instanceof IOException) {
                                showMessage(R.string.IOExceptionPoint);
                            }
                            else {
                                showMessage("获取失败，请稍后重试。");
                            }
                            // Any failure closes the hosting activity after the message is shown.
                            getActivity().finish();
                        }
                    });
                }
            });
    }

    /**
     * 按照对话时间排序
     * 
     * @param list
     */
    private void sortByLastChatTime(List<ContactBean> list) {
        // Each contact takes the time of the last message in its chat conversation; a contact with
        // no message keeps its existing time value.
        for (int i = 0; i < list.size(); i++) {
            ContactBean contact = list.get(i);
            EMConversation conversation = EMChatManager.getInstance().getConversation(contact.id);
            EMMessage message = conversation.getLastMessage();
            if (message != null) {
                contact.setLastMessageTime(message.getMsgTime());
            }
        }

        // Orders by last message time, latest first. For times 300 and 500, the comparator returns
        // 1 when the second contact is later, which puts 500 before 300. Equal times compare as 0,
        // and Collections.sort is stable, so ties keep the server's order.
        Collections.sort(list, new Comparator<ContactBean>() {
            @Override
            public int compare(ContactBean con1, ContactBean con2) {
                if (con2.getLastMessageTime() == con1.getLastMessageTime()) {
                    return 0;
                }
                else if (con2.getLastMessageTime() > con1.getLastMessageTime()) {
                    return 1;
                }
                else {
                    return -1;
                }

            }
        });
    }
}
