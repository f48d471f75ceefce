package com.solneto.schoolfamily;

import android.widget.EditText;

import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.util.Tools;

/**
 * Changes the password: the old one must match the one saved at login, the new one is sent with
 * the account phone.
 */
public class ChangePasswordActivity extends NewPasswordActivity {

	public ChangePasswordActivity() {
		super(R.layout.a_change_pwd, "修改密码");
	}

	@Override
	protected void confirm() {
		String old = ((EditText) findViewById(R.id.pwd_edittext_old)).getEditableText().toString();
		if (Tools.isEmptyString(old)) {
			showMessage("请输入原密码");
			return;
		}
		if (!old.equals(UserInfo.getInstance(applicationContext).password)) {
			showMessage("原密码错误");
			return;
		}
		super.confirm();
	}

	@Override
	protected void onSaved(String password) {
		UserInfo.getInstance(applicationContext).password = password;
		UserInfo.getInstance(applicationContext).save();
		showMessage("修改成功");
		finish();
	}

	@Override
	protected boolean needLogin() {
		return true;
	}

}
