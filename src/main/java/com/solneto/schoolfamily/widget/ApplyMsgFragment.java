/*
 * Shows a paged list of class-join requests for the current user's class and lets the user open a
 * pending one to handle it. onViewCreated builds a footer and an inline adapter over applyMsgs,
 * then calls request, which fetches one page at startPosition through WebAPI.getApplyMsg. Results
 * are posted to handler and appended to applyMsgs, and the footer switches between progress,
 * load-more, a no-data message or removal. Tapping a pending row starts ApplyOperateActivity for a
 * result, and an OK result reloads from offset 0 through request(true). onDestroy clears handler's
 * pending runnables so posted results stop running.
 */
package com.solneto.schoolfamily.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.ApplyOperateActivity;
import com.solneto.schoolfamily.R;
import com.solneto.schoolfamily.WebAPI;
import com.solneto.schoolfamily.bean.ApplyMsgBean;
import com.solneto.schoolfamily.bean.ApplyMsgList;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.view.NetWorkView;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

public class ApplyMsgFragment extends BaseFragment {

    private ListView listView;
    private BaseAdapter adapter;
    private NetWorkView footer;

    /**
     * Offset sent to the server for the next page. It grows by Keys.PAGE_SIZE after every
     * successful page and goes back to 0 only through request(true); with a page size of 20, two
     * loaded pages leave it at 40.
     */
    private int startPosition = 0;

    /**
     * Backing data for the adapter: rows are appended page by page and cleared only when a reset
     * request succeeds.
     */
    public ArrayList<ApplyMsgBean> applyMsgs = new ArrayList<ApplyMsgBean>();
    /**
     * Created on the thread that constructs the fragment, so network callbacks posted through it
     * run on that thread and can touch views.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_apply_msg_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops result runnables that are still queued, so they never run against a destroyed
        // fragment.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The footer serves as progress indicator, load-more button and empty or error message;
        // clicking it asks for the next page from the current startPosition.
        footer = (NetWorkView) View.inflate(getActivity(), R.layout.v_net_work_view, null);
        footer.showProgress();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View view) {
                request(false);
            }
        });

        listView = (ListView) getView().findViewById(R.id.list);
        // Added before setAdapter, the order older ListView versions require for footers.
        listView.addFooterView(footer);
        adapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                // Rows are recycled: a new row caches its four TextViews in a ViewHolder stored as
                // its tag, and a reused row reads them back.
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.v_apply_msg_item, null);
                    holder = new ViewHolder();
                    holder.content = (TextView) convertView.findViewById(R.id.apply_msg_item_content);
                    holder.date = (TextView) convertView.findViewById(R.id.apply_msg_item_date);
                    holder.msg = (TextView) convertView.findViewById(R.id.apply_msg_item_msg);
                    holder.state = (TextView) convertView.findViewById(R.id.apply_msg_item_state);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final ApplyMsgBean bean = applyMsgs.get(position);
                holder.date.setText(Common.getDateString(bean.date));
                holder.msg.setText(bean.msg);
                // States 1 and 2 show a fixed status label and clear the click listener, because a
                // recycled row may still carry a listener from a pending request; any other state
                // hides the label and makes the row open the request.
                if (bean.state == 1) {
                    holder.state.setText("已批准");
                    holder.state.setVisibility(View.VISIBLE);
                    convertView.setOnClickListener(null);
                }
                else if (bean.state == 2) {
                    holder.state.setText("已拒绝");
                    holder.state.setVisibility(View.VISIBLE);
                    convertView.setOnClickListener(null);
                }
                else {
                    holder.state.setVisibility(View.GONE);
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // bean is the final value captured for this position, so the listener
                            // opens the row it was bound with; the result comes back in
                            // onActivityResult under Keys.CODE_ACTION_EDIT.
                            Intent intent = new Intent(getActivity(), ApplyOperateActivity.class);
                            intent.putExtra("apply_msg_bean", bean);
                            startActivityForResult(intent, Keys.CODE_ACTION_EDIT);
                        }
                    });
                }
                String identity;
                // identity_id must be non-null. One ending in 1, such as "11", picks the first
                // identity phrase, and any other, such as "12", picks the second.
                if (bean.identity_id.endsWith("1")) {
                    identity = "老师身份";
                }
                else {
                    identity = "家长身份";
                }
                // The content line is the nick, then the user id in parentheses, then the fixed
                // phrase around the chosen identity.
                String text = bean.user_nick + "(" + bean.user_id + ")申请以";
                holder.content.setText(text + identity + "加入班级");
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return applyMsgs.size();
            }
        };
        listView.setAdapter(adapter);

        request(false);
    }

    private void request(final boolean reset) {
        // A footer removed at the end of the list or after an error is put back, so progress shows
        // for this request.
        if(listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer);
        }
        // Only the offset is reset here; the old rows stay on screen until the reset result
        // arrives and clears applyMsgs.
        if(reset) {
            startPosition = 0;
        }
        footer.showProgress();
        WebAPI.getApplyMsg(getActivity(), UserInfo.getInstance(getActivity()).class_id,
            Keys.PAGE_SIZE, startPosition).startTrans(new NetProtocol.OnJsonProtocolResult(ApplyMsgList.class) {

            @Override
            public void onResult(final Bean result) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Results that arrive after the activity starts finishing, or once the
                        // fragment is detached from it, are dropped.
                        if(getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        ApplyMsgList list = (ApplyMsgList) result;
                        if(reset) {
                            applyMsgs.clear();
                        }
                        applyMsgs.addAll(list.apply_msg_list);
                        // A page shorter than Keys.PAGE_SIZE means nothing follows, so the footer
                        // goes. A full page keeps it as "load more"; if exactly Keys.PAGE_SIZE
                        // remained, the next request returns 0 items and removes it then.
                        if(list.apply_msg_list.size() < Keys.PAGE_SIZE) {
                            listView.removeFooterView(footer);
                        }
                        else {
                            footer.showMoreItem();
                        }
                        // Advances by the full page size even after a short page, but by then the
                        // footer is gone, so no further page is fetched from this offset unless
                        // request runs again.
                        startPosition += Keys.PAGE_SIZE;
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Unlike onResult, only a detached fragment is skipped here.
                        if(getActivity() == null) {
                            return;
                        }
                        // With nothing loaded yet, the footer stays and shows a message chosen by
                        // exception type. After earlier pages the footer is simply removed, and
                        // the loaded rows stay.
                        if(startPosition==0) {
                            if(e instanceof WebAPIException) {
                                footer.showNoData("没有验证信息");
                            }
                            else if(e instanceof IOException) {
                                footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                            }
                            else {
                                footer.showNoData(getResources().getString(R.string.no_data_point));
                            }
                        }
                        else {
                            listView.removeFooterView(footer);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Cached child views of one request row, stored as that row's tag.
     */
    private class ViewHolder {
        private TextView content;
        private TextView date;
        private TextView msg;
        private TextView state;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keys.CODE_ACTION_EDIT is the request code used when opening ApplyOperateActivity. On
        // RESULT_OK the list reloads from offset 0, since the handled request's state changed.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Keys.CODE_ACTION_EDIT:
                    request(true);
                    break;
            }
        }
    }
}
