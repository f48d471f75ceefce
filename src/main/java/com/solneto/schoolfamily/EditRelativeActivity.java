/*
 * Edits a RelativeBean's relation type and phone and returns it to the caller. The bean arrives
 * under the "relative_bean" extra, or is an empty one if absent. The spinner writes id and name
 * into the bean as soon as the selection changes, while the phone is written only when the confirm
 * button is pressed. Only then is the bean returned through setResult under the same key.
 */
package com.solneto.schoolfamily;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.RelativeBean;
import com.solneto.schoolfamily.user.RelativeManager;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.util.Tools;

/**
 * 编辑亲子关系
 */
public class EditRelativeActivity extends BaseActivity {

	private RelativeBean relativeBean;
	private EditText phoneEditText;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_edit_relative);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("relative_bean")){
			relativeBean = (RelativeBean) bundle.getSerializable("relative_bean");
		}
		// Guarantees a bean so the spinner and phone code below can read its fields.
		if(relativeBean == null) relativeBean = RelativeBean.getEmpty();

		initUI();
	}

	private void initUI(){
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		titleBar.setLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditRelativeActivity.this.finish();
			}
		});
		titleBar.addLeftView(backView);
		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("亲子关系");
		titleBar.addLeftView(leftView);

		TextView rightView = (TextView) View.inflate(applicationContext, R.layout.v_title_right_btn, null);
		rightView.setText("确定");
		rightView.setPadding(10,5,10,5);
		titleBar.addRightView(rightView);
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneStr = phoneEditText.getText().toString().trim();
				// An empty phone blocks confirmation; the bean is left unreturned.
				if(Tools.isEmptyString(phoneStr)){
					showMessage("请输入联系方式");
				}else{
					// The bean already holds the spinner's choice, so only the phone is added
					// before it is returned.
					relativeBean.phone = phoneStr;
					Intent intent = new Intent();
					intent.putExtra("relative_bean", relativeBean);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		Spinner relativeSpinner = (Spinner) findViewById(R.id.user_relative_spinner);
		ArrayAdapter<String> relativeAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.v_spinner_item, RelativeManager.getInstance().getRelativeTypes());
		relativeAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
		relativeSpinner.setAdapter(relativeAdapter);
		// Opens on the position of the bean's current relation id.
		relativeSpinner.setSelection(RelativeManager.getInstance().getRelativePos(relativeBean.id));
		relativeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Id and name come from the same position, so they always describe the same
				// relation.
				int relativeId = RelativeManager.getInstance().getRelativeTypeId(position);
				relativeBean.id = relativeId;
				relativeBean.name = RelativeManager.getInstance().getRelativeTypes()[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		phoneEditText = (EditText) findViewById(R.id.user_phone_edit);
		// Only the editable phone field is used here; the delete control and the read-only phone
		// text and button are hidden.
		phoneEditText.setVisibility(View.VISIBLE);
		if(!Tools.isEmptyString(relativeBean.phone)){
			phoneEditText.setText(relativeBean.phone);
		}
		findViewById(R.id.user_relative_delete).setVisibility(View.GONE);
		findViewById(R.id.user_phone_text).setVisibility(View.GONE);
		findViewById(R.id.user_phone_btn).setVisibility(View.GONE);
	}

}
