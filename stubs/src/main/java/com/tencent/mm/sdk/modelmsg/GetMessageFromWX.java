// Stand-in for the WeChat SDK: WeChat's request for content from the app, read from the Bundle it comes in.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class GetMessageFromWX {

    public static class Req extends BaseReq {

        /** Bundle key of the transaction. */
        public static final String KEY_TRANSACTION = "transaction";

        public Req(Bundle bundle) {
            transaction = bundle.getString(KEY_TRANSACTION);
        }
    }
}
