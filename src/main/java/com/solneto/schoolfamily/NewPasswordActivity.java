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
 * Sets a new password for the phone that ForgetPasswordActivity saved in UserInfo, sending the code
 * texted to it (extra "verificode"), which the server checks.
 * ChangePasswordActivity uses the same form and request on its own layout.
 */
public class NewPasswordActivity extends BaseActivity {

	private final int layout;
	private final String title;
	private EditText passwordEdit;
	private EditText againEdit;
	private Handler handler = new Handler();

	public NewPasswordActivity() {
		this(R.layout.a_newpwd, "设置新密码");
	}

	protected NewPasswordActivity(int layout, String title) {
		this.layout = layout;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);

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
		view.setText(title);
		bar.addLeftView(view);

		passwordEdit = (EditText) findViewById(R.id.pwd_edittext_phone);
		againEdit = (EditText) findViewById(R.id.pwd_edittext_verifycode);

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirm();
			}

		});
	}

	/**
	 * Checks the new password, typed twice, and sends it.
	 */
	protected void confirm() {
		String password = passwordEdit.getEditableText().toString();
		if (Tools.isEmptyString(password)) {
			showMessage("请输入密码");
			return;
		}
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

	private void request(final String password) {
		Common.showProgress(activityContext, "", "正在提交，请稍候", false);
		WebAPI.setNewPWD(applicationContext, UserInfo.getInstance(applicationContext).phone, password,
				getIntent().getStringExtra("verificode")).startTrans(
				new NetProtocol.OnJsonProtocolResult(SimpleBean.class) {

					@Override
					public void onResult(Bean result) {
						handler.post(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									Common.dismissProgress();
									onSaved(password);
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
									showMessage("设置失败，请稍后重试。");
								}
							}
						});
					}
				});
	}

	/**
	 * The server holds the new password: back to LoginActivity, where the user signs in with it.
	 */
	protected void onSaved(String password) {
		showMessage("密码设置成功，请登录");
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

}
