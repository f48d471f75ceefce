// Stand-in for the WeChat SDK: makes the IWXAPI handle. WeChat itself is not rebuilt here: sendReq
// keeps the request in WXAPIFactory.lastRequest (for a test to see what was shared) and returns true;
// no answer comes back from WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    /** The last request handed to WeChat, and the app id it was registered under. */
    public static volatile BaseReq lastRequest;
    public static volatile String lastRequestAppId;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPI(appId);
    }

    private static class WXAPI implements IWXAPI {
        private String appId;

        WXAPI(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            synchronized (WXAPIFactory.class) {
                lastRequest = req;
                lastRequestAppId = appId;
            }
            return true;
        }
    }
}
