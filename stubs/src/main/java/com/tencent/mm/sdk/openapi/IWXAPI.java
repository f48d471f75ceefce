// Stand-in for the WeChat SDK: the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    /** Registers the app with WeChat under its app id. */
    boolean registerApp(String appId);

    /** Hands a request to WeChat; true when it was handed over. */
    boolean sendReq(BaseReq req);
}
