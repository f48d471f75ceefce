/*
 * Builds one row of an album grid for AlbumListActivity, holding up to two album cells. build
 * inflates the row once, creates each cell on first use and caches it in holders by index. On
 * every call it sets each cell's operate button for the list state. Cells open AlbumDetailActivity
 * when tapped, while the operate buttons call back into the activity's delete or edit. request and
 * free forward to each cell's image loader, so they act only on cells that build has created.
 */
package com.solneto.schoolfamily.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.solneto.schoolfamily.AlbumDetailActivity;
import com.solneto.schoolfamily.AlbumListActivity;
import com.solneto.schoolfamily.R;
import com.solneto.schoolfamily.bean.AlbumBean;
import com.solneto.schoolfamily.bean.ListLineAlbumBeans;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.view.ImageViewHolder;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ListLineAlbums {

    /**
     * Keyed by album index from 0 to count-1 with no gaps, which lets request and free walk it
     * with get(i).
     */
    public HashMap<Integer, ViewHolder> holders = new HashMap<Integer, ViewHolder>();

    private AlbumListActivity context;

    private ListLineAlbumBeans.ListLineAlbumBean lineAlbumBean;

    private View view;

    public ListLineAlbums(AlbumListActivity context, ListLineAlbumBeans.ListLineAlbumBean lineAlbumBean) {
        this.context = context;
        this.lineAlbumBean = lineAlbumBean;
    }

    public View build(int state) {
        // The row view is inflated once and reused, so later builds only update it.
        if(view==null) {
            view = View.inflate(context, R.layout.v_album_list_item, null);
        }
        final int count = lineAlbumBean.albums.size();
        for (int i = 0; i < count; i++) {
            final AlbumBean bean = lineAlbumBean.albums.get(i);
            // A cached cell is already in its container, and adding it again would put a second
            // copy in the row. A cached cell also keeps the name and album it was first built
            // with.
            ViewHolder holder = holders.get(i);
            if (holder == null) {
                holder = getViewHolder(i, bean);
                holders.put(i, holder);
                // i indexes the two-slot id arrays, so a line may hold at most two albums; a third
                // would throw ArrayIndexOutOfBoundsException.
                LinearLayout album_container = (LinearLayout) view.findViewById(CONTAINER_ID[i]);
                // Width 0 with weight 1 makes the cells share the row width equally.
                album_container.addView(holder.view, new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            final TextView operate = (TextView) view.findViewById(OPERATE_ID[i]);
            // STATE_DELETE shows delete behind a confirmation dialog, STATE_EDIT shows edit, and any
            // other state hides the button. The listener is replaced on each build.
            if(state==AlbumListActivity.STATE_DELETE) {
                operate.setVisibility(View.VISIBLE);
                operate.setBackgroundResource(R.drawable.btn_delete_large);
                operate.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Common.showAlertDialog(context, "",
                            "确定要删除相册" + bean.name + "吗？", "确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion runs only from the dialog's confirm button; the
                                    // cancel button has no listener.
                                    context.delete(bean);
                                }
                            }, "取消", null, true);
                    }
                });
            }
            else if(state==AlbumListActivity.STATE_EDIT) {
                operate.setVisibility(View.VISIBLE);
                operate.setBackgroundResource(R.drawable.btn_edit_large);
                operate.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        context.edit(bean);
                    }
                });
            }
            else {
                operate.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Slot ids in album order, matching OPERATE_ID index for index.
     */
    private static final int[] CONTAINER_ID = new int[]{
        R.id.album_container1,
        R.id.album_container2
    };
    
    private static final int[] OPERATE_ID = new int[]{
        R.id.album_item_operate1,
        R.id.album_item_operate2
    };

    private ViewHolder getViewHolder(final int pos, final AlbumBean bean) {
        // Out-of-range positions get no holder; build only asks for positions below the album
        // count.
        if (pos >= lineAlbumBean.albums.size()) {
            return null;
        }
        ViewHolder holder = holders.get(pos);
        if (holder == null) {
            holder = new ViewHolder();
            holder.view = View.inflate(context, R.layout.v_album_list_item_image, null);
            TextView name = (TextView) holder.view.findViewById(R.id.album_image_name);
            name.setText(bean.name);
            ImageView imageView = (ImageView) holder.view.findViewById(R.id.album_image);
            // Wraps the image view in a loader tied to this album; nothing loads until request is
            // called.
            holder.cellImageViewHolder = new CellImageViewHolder(context, imageView,
                R.drawable.image_default_color, lineAlbumBean.albums.get(pos));
            holder.view.findViewById(R.id.album_image_bg).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, AlbumDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("album_bean", bean);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
        }
        return holder;
    }

    public void request() {
        // Before any build, holders is empty and this loop does nothing.
        for (int i = 0; i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            holder.cellImageViewHolder.request();
        }
    }

    private class ViewHolder {
        private CellImageViewHolder cellImageViewHolder;
        private View view;
    }

    public void free() {
        for (int i = 0; i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            holder.cellImageViewHolder.free();
        }
    }

    private class CellImageViewHolder extends ImageViewHolder {

        private ImageView view;
        private AlbumBean album;

        public CellImageViewHolder(Context context, ImageView image, int resid, AlbumBean album) {
            super(context);
            this.album = album;
            view = image;
        }

        public void request() {
            // With no cover the loader is never called, and the cell keeps whatever image its
            // layout gave it.
            if (!Tools.isEmptyString(album.cover)) {
                super.request(view, R.drawable.image_default_color, album.cover);
            }
        }
    }
}
