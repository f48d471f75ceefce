package com.norravio.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solneto.schoolfamily.R;

/**
 * An image (content layout v_progress_image_view) that shows a progress bar until its image has
 * loaded through an ImageViewHolder.
 */
public class ProgressImageView extends FrameLayout {

    private ImageView imageView;
    private View progressContainer;

    private ImageViewHolder holder;

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.v_progress_image_view, this);
        imageView = (ImageView) findViewById(R.id.image);
        progressContainer = findViewById(R.id.progress_container);
    }

    /**
     * Loads url through holder, decoded for width (-1: full size); refresh loads it again even
     * if cached. The image stays in ImageCacheProtocol's cache.
     */
    public void requestImage(ImageViewHolder holder, String url, int width, boolean refresh) {
        this.holder = holder;
        holder.request(imageView, 0, url, width, refresh, this);
    }

    /**
     * Gives back the image and drops a pending load.
     */
    public void free() {
        if (holder != null) {
            holder.free(imageView);
        }
        hideProgress();
    }

    void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }
}
