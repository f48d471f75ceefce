/*
 * Shows a help screen from a layout under a title bar whose back item finishes the activity and
 * whose title reads "收不到验证码".
 */
package com.solneto.schoolfamily;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solneto.schoolfamily.widget.TitleBar;

/**
 * Help text for a user who gets no verification code; the text is in the layout.
 */
public class VerifyCodeTipActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_verifycode_tip);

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
		view.setText("收不到验证码");
		bar.addLeftView(view);
	}

	@Override
	protected boolean needLogin() {
		return false;
	}

}
