/*
 * Shows one post's content and date, and lets a teacher switch between reading and editing it with
 * the operate button. The caller supplies the post, the starting state and a type value as extras.
 * updateUI swaps which of the two text views is visible and copies the text across at each switch.
 * Saving sends the trimmed text with the type through editPostContent; on success the screen sets
 * RESULT_OK and closes.
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.PostBean;
import com.solneto.schoolfamily.bean.SimpleBean;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

public class PostDetailActivity extends BaseActivity {
	/**
	 * Public so callers can pass one of them under the "state" extra to open directly in edit
	 * mode.
	 */
	public final static int STATE_SCAN = 1;
	public final static int STATE_EDIT = 2;

	private int state = STATE_SCAN;
	private PostBean postBean;
	private EditText editText;
	private TextView textView;
	private TextView date;
	private TextView operate;
	/**
	 * Defaults to 1 when the extra is missing. It is sent unchanged with every content edit.
	 */
	private int type = 1;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_post_detail);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("state")) {
				state = bundle.getInt("state");
			}
			if (bundle.containsKey("post_bean")) {
				// initUI reads postBean.content and postBean.date without a null check, so callers
				// must supply "post_bean".
				postBean = (PostBean) bundle.getSerializable("post_bean");
			}
			if (bundle.containsKey("type")) {
				type = bundle.getInt("type");
			}
		}
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text_back, null);
		titleBar.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PostDetailActivity.this.finish();
			}
		});
		titleBar.addLeftView(backView);

		TextView leftView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		leftView.setText("返回");
		titleBar.addLeftView(leftView);

		editText = (EditText) findViewById(R.id.post_detail_edit);
		textView = (TextView) findViewById(R.id.post_detail_txt);

		// Both views get the content so that either mode starts with it. Empty content leaves the
		// layout's defaults.
		if (!Tools.isEmptyString(postBean.content)) {
			editText.setText(postBean.content);
			textView.setText(postBean.content);
		}

		date = (TextView) findViewById(R.id.post_detail_date);
		// A date of zero or less leaves the date view as it is.
		if (postBean.date > 0) {
			date.setText(Common.getDateString(postBean.date));
		}

		operate = (TextView) findViewById(R.id.post_detail_operate);
		if (UserInfo.getInstance(applicationContext).isTeacher()) {
			operate.setVisibility(View.VISIBLE);
			operate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping in read mode only switches to edit. In edit mode, empty trimmed text
					// shows a prompt and returns before updateUI, so editing stays open.
					if (state == STATE_SCAN) {
						state = STATE_EDIT;
					} else {
						String content = editText.getEditableText().toString()
								.trim();
						if (Tools.isEmptyString(content)) {
							showMessage("请输入公告内容");
							return;
						}
						// The state goes back to reading before the request, so updateUI shows the
						// new text while the save is in progress.
						state = STATE_SCAN;
						edit(content);
					}
					updateUI();
				}
			});
		}
		updateUI();
	}

	private void updateUI() {
		if (state == STATE_SCAN) {
			operate.setText("编辑");
			editText.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			// Leaving edit mode shows the trimmed typed text, even before the server confirms it.
			String content = editText.getEditableText().toString().trim();
			textView.setText(content);
		} else {
			operate.setText("保存");
			editText.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			// Entering edit mode fills the editor from the displayed text and puts the cursor at
			// its end.
			String text = textView.getText().toString().trim();
			if(!Tools.isEmptyString(text)) {
				editText.setText(text);
				editText.setSelection(text.length());
			}
			editText.requestFocus();
		}
	}

	private void request() {
		Common.showProgress(activityContext, "", "正在获取，请稍候", false);
		WebAPI.getNewPost(applicationContext,
				UserInfo.getInstance(applicationContext).class_id, postBean.id)
				.startTrans(new NetProtocol.OnJsonProtocolResult(PostBean.class) {

					@Override
					public void onResult(Bean result) {
						// The fetched post replaces postBean, and initUI then refills the views
						// from it on the main thread.
						postBean = (PostBean) result;
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isFinishing()) {
									Common.dismissProgress();
									initUI();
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
								if (e instanceof WebAPIException) {
									showMessage(e.getMessage());
								} else if (e instanceof IOException) {
									showMessage(R.string.IOExceptionPoint);
								} else {
									showMessage("获取失败，请稍后重试。");
								}
							}
						});
					}
				});
	}

	private void edit(String content) {
		Common.showProgress(activityContext, "", "正在修改，请稍候", false);
		WebAPI.editPostContent(applicationContext, UserInfo.getInstance(applicationContext).class_id, postBean.id, content, type)
				.startTrans(new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean result) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!isFinishing()) {
									Common.dismissProgress();
									showMessage("修改成功");
									// The caller receives RESULT_OK only after the server accepts
									// the edit. A failure keeps the screen open with a message.
									setResult(RESULT_OK);
									finish();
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
