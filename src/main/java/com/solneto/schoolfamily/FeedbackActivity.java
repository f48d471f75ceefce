/*
 * Collects feedback text and a contact entry and submits both through getCommitFeedBack, with a
 * progress dialog shown while the request runs. The confirm listener reads the content and email
 * fields. Those fields are looked up just after the listener is attached, which is before any
 * click can reach it. The contact field is pre-filled with the phone saved in UserInfo when there
 * is one. Results are posted to the handler, each runnable first checks isDestory, and onDestroy
 * empties the handler queue.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

public class FeedbackActivity extends BaseActivity {

	/**
	 * Network callbacks post through this handler so that dialog and message calls run on the
	 * thread that created the activity.
	 */
	private Handler handler = new Handler();
	
	private EditText content;
	private EditText email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_feedback);

		initUI();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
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
		view.setText("意见反馈");
		bar.addLeftView(view);
		
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both inputs are trimmed, so text made only of spaces counts as empty and is
				// rejected before any request is sent.
				String content_sub = content.getEditableText().toString().trim();
				if (Tools.isEmptyString(content_sub)) {
					showMessage("请填写意见");
					return;
				}

				String email_sub = email.getEditableText().toString().trim();
				if (Tools.isEmptyString(email_sub)) {
					showMessage("请填写联系方式");
					return;
				}
				
				Common.showProgress(FeedbackActivity.this, "提示", "正在提交您提出的宝贵意见。");
				WebAPI.getCommitFeedBack(getApplicationContext(), content_sub, email_sub).startTrans
				(new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {
					@Override
					public void onResult(Bean result) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Success dismisses the dialog, confirms and closes the screen; an
								// exception from these calls is logged instead of being thrown out
								// of the runnable.
								if (!isDestory()) {
									try {
										Common.dismissProgress();
										showMessage("反馈成功");
										finish();
									} catch (Exception e) {
										FLog.w(e);
									}
								}
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isDestory()) {
									try {
										Common.dismissProgress();
										// A WebAPIException carries a server message that is shown
										// as is, IOException maps to a network-error string, and
										// anything else gets a generic retry text.
										if (e instanceof WebAPIException) {
											showMessage(e.getMessage());
										} else if (e instanceof IOException) {
											showMessage(R.string.IOExceptionPoint);
										} else {
											showMessage("提交失败，请稍后重试");
										}
									} catch (Exception x) {
										FLog.w(x);
									}
								}
							}
						});
					}
				});

			}
			
		});

		content = (EditText) findViewById(R.id.feedback_content_text);
		email = (EditText) findViewById(R.id.feedback_email_text);
		// The saved phone is offered as the contact only when it is non-empty; otherwise the field
		// keeps its layout default.
		if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).phone)) {
			email.setText(UserInfo.getInstance(getApplicationContext()).phone);
		}
	}

}
