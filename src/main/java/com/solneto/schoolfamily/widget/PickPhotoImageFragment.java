/*
 * Shows the images of one folder as a four-column grid, lets the user pick up to a limit and
 * returns the picked paths to the calling activity. PickPhotoActivity must call setData before the
 * view is built. It passes the folder name, the images, a selection map keyed by image id and how
 * many photos are already chosen, from which maxCount is derived. Tapping an image toggles it in
 * that map in place, so the caller's reference sees each change; the count badge and grid then
 * refresh. Confirm sorts the selection and returns the paths as the "selected_images" extra with
 * RESULT_OK. Thumbnails load through the inherited imageViewHolder, which onStop frees.
 */
package com.solneto.schoolfamily.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solneto.schoolfamily.App;
import com.solneto.schoolfamily.PickPhotoActivity;
import com.solneto.schoolfamily.R;
import com.solneto.schoolfamily.common.SystemConfig;
import com.norravio.library.util.DeviceUtil;
import com.norravio.library.util.FLog;
import com.norravio.library.util.SharePersistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PickPhotoImageFragment extends BaseFragment {

    // 名称
    private String name;

    // 选中的图片
    private HashMap<String, PickPhotoActivity.ImageItem> selectedItems =
            new HashMap<String, PickPhotoActivity.ImageItem>();

    /**
     * Badge around the selection count; it bounces on every change.
     */
    private View selectedCountContainer;

    private ArrayList<PickPhotoActivity.ImageItem> imageItems;

    private TextView selectedCountTextView;
    private GridView listView;

    private BaseAdapter baseAdapter;

    /**
     * How many more images may be picked here; only setData sets it.
     */
    private int maxCount;

    /**
     * One listener serves every grid image. Each view's tag holds the position it was last bound
     * to, set in getView, and that position indexes imageItems.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int position = (Integer) v.getTag();
            PickPhotoActivity.ImageItem imageItem = imageItems.get(position);
            FLog.e("Checked :  position : " + position + " -- " + imageItem.path);

            if (selectedItems.containsKey(imageItem.id)) {
                selectedItems.remove(imageItem.id);
            }
            else {
                // At the limit a new pick is refused with a toast, while removing a pick is always
                // allowed. For example, with maxCount 6, a tap that would add a seventh image only
                // shows the toast.
                if (selectedItems.size() >= maxCount) {
                    Toast.makeText(
                            App.app,
                            String.format("最多可以选择%d张图", maxCount), Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                // Stamps the pick time on the item before storing it.
                imageItem.lastUpdateTime = System.currentTimeMillis();
                selectedItems.put(imageItem.id, imageItem);

                // 更新最后操作相册
                SharePersistent.getInstance(App.app).savePerference("selected_pic_folder_history", imageItem.folder);
            }
            selectedCountTextView.setText(
                    String.valueOf(selectedItems.size()));
            scaleAnimation(selectedCountContainer);
            // The redraw updates the tick on the tapped cell.
            baseAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Must run before onCreateView, since the view reads name and the adapter reads imageItems.
     * maxCount is the upload limit minus selectedSize; with a limit of 9 and 2 already chosen, 7
     * remain. A selectedSize at or above the limit makes maxCount zero or less, so every new pick
     * is refused.
     */
    public void setData(String name, int selectedSize, ArrayList<PickPhotoActivity.ImageItem> imageItems, HashMap<String, PickPhotoActivity.ImageItem> selectedItems) {
        this.maxCount = SystemConfig.UPLOAD_PHOTO_MAX_COUNT - selectedSize;
        this.name = name;
        this.selectedItems = selectedItems;
        this.imageItems = imageItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.f_pick_photo, null);

        // init header
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(App.app, R.layout.v_title_text_back, null);
        // Back returns to the folder list in the same activity rather than finishing it.
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PickPhotoActivity) getActivity()).showPickFolderFragment();
            }
        });
        titleBar.addLeftView(backView);
        TextView centerView = (TextView) View.inflate(App.app, R.layout.v_title_text, null);
        centerView.setText(name);
        titleBar.addLeftView(centerView);

        selectedCountContainer = view.findViewById(R.id.selected_count_container);
        selectedCountTextView = (TextView) view.findViewById(R.id.select_count);
        // Starts at 0; onStart then shows the real size of the selection.
        selectedCountTextView.setText(String.valueOf(0));

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does nothing with an empty selection, so the activity stays open.
                if (selectedItems.isEmpty()) {
                    return;
                }

                Intent intent = new Intent();
                String[] images = new String[selectedItems.size()];

                ArrayList<PickPhotoActivity.ImageItem> sortedList = new ArrayList<PickPhotoActivity.ImageItem>();
                for (Map.Entry<String, PickPhotoActivity.ImageItem> entry : selectedItems.entrySet()) {
                    PickPhotoActivity.ImageItem item = entry.getValue();
                    sortedList.add(item);
                }
                // Sorts by ImageItem's own ordering, so the result does not depend on HashMap
                // iteration order.
                Collections.sort(sortedList);
                for (int i = 0; i < sortedList.size(); i++) {
                    PickPhotoActivity.ImageItem item = sortedList.get(i);
                    images[i] = item.path;
                }

                // The paths are returned as a String array in the sorted order.
                intent.putExtra("selected_images", images);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        baseAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PickPhotoActivity.ImageItem item = imageItems.get(position);

                ViewHolder holder = null;
                if(convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.v_pick_photo_item, null);
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.pic);
                    holder.checkBox = convertView.findViewById(R.id.check);
                    holder.imageView.setOnClickListener(onClickListener);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.item = item;
                // Requests the thumbnail on every bind, including for recycled cells, so a reused
                // cell shows its new image.
                imageViewHolder.request(
                        holder.imageView, R.drawable.image_default_color, item.path, 100, false);

                // The position is stored on the image view for the shared listener and reset on
                // every bind, because cells are recycled.
                holder.imageView.setTag(position);
                if (selectedItems.containsKey(holder.item.id)) {
                    holder.checkBox.setBackgroundResource(R.drawable.album_select);
                }
                else {
                    holder.checkBox.setBackgroundResource(R.drawable.album_unselect);
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                // Nothing uses getItem; getView reads imageItems directly.
                return null;
            }

            @Override
            public int getCount() {
                return imageItems.size();
            }
        };

        listView = (GridView) view.findViewById(R.id.pics_list);
        listView.setSelector(R.drawable.translucent_bg);
        // The column width is a quarter of the screen, e.g. 1080 / 4 = 270 pixels, which gives
        // four columns.
        listView.setColumnWidth(DeviceUtil.getInstance(getActivity()).
                getDisplayMetrics().widthPixels / 4);
        listView.setAdapter(baseAdapter);
        // Item clicks do nothing; taps are handled by the image view's own listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        return view;
    }

    private class ViewHolder {
        View checkBox;
        ImageView imageView;
        PickPhotoActivity.ImageItem item;
    }

    /**
     * Scales the view from 80% to full size around its centre over 500 ms with a bounce.
     */
    private void scaleAnimation(View view) {
        ScaleAnimation animation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new BounceInterpolator());
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases thumbnail loading while the fragment is hidden.
        imageViewHolder.free();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The views exist only after onCreateView, hence the null checks. The count and ticks
        // refresh each time the fragment returns.
        if (selectedCountTextView != null) {
            selectedCountTextView.setText(
                    String.valueOf(selectedItems.size()));
        }
        if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
        }
    }
}
