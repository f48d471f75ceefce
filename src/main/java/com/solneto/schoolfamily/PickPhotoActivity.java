/*
 * Lets the user pick photos from the device's JPEG and PNG images, first choosing a folder and
 * then images inside it. On start it queries MediaStore for all images, grouping them by bucket id
 * into imageFolders, and shows the folder list fragment. A non-empty historyFolderId makes
 * onCreate open that folder's image grid directly. Both fragments replace the same root container,
 * and back from the image grid returns to the folder list instead of closing. The selection map is
 * shared with the image fragment so picks survive moving between folders.
 */
package com.solneto.schoolfamily;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.solneto.schoolfamily.bean.AlbumBean;
import com.solneto.schoolfamily.widget.PickPhotoFolderFragment;
import com.solneto.schoolfamily.widget.PickPhotoImageFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PickPhotoActivity extends BaseActivity {

    /**
     * Images grouped by bucket id; filled on first use and reused afterwards.
     */
    private HashMap<String, ImageFolderItem> imageFolders = null;

    private PickPhotoFolderFragment pickPhotoFolderFragment;
    private PickPhotoImageFragment pickPhotoImageFragment;

    /**
     * Selected images keyed by a string chosen by the image fragment, which receives this same map
     * and fills it.
     */
    public HashMap<String, ImageItem> selectedItems = new HashMap<String, ImageItem>();

    /**
     * Bucket id of a folder to open straight away; when null or empty, onCreate shows the folder
     * list.
     */
    private String historyFolderId;

    private AlbumBean album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_pick_photo);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            if (bundle.containsKey("album_bean")) {
                album = (AlbumBean) bundle.getSerializable("album_bean");
            }
        }

        imageFolders = getAllImages();
        // If the remembered folder has no images left, onCreate falls through to the folder list.
        if (!TextUtils.isEmpty(historyFolderId)) {
            ArrayList<ImageItem> items = getHistoryFolderImages(historyFolderId);
            if (!items.isEmpty()) {
                showPickImageFragment(items.get(0).folderName, items);
                return;
            }
        }
        showPickFolderFragment();
    }

    /**
     * With no JPEG or PNG images at all, a toast is shown and the activity closes instead of
     * showing an empty list.
     */
    public void showPickFolderFragment() {
        if (pickPhotoFolderFragment == null) {
            pickPhotoFolderFragment = new PickPhotoFolderFragment();
        }
        if (imageFolders == null) {
            imageFolders = getAllImages();
        }
        if (imageFolders.isEmpty()) {
            Toast.makeText(getApplicationContext(), "没有找到可用图片，可以使用相机拍一张", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        pickPhotoFolderFragment.setData(imageFolders);
        transaction.replace(R.id.root, pickPhotoFolderFragment);
        transaction.commit();
    }

    public void showPickImageFragment(String title, ArrayList<ImageItem> images) {
        if (pickPhotoImageFragment == null) {
            pickPhotoImageFragment = new PickPhotoImageFragment();
        }
        // Starts the grid at position 0 and passes the shared selection map, so earlier picks in
        // other folders stay selected.
        pickPhotoImageFragment.setData(title, 0, images, selectedItems);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root, pickPhotoImageFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {

        // The fragment currently in the root container decides whether back goes to the folder
        // list or leaves the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);

        // From the image grid, go back to the folder list
        if (fragment == pickPhotoImageFragment) {
            showPickFolderFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases images held through imageViewHolder whenever the activity stops being visible.
        imageViewHolder.free();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void free() {
        super.free();
    }

    /**
     * One device image as read from MediaStore, carrying its bucket id and name so it can be
     * grouped and titled.
     */
    public static class ImageItem implements Serializable, Comparable<ImageItem> {
        private static final long serialVersionUID = -1236003746611265247L;

        public String id;
        public String name;
        public String title;
        public String path;
        public long size;
        public String date;

        public String folder;
        public String folderName;

        /**
         * Set when the item is created, not read from the media store; compareTo orders items by
         * this time.
         */
        public long lastUpdateTime = System.currentTimeMillis();

        @Override
        public int compareTo(ImageItem other) {
            if (this.lastUpdateTime < other.lastUpdateTime) {
                return -1;
            } else if (this.lastUpdateTime > other.lastUpdateTime) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * A bucket (folder) of images with its id, display name and images in query order.
     */
    public static class ImageFolderItem {
        public String id;
        public String name;
        public ArrayList<ImageItem> items = new ArrayList<ImageItem>();

    }

    /**
     * Returns the JPEG and PNG images in one bucket, newest id first; an empty list when the query
     * finds none or returns null.
     */
    private ArrayList<ImageItem> getHistoryFolderImages(String folderId) {

        ArrayList<ImageItem> pictureList = new ArrayList<ImageItem>();

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.TITLE
        };
        // The parentheses keep the bucket test applied to both MIME alternatives; without them any
        // PNG from any folder would match.
        String selection = MediaStore.Images.Media.BUCKET_ID + "=? AND " +
                "(" + MediaStore.Images.Media.MIME_TYPE + "=?" + " OR " + MediaStore
                .Images.Media.MIME_TYPE + " =? )";
        String[] selectionArg = {folderId, "image/jpeg", "image/png"};
        // Sorting by descending id puts the most recently added images first.
        String sortOrder = MediaStore.Images.Media._ID + " DESC ";

        Cursor mCursor = managedQuery(mImageUri, projection,
                selection,
                selectionArg,
                sortOrder);


        if (mCursor != null) {
            mCursor.moveToFirst();
            // On an empty cursor moveToFirst leaves the position equal to the count of 0, so the
            // loop does not run; otherwise it stops once moveToNext passes the last row.
            while (mCursor.getPosition() != mCursor.getCount()) {
                ImageItem imageListItem = new ImageItem();

                imageListItem.id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                imageListItem.name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

                imageListItem.size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                imageListItem.title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.TITLE));

                imageListItem.path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));

                imageListItem.folder = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                imageListItem.folderName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                pictureList.add(imageListItem);

                mCursor.moveToNext();
            }
            // managedQuery cursors are closed by the activity from API 14 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mCursor.close();
            }
        }
        return pictureList;
    }

    /**
     * Reads all JPEG and PNG images, newest id first, and groups them into folders keyed by bucket
     * id; an empty map when nothing is found.
     */
    private HashMap<String, ImageFolderItem> getAllImages() {

        HashMap<String, ImageFolderItem> imageFolders = new HashMap<String, ImageFolderItem>();

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.TITLE
        };
        String selection = MediaStore.Images.Media.MIME_TYPE + "=?" + " OR " + MediaStore
                .Images.Media.MIME_TYPE + " =?";
        String[] selectionArg = {"image/jpeg", "image/png"};
        String sortOrder = MediaStore.Images.Media._ID + " DESC ";

        Cursor mCursor = managedQuery(mImageUri, projection,
                selection,
                selectionArg,
                sortOrder);


        if (mCursor != null) {
            mCursor.moveToFirst();
            while (mCursor.getPosition() != mCursor.getCount()) {
                ImageItem imageListItem = new ImageItem();

                imageListItem.id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));
                imageListItem.name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

                imageListItem.size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                imageListItem.title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.TITLE));

                imageListItem.path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));

                imageListItem.folder = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                imageListItem.folderName = mCursor.getString(mCursor.getColumnIndex(MediaStore
                        .Images
                        .Media
                        .BUCKET_DISPLAY_NAME));

                // Group images by their bucket (folder)
                ImageFolderItem folderItem = imageFolders.get(imageListItem.folder);
                // The first image seen in a bucket creates its folder and supplies the folder's id
                // and name; later ones are appended, keeping each folder's images newest first.
                if (folderItem == null) {
                    folderItem = new ImageFolderItem();
                    folderItem.id = imageListItem.folder;
                    folderItem.name = imageListItem.folderName;
                    imageFolders.put(imageListItem.folder, folderItem);
                }
                folderItem.items.add(imageListItem);

                mCursor.moveToNext();
            }
            // managedQuery cursors are closed by the activity from API 14 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mCursor.close();
            }
        }
        return imageFolders;
    }
}
