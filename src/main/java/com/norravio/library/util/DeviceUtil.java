/*
 * Gives one shared instance that caches the display metrics of the application context and the
 * telephony service, and reports the type of the active network on request.
 */
package com.norravio.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Implementation get Information or util function about device
 */
public class DeviceUtil {

    protected DisplayMetrics dm;
    protected TelephonyManager telephonyManager;

    protected static DeviceUtil instance = null;

    protected DeviceUtil(Context context) {
        dm = context.getApplicationContext().getResources().getDisplayMetrics();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The context from the first call is the one whose services are cached; contexts passed later
     * are ignored.
     */
    public static DeviceUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceUtil(context);
        }
        return instance;
    }

    public DisplayMetrics getDisplayMetrics() {
        return dm;
    }

    public TelephonyManager getTelephonyManager() {
        return telephonyManager;
    }

    /**
     * Returns null when there is no active network or a call throws. An available mobile network
     * gives NetworkInfo's extra info, which may itself be null. Any other case, including wifi
     * whether available or not, gives the type name.
     */
    public String getNetType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return null;
            }
            String type = networkInfo.getTypeName();
            if ("wifi".equalsIgnoreCase(type)) {
                if (networkInfo.isAvailable()) {
                    return type;
                }
            } else if ("mobile".equalsIgnoreCase(type)) {
                if (networkInfo.isAvailable()) {
                    return networkInfo.getExtraInfo();
                }
            }
            return type;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
