/*
 * Lets a user change the saved contact phone number in two steps. The code button asks the server
 * for a verification code for the typed number and starts a 60-second countdown that keeps the
 * button disabled. The confirm button then sends the number and the code through editUserInfo.
 * Network callbacks post their screen work to the activity's handler, and onDestroy clears that
 * queue and cancels any timer. On success the new number is written into the UserInfo singleton
 * and saved, and the activity finishes with RESULT_OK.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.bean.VerificodeBean;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

public class EditUserPhoneActivity extends BaseActivity {

	private EditText phoneEdit;
	private EditText codeEdit;
	private Button codeButton;
	/**
	 * A new timer replaces this one on every code request; onDestroy and the failure callback both
	 * cancel whichever instance is current.
	 */
	private CountDownTimer timer;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_edit_phone);

		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null drops every queued runnable, so a result that arrives after destruction
		// shows no message and calls no finish.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
	}
	
	private void initUI() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		// This first view is the back label beside the left listener; the variable is then reused
		// for the title text, so both are added to the left side in that order.
		TextView view = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		bar.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		bar.addLeftView(view);

		view = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		view.setText("修改联系方式");
		bar.addLeftView(view);

		phoneEdit = (EditText) findViewById(R.id.edit_phone_edittext_phone);
		codeEdit = (EditText) findViewById(R.id.edit_phone_edittext_verifycode);

		codeButton = (Button) findViewById(R.id.edit_phone_btn_verifycode);
		codeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String phone = phoneEdit.getEditableText().toString().trim();
				if (Tools.isEmptyString(phone)) {
					showMessage("请输入手机号");
					return;
				}

				// A code typed for an earlier request is cleared before a new one is requested.
				codeEdit.setText("");
				codeButton.setEnabled(false);
				// 60000 ms with 1000 ms ticks: onTick shows whole seconds left, so 59999 ms / 1000
				// gives "59s", and onFinish re-enables the button with a retry label.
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

				// The button is already disabled when the request starts, so further taps send
				// nothing until the countdown ends or the request fails.
				WebAPI.getVerifyCode(applicationContext, phone, 3).startTrans
				(new NetProtocol.OnJsonProtocolResult(VerificodeBean.class) {
					@Override
					public void onResult(Bean result) {
						// the code is texted to the phone; the server checks it with the change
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
									// Cancelling and then calling onFinish directly re-enables the
									// button at once instead of after the remaining seconds.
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

				// Unlike the phone, the code is not trimmed, so surrounding spaces are sent as
				// typed.
				String vercode = codeEdit.getEditableText().toString();
				if (Tools.isEmptyString(vercode)) {
					showMessage("请输入验证码");
					return;
				}

				request(phone, vercode);
			}
			
		});
	}
	
	/**
	 * Shows a progress dialog, then sends the stored class_id, the new phone and the code; the
	 * other profile fields go as empty strings and the last argument as null.
	 */
	private void request(final String phone, String vercode) {
		Common.showProgress(activityContext, "", "正在修改，请稍候", false);
		WebAPI.editUserInfo(applicationContext, UserInfo.getInstance(applicationContext).class_id,
				phone, vercode, "", "", "", "", null).startTrans(
						new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {

							@Override
							public void onResult(Bean result) {
								// The singleton is updated and saved before the post, so the
								// stored number changes even if the runnable never runs.
								UserInfo.getInstance(applicationContext).phone = phone;
								UserInfo.getInstance(applicationContext).save();
								handler.post(new Runnable() {
									public void run() {
										// When the activity is already finishing, the dialog,
										// message and result are skipped.
										if (!isFinishing()) {
											Common.dismissProgress();
											showMessage("修改成功");
											setResult(RESULT_OK);
											finish();
										}
									}
								});
							}

							@Override
							public void onException(final Exception e) {
								handler.post(new Runnable() {
									public void run() {
										// This path has no isFinishing check; it shows the
										// server's message for WebAPIException, a network-error
										// string for IOException, or a generic retry text.
										Common.dismissProgress();
										if (e instanceof WebAPIException) {
											showMessage(e.getMessage());
										} else if (e instanceof IOException) {
											showMessage(R.string.IOExceptionPoint);
										} else {
											showMessage("修改失败，请稍后重试。");
										}
									}
								});
							}
		});
	}

}
