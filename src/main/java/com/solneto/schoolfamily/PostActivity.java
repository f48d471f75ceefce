/*
 * Shows the posts of the user's class in a grid and, for teachers, lets them add, rename and
 * delete posts. request, addPost, deletePost and editPost each show a progress dialog, call the
 * server, and post the outcome through the shared handler; there they change postBeans and refresh
 * the adapter. Three tab-driven states decide which per-item button getView draws. Renaming runs
 * in steps: the edit button stores currentBean and opens AddNewActivity, then onActivityResult
 * passes the returned name to editPost. Tapping an item clears its unread count and opens
 * PostListActivity with that post.
 */
package com.solneto.schoolfamily;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.PostBean;
import com.solneto.schoolfamily.bean.PostList;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.common.SystemSetting;
import com.solneto.schoolfamily.user.SubjectManager;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TabBar;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;

public class PostActivity extends BaseActivity {
    private MyAdapter adapter;
    private GridView gridView;
    private TabBar tabBar;

    /**
     * Only one mode is active at a time: STATE_SCAN hides every item's operate button, while
     * STATE_EDIT and STATE_DELETE show an edit or delete button on each item except the first.
     */
    private final int STATE_SCAN = 1;
    private final int STATE_EDIT = 2;
    private final int STATE_DELETE = 3;
    private int state = STATE_SCAN;

    /**
     * These three arrays are read by tab position: 0 is delete, 1 is add and 2 is edit. getCount
     * returns tabIconId.length, so the other arrays need at least as many entries (three).
     */
    private int[] tabIconId = new int[]{R.drawable.tab_delete_n, R.drawable.tab_add_n,
            R.drawable.tab_edit_n};
    private int[] tabFocusIconId = new int[]{R.drawable.tab_delete_f,
            R.drawable.tab_add_f, R.drawable.tab_edit_f};
    private String[] tabNames = new String[]{"删除科目", "新建科目", "修改科目"};

    /**
     * Backs the grid adapter. It is changed only inside runnables posted to handler, so list edits
     * and adapter refreshes run on the same thread.
     */
    private ArrayList<PostBean> postBeans = new ArrayList<PostBean>();

    /**
     * The handler is created with the activity, so its runnables run on the main thread. That lets
     * the network callbacks below touch views and postBeans.
     */
    private Handler handler = new Handler();

    /**
     * Set when an item's edit button is tapped and read in onActivityResult to know which post
     * gets the returned name.
     */
    private PostBean currentBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_post);
        if (savedInstanceState != null) {
            currentBean = (PostBean) savedInstanceState.getSerializable("current_bean");
        }
        // Every creation, including a rebuild after rotation, zeroes the stored post_num counter
        // and persists it at once.
        UserInfo.getInstance(getApplicationContext()).post_num = 0;
        UserInfo.getInstance(getApplicationContext()).save();
        initUI();
        // Each new instance starts with an empty postBeans, so the addAll in request does not
        // duplicate items after a rebuild.
        request();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The board being renamed, for the name that comes back after the screen is rebuilt.
        outState.putSerializable("current_bean", currentBean);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops runnables still queued on handler so they do not run against a destroyed screen.
        // Callbacks that arrive later are guarded by isFinishing.
        handler.removeCallbacksAndMessages(null);
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(applicationContext,
                R.layout.v_title_text_back, null);
        titleBar.setLeftListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PostActivity.this.finish();
            }
        });
        titleBar.addLeftView(backView);

        TextView leftView = (TextView) View.inflate(applicationContext,
                R.layout.v_title_text, null);
        leftView.setText(UserInfo.getInstance(applicationContext).class_name);
        titleBar.addLeftView(leftView);

        TextView rightView = (TextView) View.inflate(applicationContext,
                R.layout.v_title_right_btn, null);
        rightView.setBackgroundResource(R.drawable.btn_setting);
        titleBar.addRightView(rightView);
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(applicationContext,
                        SettingMsgActivity.class);
                intent.putExtra("type", SettingMsgActivity.TYPE_POST);
                startActivity(intent);
            }
        });

        gridView = (GridView) findViewById(R.id.post_grid);
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);

        tabBar = (TabBar) findViewById(R.id.tab_bar);
        // Non-teachers get no tab bar, so state never leaves STATE_SCAN and no operate buttons
        // appear for them.
        if (UserInfo.getInstance(applicationContext).isTeacher()) {
            tabBar.setVisibility(View.VISIBLE);
            tabBar.setAdapter(new TabBar.TabBarAdapter() {

                @Override
                public void onItemClick(int position) {
                    switch (position) {
                        case 0:
                            // 切换删除科目状态
                            if (state != STATE_DELETE) {
                                state = STATE_DELETE;
                                tabBar.setItemFocus(0, true);
                                tabBar.setItemFocus(2, false);
                            } else {
                                state = STATE_SCAN;
                                tabBar.setItemFocus(0, false);
                            }
                            // Redraws every item so getView shows or hides the operate buttons for
                            // the new state.
                            adapter.notifyDataSetChanged();
                            break;
                        case 1:
                            // 添加新科目
                            Intent intent = new Intent(getApplicationContext(),
                                    AddNewActivity.class);
                            intent.putExtra("type", 1);
                            // Request code CODE_ACTION_ADD is handled in onActivityResult, which
                            // creates a post from the returned name.
                            startActivityForResult(intent, Keys.CODE_ACTION_ADD);
                            break;
                        case 2:
                            // 切换修改科目状态
                            if (state != STATE_EDIT) {
                                state = STATE_EDIT;
                                tabBar.setItemFocus(2, true);
                                tabBar.setItemFocus(0, false);
                            } else {
                                state = STATE_SCAN;
                                tabBar.setItemFocus(2, false);
                            }
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }

                @Override
                public String getItemName(int position) {
                    return tabNames[position];
                }

                @Override
                public int getItemIconId(int position) {
                    return tabIconId[position];
                }

                @Override
                public int getCount() {
                    return tabIconId.length;
                }

                @Override
                public int getItemFocusIconId(int position) {
                    return tabFocusIconId[position];
                }
            });
        } else {
            tabBar.setVisibility(View.GONE);
        }
    }

    private void request() {
        // The dialog cannot be cancelled by the user. Both callbacks dismiss it.
        Common.showProgress(activityContext, "", "正在获取，请稍候", false);
        WebAPI.getPosts(applicationContext,
                UserInfo.getInstance(applicationContext).class_id)
                .startTrans(new NetProtocol.OnJsonProtocolResult(PostList.class) {

                    @Override
                    public void onResult(final Bean result) {
                        // The list change and adapter refresh are posted to handler rather than
                        // done in the callback itself.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // If the activity is finishing, the loaded posts are discarded.
                                if (!isFinishing()) {
                                    PostList postList = (PostList) result;
                                    postBeans.addAll(postList.post_list);
                                    Common.dismissProgress();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Common.dismissProgress();
                                // WebAPIException shows the server's own message, IOException
                                // shows a string resource, and any other exception shows a generic
                                // failure text. The other three requests repeat this choice.
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("获取失败，请稍后重试。");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Creates a post by calling editPost with an empty id and the new name. The server's returned
     * PostBean is appended at the end of the grid.
     */
    private void addPost(final String name) {
        Common.showProgress(activityContext, "", "正在创建，请稍候", false);
        WebAPI.editPost(applicationContext,
                UserInfo.getInstance(applicationContext).class_id, "", name)
                .startTrans(new NetProtocol.OnJsonProtocolResult(PostBean.class) {

                    @Override
                    public void onResult(final Bean result) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    PostBean postBean = (PostBean) result;
                                    postBeans.add(postBean);
                                    Common.dismissProgress();
                                    adapter.notifyDataSetChanged();
                                    showMessage("创建成功");
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Common.dismissProgress();
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("创建失败，请稍后重试。");
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Deletes by calling editPost with the post's id and an empty name. Only success or failure
     * matters, since the SimpleBean result is not read.
     */
    private void deletePost(final PostBean postBean) {
        Common.showProgress(activityContext, "", "正在删除，请稍候", false);
        WebAPI.editPost(applicationContext,
                UserInfo.getInstance(applicationContext).class_id,
                postBean.id, "").startTrans(
                new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {

                    @Override
                    public void onResult(final Bean result) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    // Removes the object taken from the tapped item's tag, so the
                                    // grid drops that post only after the server confirms.
                                    postBeans.remove(postBean);
                                    Common.dismissProgress();
                                    adapter.notifyDataSetChanged();
                                    showMessage("删除成功");
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception e) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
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

    /**
     * Renames by sending the post's id with a non-empty name. The grid is refreshed only once the
     * reply arrives.
     */
    private void editPost(final PostBean bean, String name) {
        Common.showProgress(activityContext, "", "正在修改，请稍候", false);
        WebAPI.editPost(applicationContext,
                UserInfo.getInstance(applicationContext).class_id, bean.id,
                name).startTrans(new NetProtocol.OnJsonProtocolResult(PostBean.class) {

            @Override
            public void onResult(final Bean result) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            PostBean postBean = (PostBean) result;
                            // The bean may be a copy kept across a rebuild of the screen, so it is
                            // found by id. On success it is swapped for the server's copy at the
                            // same position.
                            for (int i = 0; i < postBeans.size(); i++) {
                                // If no element has this id, for example after the list changed,
                                // nothing is replaced, but the success message still shows.
                                if (postBeans.get(i).id.equals(bean.id)) {
                                    postBeans.set(i, postBean);
                                }
                            }
                            Common.dismissProgress();
                            adapter.notifyDataSetChanged();
                            showMessage("修改成功");
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Common.dismissProgress();
                        if (e instanceof WebAPIException) {
                            showMessage(e.getMessage());
                        } else if (e instanceof IOException) {
                            showMessage(R.string.IOExceptionPoint);
                        } else {
                            showMessage("修改失败，请稍后重试。");
                        }
                    }
                });
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled AddNewActivity leaves the list as it is, and data is not read.
        if (resultCode != RESULT_OK) {
            return;
        }
        // CODE_ACTION_ADD comes from the add tab and CODE_ACTION_EDIT from an item's edit button.
        // Both screens return the name under "add_new_key".
        if (requestCode == Keys.CODE_ACTION_ADD) {
            // 添加新的科目
            String name = data.getStringExtra("add_new_key");
            addPost(name);
        } else if (requestCode == Keys.CODE_ACTION_EDIT) {
            String name = data.getStringExtra("add_new_key");
            // The list element keeps its name until the server's copy replaces it on success.
            editPost(currentBean, name);
        }
    }

    /**
     * Builds each cell from postBeans by position. getItem and getItemId return fixed values, and
     * clicks read the post from view tags instead.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return postBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell view is inflated on every call, so listeners and tags never carry over
            // from an earlier post.
            convertView = View.inflate(applicationContext,
                    R.layout.v_grid_item, null);
            final PostBean post = postBeans.get(position);
            ImageView icon = (ImageView) convertView
                    .findViewById(R.id.grid_item_image);
            // The first post always gets a fixed icon, and its operate button is hidden further
            // down. Other posts get an icon looked up from their name.
            if (position == 0) {
                icon.setImageResource(R.drawable.icon_3_normal);
            } else {
                icon.setImageResource(SubjectManager.getInstance()
                        .getSubjectIcon(post.name));
            }

            TextView num = (TextView) convertView
                    .findViewById(R.id.msg_num);
            // The badge shows with empty text, as a plain marker, only when the setting is on and
            // the post has unread messages.
            if (SystemSetting.getInstance(applicationContext).getShowPostMsg() && post.unread > 0) {
                num.setText("");
                num.setVisibility(View.VISIBLE);
            } else {
                num.setVisibility(View.GONE);
            }

            TextView name = (TextView) convertView
                    .findViewById(R.id.grid_item_name);
            name.setText(post.name);
            TextView operate = (TextView) convertView
                    .findViewById(R.id.grid_item_operate);
            // The post is kept on the button so the listeners below can read it from the clicked
            // view.
            operate.setTag(post);
            if (state == STATE_SCAN) {
                operate.setVisibility(View.GONE);
            } else if (state == STATE_EDIT) {
                operate.setVisibility(View.VISIBLE);
                operate.setBackgroundResource(R.drawable.btn_edit_large);
                operate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        PostBean post = (PostBean) v.getTag();
                        currentBean = post;
                        Intent intent = new Intent(getApplicationContext(), AddNewActivity.class);
                        intent.putExtra("type", 5);
                        // Request code CODE_ACTION_EDIT routes the returned name to editPost for
                        // currentBean.
                        startActivityForResult(intent, Keys.CODE_ACTION_EDIT);
                    }
                });
            } else if (state == STATE_DELETE) {
                operate.setVisibility(View.VISIBLE);
                operate.setBackgroundResource(R.drawable.btn_delete_large);
                operate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final PostBean post = (PostBean) v.getTag();
                        // Deletion only starts if the user confirms. Cancelling closes the dialog
                        // and does nothing.
                        Common.showAlertDialog(activityContext, "",
                                "确定要删除科目" + post.name + "吗？", "确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        deletePost(post);
                                    }
                                }, "取消", null, true);
                    }
                });
            }

            // Overrides whatever the state set above, so the first post never shows an edit or
            // delete button.
            if (position == 0) {
                operate.setVisibility(View.GONE);
            }

            convertView.setTag(post);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PostBean post = (PostBean) v.getTag();
                    // Unread is cleared only on the in-memory object, and the grid is redrawn to
                    // hide its badge before the list screen opens.
                    post.unread = 0;
                    adapter.notifyDataSetChanged();
                    Intent intent = new Intent(getApplicationContext(),
                            PostListActivity.class);
                    // The post is passed as a Serializable extra, so the next screen gets a copy
                    // and not this list element.
                    intent.putExtra("post_bean", post);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
