/*
 * Shares images and web links to WeChat through the Tencent SDK by building a WXMediaMessage with
 * a small thumbnail and sending it as a SendMessageToWX.Req. The app id is read lazily from the
 * manifest meta-data and cached in a static field. Senders that take a listener store it in the
 * static listeners map under the request's transaction string, and onResp later uses that string
 * to notify the listener. Remote images are first fetched through ImageCacheProtocol, and
 * ImageReciever carries on the share from the cached file once the download ends.
 */
package com.norravio.social.wx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.norravio.library.net.ImageCacheProtocol;
import com.norravio.library.util.BitmapTools;
import com.norravio.library.util.Common;
import com.norravio.library.util.DeviceUtil;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WXHelper {
    /**
     * Stays empty until init succeeds, so getAppID calls init again on every call while no id has
     * been read.
     */
    private static String APP_ID = "";
    /**
     * Shared by all sends and keyed by the transaction string from buildTransaction; only
     * sendSDCardImage and the path-based sendRequest add entries.
     */
    public static HashMap<String, OnRespListener> listeners = new HashMap<String, OnRespListener>();
    public interface OnRespListener {
        public void onResp(int errCode, String errMsg);
    }
    /**
     * Returns the cached id, loading it from the manifest on first use.
     */
    public static String getAppID(Context context) {
        if (Tools.isEmptyString(APP_ID)) {
            init(context);
        }
        return APP_ID;
    }
    /**
     * Reads the "wx_app_id" meta-data string; if the manifest has no meta-data bundle the
     * NullPointerException is caught and APP_ID keeps its old value, and if only the key is absent
     * Bundle.getString gives null.
     */
    private static void init(Context context) {
        try {
            FLog.e("context : " + context.getPackageName());
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            APP_ID = ai.metaData.getString("wx_app_id");
            FLog.e("---WXHelper----- APP_ID : " + APP_ID);
        } catch (PackageManager.NameNotFoundException e) {
            FLog.w(e);
        } catch (NullPointerException e) {
            FLog.w(e);
        }
    }

    /**
     * Edge length in pixels, used for both width and height of thumbnails.
     */
    private static final int THUMB_SIZE = 108;
    /**
     * Prefixes the current time in milliseconds with the type, e.g. "img" plus the millis, so the
     * key also shows which kind of share it came from.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * Parses a GetMessageFromWX request out of the bundle and returns only its transaction.
     */
    private static String getTransaction(final Bundle bundle) {
        final GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
        return req.transaction;
    }
    /**
     * Calls the listener stored for this transaction, if any, then empties the whole map, so every
     * other pending listener is dropped too.
     */
    public static void onResp(final String transaction, final int errCode, final String errMsg) {
        OnRespListener listener = listeners.get(transaction);
        if (listener != null) {
            listener.onResp(errCode, errMsg);
        }
        listeners.clear();
    }

    /**
     * Same as the overload below but generates an "img" transaction itself.
     */
    public static void sendSDCardImage(IWXAPI msgApi, String title, String path, int width, int height, int scene, OnRespListener listener) {
        sendSDCardImage(msgApi, buildTransaction("img"), title, path, width, height, scene, listener);
    }
    public static void sendSDCardImage(IWXAPI msgApi, String transaction, String title, String path, int width, int height, int scene, OnRespListener listener) {
        // Decodes the file bounded by the given width and height; ImageReciever passes the screen
        // size here.
        Bitmap bmp = BitmapTools.getBitmap(path, width, height);
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.title = title;

        // The square 108 by 108 thumbnail is made before bmp is recycled, because a recycled
        // bitmap can no longer be read.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = Common.bmpToByteArray(thumbBmp, true);  // 设置缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transaction;
        req.message = msg;
        req.scene = scene;
        // Registered before sendReq so the response for this transaction can find its listener.
        listeners.put(req.transaction, listener);
        msgApi.sendReq(req);
    }

    /**
     * Download callback for a remote image: type 0 shares the image itself at screen size, any
     * other type shares a web link that uses the image as its thumbnail.
     */
    private static class ImageReciever implements ImageCacheProtocol.Reciever {
        private Context context;
        private IWXAPI api;
        private String title, path, link;
        private int shareTo;
        private OnRespListener listener;
        private int type;
        private String transaction;
        public ImageReciever(Context context, int type, IWXAPI api, String title, String path, String link, int shareTo, OnRespListener listener) {
            this.context = context;
            this.api = api;
            this.title = title;
            this.path = path;
            this.shareTo = shareTo;
            this.link = link;
            this.listener = listener;
            this.type = type;
            transaction = buildTransaction("img");
        }
        @Override
        public boolean receiving() {
            return true;
        }

        @Override
        public void onProgress(String target, int percent) {
        }

        @Override
        public void onRecieve(String target, BitmapDrawable bitmap) {
            FLog.e("Image Download : " + target + " type : " + type);
            new ImageCacheProtocol(context, target);
            // Both branches read the downloaded image from the cache path of the target URL.
            if (type == 0) {
                sendSDCardImage(api, title, ImageCacheProtocol.getCachePath(context, target),
                        DeviceUtil.getInstance(context).getDisplayMetrics().widthPixels,
                        DeviceUtil.getInstance(context).getDisplayMetrics().heightPixels,
                        shareTo, listener);
            } else {
                sendRequest(context, ImageCacheProtocol.getCachePath(context, target), title, link, "", api, shareTo, listener);
            }
        }

        @Override
        public void onException(String target, Exception e) {
            FLog.w(e);
            if(null != listener) {
                // Reports code 100 with a user-facing message asking to retry, so callers hear of
                // a failed download through the same callback as a WeChat response.
                listener.onResp(100, "获取图片失败，请重试。");
            }
        }
    }
    /**
     * Downloads the image at url, then shares it as an image message through ImageReciever with
     * type 0.
     */
    public static void sendWebImage(Context context, IWXAPI msgApi, String title, String url, int scene, OnRespListener listener) {
        final ImageCacheProtocol protocol = new ImageCacheProtocol(context, url);
        protocol.startTrans(new ImageReciever(context, 0, msgApi, title, url, "", scene, listener), true);
    }

    /**
     * 分享网页链接
     *
     * @param context     上下文
     * @param imageFile   缩略图图片文件路径
     * @param title       分享的标题
     * @param url         分享的url链接
     * @param description 分享的描述
     * @param msgApi      为空时自动创建并注册
     * @param reqTo       1分享到微信朋友圈，WXSceneTimeline；0分享到微信好友列表, WXSceneSession
     * @param listener    结果回调
     * @return sendReq的返回值
     */
    public static boolean sendRequest(Context context, String imageFile, String title, String url, String description, IWXAPI msgApi, int reqTo, OnRespListener listener) {
        FLog.e("sendRequest : " + title);
        // When no API object is given, one is created and registered with the manifest app id.
        if (msgApi == null) {
            msgApi = WXAPIFactory.createWXAPI(context, getAppID(context), true);
            msgApi.registerApp(getAppID(context));
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        // Decodes the thumbnail file bounded to 108 pixels.
        Bitmap bm = BitmapTools.getBitmap(imageFile, THUMB_SIZE, THUMB_SIZE);
        FLog.e("Bitmap : " + bm);
        if(null != bm) {
            byte[] bytes = Common.bmpToByteArray(bm, false);
            // Thumbnails of 32 KB or more are not attached here; the loop below tries smaller
            // sizes.
            if(null != bytes && bytes.length < 32 * 1024) {
                msg.thumbData = bytes;
            }
            // Each pass divides the 108-pixel edge by sample, which doubles: 54, then 27, then 13,
            // then 6 pixels; the first result under 32768 bytes becomes the thumbnail, and a
            // result of exactly 32768 bytes is neither used nor shrunk further.
            int sample = 2;
            int size = THUMB_SIZE;
            // Halve the thumbnail size until it is under 32 KB
            while (null != bytes && bytes.length > 32 * 1024) {
                bytes = Common.bmpToByteArray(Bitmap.createScaledBitmap(bm, size / sample, size / sample, false), false);
                if (null != bytes && bytes.length < 32 * 1024) {
                    msg.thumbData = bytes;
                }
                sample *= 2;
            }
            FLog.e("Length : " + (bytes == null ? 0 : bytes.length) + " max: " + 32 * 1024);
        }
        msg.title = title;
        msg.description = description;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = reqTo;
        // Listener is stored under the new "webpage" transaction before sending, as in
        // sendSDCardImage.
        listeners.put(req.transaction, listener);
        return msgApi.sendReq(req);
    }

    /**
     * Downloads the image first, then shares url as a web link to the WeChat timeline with the
     * image as thumbnail (ImageReciever type 1).
     */
    public static void sendToPengYouQuan(Context context, String image, String name, String url, IWXAPI msgApi, OnRespListener listener) {
        FLog.e("sendToPengYouQuan : " + name);
        final ImageCacheProtocol protocol = new ImageCacheProtocol(context, image);
        protocol.startTrans(new ImageReciever(context, 1, msgApi, name, image, url, SendMessageToWX.Req.WXSceneTimeline, listener), true);
    }

    /**
     * 分享网页链接
     *
     * @param context     上下文
     * @param bm          缩略图
     * @param title       分享的标题
     * @param url         分享的url链接
     * @param description 分享的描述
     * @param reqTo       1分享到微信朋友圈，WXSceneTimeline；0分享到微信好友列表, WXSceneSession
     * @return sendReq的返回值
     */
    public static boolean sendRequest(Context context, Bitmap bm, String title, String url, String description, int reqTo) {
        // Creates and registers a fresh API object on every call, and stores no listener, so
        // onResp finds nothing for this transaction.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, getAppID(context), true);
        msgApi.registerApp(getAppID(context));
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        if (null != bm) {
            // Scales the given bitmap to 108 by 108 once; if the encoded result is 32 KB or more,
            // the link is sent without a thumbnail.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMB_SIZE, THUMB_SIZE, true);
            byte[] data = Common.bmpToByteArray(thumbBmp, true);  // 设置缩略图
            if(null != data && data.length < 32 * 1024) {
                msg.thumbData = data;
            }
        }

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = reqTo;
        return msgApi.sendReq(req);
    }
    /**
     * Shares a web link using an image already in the ImageCacheProtocol cache as its thumbnail;
     * nothing is downloaded here and no listener is stored.
     */
    public static boolean sendWebLinkRequest(Context context, String imagePath, String title, String url, String description, int reqTo) {
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, getAppID(context), true);
        msgApi.registerApp(getAppID(context));
        Bitmap bm = null;
        // A null or empty image path leaves bm null, so the message is sent with no thumbnail.
        if(!Tools.isEmptyString(imagePath)) {
            new ImageCacheProtocol(context, imagePath);
            bm = BitmapTools.getBitmap(ImageCacheProtocol.getCachePath(context, imagePath), THUMB_SIZE, THUMB_SIZE);
        }
        final WXWebpageObject webpage = new WXWebpageObject();
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        if (null != bm) {
            // Same single scaling and 32 KB limit as the Bitmap overload of sendRequest, with no
            // further shrinking.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMB_SIZE, THUMB_SIZE, true);
            byte[] data = Common.bmpToByteArray(thumbBmp, true);  // 设置缩略图
            if(null != data && data.length < 32 * 1024) {
                msg.thumbData = data;
            }
            FLog.e("Thumb Data Length : " + (data == null ? 0 : data.length));
        }
        msg.title = title;
        webpage.webpageUrl = url;
        msg.description = description;

        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = reqTo;
        return msgApi.sendReq(req);
    }
}
