/*
 * Lets the user choose a province, city and district, a school type, grade and identity, and a
 * school, then creates a class on the server and moves to HomeActivity. onCreate restores earlier
 * choices from the intent extras, and initUI resolves the area beans from the indices before
 * requestSchool fetches schools for that area and type. Area and school pickers report back
 * through onActivityResult, which moves the indices, flags a change and refetches. The `changed`
 * flag makes requestSchool run only when area or type really changed. Network callbacks post their
 * UI work to `handler`, and onDestroy drops any posts still queued.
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

import com.solneto.schoolfamily.bean.AreaBean;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.bean.SchoolBean;
import com.solneto.schoolfamily.bean.SchoolList;
import com.solneto.schoolfamily.common.Keys;
import com.solneto.schoolfamily.user.AreaManager;
import com.solneto.schoolfamily.user.SchoolManager;
import com.solneto.schoolfamily.user.UserInfo;
import com.solneto.schoolfamily.widget.TitleBar;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.util.Common;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 创建班级
 */
public class CreateClassActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Province list; each AreaBean's `data` holds its child areas, so cities hang under a province
	 * and districts under a city.
	 */
	private ArrayList<AreaBean> areaList;
	private AreaBean pArea, cArea, aArea;
	/**
	 * pIndex, cIndex and aIndex select the three area levels, sIndex indexes schoolBeans, and
	 * tIndex is the school-type spinner position used to look up grades.
	 */
	private int pIndex = 0, cIndex = 0, aIndex = 0, sIndex = 0, tIndex = 0;
	private int typeId = 1, identityId = 1;
	private int gIndex = 0;

	private ArrayList<String> gradeNames = new ArrayList<String>();
	private ArrayAdapter<String> gAdapter;

	private TextView provinceText, cityText, areaText, schoolText;
	private EditText editText;
	private Button applyButton;
	/**
	 * Starts true so the first requestSchool runs; it is set again when the area or type changes
	 * and cleared only when a school list arrives.
	 */
	private boolean changed = true;

	/**
	 * Bound to the thread that creates the activity; network results are posted here before they
	 * touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Replaced by each fetched school list; addSchool appends to it, and sIndex points into it.
	 */
	private ArrayList<SchoolBean> schoolBeans = new ArrayList<SchoolBean>();

	private SchoolManager schoolManager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_create_class);

		// Must be loaded before initUI, because updateUI indexes into it.
		areaList = AreaManager.getInstance(applicationContext).getAreaList();
		schoolManager = SchoolManager.getInstance();

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("index_province")){
				pIndex = bundle.getInt("index_province");
			}
			if(bundle.containsKey("index_city")){
				cIndex = bundle.getInt("index_city");
			}
			if(bundle.containsKey("index_area")){
				aIndex = bundle.getInt("index_area");
			}
			if(bundle.containsKey("index_school")) {
				sIndex = bundle.getInt("index_school");
			}
			// The grade list is keyed by spinner position, so tIndex is derived from the type id
			// to match it.
			if(bundle.containsKey("type_id")){
				typeId = bundle.getInt("type_id");
				tIndex = schoolManager.getSchoolPos(typeId);
			}
		}
		// initUI runs first because requestSchool needs pArea, cArea and aArea, which updateUI
		// sets, and the views that resetUI touches.
		initUI();
		requestSchool();
	}

	/**
	 * 关闭时，将所有消息清空
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops queued network results from running against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
	}

	private void initUI(){
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
		titleBar.setLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateClassActivity.this.finish();
			}
		});
		titleBar.addLeftView(backView);
		TextView leftView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
		leftView.setText("建立班级");
		titleBar.addLeftView(leftView);
		
		editText =  (EditText) findViewById(R.id.create_class_input);
		provinceText =  (TextView) findViewById(R.id.create_province_txt);
		cityText =  (TextView) findViewById(R.id.create_city_txt);
		areaText =  (TextView) findViewById(R.id.create_area_txt);
		schoolText = (TextView) findViewById(R.id.create_school_txt);

		Spinner iSpinner = (Spinner) findViewById(R.id.create_identity_sp);
		ArrayAdapter<String> iAdapter = new ArrayAdapter<String>(activityContext, R.layout.v_spinner_item, schoolManager.getIdentifyTypes());
		iAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
		iSpinner.setAdapter(iAdapter);
		iSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position maps to the identity id that createClass sends.
				identityId = schoolManager.getIdentifyId(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		Spinner tSpinner = (Spinner) findViewById(R.id.create_type_sp);
		ArrayAdapter<String> tAdapter = new ArrayAdapter<String>(activityContext, R.layout.v_spinner_item, schoolManager.getSchoolTypes());
		tAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
		tSpinner.setAdapter(tAdapter);
		// A later selection event is ignored while its type id equals typeId, so only a real
		// change refetches schools.
		tSpinner.setSelection(schoolManager.getSchoolPos(typeId));
		tSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A new type changes both which schools exist and which grades apply, so both are
				// reloaded.
				if(typeId != schoolManager.getSchoolTypeId(position)){
					typeId = schoolManager.getSchoolTypeId(position);
					tIndex = position;
					changed = true;
					requestSchool();
					updateGrade();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		Spinner gSpinner = (Spinner) findViewById(R.id.create_grade_sp);
		// The adapter keeps this first list object; updateGrade later refills the adapter through
		// clear and add rather than swapping lists.
		gAdapter = new ArrayAdapter<String>(activityContext, R.layout.v_spinner_item, gradeNames);
		gAdapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
		gSpinner.setAdapter(gAdapter);
		gSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Combined with tIndex in getGradeId when the class is created.
				gIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		applyButton = (Button) findViewById(R.id.create_class_apply);
		// Stays disabled until a school is chosen, either from a fetched list, a picked entry or a
		// newly added school.
		applyButton.setEnabled(false);
		applyButton.setOnClickListener(this);

		findViewById(R.id.create_province).setOnClickListener(this);
		findViewById(R.id.create_city).setOnClickListener(this);
		findViewById(R.id.create_area).setOnClickListener(this);
		findViewById(R.id.create_school_name).setOnClickListener(this);

		updateUI();
		updateGrade();
	}

	private void updateGrade(){
		// gradeNames is pointed at a new list, but the adapter still holds the original one, so it
		// is refilled item by item.
		gradeNames = new ArrayList<String>(Arrays.asList(schoolManager.getGradeTypes(tIndex)));
		gAdapter.clear();
		for(int i = 0; i < gradeNames.size(); i++){
			gAdapter.add(gradeNames.get(i));
		}
		gAdapter.notifyDataSetChanged();
	}

	private void updateUI(){
		// Example: pIndex 2, cIndex 0 and aIndex 3 resolve to areaList[2].data[0].data[3]. Each
		// index must be in range for its parent, which is why onActivityResult resets lower levels
		// to 0.
		pArea = areaList.get(pIndex);
		cArea = pArea.data.get(cIndex);
		aArea = cArea.data.get(aIndex);
		provinceText.setText(pArea.name);
		cityText.setText(cArea.name);
		areaText.setText(aArea.name);
	}

	private void resetUI(){
		// A school from the old area or type no longer applies, so the selection is cleared and
		// creation blocked.
		schoolText.setText("");
		applyButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.create_province:
			Intent provinceIntent = new Intent(applicationContext, AreaListActivity.class);
			provinceIntent.putExtra("type", AreaListActivity.TYPE_PROVINCE);
			// All four pickers share Keys.CODE_ACTION_AREA; onActivityResult tells them apart by which
			// index keys the result carries.
			startActivityForResult(provinceIntent, Keys.CODE_ACTION_AREA);
			break;
		case R.id.create_city:
			Intent cityIntent = new Intent(applicationContext, AreaListActivity.class);
			// Cities and districts are listed under their parents, so the picker is given the
			// parent indices.
			cityIntent.putExtra("type", AreaListActivity.TYPE_CITY);
			cityIntent.putExtra("index_province", pIndex);
			startActivityForResult(cityIntent, Keys.CODE_ACTION_AREA);
			break;
		case R.id.create_area:
			Intent areaIntent = new Intent(applicationContext, AreaListActivity.class);
			areaIntent.putExtra("type", AreaListActivity.TYPE_AREA);
			areaIntent.putExtra("index_province", pIndex);
			areaIntent.putExtra("index_city", cIndex);
			startActivityForResult(areaIntent, Keys.CODE_ACTION_AREA);
			break;
		case R.id.create_school_name:
			Intent schoolIntent = new Intent(applicationContext, AreaListActivity.class);
			schoolIntent.putExtra("type", AreaListActivity.TYPE_SCHOOL);
			startActivityForResult(schoolIntent, Keys.CODE_ACTION_AREA);
			break;
		case R.id.create_class_apply:
			// Whitespace-only names are rejected locally before any request.
			String className = editText.getText().toString().trim();
			if(Tools.isEmptyString(className)){
				showMessage("请输入班级名称");
			}else{
				request(className);
			}
			break;
		}
	}

	/**
	 * 请求创建班级
	 */
	private void request(String className) {
		Common.showProgress(activityContext, "", "正在创建，请稍候", true);
		// Prevents duplicate submissions while the request is in flight; the failure path turns it
		// back on.
		applyButton.setEnabled(false);

		// The school comes from sIndex, and the grade id from the grade position together with the
		// type position.
		WebAPI.createClass(applicationContext, schoolBeans.get(sIndex).id, schoolManager.getGradeId(gIndex, tIndex), className, String.valueOf(identityId))
		.startTrans(new NetProtocol.OnJsonProtocolResult(ClassBean.class) {
			@Override
			public void onResult(final Bean result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skips UI and user updates if the activity is already closing.
						if(!isFinishing()){
							ClassBean classBean = (ClassBean) result;
							UserInfo.getInstance(applicationContext).class_id = classBean.id;
							UserInfo.getInstance(applicationContext).class_name = classBean.name;
							UserInfo.getInstance(applicationContext).school_name = classBean.school_name;
							UserInfo.getInstance(applicationContext).identity_id = String.valueOf(identityId);
							// The class is stored as the user's current class with apply_state
							// "1", and save persists it.
							UserInfo.getInstance(applicationContext).apply_state = "1";
							UserInfo.getInstance(applicationContext).save();

							Common.dismissProgress();
							Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
							// CLEAR_TOP returns to an existing HomeActivity and removes the
							// activities above it, including this one.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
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
						applyButton.setEnabled(true);
						Common.dismissProgress();
						// Server errors show their own message, I/O errors a network string, and
						// anything else a generic failure.
						if(e instanceof WebAPIException){
							showMessage(e.getMessage());
						}else if(e instanceof IOException){
							showMessage(R.string.IOExceptionPoint);
						}else{
							showMessage("创建失败，请稍后重试。");
						}
					}
				});
			}
		});
	}

	/**
	 * 请求获取对应学校列表
	 */
	private void requestSchool() {
		// onActivityResult always calls this, so the guard avoids refetching when only the school
		// was picked.
		if(!changed) return;

		// Clears the old school and disables Apply until the new list arrives.
		resetUI();
		Common.showProgress(activityContext, "", "正在获取学校列表，请稍候", true);

		WebAPI.getSchoolList(applicationContext, pArea.id, cArea.id, aArea.id, typeId)
		.startTrans(new NetProtocol.OnJsonProtocolResult(SchoolList.class) {
			@Override
			public void onResult(Bean result) {
				SchoolList schoolList = (SchoolList) result;
				// Shared with schoolManager; `changed` is cleared only on success, so a failed
				// fetch is retried on the next call.
				schoolBeans = schoolList.school_list;
				schoolManager.setSchoolList(schoolBeans);
				changed = false;

				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!isFinishing()){
							Common.dismissProgress();
							// The first school is preselected; an empty list leaves Apply disabled
							// by the earlier resetUI.
							if(schoolBeans.size() > 0){
								sIndex = 0;
								schoolText.setText(schoolBeans.get(0).name);
								applyButton.setEnabled(true);
							}else{
								showMessage(R.string.no_school_list);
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
						Common.dismissProgress();
						if(e instanceof WebAPIException){
							showMessage(e.getMessage());
						}else if(e instanceof IOException){
							showMessage(R.string.IOExceptionPoint);
						}else{
							showMessage("获取失败，请稍后重试。");
						}
					}
				});
			}
		});
	}

	/**
	 * 新建学校
	 */
	private void addSchool(String schoolName){
		Common.showProgress(activityContext, "", "正在创建学校，请稍候", true);
		WebAPI.addSchool(applicationContext, pArea.id, cArea.id, aArea.id, typeId, schoolName)
		.startTrans(new NetProtocol.OnJsonProtocolResult(SchoolBean.class) {
			@Override
			public void onResult(final Bean result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!isFinishing()){
							SchoolBean school = (SchoolBean) result;
				    		schoolBeans.add(school);
				    		// The new school is appended, so its index is the last one: with 3
				    		// schools it lands at index 3.
				    		sIndex = schoolBeans.size() - 1;
				    		schoolText.setText(school.name);
							applyButton.setEnabled(true);
							Common.dismissProgress();
						}
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On failure no school is selected, so the text is cleared and Apply
						// disabled.
						resetUI();
						Common.dismissProgress();
						if(e instanceof WebAPIException){
							showMessage(e.getMessage());
						}else if(e instanceof IOException){
							showMessage(R.string.IOExceptionPoint);
						}else{
							showMessage("创建学校失败，请稍后重试。");
						}
					}
				});
			}
		});
	}

	/**
	 * 接收返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers change nothing.
		if(resultCode == RESULT_OK){
			if(requestCode == Keys.CODE_ACTION_AREA){
				Bundle bundle = data.getExtras();
				if(bundle.containsKey("index_province")){
					int index = bundle.getInt("index_province");
					// A new province resets city and district to 0 so the indices stay valid under
					// the new parent.
					if(pIndex != index){
						pIndex = index;
						cIndex = aIndex = 0;
						changed = true;
					}
				}
				if(bundle.containsKey("index_city")){
					int index = bundle.getInt("index_city");
					// A new city likewise resets the district index.
					if(cIndex != index){
						cIndex = index;
						aIndex = 0;
						changed = true;
					}
				}
				if(bundle.containsKey("index_area")){
					int index = bundle.getInt("index_area");
					if(aIndex != index){
						aIndex = index;
						changed = true;
					}
				}
				if(bundle.containsKey("index_school")){
					int index = bundle.getInt("index_school");
					// An index at or past the end of the list means a new school: its name is
					// asked for under Keys.CODE_ACTION_ADD, and sIndex moves to it once it is added.
					if(index >= schoolBeans.size()) {
						Intent intent = new Intent(applicationContext, AddNewActivity.class);
						intent.putExtra("type", 7);
						startActivityForResult(intent, Keys.CODE_ACTION_ADD);
					}else {
						sIndex = index;
						schoolText.setText(schoolBeans.get(sIndex).name);
						applyButton.setEnabled(true);
					}
				}
				// The area beans are refreshed first; requestSchool then refetches only if an area
				// index changed.
				updateUI();
				requestSchool();

			}else if(requestCode == Keys.CODE_ACTION_ADD){
				// AddNewActivity returns the typed school name under "add_new_key".
				addSchool(data.getStringExtra("add_new_key"));
			}
		}
	}

}
