/*
 * Shows the device's image folders as a two-column grid and hands the chosen folder to
 * PickPhotoActivity. The activity supplies the folders through setData as a map keyed by string.
 * The adapter pages through that map in its iteration order and shows each folder's first image as
 * a thumbnail, with the folder name and image count. A tap reads the folder stored on the cell's
 * holder and calls showPickImageFragment with its name and items. Thumbnails load through the
 * inherited imageViewHolder; onStop frees it and onStart redraws the grid.
 */
package com.solneto.schoolfamily.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solneto.schoolfamily.App;
import com.solneto.schoolfamily.PickPhotoActivity;
import com.solneto.schoolfamily.R;
import com.norravio.library.util.DeviceUtil;
import com.norravio.library.util.FLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PickPhotoFolderFragment extends BaseFragment {

    HashMap<String, PickPhotoActivity.ImageFolderItem> imageFolders = new HashMap<String, PickPhotoActivity.ImageFolderItem>();

    GridView listView;

    BaseAdapter baseAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the folder map. If the grid already exists it redraws now; otherwise the adapter
     * reads the map once it is created.
     */
    public void setData(HashMap<String, PickPhotoActivity.ImageFolderItem> imageFolders) {
        this.imageFolders = imageFolders;
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.f_photo_folders, null);

        // init header
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        // The back label and the title both go into the left container, so a tap anywhere there,
        // including on the title, finishes the activity.
        TextView backView = (TextView) View.inflate(App.app, R.layout.v_title_text_back, null);
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        titleBar.addLeftView(backView);
        TextView centerView = (TextView) View.inflate(App.app, R.layout.v_title_text, null);
        centerView.setText("选择相册");
        titleBar.addLeftView(centerView);

        baseAdapter = new BaseAdapter() {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                PickPhotoActivity.ImageFolderItem item = (PickPhotoActivity.ImageFolderItem) getItem(position);

                ViewHolder holder = null;
                if(convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.v_pic_folder, null);
                    holder = new ViewHolder();
                    holder.count = (TextView) convertView.findViewById(R.id.count);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.pic);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Storing the folder on the holder lets the click listener find it from the tapped
                // view alone.
                holder.item = item;
                // Folders with no images get no thumbnail request, so a recycled cell keeps the
                // image it had before.
                if (!item.items.isEmpty()) {
                    FLog.e("item.items.get(0).path : " + item.items.get(0).path);
                    // Loads the first image's path at size 100; the final false is passed through
                    // to the library loader.
                    imageViewHolder.request(
                            holder.imageView, R.drawable.image_default_color, item.items.get(0).path, 100, false);
                }
                holder.count.setText(String.valueOf(item.items.size()));
                holder.title.setText(item.name);

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Ids are not used; every item reports 0.
                return 0;
            }

            @Override
            public Object getItem(int position) {

                // Walks the entry set up to position, so each lookup costs time in proportion to
                // position, and the order is the map's iteration order, not sorted. For example,
                // position 2 skips two entries and returns the third value; a position past the
                // end returns null.
                Iterator iter = imageFolders.entrySet().iterator();
                int i = 0;
                while (iter.hasNext()) {
                    if (i == position) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        return entry.getValue();
                    }

                    iter.next();
                    i++;
                }
                return null;
            }

            @Override
            public int getCount() {
                // A null map gives an empty grid instead of failing.
                return imageFolders == null ? 0 : imageFolders.size();
            }
        };

        listView = (GridView) view.findViewById(R.id.pics_list);
        listView.setSelector(R.drawable.translucent_bg);
        // The column width is half the screen width, e.g. 1080 / 2 = 540 pixels, which gives two
        // columns.
        listView.setColumnWidth(DeviceUtil.getInstance(getActivity()).
                getDisplayMetrics().widthPixels / 2);
        listView.setAdapter(baseAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder comes from the tag set in getView.
                ViewHolder holder = (ViewHolder) view.getTag();
                ((PickPhotoActivity) getActivity()).showPickImageFragment(holder.item.name, holder.item.items);
            }
        });

        return view;
    }

    class ViewHolder {
        private TextView count;
        private ImageView imageView;
        PickPhotoActivity.ImageFolderItem item;
        private TextView title;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases thumbnail loading while the fragment is not visible.
        imageViewHolder.free();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws on return, so data handed over through setData while stopped is shown.
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }
}
