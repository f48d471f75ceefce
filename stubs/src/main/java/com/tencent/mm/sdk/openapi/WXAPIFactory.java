// Stand-in for the WeChat SDK: makes the IWXAPI handle. WeChat itself is not rebuilt here: sendReq
// keeps the request in WXAPIFactory.lastRequest (for a test to see what was shared) and returns true;
// no answer comes back from WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    /** The last request handed to WeChat. */
    public static volatile BaseReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXAPI();
    }

    private static class WXAPI implements IWXAPI {

        /** There is no WeChat here to refuse an app: every app id is taken. */
        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            lastRequest = req;
            return true;
        }
    }
}
