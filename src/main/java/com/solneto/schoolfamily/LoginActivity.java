package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.common.SystemSetting;
import com.solneto.schoolfamily.user.LoginModel;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;

/**
 * The launcher screen. A logged-in user goes straight on; otherwise phone and password are sent
 * through LoginModel.
 */
public class LoginActivity extends BaseActivity {

	private EditText phoneEdit;
	private EditText passwordEdit;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (UserInfo.getInstance(applicationContext).hasLogin()) {
			goOn();
			return;
		}
		setContentView(R.layout.a_login);
		initUI();
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	private void initUI() {
		TitleBar bar = (TitleBar) findViewById(R.id.title_bar);
		TextView view = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		view.setText("登录");
		bar.addLeftView(view);

		phoneEdit = (EditText) findViewById(R.id.login_edittext_phone);
		passwordEdit = (EditText) findViewById(R.id.login_edittext_password);
		phoneEdit.setText(SystemSetting.getInstance(applicationContext).getLoginPhone());

		findViewById(R.id.regist).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(applicationContext, RegistActivity.class), Keys.CODE_ACTION_REGIST);
			}
		});
		findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(applicationContext, ForgetPasswordActivity.class), Keys.CODE_ACTION_SET_PWD);
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		final String phone = phoneEdit.getEditableText().toString().trim();
		if (Tools.isEmptyString(phone)) {
			showMessage("请输入手机号");
			return;
		}
		String password = passwordEdit.getEditableText().toString();
		if (Tools.isEmptyString(password)) {
			showMessage("请输入密码");
			return;
		}
		Common.showProgress(activityContext, "", "正在登录，请稍候", false);
		new LoginModel(applicationContext, phone, password, new LoginModel.LoginListener() {
			public void onSuccess(String uid) {
				SystemSetting.getInstance(applicationContext).setLoginPhone(phone);
				App.hxSDKHelper.loginHX(uid, uid);
				handler.post(new Runnable() {
					public void run() {
						if (!isFinishing()) {
							Common.dismissProgress();
							goOn();
						}
					}
				});
			}

			public void onFailed(final String msg) {
				handler.post(new Runnable() {
					public void run() {
						Common.dismissProgress();
						showMessage(Tools.isEmptyString(msg) ? "登录失败，请稍后重试。" : msg);
					}
				});
			}
		}).login();
	}

	/**
	 * A user in a class goes home; one without a class searches for one.
	 */
	private void goOn() {
		if (UserInfo.getInstance(applicationContext).isInClass()) {
			startActivity(new Intent(applicationContext, HomeActivity.class));
		} else {
			startActivity(new Intent(applicationContext, SearchClassesActivity.class));
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == Keys.CODE_ACTION_REGIST) {
				// RegistActivity has saved the new user and logged into chat.
				SystemSetting.getInstance(applicationContext).setLoginPhone(UserInfo.getInstance(applicationContext).phone);
				goOn();
			} else if (requestCode == Keys.CODE_ACTION_SET_PWD) {
				// ForgetPasswordActivity saved the phone whose password was set.
				phoneEdit.setText(UserInfo.getInstance(applicationContext).phone);
				passwordEdit.setText("");
			}
		}
	}
}
