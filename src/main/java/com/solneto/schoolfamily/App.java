/*
 * Sets up process-wide state when the application starts: a static reference to itself, logging
 * and web API configuration, and the chat SDK helper. If the helper isn't logged in while a user
 * is saved, it logs in with the user id as both arguments. It then fetches user info for the saved
 * class id and stores its current field.
 */
package com.solneto.schoolfamily;

import android.app.Application;
import android.content.Context;

import com.easemob.chatuidemo.MyHXSDKHelper;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.UserBean;
import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.FLog;

public class App extends Application {

    public static App app;
    public static MyHXSDKHelper hxSDKHelper;
    public static boolean isRunning = false;

    private Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        this.applicationContext = this;
        hxSDKHelper = new MyHXSDKHelper();
        FLog.setConfig(applicationContext);
        // WebAPI must be configured before requestUserInfo sends its request.
        WebAPI.setConfig(applicationContext);
        hxSDKHelper.onInit(applicationContext);
        if (!hxSDKHelper.isLogined() && UserInfo.getInstance(applicationContext).hasLogin()) {
            hxSDKHelper.loginHX(UserInfo.getInstance(applicationContext).userid, UserInfo.getInstance(applicationContext).userid);
        }

        requestUserInfo();


    }

    private void requestUserInfo() {

        WebAPI.getUserInfo(applicationContext, UserInfo.getInstance(applicationContext).class_id).startTrans(new NetProtocol.OnJsonProtocolResult(UserBean.class) {
            @Override
            public void onResult(Bean response) {
                UserBean bean = (UserBean) response;
                UserInfo.getInstance(applicationContext).saveCurrent(bean.current);
            }

            // Failures are ignored, so the stored current value stays as it was.
            @Override
            public void onException(Exception e) {

            }
        });
    }
}
