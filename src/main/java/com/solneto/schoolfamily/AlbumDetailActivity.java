/*
 * Shows one album's photos as a scrolling list of rows, four photos per row, loaded a page at a
 * time from the web API. request() appends each page to the flat photoBeans list and to
 * linePhotoBeans, which groups photos into rows. The adapter turns each row into a cached
 * ListLinePhotos holder, and the scroll listener, once scrolling stops, tells visible rows to load
 * their images and distant rows to free them. Teachers get a tab bar to pick photos for upload and
 * to toggle a delete mode. After a delete or an upload, the rows are rebuilt from photoBeans, and
 * every network callback is posted to the activity's handler before it touches views.
 */
package com.solneto.schoolfamily;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.AlbumBean;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ListLinePhotoBeans;
import com.solneto.schoolfamily.bean.PhotoBean;
import com.solneto.schoolfamily.bean.PhotoList;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.ListLinePhotos;
import com.solneto.schoolfamily.widget.TabBar;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.view.NetWorkView;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AlbumDetailActivity extends BaseActivity {
    /**
     * Read from the "album_bean" extra; onCreate finishes the activity when it is absent, so every
     * later method relies on it being non-null.
     */
    private AlbumBean album;
    private ListView listView;
    public BaseAdapter adapter;
    private NetWorkView footer;
    private AbsListView.OnScrollListener scrollListener;
    private TabBar tabBar;
    /**
     * Photos per row: it divides the screen width into image widths and sizes the row grouping in
     * linePhotoBeans.
     */
    private final int LINE_NUM = 4;
    public static final int STATE_SCAN = 1;
    public static final int STATE_DELETE = 2;
    /**
     * Passed to each row's build(), so rows render for browsing or for selection; only the second
     * tab changes it.
     */
    private int state = STATE_SCAN;
    private int[] tabIconId = new int[]{R.drawable.tab_add_n, R.drawable.tab_delete_n};
    private int[] tabFocusIconId = new int[]{R.drawable.tab_add_f, R.drawable.tab_delete_f};
    private String[] tabNames = new String[]{"上传照片", "删除照片"};
    /**
     * Offset of the next page to fetch: it grows by a page size after each successful page and
     * shrinks by the number of photos deleted.
     */
    private int startPosition = 0;
    /**
     * Flat list of every loaded photo in display order; after a delete or an upload, the rows are
     * rebuilt from it.
     */
    private ArrayList<PhotoBean> photoBeans = new ArrayList<PhotoBean>();
    /**
     * Photos marked for deletion; the title delete button acts only when this is non-empty, and a
     * successful delete clears it.
     */
    public ArrayList<PhotoBean> deleteBeans = new ArrayList<PhotoBean>();
    /**
     * The size of its inner row list is the adapter count.
     */
    public ListLinePhotoBeans linePhotoBeans = new ListLinePhotoBeans(LINE_NUM);
    /**
     * Keyed by row index, so each row keeps one holder across getView calls; reset() empties it
     * whenever rows are regrouped.
     */
    public HashMap<Integer, ListLinePhotos> lineHolders =
            new HashMap<Integer, ListLinePhotos>();
    /**
     * Replaced in onCreate by screen width over LINE_NUM, e.g. a 1080-pixel-wide display gives
     * 270.
     */
    private int imageWidth = 100;
    private TextView rightView;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_album_detail);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("album_bean")) {
            album = (AlbumBean) bundle.getSerializable("album_bean");
        }
        if (album == null) {
            finish();
            return;
        }
        // For example, a 720-pixel-wide display gives four images of 180 pixels each.
        imageWidth = getWindowManager().getDefaultDisplay().getWidth() / LINE_NUM;
        initUI();
        // Must follow initUI, because request() starts by calling showProgress on the footer that
        // initUI creates.
        request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops network results still queued on the handler, so they cannot touch views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void initUI() {
        // The title bar holds a back button, the album name and a delete button that stays hidden
        // until delete mode is on.
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView backView = (TextView)
                View.inflate(applicationContext, R.layout.v_title_text_back, null);
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);

        TextView leftView = (TextView)
                View.inflate(applicationContext, R.layout.v_title_text, null);
        leftView.setText(album.name);
        titleBar.addLeftView(leftView);

        rightView = (TextView)
                View.inflate(applicationContext, R.layout.v_title_right_btn, null);
        rightView.setText("删除");
        rightView.setPadding(10, 5, 10, 5);
        rightView.setVisibility(View.GONE);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, the click does nothing; otherwise a confirmation dialog
                // runs delete() on the positive button.
                if (!deleteBeans.isEmpty()) {
                    Common.showAlertDialog(activityContext, "", "确定要删除这些照片吗？",
                            "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    delete();
                                }
                            }, "取消", null, true);
                }
            }
        });
        titleBar.addRightView(rightView);

        // One list item per row of photos, not per photo; getItem and getItemId return fixed
        // placeholders.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return linePhotoBeans.linePhotoBeans.size();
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
                // convertView is ignored: each row's view comes from its cached holder, and
                // build(state) runs again on every notifyDataSetChanged, so a mode change redraws
                // all rows.
                ListLinePhotos holder = lineHolders.get(position);
                if (holder == null) {
                    holder = new ListLinePhotos(AlbumDetailActivity.this,
                            linePhotoBeans.linePhotoBeans.get(position));
                    lineHolders.put(position, holder);
                }
                return holder.build(state);
            }
        };

        // Shows progress while a page loads; a click retries request() from the current
        // startPosition.
        footer = (NetWorkView) View.inflate(applicationContext, R.layout.v_net_work_view, null);
        footer.showProgress();
        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
            @Override
            public void onClick(View view) {
                request();
            }
        });

        listView = (ListView) findViewById(R.id.photo_list);
        // The footer is added before setAdapter, because older platform versions accept footers
        // only before an adapter is set.
        listView.addFooterView(footer);
        listView.setAdapter(adapter);

        scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image work happens only when scrolling settles, not on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (linePhotoBeans!=null) {
                        int headerCount = listView.getHeaderViewsCount();
                        // List positions include header views, so the header count is subtracted
                        // to get row indices into linePhotoBeans.
                        int firstVisiblePosition = absListView.getFirstVisiblePosition() - headerCount;
                        int lastVisiblePosition = absListView.getLastVisiblePosition() - headerCount;
                        int size = linePhotoBeans.linePhotoBeans.size();
                        for (int i = 0; i < size; ++i) {
                            ListLinePhotos holder = lineHolders.get(i);
                            if (holder != null) {
                                // Example: with rows 5 to 9 visible, rows 5 to 9 request images,
                                // rows 0 to 3 and 11 upward are freed, and rows 4 and 10 are left
                                // as they are, as a one-row margin.
                                if (i >= firstVisiblePosition && i <= lastVisiblePosition) {
                                    holder.request();
                                } else if (i >=0 && i <= firstVisiblePosition - 2) {
                                    holder.free();
                                } else if (i <= (size - 1) && i >= lastVisiblePosition + 2) {
                                    holder.free();
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
        listView.setOnScrollListener(scrollListener);

        tabBar = (TabBar) findViewById(R.id.tab_bar);
        // Only teachers see the tab bar; for others, uploading and deleting cannot be reached from
        // this screen.
        if (UserInfo.getInstance(applicationContext).isTeacher()) {
            tabBar.setVisibility(View.VISIBLE);
            tabBar.setAdapter(new TabBar.TabBarAdapter() {
                @Override
                public int getCount() {
                    return tabIconId.length;
                }

                @Override
                public int getItemIconId(int position) {
                    return tabIconId[position];
                }

                @Override
                public int getItemFocusIconId(int position) {
                    return tabFocusIconId[position];
                }

                @Override
                public String getItemName(int position) {
                    return tabNames[position];
                }

                @Override
                public void onItemClick(int position) {
                    switch (position) {
                        case 0: {
                            Intent intent = new Intent(getApplicationContext(), PickPhotoActivity.class);
                            intent.putExtra("album_bean", album);
                            // Request code Keys.CODE_ACTION_ADD is matched in onActivityResult to
                            // upload the picked images.
                            startActivityForResult(intent, Keys.CODE_ACTION_ADD);
                        } break;

                        case 1: {
                            // The first press enters delete mode, shows the title delete button
                            // and highlights the tab; a second press returns to browsing and hides
                            // the button.
                            if (state != STATE_DELETE) {
                                state = STATE_DELETE;
                                rightView.setVisibility(View.VISIBLE);
                                tabBar.setItemFocus(position, true);
                            } else {
                                state = STATE_SCAN;
                                rightView.setVisibility(View.GONE);
                                tabBar.setItemFocus(position, false);
                            }
                            // Rebuilds every visible row so it matches the new state.
                            adapter.notifyDataSetChanged();
                        } break;
                    }
                }
            });
        } else {
            tabBar.setVisibility(View.GONE);
        }
    }

    /**
     * Clears only the row grouping and the cached holders, not photoBeans; callers refill
     * linePhotoBeans from photoBeans right after.
     */
    private void reset() {
        lineHolders.clear();
        linePhotoBeans.linePhotoBeans.clear();
    }

    /**
     * Fetches one page of Keys.PAGE_SIZE_PHOTO photos starting at startPosition; success and
     * failure both continue on the handler.
     */
    private void request() {
        footer.showProgress();
        WebAPI.getPhotos(applicationContext,
                album.id, Keys.PAGE_SIZE_PHOTO, startPosition)
                .startTrans(new NetProtocol.OnJsonProtocolResult(PhotoList.class) {
                    @Override
                    public void onResult(final Bean bean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Results arriving while the activity is finishing are dropped.
                                if (isFinishing()) return;
                                PhotoList photoList = (PhotoList) bean;
                                // The same page goes into the flat list and into the row grouping,
                                // so later rebuilds from photoBeans match what was shown.
                                photoBeans.addAll(photoList.photo_list);
                                linePhotoBeans.addPhotos(photoList.photo_list);
                                // Pages hold Keys.PAGE_SIZE_PHOTO photos. A shorter page means the
                                // album is exhausted, so the footer is removed and no further page
                                // is requested. Otherwise the footer offers to load more from the
                                // next offset.
                                if (photoList.photo_list.size() < Keys.PAGE_SIZE_PHOTO) {
                                    listView.removeFooterView(footer);
                                } else {
                                    footer.showMoreItem();
                                }
                                // The offset moves by a whole page even when the page was short,
                                // but by then the footer is gone, so no further page is requested.
                                startPosition += Keys.PAGE_SIZE_PHOTO;
                                adapter.notifyDataSetChanged();
                                // After half a second, by which time the list has laid out the new
                                // rows, an idle scroll state is simulated so visible rows load
                                // their images without the user scrolling.
                                listView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollListener.onScrollStateChanged(listView,
                                                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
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
                                // A start offset of zero means the first page failed. The footer
                                // then shows the reason and stays clickable for a retry. A failure
                                // on a later page keeps the photos already shown; a network error
                                // leaves the footer showing it for a retry, any other removes it.
                                if (startPosition == 0) {
                                    // The row grouping is replaced with an empty one, so the list
                                    // shows only the footer with the message.
                                    linePhotoBeans = new ListLinePhotoBeans(LINE_NUM);
                                    if (e instanceof WebAPIException) {
                                        footer.showNoData("没有找到照片");
                                    } else if (e instanceof IOException) {
                                        footer.showNoData(getResources()
                                                .getString(R.string.IOExceptionPoint));
                                    } else {
                                        footer.showNoData(getResources()
                                                .getString(R.string.no_data_point));
                                    }
                                } else if (e instanceof IOException) {
                                    footer.showNoData(getResources()
                                            .getString(R.string.IOExceptionPoint));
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
     * Shows a progress dialog that the user cannot dismiss and sends every photo in deleteBeans in
     * one request for this album.
     */
    public void delete() {
        Common.showProgress(activityContext, "", "正在删除，请稍候", false);
        WebAPI.delPhotos(applicationContext, album.id,
                deleteBeans)
                .startTrans(new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {
                    @Override
                    public void onResult(final Bean bean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) return;
                                // photoBeans is the flat list that the rows come from. After
                                // removal every row is rebuilt from it, because taking photos out
                                // shifts the remaining ones across rows of four. The next page
                                // starts that many photos earlier, and nothing stays selected.
                                photoBeans.removeAll(deleteBeans);
                                // Example: with 40 photos loaded and 3 deleted, the next page
                                // starts at 37, because the server's remaining photos have shifted
                                // down by three.
                                startPosition -= deleteBeans.size();
                                deleteBeans.clear();
                                reset();
                                // Rows are regrouped from the reduced flat list, so later photos
                                // move up to fill the gaps.
                                linePhotoBeans.addPhotos(photoBeans);
                                adapter.notifyDataSetChanged();
                                // Same delayed idle trigger as in request(), so the regrouped
                                // visible rows reload their images.
                                listView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollListener.onScrollStateChanged(listView,
                                                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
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
                                // The progress dialog is dismissed on both paths; on failure
                                // deleteBeans is kept, so the same selection can be deleted again.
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
     * Uploads one local file to the user's class and this album; each call runs on its own, so
     * several selected images upload side by side.
     */
    private void upload(String path) {
        WebAPI.uploadPhoto(applicationContext,
                UserInfo.getInstance(applicationContext).class_id, album.id, path)
                .startTrans(new NetProtocol.OnJsonProtocolResult(PhotoBean.class) {
                    @Override
                    public void onResult(final Bean bean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) return;
                                PhotoBean photo = (PhotoBean) bean;
                                // The returned photo is appended to the end of the flat list, then
                                // every row is rebuilt, so it appears after the photos already
                                // loaded.
                                photoBeans.add(photo);
                                reset();
                                linePhotoBeans.addPhotos(photoBeans);
                                adapter.notifyDataSetChanged();
                                listView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollListener.onScrollStateChanged(listView,
                                                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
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
                                // Server errors show the server's own message; I/O errors and any
                                // other failure show fixed texts.
                                if (e instanceof WebAPIException) {
                                    showMessage(e.getMessage());
                                } else if (e instanceof IOException) {
                                    showMessage(R.string.IOExceptionPoint);
                                } else {
                                    showMessage("上传失败，请稍后重试");
                                }
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Keys.CODE_ACTION_ADD: {
                    String[] selectedImages = data.getStringArrayExtra("selected_images");
                    // A missing or empty "selected_images" array uploads nothing.
                    if (selectedImages == null || selectedImages.length == 0)
                        break;
                    // Each selected path gets its own upload request, in the order the picker
                    // returned them.
                    for (int i=0; i<selectedImages.length; ++i) {
                        upload(selectedImages[i]);
                    }
                } break;
            }
        }
    }

    private class ViewHolder {
        private ImageView image;
        private ImageView selectBg;
        private TextView select;
    }
}
