// Stand-in for the WeChat SDK: the request that shares a message to a WeChat chat or to the timeline.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    public static class Req extends BaseReq {

        /** To a WeChat friend's chat. */
        public static final int WXSceneSession = 0;
        /** To the WeChat timeline (moments). */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
