/*
 * Shows an album's photos one per page in a swipeable pager, loading them from the web API in
 * batches as the user reaches the end. onCreate reads the album from the intent, builds the title
 * bar and adapter in initUI, then calls request for the first batch. Each result is appended to
 * photoBeans on the main thread through the handler, and the adapter is notified; its page count
 * is the size of that list. Building the last loaded page asks for the next batch, with isRequest
 * and hasMore gating those calls. Page views are cached per position and their images freed when
 * the pager discards them.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.AlbumBean;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.PhotoBean;
import com.solneto.schoolfamily.bean.PhotoList;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.FLog;
import com.norravio.library.view.PagerAdapter;
import com.norravio.library.view.ProgressImageView;
import com.norravio.library.view.ViewPager;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoPagerActivity extends BaseActivity {

    /**
     * Album whose photos are shown; its name fills the title and its id is sent with every
     * request, so it must be present in the intent extras.
     */
    private AlbumBean album;

    private ViewPager viewPager;

    private PagerAdapter viewPagerAdapter;

    /**
     * Index of the page the user is on, updated by onPageSelected.
     */
    private int currIndex = 0;

    /**
     * Offset sent with the next request; it grows by one page size after each successful batch.
     */
    private int startPosition = 0;

    /**
     * Whether another batch may exist; cleared after a short batch or any failure, which stops
     * further loading from the last page.
     */
    private boolean hasMore = true;

    /**
     * True while a request is outstanding, so repeated calls to request send nothing until the
     * result or error has been handled.
     */
    private boolean isRequest = false;

    /**
     * One inflated view per page position, reused when the pager instantiates that position again.
     */
    private HashMap<Integer, View> photoViews = new HashMap<Integer, View>();

    /**
     * Photos loaded so far, in server order; the adapter's page count and each page's content come
     * from this list.
     */
    public ArrayList<PhotoBean> photoBeans = new ArrayList<PhotoBean>();

    /**
     * Posts network callbacks onto the main thread so the list, adapter and flags are only touched
     * there.
     */
    private Handler handler = new Handler();

    private String[] imageStrings = {"http://e.hiphotos.baidu.com/image/w%3D400/sign=fba5bb047a310a55c424dff487444387/1c950a7b02087bf40642761ef1d3572c10dfcf9e.jpg",
            "http://f.hiphotos.baidu.com/image/pic/item/562c11dfa9ec8a13461d61eaf503918fa0ecc0b0.jpg",
            "http://a.hiphotos.baidu.com/image/pic/item/ca1349540923dd546e3ef57fd209b3de9c824853.jpg",
            "http://e.hiphotos.baidu.com/image/pic/item/b90e7bec54e736d1dbb2320199504fc2d5626912.jpg",
            "http://f.hiphotos.baidu.com/image/pic/item/ac4bd11373f0820267060b8d48fbfbedaa641bef.jpg",
            "http://e.hiphotos.baidu.com/image/pic/item/f11f3a292df5e0fe85cfc6005e6034a85fdf72df.jpg",
            "http://e.hiphotos.baidu.com/image/pic/item/e7cd7b899e510fb32396f5f0da33c895d0430ccd.jpg",
            "http://g.hiphotos.baidu.com/image/pic/item/29381f30e924b899176510306c061d950a7bf659.jpg",
            "http://f.hiphotos.baidu.com/image/pic/item/8d5494eef01f3a29a8b0ef3e9b25bc315d607cc1.jpg",
            "http://c.hiphotos.baidu.com/image/pic/item/63d0f703918fa0ec4a43ba4c249759ee3c6ddbef.jpg"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_photo_pager);

        // The extras may be absent or lack the album key, in which case album stays null.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            if (bundle.containsKey("album_bean")) {
                album = (AlbumBean) bundle.getSerializable("album_bean");
            }
        }

        // The adapter must exist before request runs, because the result handler calls
        // notifyDataSetChanged on it.
        initUI();
        request();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any posted result or error handlers so they do not run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

        // The back view is only a label; the click on the left side of the title bar is what
        // closes the activity.
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);

        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.addLeftView(backView);

        TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        leftView.setText(album.name);
        titleBar.addLeftView(leftView);

        viewPager = (ViewPager) findViewById(R.id.album_view_pager);
        // Builds pages on demand from photoBeans; the page count grows as batches arrive.
        viewPagerAdapter = new PagerAdapter() {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                FLog.e("============instantiateItem()======position : " + position);
                View photoItemView = getPhotoView(container, position);
                container.addView(photoItemView);
                // Reaching the last page loads the next batch
                if (hasMore && position == getCount() - 1) {
                    request();
                }
                return photoItemView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                FLog.e("============destroyItem()======position : " + position);
                container.removeView((View) object);
                // Only positions still inside the list get their image freed through
                // freePhotoView.
                if (position < photoBeans.size()) {
                    freePhotoView((View) object, position);
                }
            }

            @Override
            public boolean isViewFromObject(View view, Object obj) {
                // Pages are identified by their view itself, since instantiateItem returns the
                // added view.
                return view == obj;
            }

            public int getCount() {
                return photoBeans.size();
            }
        };

        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(currIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Only records the position; loading more is driven by instantiateItem, not by
                // page selection.
                currIndex = position;
            }
        });
    }

    /**
     * Releases the image held by the page's ProgressImageView; the view stays in photoViews and is
     * refilled if the position is shown again.
     */
    private void freePhotoView(View photoView, int position) {
        ProgressImageView imageView = (ProgressImageView) photoView.findViewById(R.id.photo_image);
        imageView.free();
    }

    /**
     * Reuses the cached view for the position or inflates and caches a new one, then binds the
     * photo's image, comment count and click target.
     */
    private View getPhotoView(ViewGroup container, int position) {
        View photoItemView = photoViews.get(position);

        final PhotoBean photo = photoBeans.get(position);
        if (photoItemView == null) {
            photoItemView = View.inflate(applicationContext, R.layout.v_photo_image, null);
            photoViews.put(position, photoItemView);
        }

        ProgressImageView imageView = (ProgressImageView) photoItemView.findViewById(R.id.photo_image);
        // The image is requested again on every bind, because freePhotoView may have released it
        // when the page was destroyed.
        imageView.requestImage(imageViewHolder, photo.url, -1, false);

        TextView num = (TextView) photoItemView.findViewById(R.id.photo_comment_num);
        num.setText("" + photo.comment_count);

        // A new listener is set on each bind so a reused view opens the photo at its current
        // position.
        photoItemView.findViewById(R.id.photo_bottom_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(applicationContext, PhotoDetailActivity.class);
                        intent.putExtra("photo_bean", photo);
                        startActivity(intent);
                    }
                });

        return photoItemView;
    }

    /**
     * Fetches the next batch for the album starting at startPosition; does nothing while an
     * earlier call is still outstanding.
     */
    private void request() {
        if (!isRequest) {
            Common.showProgress(activityContext, "", "正在获取，请稍候", true);

            // Set before the call so instantiateItem cannot start a second request while this one
            // runs.
            isRequest = true;
            WebAPI.getPhotos(applicationContext, album.id, Keys.PAGE_SIZE_PHOTO, startPosition)
                    .startTrans(new NetProtocol.OnJsonProtocolResult(PhotoList.class) {
                        @Override
                        public void onResult(final Bean bean) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Common.dismissProgress();
                                    // A result arriving after the activity starts finishing is
                                    // dropped, and the list, flags and offset are left untouched.
                                    if (!isFinishing()) {
                                        PhotoList result = (PhotoList) bean;
                                        photoBeans.addAll(result.photo_list);

                                        viewPagerAdapter.notifyDataSetChanged();

                                        // A batch smaller than the page size marks the end: with a
                                        // page size of 20, a batch of 12 sets hasMore to false,
                                        // while a batch of exactly 20 allows one more request.
                                        if (result.photo_list.size() < Keys.PAGE_SIZE_PHOTO) {
                                            hasMore = false;
                                        } else {
                                            hasMore = true;
                                        }
                                        // Advances by the full page size rather than the number
                                        // received, so a batch of 20 moves the offset from 0 to
                                        // 20.
                                        startPosition += Keys.PAGE_SIZE_PHOTO;

                                        isRequest = false;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onException(final Exception e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Any failure ends paging, so reaching the last page again
                                    // does not retry automatically.
                                    hasMore = false;
                                    isRequest = false;

                                    Common.dismissProgress();
                                    // Server errors show their own message, network errors a fixed
                                    // string resource, and anything else a generic retry text.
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
    }
}
