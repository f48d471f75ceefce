/*
 * Starts password recovery. It requests a verification code for a typed phone number, using the
 * same 60-second button countdown as the phone-edit screen. It then starts NewPasswordActivity for
 * a result. The phone is written to the UserInfo singleton and saved, while only the code travels
 * in the intent under "verificode". When that activity returns RESULT_OK for
 * Keys.CODE_ACTION_SET_PWD, this screen passes RESULT_OK to its own caller and closes.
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
import com.solneto.schoolfamily.bean.VerificodeBean;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

public class ForgetPasswordActivity extends BaseActivity {

	private EditText phoneEdit;
	private EditText codeEdit;
	private Button codeButton;
	private CountDownTimer timer;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_forgetpwd);

		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the queue and cancelling the timer stops posted failure handling and countdown
		// ticks from touching views after destruction.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
	}
	
	private void initUI() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		TextView view = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		bar.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		bar.addLeftView(view);

		view = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		view.setText("找回密码");
		bar.addLeftView(view);

		findViewById(R.id.verifycode_unreceive).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startActivity(new Intent(applicationContext, VerifyCodeTipActivity.class));
			}

		});

		phoneEdit = (EditText) findViewById(R.id.pwd_edittext_phone);
		codeEdit = (EditText) findViewById(R.id.pwd_edittext_verifycode);

		codeButton = (Button) findViewById(R.id.pwd_btn_verifycode);
		codeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String phone = phoneEdit.getEditableText().toString().trim();
				if (Tools.isEmptyString(phone)) {
					showMessage("请输入手机号");
					return;
				}

				codeEdit.setText("");
				codeButton.setEnabled(false);
				// 60000 ms in 1000 ms steps: 45000 ms left shows "45s", and onFinish re-enables
				// the button with a retry label.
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

				// A successful request leaves the countdown running; only a failure ends it early.
				WebAPI.getVerifyCode(applicationContext, phone, 2).startTrans
				(new NetProtocol.OnJsonProtocolResult(VerificodeBean.class) {
					@Override
					public void onResult(Bean result) {
						// the code is texted to the phone; the server checks it with the new password
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {
							public void run() {
								try {
									if (e instanceof WebAPIException) {
										showMessage(e.getMessage());
									} else if (e instanceof IOException) {
										showMessage(R.string.IOExceptionPoint);
									} else {
										showMessage("获取失败，请稍后重试。");
									}
									// Calling onFinish right after cancel makes the button usable
									// again at once.
									timer.cancel();
									timer.onFinish();
								} catch (Exception x) {
									FLog.w(x);
								}
							}
						});
					}
				});
			}

		});
		
		Button button = (Button) findViewById(R.id.confirm);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String phone = phoneEdit.getEditableText().toString().trim();
				if (Tools.isEmptyString(phone)) {
					showMessage("请输入手机号");
					return;
				}

				// The code is read untrimmed and only checked for emptiness; it is not verified on
				// this screen.
				String vercode = codeEdit.getEditableText().toString();
				if (Tools.isEmptyString(vercode)) {
					showMessage("请输入验证码");
					return;
				}

				// The phone is saved before the next screen opens, while neither it nor the code
				// has yet been accepted by the server.
				UserInfo.getInstance(applicationContext).phone = phone;
				UserInfo.getInstance(applicationContext).save();
				Intent intent = new Intent(applicationContext, NewPasswordActivity.class);
				intent.putExtra("verificode", vercode);
				// The request code is what onActivityResult matches to decide whether to close
				// this screen.
				startActivityForResult(intent, Keys.CODE_ACTION_SET_PWD);
			}
			
		});
	}
	
	@Override
	public void free() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a result other than RESULT_OK, leaves this screen open, so
		// the user can request another code.
		if (resultCode == RESULT_OK) {
			if (requestCode == Keys.CODE_ACTION_SET_PWD) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	@Override
	protected boolean needLogin() {
		return false;
	}

}
