/*
 * Lets the user agree to or refuse an application passed in through the "apply_msg_bean" extra.
 * The agree button sends state 1 with an empty message, and the confirm button sends state 2 with
 * the typed reason; both go through request. request shows a progress dialog, calls
 * WebAPI.dealApplyMsg with the current user's class_id, and posts each network callback onto the
 * handler so dialog and view work run on the main thread. On success it lowers the stored
 * pending-application count, returns RESULT_OK and finishes; on failure it shows a message chosen
 * by the exception type.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.ApplyMsgBean;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

/**
 * 申请操作
 */
public class ApplyOperateActivity extends BaseActivity {

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper; both
     * request callbacks post their UI work here.
     */
    private Handler handler = new Handler();

    /**
     * Stays null when the extra is missing; both button handlers read its user_id.
     */
    private ApplyMsgBean applyMsgBean ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_apply_operate);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("apply_msg_bean")){
            applyMsgBean = (ApplyMsgBean)bundle.getSerializable("apply_msg_bean");
        }
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops result Runnables that are queued but have not run yet, so they do not touch the
        // views or dialog after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void initUI() {
        TitleBar titleBar = (TitleBar)findViewById(R.id.title_bar);
        TextView leftBack = (TextView)View.inflate(applicationContext,R.layout.v_title_text_back,null);
        titleBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.addLeftView(leftBack);
        TextView title = (TextView)View.inflate(applicationContext, R.layout.v_title_text,null);
        title.setText("验证申请");
        titleBar.addLeftView(title);


        // state 1: agree
        findViewById(R.id.apply_operate_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                request(applyMsgBean.user_id,1,"");
            }
        });

        final EditText editText = (EditText)findViewById(R.id.apply_operate_edit);

        // state 2: refuse with the entered reason
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = editText.getText().toString().trim();
                if(content == null){
                    content ="";
                }
                // The reason is trimmed and may be empty; it is still sent with state 2.
                request(applyMsgBean.user_id,2,content);
            }
        });

    }

    /**
     * apply_id is the applicant's user_id from applyMsgBean, and state is 1 to agree or 2 to
     * refuse. The reply is parsed as a SimpleBean, but only its arrival matters here.
     */
    private void request(String apply_id,int state,String msg){
        Common.showProgress(activityContext, "", "正在提交", false);
        WebAPI.dealApplyMsg(applicationContext, UserInfo.getInstance(applicationContext).class_id,apply_id,state,msg).startTrans(new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {
            @Override
            public void onResult(Bean bean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the success steps if the user has already left the screen while
                        // the request was running.
                        if(!isFinishing()){
                            // Lowers the locally held pending-application count by one for each
                            // application handled.
                            UserInfo.getInstance(getApplicationContext()).apply_msg_num--;
                            Common.dismissProgress();
                            showMessage("提交成功");
                            // Lets the launching activity see in onActivityResult that the
                            // application was processed.
                            ApplyOperateActivity.this.setResult(RESULT_OK);
                            ApplyOperateActivity.this.finish();
                        }
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Common.dismissProgress();
                        // Server errors show their own message, an IOException shows the string
                        // resource, and anything else shows a generic retry text.
                        if(e instanceof WebAPIException){
                            showMessage(e.getMessage());
                        }else if(e instanceof IOException){
                            showMessage(R.string.IOExceptionPoint);
                        }else{
                            showMessage("提交失败，请稍后重试");
                        }
                    }
                });
            }
        });
    }
}
