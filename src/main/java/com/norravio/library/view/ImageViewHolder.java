package com.norravio.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.norravio.library.net.ImageCacheProtocol;
import com.norravio.library.util.BitmapTools;
import com.norravio.library.util.FLog;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts images into ImageViews. The source is an http(s) url, loaded through ImageCacheProtocol,
 * or a local file path, decoded on a background thread. The default image shows at once and the
 * loaded one replaces it only if the view still wants that source. free() gives back every image
 * this holder put in. Must be called on the main thread.
 */
public class ImageViewHolder {

    private static ExecutorService decodeExecutor = Executors.newFixedThreadPool(2);

    private Context context;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The latest request of each view; a result is shown only for the view's latest request.
     */
    private HashMap<ImageView, Request> requests = new HashMap<ImageView, Request>();

    public ImageViewHolder(Context context) {
        this.context = context.getApplicationContext();
    }

    public void request(ImageView view, int defaultRes, String src) {
        request(view, defaultRes, src, 0, false);
    }

    public void request(ImageView view, int defaultRes, String src, int width) {
        request(view, defaultRes, src, width, false);
    }

    /**
     * width is the width to decode for (0 or less: full size); refresh loads the source again even
     * if it is cached or already shown.
     */
    public void request(ImageView view, int defaultRes, String src, int width, boolean refresh) {
        request(view, defaultRes, src, width, refresh, null);
    }

    void request(ImageView view, int defaultRes, String src, int width, boolean refresh,
                 ProgressImageView progressView) {
        if (src == null) {
            src = ""; // no source: the default stays
        }
        Request old = requests.get(view);
        if (old != null) {
            // The same source, shown or still loading, is not asked for again.
            if (!refresh && !old.failed && old.src.equals(src)) {
                return;
            }
            old.cancelled = true;
        }
        Request request = new Request(view, defaultRes, src, width, progressView);
        requests.put(view, request);
        showDefault(view, defaultRes);
        if (progressView != null) {
            progressView.showProgress();
        }
        if (src.startsWith("http://") || src.startsWith("https://")) {
            new ImageCacheProtocol(context, src).startTrans(request, refresh);
        } else {
            request.decode(src, null);
        }
    }

    /**
     * Gives back the image of view and drops its pending request.
     */
    void free(ImageView view) {
        Request request = requests.remove(view);
        if (request != null) {
            request.cancelled = true;
            showDefault(view, request.defaultRes);
        }
    }

    /**
     * Gives back every image this holder put in (the views show their default again) and drops
     * the pending requests.
     */
    public void free() {
        for (Request request : requests.values()) {
            request.cancelled = true;
            showDefault(request.view, request.defaultRes);
        }
        requests.clear();
    }

    private static void showDefault(ImageView view, int defaultRes) {
        if (defaultRes != 0) {
            view.setImageResource(defaultRes);
        } else {
            view.setImageDrawable(null);
        }
    }

    private class Request implements ImageCacheProtocol.Reciever {
        final ImageView view;
        final int defaultRes;
        final String src;
        final int width;
        final ProgressImageView progressView;
        volatile boolean cancelled;
        boolean failed;

        Request(ImageView view, int defaultRes, String src, int width, ProgressImageView progressView) {
            this.view = view;
            this.defaultRes = defaultRes;
            this.src = src;
            this.width = width;
            this.progressView = progressView;
        }

        /**
         * Decodes the file at path on a background thread (sampled to width) and shows it, or
         * shows fallback when the file cannot be decoded and there is one.
         */
        void decode(final String path, final BitmapDrawable fallback) {
            decodeExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    Bitmap bitmap = BitmapTools.getBitmap(path, width, width);
                    final BitmapDrawable drawable = bitmap == null
                            ? fallback : new BitmapDrawable(context.getResources(), bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (drawable != null) {
                                show(drawable);
                            } else {
                                fail(new Exception("Cannot decode " + path));
                            }
                        }
                    });
                }
            });
        }

        void show(BitmapDrawable drawable) {
            if (!receiving()) {
                return;
            }
            view.setImageDrawable(drawable);
            if (progressView != null) {
                progressView.hideProgress();
            }
        }

        void fail(Exception e) {
            if (!receiving()) {
                return;
            }
            failed = true;
            FLog.w(e);
            if (progressView != null) {
                progressView.hideProgress();
            }
        }

        @Override
        public boolean receiving() {
            return !cancelled && requests.get(view) == this;
        }

        @Override
        public void onProgress(String url, int percent) {
            // The progress bar of a ProgressImageView runs without a percentage.
        }

        @Override
        public void onRecieve(String url, BitmapDrawable bitmap) {
            if (width > 0) {
                // Decoded again from the cached file, sampled to the width asked for.
                decode(ImageCacheProtocol.getCachePath(context, url), bitmap);
            } else {
                show(bitmap);
            }
        }

        @Override
        public void onException(String url, Exception e) {
            fail(e);
        }
    }
}
