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
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

/**
 * Changes the password: the old one must match the one saved at login, the new one is sent with
 * the account phone.
 */
public class ChangePasswordActivity extends BaseActivity {

	private EditText oldEdit;
	private EditText passwordEdit;
	private EditText againEdit;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_change_pwd);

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
		view.setText("修改密码");
		bar.addLeftView(view);

		oldEdit = (EditText) findViewById(R.id.pwd_edittext_old);
		passwordEdit = (EditText) findViewById(R.id.pwd_edittext_phone);
		againEdit = (EditText) findViewById(R.id.pwd_edittext_verifycode);

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String old = oldEdit.getEditableText().toString();
				if (Tools.isEmptyString(old)) {
					showMessage("请输入原密码");
					return;
				}
				if (!old.equals(UserInfo.getInstance(applicationContext).password)) {
					showMessage("原密码错误");
					return;
				}
				String password = passwordEdit.getEditableText().toString();
				if (password.length() < 6 || password.length() > 18) {
					showMessage("密码格式不正确");
					return;
				}
				if (!password.equals(againEdit.getEditableText().toString())) {
					showMessage("两次输入的密码不一致");
					return;
				}
				request(password);
			}

		});
	}

	private void request(final String password) {
		Common.showProgress(activityContext, "", "正在修改，请稍候", false);
		WebAPI.setNewPWD(applicationContext, UserInfo.getInstance(applicationContext).phone, password).startTrans(
				new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean result) {
						UserInfo.getInstance(applicationContext).password = password;
						UserInfo.getInstance(applicationContext).save();
						handler.post(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									Common.dismissProgress();
									showMessage("修改成功");
									finish();
								}
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {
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
