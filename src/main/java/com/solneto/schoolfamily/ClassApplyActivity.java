/*
 * Lets the user apply to join a class and shows the state of a pending application. When the
 * extras carry a serialized class, the screen shows that class and waits for the apply button.
 * Without one, it asks the server for the state of the stored class's application, once in
 * onCreate and again on every later resume. Both network callbacks write the reply into the shared
 * UserInfo and save it, then post back through handler, which clears classBean and calls updateUI.
 * updateUI then sends an approved user on to HomeActivity, shows a failed state with apply
 * enabled, or shows waiting with apply disabled.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.ApplyStateBean;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.user.LoginModel;
import com.solneto.schoolfamily.user.SchoolManager;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;

public class ClassApplyActivity extends BaseActivity {

	private TextView leftView;
	private TextView stateTextView;
	private TextView msgTextView;
	private Button applyButton;
	private EditText editText;
	private Spinner iSpinner;
	
	/**
	 * Class passed in the extras under "class_bean". While it is set, applications go to it; after
	 * any server reply it is cleared, so the screen falls back to the class stored in UserInfo.
	 */
	private ClassBean classBean;
	/**
	 * Identity sent with the application. The spinner listener overwrites it through
	 * SchoolManager.getIdentifyId; it starts at 1 until a selection is reported.
	 */
	private int identityId = 1;
	/**
	 * Set when the extra "from" names SearchClassesActivity; back then only finishes instead of
	 * opening the search screen again.
	 */
	private boolean isFromSearch = false;

	private SchoolManager schoolManager;
	private UserInfo userInfo;
	/**
	 * Carries network results back to the main thread; onDestroy removes whatever is still
	 * pending.
	 */
	private Handler handler = new Handler();
	
	/**
	 * True until the first onResume. onCreate already runs any needed state query, so the first
	 * resume skips it and every later resume re-checks, unless a chosen class is shown.
	 */
	private boolean first = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_class_apply);

		schoolManager = SchoolManager.getInstance();
		userInfo = UserInfo.getInstance(applicationContext);
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey("class_bean")) {
					classBean = (ClassBean) bundle.getSerializable("class_bean");
				}
				if(bundle.containsKey("from")){
					String from = bundle.getString("from");
					if(from.equals(SearchClassesActivity.class.getName())){
						isFromSearch = true;
					}
				}
			}
		}

		initUI();

		// With no class in the extras there is nothing to apply for yet, so the stored
		// application's state is fetched instead.
		if (classBean == null) {
			checkApplyState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(first){
			first = false;
		}else if(classBean == null){
			checkApplyState();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Pending result runnables are dropped so they never touch this activity's views after
		// destroy.
		handler.removeCallbacksAndMessages(null);
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);

		TextView backView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text_back, null);
		titleBar.setLeftListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
								
				// Back returns to the class search unless that is the screen this one was opened
				// from.
				if(!isFromSearch){
					Intent intent = new Intent(getApplicationContext(), SearchClassesActivity.class);
					startActivity(intent);
				}				
				finish();
			}
		});
		titleBar.addLeftView(backView);

		leftView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		titleBar.addLeftView(leftView);

		stateTextView = (TextView) findViewById(R.id.apply_state_text);
		msgTextView = (TextView) findViewById(R.id.apply_state_msg);
		editText = (EditText) findViewById(R.id.apply_msg_input);

		applyButton = (Button) findViewById(R.id.apply_confirm);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				request();
			}
		});
		iSpinner = (Spinner) findViewById(R.id.apply_identity_sp);
		ArrayAdapter<String> iAdapter = new ArrayAdapter<String>(
				activityContext, R.layout.v_spinner_item,
				schoolManager.getIdentifyTypes());
		iAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
		iSpinner.setAdapter(iAdapter);
		iSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// pos indexes the list from getIdentifyTypes; SchoolManager maps it to the id that
				// request() sends.
				identityId = schoolManager.getIdentifyId(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Fills the title and state views from stored data before any server reply arrives.
		updateUI(null);
	}

	private void updateUI(String msg) {
		if (classBean == null) {
			// No chosen class: the title shows the stored school and class names, and the spinner
			// moves to the stored identity.
			leftView.setText(userInfo.school_name + userInfo.class_name);
			iSpinner.setSelection(schoolManager.getIdentifyPos(Integer
					.parseInt(userInfo.identity_id)));
			// An approved application leaves this screen for HomeActivity with RESULT_OK.
			if(userInfo.isApplySuccess()){
				setResult(RESULT_OK);
				Intent intent = new Intent(applicationContext, HomeActivity.class);
				startActivity(intent);
				finish();
			}else{
				// Any state that is neither approved nor failed is shown as waiting, and the apply
				// button stays disabled.
				if (userInfo.isApplyFailed()) {
					applyButton.setEnabled(true);
					stateTextView.setVisibility(View.VISIBLE);
					stateTextView.setText(R.string.apply_class_failed);
					
					// msg is the server's explanation from checkApplyState; request() passes null,
					// so the message row is hidden after a new application.
					if (!Tools.isEmptyString(msg)) {
						msgTextView.setVisibility(View.VISIBLE);
						msgTextView.setText(msg);
					} else {
						msgTextView.setVisibility(View.GONE);
					}
				} else {
					applyButton.setEnabled(false);
					stateTextView.setVisibility(View.VISIBLE);
					stateTextView.setText(R.string.apply_class_waiting);
					msgTextView.setVisibility(View.GONE);
				}
			}
		} else {
			// Chosen class: the title shows it and both state rows are hidden until an application
			// is sent.
			leftView.setText(classBean.school_name + classBean.name);
			stateTextView.setVisibility(View.GONE);
			msgTextView.setVisibility(View.GONE);
		}
	}

	private void request() {
		// Disabled for the whole call; onException re-enables it, while on success updateUI
		// decides its state.
		applyButton.setEnabled(false);

		String msg = editText.getText().toString().trim();
		
		// A blank message is sent as an empty string.
		if(Tools.isEmptyString(msg)){
			msg = "";
		}
		
		Common.showProgress(activityContext, "", "正在申请，请稍候", true);
		// The chosen class's id is used if there is one, otherwise the stored class id, so the
		// same button also resends an application for the current class.
		WebAPI.applyClass(applicationContext, identityId, classBean != null ? classBean.id : userInfo.class_id, msg).startTrans(new NetProtocol.OnJsonProtocolResult(ClassBean.class) {
					@Override
					public void onResult(Bean bean) {
						ClassBean cb = (ClassBean) bean;

						// The stored class and identity are overwritten only when the user is not
						// already in a class; the state is waiting after every application. They
						// are saved before the UI post so that updateUI reads the new values.
						if (!userInfo.isInClass()) {
							userInfo.class_id = cb.id;
							userInfo.class_name = cb.name;
							userInfo.school_name = cb.school_name;
							userInfo.identity_id = String.valueOf(identityId);
						}
						userInfo.apply_state = "0";
						userInfo.save();
						handler.post(new Runnable() {

							@Override
							public void run() {
								// A reply that arrives after the activity started finishing is
								// ignored.
								if (isFinishing()) {
									return;
								}
								Common.dismissProgress();
								showMessage("申请已提交，等待管理员审批。");
								classBean = null;
								updateUI(null);
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Common.dismissProgress();
								applyButton.setEnabled(true);
								if (e instanceof WebAPIException) {
									showMessage(e.getMessage());
								} else if (e instanceof IOException) {
									showMessage(R.string.IOExceptionPoint);
								} else {
									showMessage("搜索失败，请稍后重试。");
								}
							}
						});
					}
				});
	}

	private void checkApplyState() {
		// Stays disabled until updateUI reads the returned state; after an exception it remains
		// disabled.
		applyButton.setEnabled(false);

		Common.showProgress(activityContext, "", "正在查询申请状态，请稍候", false);
		WebAPI.checkApplyState(applicationContext, userInfo.class_id).startTrans(new NetProtocol.OnJsonProtocolResult(ApplyStateBean.class) {
					@Override
					public void onResult(Bean bean) {
						final ApplyStateBean state = (ApplyStateBean) bean;
						
						// The numeric state is stored as a string so UserInfo's state checks read
						// the server's latest answer.
						userInfo.apply_state = String.valueOf(state.state);
						userInfo.save();

						// For state 1, the returned user record is saved through LoginModel
						// together with the stored phone and password.
						if (state.state == 1) {
							new LoginModel(
									getApplicationContext(),
									userInfo.phone,
									userInfo.password,
									null).save(state.user);
						}

						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}

								Common.dismissProgress();
								// Cleared so updateUI takes the stored-class branch, where
								// state.msg can be shown.
								classBean = null;
								updateUI(state.msg);
							}
						});
					}

					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Common.dismissProgress();

								// Server errors show their own message, IO errors a connection
								// string, and anything else a generic query failure.
								if (e instanceof WebAPIException) {
									showMessage(e.getMessage());
								} else if (e instanceof IOException) {
									showMessage(R.string.IOExceptionPoint);
								} else {
									showMessage("查询失败，请稍后重试。");
								}
							}
						});
					}
				});
	}
}
