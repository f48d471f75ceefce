/*
 * Registration screen where a user enters a name, phone number, password and verification code.
 * The code button checks the phone, locks itself behind a 60-second countdown held in timer and
 * asks the server for a code; a failure ends the countdown early. The confirm button checks all
 * fields and then calls getUserRegist. On success it saves the account through LoginModel, starts
 * an HX login and finishes with RESULT_OK. Server callbacks post their UI work to handler, and
 * onDestroy clears both the handler and the timer.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.UserBean;
import com.solneto.schoolfamily.bean.VerificodeBean;
import com.solneto.schoolfamily.user.LoginModel;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

public class RegistActivity extends BaseActivity {

    private EditText phoneEdit;
    private EditText userNickEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private Button codeButton;
    private CountDownTimer timer;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_regist);
        initUI();
    }

    @Override
    protected boolean needLogin() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears queued callbacks and stops the countdown so neither touches views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
    }

    private void initUI() {
        TitleBar topBar = (TitleBar) findViewById(R.id.title_bar);

        TextView returnBtn = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        topBar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistActivity.this.finish();
            }
        });
        topBar.addLeftView(returnBtn);

        TextView titleView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        titleView.setText("注册");
        topBar.addLeftView(titleView);

        // The "not received" link only opens the tip screen and sends no request.
        findViewById(R.id.verifycode_unreceive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(applicationContext, VerifyCodeTipActivity.class));
            }
        });
        phoneEdit = (EditText) findViewById(R.id.regist_edittext_phone);
        userNickEdit = (EditText) findViewById(R.id.regist_edittext_nickname);
        passwordEdit = (EditText) findViewById(R.id.regist_edittext_password);
        codeEdit = (EditText) findViewById(R.id.regist_edittext_verifycode);

        codeButton = (Button) findViewById(R.id.regist_btn_verifycode);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the phone is needed here; it is trimmed, so input made only of spaces
                // counts as empty.
                final String phone = phoneEdit.getEditableText().toString().trim();
                if (Tools.isEmptyString(phone)) {
                    showMessage("请输入手机号");
                    return;
                }
                // Clears any code typed earlier, since a new one is being requested.
                codeEdit.setText("");
                codeButton.setEnabled(false);
                // Counts 60 seconds in 1-second ticks, and each tick shows the whole seconds left
                // by integer division: 45300 ms shows "45s". onFinish re-enables the button with a
                // retry label.
                timer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        codeButton.setText(millisUntilFinished / 1000 + "s");
                    }

                    @Override
                    public void onFinish() {
                        codeButton.setEnabled(true);
                        codeButton.setText("重新获取");
                    }
                };
                timer.start();
                // The countdown starts before the request, so the button stays locked while the
                // request is in flight.
                WebAPI.getVerifyCode(applicationContext, phone, 1)
                        .startTrans(new NetProtocol.OnJsonProtocolResult(VerificodeBean.class) {
                            @Override
                            public void onResult(Bean result) {
                                // the code is texted to the phone; the server checks it at registration
                            }

                            @Override
                            public void onException(final Exception e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (e instanceof WebAPIException) {
                                                showMessage(e.getMessage());
                                            } else if (e instanceof IOException) {
                                                showMessage(R.string.IOExceptionPoint);
                                            } else {
                                                showMessage("获取失败，请稍后重试。");
                                            }
                                            // cancel does not call onFinish by itself, so it is
                                            // called directly to re-enable the button at once
                                            // instead of after the full minute.
                                            timer.cancel();
                                            timer.onFinish();
                                        } catch (Exception e1) {
                                            FLog.w(e1);
                                        }
                                    }
                                });
                            }
                        });
            }
        });

        Button registButton = (Button) findViewById(R.id.confirm);
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and stop at the first failure. Only the phone is
                // trimmed, so the name, password and code are checked exactly as typed.
                String nick = userNickEdit.getEditableText().toString();
                if (Tools.isEmptyString(nick)) {
                    showMessage("请输入姓名");
                    return;
                }
                final String phone = phoneEdit.getEditableText().toString().trim();
                if (Tools.isEmptyString(phone)) {
                    showMessage("请输入手机号");
                    return;
                }
                final String password = passwordEdit.getEditableText().toString();
                if (Tools.isEmptyString(password)) {
                    showMessage("请输入密码");
                    return;
                }
                String code = codeEdit.getEditableText().toString();
                if (Tools.isEmptyString(code)) {
                    showMessage("请输入验证码");
                    return;
                }
                // Length is checked after emptiness and accepts 6 to 18 characters inclusive:
                // "abc123" passes, while a 5- or 19-character password is rejected.
                if (password.length() < 6 || password.length() > 18) {
                    showMessage("密码格式不正确");
                    return;
                }
                Common.showProgress(activityContext, "", "正在注册您的帐号，请稍候。");
                WebAPI.getUserRegist(getApplicationContext(), phone, password, nick, code).startTrans(new NetProtocol.OnJsonProtocolResult(UserBean.class) {
                    @Override
                    public void onResult(Bean result) {
                        // Saves the returned user together with the phone and password just
                        // entered; this and the HX login run in the callback itself, before
                        // anything is posted to handler.
                        LoginModel loginModel = new LoginModel(getApplicationContext(), phone, password, null);
                        loginModel.save((UserBean) result);

                        // Reads userid from UserInfo only after the save above and passes it as
                        // both arguments.
                        App.hxSDKHelper.loginHX(UserInfo.getInstance(applicationContext).userid , UserInfo.getInstance(applicationContext).userid);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    showMessage("注册成功");
                                    try {
                                        Common.dismissProgress();
                                        // Closes the dialog and returns RESULT_OK to the activity
                                        // that started this screen.
                                        RegistActivity.this.setResult(RESULT_OK);
                                        RegistActivity.this.finish();
                                    } catch (Exception e) {
                                        FLog.w(e);
                                    }
                                } catch (Exception e) {
                                    FLog.w(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The progress dialog closes first; a WebAPIException shows
                                    // its own message, and any other failure shows a generic one.
                                    Common.dismissProgress();
                                    if (e instanceof WebAPIException) {
                                        showMessage(e.getMessage());
                                    } else {
                                        showMessage("注册失败");
                                    }
                                } catch (Exception e1) {
                                    FLog.w(e1);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
