// Stand-in for the QQ SDK: its HTTP helper's failure kinds, as IRequestListener reports them.
package com.tencent.open.utils;

public class HttpUtils {

    /** The server answered with an HTTP status other than success. */
    public static class HttpStatusException extends Exception {
    }

    /** No network was available for the request. */
    public static class NetworkUnavailableException extends Exception {
    }
}
