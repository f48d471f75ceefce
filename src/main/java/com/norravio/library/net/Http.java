/*
 * Runs one HTTP request for a Callback on a pool thread. It checks for a network type and opens
 * the connection, through a carrier gateway for cmwap, uniwap and ctwap. It sets headers, shared
 * cookies, timeouts and method, and lets the callback write a POST body. Then it reports an error
 * body, passes a 301/302 target to onJumpUrl, or streams the body, unwrapping gzip, to onProgress
 * and calls onFinished. A volatile cancel flag is checked between stages, and timings go to a
 * per-request HttpSpeedMonitor.
 */
package com.norravio.library.net;

import android.os.Build;

import com.norravio.library.util.DeviceUtil;
import com.norravio.library.util.FLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

public class Http extends Connector {
    HttpSpeedMonitor speedMonitor;

    private OutputStream outputstream;

    private HttpURLConnection conn;

    private Callback callback;

    /**
     * cancel sets this from another thread. process checks it only between stages, so a read
     * already under way runs to its end.
     */
    private volatile boolean cancel;

    public Http(Callback callback) {
        this.callback = callback;
        // The cookie store is static and built from the first request's context; later requests
        // reuse it.
        if (msCookieManager == null) {
            msCookieManager = new CookieManager(callback.getContext());
        }
        speedMonitor = new HttpSpeedMonitor(callback.getContext());
    }

    public synchronized void cancel() {
        // Removes the task from its pool's queue if it is still waiting. A running task stops at
        // its next cancel check.
        cancel = true;
        HttpConnectorQueueManager.remove(this);

    }

    /**
     * Each resource is nulled after release, so the call from finally after a successful read does
     * nothing more.
     */
    private void close() {
        try {
            if (outputstream != null) {
                outputstream.close();
                outputstream = null;
            }

            if (in != null) {
                in.close();
                in = null;
            }

            if (conn != null) {
                conn.disconnect();
                conn = null;
            }
        } catch (IOException e) {
            FLog.w(e);
        }
    }

    private InputStream in;

    @Override
    public void process() {

        try {
            callback.onStart();

            String netType = DeviceUtil.getInstance(callback.getContext())
                    .getNetType(callback.getContext());

            // An empty network type ends with onException, and the finally block still closes and
            // finishes the monitor.
            if (netType == null || netType.equals("")) {
                callback.onException(new IOException("No available net service!"));
                return;
            }
            String uri = callback.getUrl();

            FLog.w("http url:  " + uri);
            if (uri == null || uri.equals("")) {
                callback.onException(new NullPointerException("Uri is null"));
                return;
            }

            HashMap<String, String> header = null;
            Param p = callback.getHeader();
            if (p != null) {
                header = p.toMap();
            }

            conn = null;
            String method = callback.getRequestMethod();
            if (cancel) {
                return;
            }

            speedMonitor.logNetType(netType);
            speedMonitor.logUrl(uri);
            speedMonitor.logStartTime();
            if (netType.equalsIgnoreCase("cmwap")
                    || netType.equalsIgnoreCase("uniwap")) {

                int index = uri.indexOf("?");
                String baseUrl;
                if (index == -1) {
                    baseUrl = uri;
                } else {
                    baseUrl = uri.substring(0, index);
                }

                conn = (HttpURLConnection) new URL(NetHelper.getCMWapHost(baseUrl, netType)).openConnection();
                conn.setRequestProperty("X-Online-Host",
                        NetHelper.getCMWapParam(baseUrl));
                conn.setRequestProperty("Accept", "*/*");
            } else if (netType.equalsIgnoreCase("ctwap")) {
                // 如果是电信的wap,要代理
                // 设置代理服务器

                URL url = new URL(uri);
                // ctwap goes through a fixed HTTP proxy on port 80; any other type connects
                // directly.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
                        "10.0.0.200", 80));

                conn = (HttpURLConnection) url.openConnection(proxy);

            } else {
                conn = (HttpURLConnection) new URL(uri).openConnection();
            }

            boolean useGzip = false;
            if (header != null && !header.isEmpty()) {
                for (Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }

            }

            msCookieManager.setCookies(conn);
            conn.setConnectTimeout(callback.getConnectTimeOut());
            conn.setReadTimeout(callback.getReadTimeOut());
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(callback.getFollowRedirects());

            // The body must be written before getResponseCode sends the request. The stream is
            // held in a field so close releases it if onWrite throws.
            if (method.equalsIgnoreCase("POST")) {
                conn.setDoOutput(true);

                outputstream = conn.getOutputStream();

                callback.onWrite(outputstream);
                outputstream.flush();
                outputstream.close();
            }

            if (cancel) {
                return;
            }

            // getResponseCode performs the request and reads the status, so the connected time is
            // logged right after it.
            int code = conn.getResponseCode();
            speedMonitor.logConnectedTime();
            if (cancel) {
                return;
            }

            FLog.w("--------responseCode----------" + code + "  "
                    + conn.getResponseMessage());
            // For 400 and above, the whole error body is read and reported as an IOException whose
            // message is the code plus the body, e.g. "404 Not Found page". onConnect still fires
            // first.
            if (code >= 400) {
                // 连接出错
                in = conn.getErrorStream();

                callback.onConnect();

                byte[] data = new byte[2048];
                int len;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                len = in.read(data);

                while (len != -1) {
                    baos.write(data, 0, len);

                    len = in.read(data);
                }

                String error = new String(baos.toByteArray());
                FLog.e("500 : " + error);
                FLog.e("Exception : " + uri);

                Exception e = new IOException(code + " " + error);
                callback.onException(e);

                speedMonitor.logException(e);
                return;
            } else {
                conn.getHeaderFields();
                msCookieManager.storeCookies(callback.getContext(), conn);
                // Reached for 301 or 302 only when the connection did not follow the redirect
                // itself; the body is not read.
                if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM) {// 跳转
                    String url = conn.getHeaderField("location");
                    callback.onJumpUrl(code, url);
                    return;
                }

                in = conn.getInputStream();

                callback.onConnect();

                String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.contains("gzip")) {
                    useGzip = true;
                }

                byte[] data = new byte[2048];
                int len = 0;

                int total = 0;
                // Stays 0 when Content-Length is missing or not a number, which makes every
                // progress percent -1.
                int lengthFull = 0;
                try {
                    lengthFull = Integer.parseInt(conn
                            .getHeaderField("Content-Length"));
                } catch (Exception e) {
                }

                data = new byte[2048];

                if (useGzip) {
                    try {
                        FLog.e("压缩大小："+in.available() + " bytes");
                        BufferedInputStream bis = new BufferedInputStream(in);
                        // Read on from the buffered stream, which holds the bytes the peek pulled.
                        in = bis;
                        // Peeks two bytes and resets, so reading starts at the first byte
                        // whichever path is taken.
                        bis.mark(2);

                        byte[] buff = new byte[2];
                        int num = bis.read(buff);
                        bis.reset();

                        // Decoding is switched on only by a real gzip header, so a body labelled
                        // gzip that does not start with the magic bytes is passed through as is.
                        if (num != -1 && getShort(buff) == GZIPInputStream.GZIP_MAGIC) {
                            in = new GZIPInputStream(bis);
                        }

                    } catch (IOException e) {
                        FLog.w(e);
                    }
                }

                len = in.read(data);

                while (len != -1) {
                    total += len;

                    // Every read reuses data, so each chunk is copied to an array of exactly len
                    // bytes. The percent uses long math: 1500 of 6000 bytes gives 25.
                    byte[] ndata = new byte[len];
                    System.arraycopy(data, 0, ndata, 0, ndata.length);
                    callback.onProgress(ndata, lengthFull == 0 ? -1 : (int) (total
                            * 100L / lengthFull));

                    len = in.read(data);
                }

                // A cancel during the read skips onFinished and the success mark.
                if (cancel) {
                    return;
                }

                speedMonitor.logReceivedTime();
                callback.onFinished();

                speedMonitor.logHandleJSONTime();
                close();
            }

        } catch (Exception e) {
            // Any exception, including a failed connect or read, goes to the monitor and then to
            // onException.
            FLog.e("Exception : " + callback.getUrl());
            speedMonitor.logException(e);
            callback.onException(e);
            return;
        } catch (Error e) {
            speedMonitor.logException(e);
            // An Error reaches the callback as an IOException with no message.
            callback.onException(new IOException());
            return;
        } finally {
            // Runs on every exit, including early returns, so resources are released and the
            // monitor is always offered for sampling.
            close();
            speedMonitor.finish();
        }
    }

    private int getShort(byte[] data) {
        // Little-endian 16-bit value of the first two bytes, the byte order
        // GZIPInputStream.GZIP_MAGIC is compared in.
        return (data[0] & 0xff) | ((data[1] << 8) & 0xff00);
    }

    static CookieManager msCookieManager;

    private void disableConnectionReuseIfNecessary() {
        // Turns off keep-alive below API level 8
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            // Turns off HTTP keep-alive for the whole process on API levels below 8.
            System.setProperty("http.keepAlive", "false");
        }
    }
}
