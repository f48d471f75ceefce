/*
 * Builds one row of an album grid from a single line bean, placing up to four photo cells side by
 * side into the containers of an inflated row layout. build inflates the row once. For each photo
 * it creates a ViewHolder through getViewHolder, caches it in holders by position and adds it to
 * its slot; later calls reuse the cached holders and only refresh the selection overlay. In any
 * state other than scan, the overlay shows and toggles whether the photo is in the activity's
 * deleteBeans, then asks the activity's adapter to redraw. request and free pass through to each
 * cell's image loader, so the owner can start or release image loading for the whole row.
 */
package com.solneto.schoolfamily.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.solneto.schoolfamily.AlbumDetailActivity;
import com.solneto.schoolfamily.PhotoActivity;
import com.solneto.schoolfamily.R;
import com.solneto.schoolfamily.bean.ListLinePhotoBeans;
import com.solneto.schoolfamily.bean.PhotoBean;
import com.norravio.library.util.Tools;
import com.norravio.library.view.ImageViewHolder;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ListLinePhotos {
    private View view;
    private ListLinePhotoBeans.ListLinePhotoBean linePhotoBean;
    /**
     * Slot ids in left-to-right order. A photo at index i goes into CONTAINER_ID[i], so a line can
     * place at most four photos. The array length also divides the screen width to size each
     * cell's image.
     */
    private static final int[] CONTAINER_ID = new int[]{
            R.id.photo_container1,
            R.id.photo_container2,
            R.id.photo_container3,
            R.id.photo_container4
    };

    /**
     * Cell holders keyed by photo index from 0 up. build fills it, and request and free walk it
     * from index 0 to the map size.
     */
    public HashMap<Integer, ViewHolder> holders = new HashMap<Integer, ViewHolder>();


    private AlbumDetailActivity context;

    public ListLinePhotos(AlbumDetailActivity context, ListLinePhotoBeans.ListLinePhotoBean linePhotoBean) {
        this.context = context;
        this.linePhotoBean = linePhotoBean;
    }

    /**
     * Returns the row view for the given state and reuses the same view and holders on repeated
     * calls. A state equal to AlbumDetailActivity.STATE_SCAN hides the selection controls; any
     * other value shows them.
     */
    public View build(final int state) {

        if (view == null) {
            view = View.inflate(context, R.layout.v_album_detail_item, null);
        }

        // 获取当前显示多少图片
        int photoCount = linePhotoBean.photos.size();
        for (int i = 0; i < photoCount; i++) {
            ViewHolder viewHolder = holders.get(i);
            // Only the first build for an index creates and attaches the cell, so repeated builds
            // don't add the same cell to its container twice.
            if (viewHolder == null) {
                viewHolder = getViewHolder(i, state);
                holders.put(i, viewHolder);
                LinearLayout container = (LinearLayout) view.findViewById(CONTAINER_ID[i]);
                // Width 0 with weight 1 makes the filled slots share the row width equally.
                TableLayout.LayoutParams params = new TableLayout.LayoutParams
                        (0, TableLayout.LayoutParams.WRAP_CONTENT, 1);
                container.addView(viewHolder.view, params);
            }

            final PhotoBean photo = linePhotoBean.photos.get(i);
            // Scan mode hides both the tick and the dimmed background, so no selection is visible
            // or clickable there.
            if (state == AlbumDetailActivity.STATE_SCAN) {
                viewHolder.select.setVisibility(View.GONE);
                viewHolder.selectBg.setVisibility(View.GONE);
            }
            else {
                viewHolder.select.setVisibility(View.VISIBLE);

                // 判断是否选中
                if (context.deleteBeans.contains(photo)) {
                    viewHolder.selectBg.setVisibility(View.VISIBLE);
                    viewHolder.select.setBackgroundResource(R.drawable.album_select);
                }
                else {
                    viewHolder.selectBg.setVisibility(View.GONE);
                    viewHolder.select.setBackgroundResource(R.drawable.album_unselect);
                }

                // 设置监听
                viewHolder.select.setTag(photo);
                // The listener reads the photo back from the clicked view's tag and toggles it in
                // deleteBeans. A new listener replaces the old one on every build in select mode.
                viewHolder.select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PhotoBean photo = (PhotoBean) v.getTag();
                        if (context.deleteBeans.contains(photo)) {
                            context.deleteBeans.remove(photo);
                        }
                        else {
                            context.deleteBeans.add(photo);
                        }
                        // The click changes no view itself; the tick and overlay update only when
                        // this redraw rebuilds the rows.
                        context.adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        return view;
    }

    /**
     * Returns the cached holder for pos, or inflates a new cell; returns null when pos is past the
     * end of the photo list. The image click and the loader are bound to the photo found at pos at
     * creation time.
     */
    private ViewHolder getViewHolder(final int pos, int state) {

        if (pos >= linePhotoBean.photos.size()) {
            return null;
        }

        final PhotoBean photo = linePhotoBean.photos.get(pos);
        ViewHolder viewHolder = holders.get(pos);
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.view = View.inflate(context, R.layout.v_album_grid_item, null);
            viewHolder.imageView = (ImageView) viewHolder.view.findViewById(R.id.album_item_image);
            viewHolder.select = (TextView) viewHolder.view.findViewById(R.id.album_item_select);
            viewHolder.selectBg = (ImageView) viewHolder.view.findViewById(R.id.album_item_bg);
            // Loader for this cell's image, sized in its constructor to a share of the screen
            // width.
            viewHolder.cellImageViewHolder
                    = new CellImageViewHolder(context, viewHolder.imageView, R.drawable.image_default_color, photo);
            // Tapping the image opens PhotoActivity with the photo passed as the "photo_bean"
            // extra.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoActivity.class);
                    intent.putExtra("photo_bean", photo);
                    context.startActivity(intent);
                }
            });
        }

        return viewHolder;
    }

    private class ViewHolder {
        private ImageView imageView;
        private TextView select;
        private ImageView selectBg;
        private View view;
        private CellImageViewHolder cellImageViewHolder;
    }

    /**
     * Starts image loading for every cell created so far. Cells exist only after build has run for
     * them, so call this after build.
     */
    public void request() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).cellImageViewHolder.request();
        }
    }

    /**
     * Releases image loading for each created cell through the library's free.
     */
    public void free() {
        for (int i = 0; i < holders.size(); i++) {
            holders.get(i).cellImageViewHolder.free();
        }
    }

    /**
     * Image loader for one cell; it holds the target view and photo, so request needs no
     * arguments.
     */
    private class CellImageViewHolder extends ImageViewHolder {

        /**
         * The default of 100 is replaced in the constructor by the screen width divided by the
         * four slots, e.g. 1080 / 4 = 270 pixels.
         */
        private int imageWidth = 100;
        private ImageView view;
        private PhotoBean photo;

        public CellImageViewHolder(Activity context, ImageView view, int resid, PhotoBean photo) {
            super(context);
            this.photo = photo;
            this.view = view;
            imageWidth = context.getWindowManager().getDefaultDisplay().getWidth() / CONTAINER_ID.length;
        }

        public void request() {
            // Skips loading when the photo has no url, leaving the view as it was.
            if (!Tools.isEmptyString(photo.url)) {
                super.request(view, R.drawable.image_default_color, photo.url, imageWidth);
            }
        }
    }
}
