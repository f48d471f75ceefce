/*
 * Shows a class's albums as list lines built by ListLineAlbumBeans from LINE_NUM, loads them page
 * by page, and for teachers offers tabs to delete, create or rename albums. request() appends each
 * page to albumList and lineAlbumBeans, and the adapter turns each line into a ListLineAlbums
 * holder drawn for the current state. Create and rename first open AddNewActivity; the entered
 * name comes back through onActivityResult to add or edit(bean, name). After any change the lines
 * and holders are rebuilt from albumList, and a delayed idle-scroll call makes the visible lines
 * load their content.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.AlbumBean;
import com.solneto.schoolfamily.bean.AlbumList;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ListLineAlbumBeans;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.ListLineAlbums;
import com.solneto.schoolfamily.widget.TabBar;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.view.NetWorkView;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumListActivity extends BaseActivity {


    /**
     * Modes of the list: plain browsing, rename mode and delete mode; the value is passed to
     * build(state) so every line is drawn for the current mode.
     */
    final public static int STATE_SCAN = 1, STATE_EDIT = 2, STATE_DELETE = 3;
    private final int LINE_NUM = 2;
    private TabBar tabBar;
    private int state = STATE_SCAN;
    private BaseAdapter adapter;
    private ListView listView;
    private NetWorkView footer;

    /**
     * Three parallel arrays indexed by tab position: getCount uses tabIconId.length, so all three
     * must keep the same length and order, and onItemClick assumes 0 is delete, 1 is create and 2
     * is rename.
     */
    private int[] tabIconId = new int[]{
            R.drawable.tab_delete_n,
            R.drawable.tab_add_n,
            R.drawable.tab_edit_n,
    };
    private int[] tabFocusIconId = new int[]{
            R.drawable.tab_delete_f,
            R.drawable.tab_add_f,
            R.drawable.tab_edit_f,
    };
    private String[] tabNames = new String[]{
            "删除相册",
            "创建相册",
            "修改相册名称",
    };
    /**
     * Offset sent with the next page request: it grows by PAGE_SIZE per loaded page, by one per
     * created album and shrinks by one per deleted album, so it matches the albums already held;
     * with a page size of 10, two pages then one create give 21.
     */
    private int startPosition = 0;
    private AbsListView.OnScrollListener scrollListener;
    public ListLineAlbumBeans lineAlbumBeans = new ListLineAlbumBeans(LINE_NUM);
    public ArrayList<AlbumBean> albumList = new ArrayList<>();
    /**
     * One holder per line position, reused by getView instead of convertView and emptied by
     * reset() whenever lines are regrouped.
     */
    public HashMap<Integer, ListLineAlbums> lineHolders = new HashMap<>();
    /**
     * Created with the activity on the main thread, so network callbacks posted through it run on
     * the UI thread; onDestroy drops whatever is still queued.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_album_list);
        // Restores the album picked for renaming so that a name returned after the activity was
        // recreated still has a target.
        if (savedInstanceState != null) {
            currentAlbumBean = (AlbumBean) savedInstanceState.getSerializable("current_album");
        }
        initUI();
        request();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The album being renamed, kept for the name that comes back after the screen is rebuilt.
        outState.putSerializable("current_album", currentAlbumBean);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending posted results are discarded so they don't update views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);
        TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        leftView.setText(UserInfo.getInstance(applicationContext).class_name);
        titleBar.addLeftView(leftView);

        tabBar = (TabBar) findViewById(R.id.tab_bar);
        tabBar.setAdapter(new TabBar.TabBarAdapter() {
            @Override
            public void onItemClick(int position) {
                // Delete and rename modes toggle and exclude each other: entering one clears the
                // other tab's focus, pressing it again returns to browsing. Create leaves any mode
                // and opens AddNewActivity with type 3; refreshing the adapter redraws lines for
                // the new state.
                switch (position) {
                    case 0:
                        if (state != STATE_DELETE) {
                            state = STATE_DELETE;
                            tabBar.setItemFocus(0, true);
                            tabBar.setItemFocus(2, false);
                        } else {
                            state = STATE_SCAN;
                            tabBar.setItemFocus(0, false);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        state = STATE_SCAN;
                        tabBar.setItemFocus(0, false);
                        tabBar.setItemFocus(2, false);
                        Intent intent = new Intent(getApplicationContext(), AddNewActivity.class);
                        intent.putExtra("type", 3);
                        startActivityForResult(intent, Keys.CODE_ACTION_ADD);
                        break;
                    case 2:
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
        // The tab bar, and so every change to albums, is offered only to teachers.
        if (UserInfo.getInstance(applicationContext).isTeacher()) {
            tabBar.setVisibility(View.VISIBLE);
        } else {
            tabBar.setVisibility(View.GONE);
        }
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored: each position keeps the holder built once from its line
                // data, and build(state) runs on every call so a mode change shows up.
                ListLineAlbums listLineAlbums = lineHolders.get(position);
                if (listLineAlbums == null) {
                    listLineAlbums = new ListLineAlbums(AlbumListActivity.this, lineAlbumBeans.lineAlbumBeans.get(position));
                    lineHolders.put(position, listLineAlbums);
                }
                return listLineAlbums.build(state);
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
                // The count is the number of lines, not albums; the footer is added to the
                // ListView separately and isn't counted here.
                return lineAlbumBeans.lineAlbumBeans.size();
            }
        };
        // The footer starts as a progress view; tapping it calls request() again, which retries
        // after an error or loads the next page.
        footer = (NetWorkView) View.inflate(applicationContext, R.layout.v_net_work_view, null);
        footer.showProgress();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                request();
            }
        });
        listView = (ListView) findViewById(R.id.album_list);
        listView.addFooterView(footer);
        listView.setAdapter(adapter);


        scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lineAlbumBeans == null) return;
                    int header = listView.getHeaderViewsCount();
                    int first = view.getFirstVisiblePosition() - header;
                    int last = view.getLastVisiblePosition() - header;
                    int cnt = lineAlbumBeans.lineAlbumBeans.size();
                    for (int i = 0; i < cnt; i++) {
                        ListLineAlbums holder = lineHolders.get(i);
                        if (holder != null) {
                            if (i >= first && i <= last) {
                                holder.request();
                            } else if (i >= 0 && i <= first - 2) {
                                holder.free();
                            } else if (i <= cnt - 1 && i >= last + 2) {
                                holder.free();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
        listView.setOnScrollListener(scrollListener);
    }


    /**
     * Clears holders and line data together, since an insert or removal shifts albums between
     * lines; callers refill the lines from albumList afterwards.
     */
    private void reset() {
        lineHolders.clear();
        lineAlbumBeans.lineAlbumBeans.clear();
    }

    /**
     * Loads the page at startPosition for the user's class, showing progress in the footer
     * meanwhile.
     */
    private void request() {
        footer.showProgress();

        WebAPI.getAlbums(applicationContext, UserInfo.getInstance(applicationContext).class_id, Keys.PAGE_SIZE, startPosition).startTrans(new NetProtocol.OnJsonProtocolResult(AlbumList.class) {
            @Override
            public void onResult(final Bean response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips results that arrive while the activity is closing.
                        if (isFinishing()) return;
                        AlbumList result = (AlbumList) response;
                        albumList.addAll(result.album_list);
                        lineAlbumBeans.addAlbums(result.album_list);
                        // A page shorter than PAGE_SIZE is the last one, so the footer is removed
                        // and no further loading can be triggered.
                        if (result.album_list.size() < Keys.PAGE_SIZE) {
                            listView.removeFooterView(footer);
                        } else {
                            footer.showMoreItem();
                        }
                        startPosition += Keys.PAGE_SIZE;
                        adapter.notifyDataSetChanged();
                        // After half a second, once the new lines are laid out, the idle logic
                        // runs so visible lines load content without the user scrolling.
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                            }
                        }, 500);
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed first page leaves an empty set of lines and a message in the
                        // footer. On later pages an IO error keeps the footer with a message so a
                        // tap retries; any other error removes the footer and ends paging.
                        if (startPosition == 0) {
                            lineAlbumBeans = new ListLineAlbumBeans(LINE_NUM);
                            if (e instanceof WebAPIException) {
                                footer.showNoData("没有找到相册");
                            } else if (e instanceof IOException) {
                                footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                            } else {
                                footer.showNoData(getResources().getString(R.string.no_data_point));
                            }
                        } else if (e instanceof IOException) {
                            footer.showNoData(getResources().getString(R.string.IOExceptionPoint));
                        } else {
                            listView.removeFooterView(footer);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    /**
     * editAlbum does all three changes here: an empty id with a name creates, an id with an empty
     * name deletes, and an id with a name renames.
     */
    private void add(String name) {

        Common.showProgress(activityContext, "", "正在创建，请稍候", false);
        WebAPI.editAlbum(applicationContext, UserInfo.getInstance(applicationContext).class_id, "", name).startTrans(new NetProtocol.OnJsonProtocolResult(AlbumBean.class) {
            @Override
            public void onResult(final Bean response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        AlbumBean albumBean = (AlbumBean) response;
                        // The new album goes to the front; startPosition grows by one so the next
                        // page offset counts it.
                        albumList.add(0, albumBean);
                        startPosition++;
                        reset();
                        lineAlbumBeans.addAlbums(albumList);
                        Common.dismissProgress();
                        showMessage("创建成功");

                        adapter.notifyDataSetChanged();
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                            }
                        }, 500);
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

    private AlbumBean currentAlbumBean;

    /**
     * Renames through the server with bean's id; on success the matching album in albumList is
     * swapped for the returned one and the lines are rebuilt.
     */
    private void edit(AlbumBean bean, String name) {

        Common.showProgress(activityContext, "", "正在修改，请稍候", false);
        WebAPI.editAlbum(applicationContext, UserInfo.getInstance(applicationContext).class_id, bean.id, name).startTrans(new NetProtocol.OnJsonProtocolResult(AlbumBean.class) {
            @Override
            public void onResult(final Bean response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        AlbumBean albumBean = (AlbumBean) response;
                        // Found by id: after the screen is rebuilt the list holds other objects.
                        for (int i = 0; i < albumList.size(); i++)
                            if (albumList.get(i).id.equals(currentAlbumBean.id)) albumList.set(i, albumBean);
                        // Lines are regrouped from the whole list so the changed album appears in
                        // its line.
                        reset();
                        lineAlbumBeans.addAlbums(albumList);
                        adapter.notifyDataSetChanged();
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                            }
                        }, 500);
                        Common.dismissProgress();
                        showMessage("修改成功");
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

    /**
     * Only records the album and opens AddNewActivity with type 4; the rename request is sent once
     * the name comes back in onActivityResult.
     */
    public void edit(AlbumBean bean) {
        currentAlbumBean = bean;
        Intent intent = new Intent(applicationContext, AddNewActivity.class);
        intent.putExtra("type", 4);
        startActivityForResult(intent, Keys.CODE_ACTION_EDIT);
    }

    /**
     * Sends the delete at once; on success the album leaves albumList, the offset drops by one and
     * the lines are rebuilt.
     */
    public void delete(final AlbumBean bean) {

        Common.showProgress(activityContext, "", "正在删除，请稍候", false);
        WebAPI.editAlbum(applicationContext, UserInfo.getInstance(applicationContext).class_id, bean.id, "").startTrans(new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {
            @Override
            public void onResult(final Bean response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        // remove relies on AlbumBean equality, so bean must match an element held
                        // in albumList.
                        albumList.remove(bean);
                        startPosition--;
                        reset();
                        lineAlbumBeans.addAlbums(albumList);
                        adapter.notifyDataSetChanged();
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                            }
                        }, 500);
                        Common.dismissProgress();
                        showMessage("删除成功");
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled input does nothing; on success the entered name is read from "add_new_key" and
        // the request code picks create or rename.
        if (resultCode == RESULT_OK) {
            if (requestCode == Keys.CODE_ACTION_ADD) {
                String name = data.getStringExtra("add_new_key");
                add(name);
            } else if (requestCode == Keys.CODE_ACTION_EDIT) {
                String name = data.getStringExtra("add_new_key");
                edit(currentAlbumBean, name);
            }
        }
    }
}
