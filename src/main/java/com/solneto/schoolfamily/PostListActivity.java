/*
 * Shows the paged history of posts for the bean passed in the "post_bean" extra, loading one page
 * at a time into a ListView whose footer serves as loading spinner, load-more button and error
 * message. request fetches the page at startPosition, drops entries with blank content and appends
 * the rest to postBeans. delete blanks a post on the server and removes it locally, and
 * onActivityResult resets and reloads after the detail screen reports success. Network callbacks
 * hand their work to handler so list and footer changes run on the main thread, and teachers also
 * get add, edit and delete controls.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.PostBean;
import com.solneto.schoolfamily.bean.PostList;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.view.NetWorkView;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 显示公告列表
 */
public class PostListActivity extends BaseActivity {

    /**
     * Rows currently shown, in server order; the adapter reads this list directly, and request,
     * delete and onActivityResult are its only writers.
     */
    private ArrayList<PostBean> postBeans = new ArrayList<>();

    /**
     * The bean received as "post_bean": its name titles the screen, its id selects the posts
     * getOldPosts returns, and it is sent along when adding. It must be present, since initUI and
     * request read it without a null check.
     */
    private PostBean postBean;

    private BaseAdapter adapter;

    private NetWorkView footer;
    private ListView listView;

    /**
     * Server offset of the next page: it rises by a full page after each successful load, falls by
     * one per delete and returns to 0 on reload.
     */
    private int startPosition = 0;

    /**
     * Created with the activity on the main thread, so runnables posted here from network
     * callbacks update views on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_post_list);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("post_bean")) {
            postBean = (PostBean) bundle.getSerializable("post_bean");
        }
        initUI();
        // initUI must run first, because request uses the footer that initUI creates.
        request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops runnables still queued from network callbacks, so none touches views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void initUI() {
        TitleBar topBar = (TitleBar) findViewById(R.id.title_bar);

        TextView returnBtn = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        topBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topBar.addLeftView(returnBtn);

        TextView titleView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        titleView.setText(postBean.name);
        topBar.addLeftView(titleView);

        // Only teachers get the add button; others see the list alone.
        if (UserInfo.getInstance(applicationContext).isTeacher()) {
            TextView addButton = (TextView) View.inflate(applicationContext, R.layout.v_title_right_btn, null);
            addButton.setText("添加公告");
            addButton.setPadding(10, 5, 10, 5);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the content of the shared postBean before sending it, so the detail
                    // screen opens with empty text, and the same object is reused for later adds.
                    postBean.content = "";
                    Intent intent = new Intent(getApplicationContext(), PostDetailActivity.class);
                    intent.putExtra("state", PostDetailActivity.STATE_EDIT);
                    intent.putExtra("post_bean", postBean);
                    intent.putExtra("type", 1);
                    // Request code 1001 is shared by add, edit and view; onActivityResult reloads
                    // the list when any of them returns RESULT_OK.
                    startActivityForResult(intent, 1001);
                }
            });
            topBar.addRightView(addButton);
        }


        footer = (NetWorkView) View.inflate(applicationContext, R.layout.v_net_work_view, null);
        footer.showProgress();
        // Tapping the footer, as a load-more prompt or after an error, repeats request at the
        // current startPosition.
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            @Override
            public void onClick(View v) {
                request();
            }
        });
        listView = (ListView) findViewById(R.id.post_list);

        // The footer is added before setAdapter, which older Android versions require.
        listView.addFooterView(footer);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return postBeans.size();
            }

            @Override
            public Object getItem(int position) {
                // getView reads postBeans directly, so item and id lookups are not used.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Rows are recycled: a new row is inflated once and its child views cached in a
                // ViewHolder tag, while a reused row just fetches that holder.
                if (convertView == null) {
                    convertView = View.inflate(applicationContext, R.layout.v_post_item, null);
                    holder = new ViewHolder();
                    holder.content = (TextView) convertView.findViewById(R.id.post_item_content);
                    holder.date = (TextView) convertView.findViewById(R.id.post_item_date);
                    holder.edit = (TextView) convertView.findViewById(R.id.post_item_edit);
                    holder.delete = (TextView) convertView.findViewById(R.id.post_item_delete);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final PostBean bean = postBeans.get(position);
                holder.content.setText(bean.content);
                holder.date.setText(Common.getDateString(bean.date));

                // Visibility is set on every bind, in both branches, because a recycled row keeps
                // whatever state it last had.
                if (UserInfo.getInstance(applicationContext).isTeacher()) {
                    holder.edit.setVisibility(View.VISIBLE);
                    holder.delete.setVisibility(View.VISIBLE);
                } else {
                    holder.edit.setVisibility(View.GONE);
                    holder.delete.setVisibility(View.GONE);
                }
                // Listeners are replaced on every bind so a recycled row acts on its current bean,
                // not the one it showed before.
                holder.edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), PostDetailActivity.class);
                        intent.putExtra("state", PostDetailActivity.STATE_EDIT);
                        intent.putExtra("post_bean", bean);
                        intent.putExtra("type", 2);
                        startActivityForResult(intent, 1001);
                    }
                });
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete(bean);
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the row itself opens the post read-only with STATE_SCAN instead
                        // of for editing.
                        Intent intent = new Intent(getApplicationContext(), PostDetailActivity.class);
                        intent.putExtra("state", PostDetailActivity.STATE_SCAN);
                        intent.putExtra("post_bean", bean);
                        intent.putExtra("type", 2);
                        startActivityForResult(intent, 1001);
                    }
                });
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    private void request() {
        footer.showProgress();
        // Asks for Keys.PAGE_SIZE posts from startPosition, filtered by the user's class_id and
        // postBean.id.
        WebAPI.getOldPosts(applicationContext, UserInfo.getInstance(applicationContext).class_id, postBean.id, Keys.PAGE_SIZE,
                startPosition)

                .startTrans(new NetProtocol.OnJsonProtocolResult(PostList.class) {
                    @Override
                    public void onResult(final Bean result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                PostList postList = (PostList) result;
                                // Posts whose trimmed content is empty are left out; delete blanks
                                // a post's content on the server, so deleted entries that come
                                // back this way stay hidden.
                                ArrayList<PostBean> blankPosts = new ArrayList<>();
                                for (int i = 0; i < postList.post_list.size(); i++) {
                                    PostBean bean = postList.post_list.get(i);
                                    if (Tools.isEmptyString(bean.content.trim())) {
                                        blankPosts.add(bean);
                                    }
                                }
                                postList.post_list.removeAll(blankPosts);
                                postBeans.addAll(postList.post_list);
                                // The end-of-list test counts the page before filtering. With a
                                // page size of 10, a page of 7 posts with 2 blank adds 5 rows, and
                                // 5 + 2 = 7 < 10 removes the footer; a full page of 10 keeps it as
                                // a load-more prompt even if every entry was blank.
                                if (postList.post_list.size() + blankPosts.size() < Keys.PAGE_SIZE) {
                                    listView.removeFooterView(footer);
                                } else {
                                    footer.showMoreItem();
                                }
                                adapter.notifyDataSetChanged();
                                // Advances by a full page however many rows were kept, because the
                                // server offset counts blank entries too.
                                startPosition += Keys.PAGE_SIZE;
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failure on the first page leaves the footer showing a message
                                // chosen by exception type; on a later page the footer is just
                                // removed and the loaded rows stay.
                                if (startPosition == 0) {
                                    if (e instanceof WebAPIException) {
                                        footer.showNoData("没有找到历史公告");
                                    } else if (e instanceof IOException) {
                                        footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                                    } else {
                                        footer.showNoData(getResources().getString(R.string.no_data_point));
                                    }
                                } else {
                                    listView.removeFooterView(footer);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    private void delete(final PostBean bean) {
        // A progress dialog covers the screen until either callback dismisses it.
        Common.showProgress(activityContext, "", "正在删除，请稍候", false);
        // Deletion is sent as an edit that sets this post's content to the empty string, which is
        // the kind of entry request filters out.
        WebAPI.editPostContent(applicationContext, UserInfo.getInstance(
                applicationContext).class_id, bean.id, "", 0)
                .startTrans(new NetProtocol.OnJsonProtocolResult(
                        SimpleBean.class) {
                    @Override
                    public void onResult(Bean result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // If the activity is closing, the local list is left alone; the
                                // server change has already been made.
                                if (isFinishing()) {
                                    return;
                                }
                                // The row is removed locally instead of reloading the list.
                                postBeans.remove(bean);
                                // The next page starts one entry earlier on the server's list.
                                startPosition--;
                                adapter.notifyDataSetChanged();
                                Common.dismissProgress();
                                showMessage("删除成功");
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the progress dialog closes and the list is left
                                // unchanged.
                                Common.dismissProgress();
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("删除失败，请稍后重试。");
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any add, edit or view that returns RESULT_OK reloads from offset 0, since the local rows
        // may no longer match the server.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            startPosition = 0;
            postBeans.clear();
            // request removes the footer at the end of the list, so it is put back before
            // reloading; the count check stops it from being added twice.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footer);
            }
            adapter.notifyDataSetChanged();
            request();
        }
    }

    /**
     * Caches the four child views of one v_post_item row and is stored as that row's tag.
     */
    private class ViewHolder {
        private TextView content;
        private TextView date;
        private TextView edit;
        private TextView delete;
    }

}
