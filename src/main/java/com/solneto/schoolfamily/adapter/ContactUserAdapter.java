/*
 * Binds ContactBean rows to the contact item layout. getView loads the avatar through the
 * activity's image holder, sets the nick, and shows the unread count of the chat conversation
 * keyed by the bean's id. The state set by setState decides whether member rows offer a delete
 * button. After a confirm dialog, delete calls WebAPI.deleteUser for the logged-in user's class.
 * The callbacks post to the handler, and a success there removes the bean from userList and
 * redraws. setUserList and setState only replace fields, so the list redraws only after a
 * notifyDataSetChanged.
 */
package com.solneto.schoolfamily.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.solneto.schoolfamily.BaseActivity;
import com.solneto.schoolfamily.R;
import com.solneto.schoolfamily.WebAPI;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ContactBean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Rows of the contact list: avatar, nick and the unread count of the chat conversation. Row 0 is
 * the class group chat (type 2). In the delete state (2) member rows show a delete button that
 * removes the member from the class.
 */
public class ContactUserAdapter extends BaseAdapter {
    /**
     * The delete state is matched by value: setState(2) turns it on, and any other value leaves
     * rows in the normal layout.
     */
    private static final int STATE_DELETE = 2;

    /**
     * An activity of the app: its image holder loads the avatars and it hosts the dialogs.
     */
    private BaseActivity activity;
    /**
     * Kept by reference, so delete's remove also changes the list the caller passed in.
     */
    private ArrayList<ContactBean> userList;
    private int state = 1;
    /**
     * Built on the thread that constructs the adapter; both deleteUser callbacks post here so
     * userList and the dialogs change on that thread.
     */
    private Handler handler = new Handler();

    public ContactUserAdapter(Context context, ArrayList<ContactBean> userList) {
        // The cast needs a BaseActivity; any other Context throws ClassCastException here.
        this.activity = (BaseActivity) context;
        this.userList = userList;
    }

    public void setUserList(ArrayList<ContactBean> userList) {
        this.userList = userList;
    }

    /**
     * 1 normal, 2 delete.
     */
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.v_contact_user_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.user_item_image);
            holder.name = (TextView) convertView.findViewById(R.id.user_item_name);
            holder.msg = (TextView) convertView.findViewById(R.id.user_item_msg);
            holder.delete = convertView.findViewById(R.id.user_item_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ContactBean bean = userList.get(position);
        // Type 2 marks the group row; every other type is treated as a member with an avatar URL.
        if (bean.type == 2) {
            // The group has no picture of its own: the default stays.
            activity.imageViewHolder.request(holder.image, R.drawable.default_group_photo, "");
        } else {
            activity.imageViewHolder.request(holder.image, R.drawable.default_user_photo, bean.avatar);
        }
        holder.name.setText(bean.nick);

        // The group row's id is the group id, so this is the group conversation there.
        int unread = EMChatManager.getInstance().getConversation(bean.id).getUnreadMsgCount();
        // A count of zero hides the badge, so a recycled row never keeps another contact's number.
        if (unread > 0) {
            holder.msg.setText(String.valueOf(unread));
            holder.msg.setVisibility(View.VISIBLE);
        } else {
            holder.msg.setVisibility(View.GONE);
        }

        // The group row never gets a delete button, even in the delete state.
        if (state == STATE_DELETE && bean.type != 2) {
            holder.delete.setVisibility(View.VISIBLE);
            // The listener is set on every bind and captures this position's bean, so a recycled
            // row deletes the member it now shows.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Common.showAlertDialog(activity, "", "你确定要删除" + bean.nick + "吗", "确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    delete(bean);
                                }
                            }, "取消", null, true);
                }
            });
        } else {
            // Hidden explicitly: a recycled row may still show it.
            holder.delete.setVisibility(View.GONE);
            holder.delete.setOnClickListener(null);
        }
        return convertView;
    }

    private void delete(final ContactBean bean) {
        Common.showProgress(activity, "", "正在删除", false);
        // Removes the member from the logged-in user's class, identified by UserInfo's class_id,
        // not from the contacts alone.
        WebAPI.deleteUser(activity, UserInfo.getInstance(activity).class_id, bean.id).startTrans(
                new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {

                    @Override
                    public void onResult(Bean result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Common.dismissProgress();
                                // ArrayList.remove finds this same instance through equals, so the
                                // row vanishes without reloading the list.
                                userList.remove(bean);
                                notifyDataSetChanged();
                                activity.showMessage("删除成功");
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Common.dismissProgress();
                                // A server error shows the server's own message; a network error
                                // shows the shared IOExceptionPoint text; anything else shows a
                                // generic retry text.
                                if (e instanceof WebAPIException) {
                                    activity.showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    activity.showMessage(R.string.IOExceptionPoint);
                                } else {
                                    activity.showMessage("删除失败，请稍后重试。");
                                }
                            }
                        });
                    }
                });
    }

    private class ViewHolder {
        private ImageView image;
        private TextView name;
        private TextView msg;
        private View delete;
    }
}
