/*
 * Static helpers for the screens: one progress dialog kept in a static field, toasts and alert
 * dialogs, and formatting of dates, byte sizes, the app version and bitmaps. showProgress
 * dismisses the tracked dialog before storing the new one and dismissProgress clears the field, so
 * at most one dialog is tracked at a time. The dialog and toast calls create views and so belong
 * on the main thread.
 */
package com.norravio.library.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dialogs, toasts and formatting shared by the screens.
 */
public class Common {

    /**
     * The one progress dialog on screen; showProgress replaces it, dismissProgress closes it.
     */
    private static ProgressDialog progressDialog;

    public static void showProgress(Context context, String title, String message) {
        // Not cancelable, so the back key does not close it.
        showProgress(context, title, message, false);
    }

    public static void showProgress(Context context, String title, String message, boolean cancelable) {
        // Closes the previous dialog first so it is not left on screen with no reference to
        // dismiss it.
        dismissProgress();
        // The indeterminate flag set to true gives a spinning indicator rather than a percentage
        // bar.
        progressDialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    /**
     * Does nothing when no dialog is showing.
     */
    public static void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared even when the dialog was already hidden, so a second call does nothing.
            progressDialog = null;
        }
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       String positiveText, DialogInterface.OnClickListener positiveListener,
                                       String negativeText, DialogInterface.OnClickListener negativeListener,
                                       boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * date is in Unix seconds, as the server sends it.
     */
    public static String getDateString(long date) {
        // Seconds are multiplied by 1000 for Date's milliseconds, so 1700000000 becomes
        // 1700000000000; the pattern uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(date * 1000));
    }

    /**
     * Size in bytes as "12B", "300KB", "1.2MB" or "2.5GB".
     */
    public static String getFileSize(long size) {
        DecimalFormat format = new DecimalFormat("#.#");
        // Each threshold is the size of the next unit: 1536 is under 1048576, so it gives 1536 /
        // 1024.0 = 1.5 and "1.5KB". "#.#" keeps at most one decimal and drops a trailing zero, so
        // 2048 gives "2KB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        // Everything from 1024^3 bytes up stays in GB, since there is no larger unit.
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * The manifest's versionName, or "" when it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none; it is mapped to "" like a missing
            // package.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * PNG bytes of bmp; recycles bmp afterwards when needRecycle is set.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The quality value 100 has no effect for PNG, which is lossless.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycled only after compress has read the pixels; the caller must not draw bmp
            // afterwards.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
