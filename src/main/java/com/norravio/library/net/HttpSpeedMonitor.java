/*
 * Timing record for one request. Http logs the net type, the URL and the start, connect, receive
 * and handled times, and finish randomly keeps some records in the static speedMonitors list.
 * Sampling is set through a static ConfigParam, which defaults to frequency 5 with sampling on.
 */
package com.norravio.library.net;

import android.content.Context;

import com.norravio.library.util.FLog;

import java.util.ArrayList;
import java.util.Random;

/**
 * 网速统计类
 *
 */
public class HttpSpeedMonitor {

    public String url;
    public long startTime;
    public long connectedTime;
    public long receivedTime;
    public long handleJSONTime;
    public String exception;
    public String netType;
    public boolean success;

    public static ArrayList<HttpSpeedMonitor> speedMonitors = new ArrayList<HttpSpeedMonitor>();
    private Context context;

    private static Random random = new Random();

    public static ConfigParam param;

    static {
        param = new ConfigParam();
        param.frequency = 5;
        param.work = true;
    }

    public static void setConfig(ConfigParam param) {
        HttpSpeedMonitor.param = param;
    }

    public static void setConfig(int frequency) {
        // Creates a config if none is set, and always turns sampling back on.
        if (param == null) {
            param = new ConfigParam();
        }

        param.frequency = frequency;
        param.work = true;
    }

    public static class ConfigParam {
        //随机频率
        public int frequency;

        //是否有效
        public boolean work;
    }

    public HttpSpeedMonitor(Context context) {
        this.context = context;
    }

    public void logUrl(String url) {
        this.url = url;
    }

    public void logStartTime() {
        startTime = System.currentTimeMillis();
    }

    public void logConnectedTime() {
        connectedTime = System.currentTimeMillis();
    }

    public void logReceivedTime() {
        receivedTime = System.currentTimeMillis();
    }

    public void logHandleJSONTime() {
        // success becomes true only here, after the callback has handled the body.
        success = true;
        handleJSONTime = System.currentTimeMillis();
    }

    public void finish() {
        if (param != null && param.work
                && param.frequency > 0) {
            // The shift drops the sign bit, giving a value from 0 to frequency-1. Values 0 and 1
            // are kept, so frequency 5 keeps about 2 records in 5, and frequency 1 or 2 keeps
            // every record.
            int value = (random.nextInt() >>> 1) % param.frequency;

            FLog.e("Random Value : " + value);
            if (value <= 1) {
                // The shared list is locked because requests finish on several pool threads.
                synchronized (speedMonitors) {
                    speedMonitors.add(this);
                }
            }
        }
    }

    public void logException(Throwable e) {
        if (e == null) {
            this.exception = "Exception message is null";
            success = false;
        } else {
            // A non-null throwable only records its message; success keeps its current value.
            this.exception = e.getMessage();
        }
    }

    public void logNetType(String netType) {
        this.netType = netType;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HttpSpeedMonitor) {
            HttpSpeedMonitor monitor = (HttpSpeedMonitor) o;
            FLog.e("On Monitor Equals " + (monitor.startTime == this.startTime));
            // Equality rests on start time alone, so two monitors started in the same millisecond
            // compare equal.
            return monitor.startTime == this.startTime;
        }

        return false;
    }
}
