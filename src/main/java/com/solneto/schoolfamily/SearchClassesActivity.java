/*
 * Finds a class either by typed ID or by drilling down province, city, area, school and class,
 * then sends the chosen class to ClassApplyActivity. The selection is kept as indexes into the
 * area tree from AreaManager and into the fetched school list. Every picker reports back through
 * onActivityResult, which updates the indexes, refreshes the labels with updateUI and calls
 * requestSchool; that call only goes to the network when the changed flag is set. Network
 * callbacks post their view work through handler, whose pending posts are dropped in onDestroy.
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
import com.solneto.schoolfamily.bean.UserBean;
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

/**
 * 搜索班级。
 */
public class SearchClassesActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText editText;
	private TextView provinceText, cityText, areaText, schoolText, classText;
	private Button applyButton;

	private AreaBean pArea, cArea, aArea;
	/**
	 * pIndex, cIndex and aIndex index the nested areaList levels; sIndex indexes schoolBeans, is
	 * -1 after an empty fetch and can equal the list size when the picker's extra row is chosen.
	 */
	private int pIndex = 0, cIndex = 0, aIndex = 0, sIndex = 0;
	/**
	 * The spinner refetches only when the type id at the selected position differs from this
	 * value.
	 */
	private int typeId = 1;
	/**
	 * Starts true so the first requestSchool call fetches; success clears it.
	 */
	private boolean changed = true;// 所选条件改变标志

	private ClassBean classBean;

	private Handler handler = new Handler();

	private ArrayList<AreaBean> areaList = new ArrayList<AreaBean>();
	private ArrayList<SchoolBean> schoolBeans = new ArrayList<SchoolBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_search_class);

		// The area list must be loaded before initUI, because updateUI reads it.
		areaList = AreaManager.getInstance(applicationContext).getAreaList();
		initUI();
		// Runs after initUI so pArea, cArea and aArea are already set from index 0 at every level.
		requestSchool();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the user's record only while not in a class, so joining elsewhere can route
		// straight to HomeActivity.
		if (!UserInfo.getInstance(applicationContext).isInClass()) {
			requestUserInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		handler.removeCallbacksAndMessages(null);
	}

	private void initUI() {
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		// back
		TextView backView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text_back, null);
		titleBar.setLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addLeftView(backView);
		// title
		TextView textView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_text, null);
		textView.setText("搜索/建立班级");
		titleBar.addLeftView(textView);

		// right
		TextView settingView = (TextView) View.inflate(applicationContext,
				R.layout.v_title_right_btn, null);
		settingView.setBackgroundResource(R.drawable.btn_setting);
		titleBar.addRightView(settingView);
		settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						SettingActivity.class);
				startActivity(intent);
			}
		});

		editText = (EditText) findViewById(R.id.search_id_input);
		provinceText = (TextView) findViewById(R.id.search_province_txt);
		cityText = (TextView) findViewById(R.id.search_city_txt);
		areaText = (TextView) findViewById(R.id.search_area_txt);
		schoolText = (TextView) findViewById(R.id.search_school_txt);
		classText = (TextView) findViewById(R.id.search_class_txt);

		Spinner spinner = (Spinner) findViewById(R.id.search_type_sp);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activityContext,
				R.layout.v_spinner_item, SchoolManager.getInstance()
						.getSchoolTypes());
		adapter.setDropDownViewResource(R.layout.v_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (typeId != SchoolManager.getInstance().getSchoolTypeId(
						position)) {
					typeId = SchoolManager.getInstance().getSchoolTypeId(
							position);
					// 改变所选条件后，重新获取学校列表
					changed = true;
					requestSchool();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		applyButton = (Button) findViewById(R.id.search_class_apply);
		applyButton.setEnabled(false);
		applyButton.setOnClickListener(this);

		findViewById(R.id.search_id_commit).setOnClickListener(this);
		findViewById(R.id.search_province).setOnClickListener(this);
		findViewById(R.id.search_city).setOnClickListener(this);
		findViewById(R.id.search_area).setOnClickListener(this);
		findViewById(R.id.search_school_name).setOnClickListener(this);
		findViewById(R.id.search_class_name).setOnClickListener(this);
		findViewById(R.id.search_class_create).setOnClickListener(this);
		updateUI();
	}

	private void updateUI() {
		// Each index picks a child of the level above: pIndex 2, cIndex 0, aIndex 1 gives
		// areaList[2].data[0].data[1].
		pArea = areaList.get(pIndex);
		cArea = pArea.data.get(cIndex);
		aArea = cArea.data.get(aIndex);
		provinceText.setText(pArea.name);
		cityText.setText(cArea.name);
		areaText.setText(aArea.name);
	}

	// 地区改变的时候，需要重置ui
	private void resetUI() {
		// A new school list makes the shown school and class stale, so apply stays disabled until
		// a class is picked again.
		schoolText.setText("");
		classText.setText("");
		applyButton.setEnabled(false);
	}

	private void goToApply(ClassBean classBean) {
		Intent intent = new Intent(getApplicationContext(),
				ClassApplyActivity.class);
		intent.putExtra("class_bean", classBean);
		intent.putExtra("from", SearchClassesActivity.class.getName());
		// Keys.CODE_ACTION_APPLY is handled in onActivityResult, where RESULT_OK closes this screen.
		startActivityForResult(intent, Keys.CODE_ACTION_APPLY);
	}

	@Override
	public void onClick(View v) {
		// All pickers share CODE_ACTION_AREA; the city and area pickers receive the parent indexes
		// they need to list their level.
		switch (v.getId()) {
		case R.id.search_id_commit:
			String idString = editText.getText().toString().trim();
			if (Tools.isEmptyString(idString)) {
				showMessage("请输入要搜索的班级ID");
			} else {
				searchById(idString);
			}
			break;
		case R.id.search_province:
			Intent provinceIntent = new Intent(applicationContext, AreaListActivity.class);
			provinceIntent.putExtra("type", AreaListActivity.TYPE_PROVINCE);
			startActivityForResult(provinceIntent, Keys.CODE_ACTION_AREA);
			break;
		case R.id.search_city:
			Intent cityIntent = new Intent(applicationContext, AreaListActivity.class);
			cityIntent.putExtra("type", AreaListActivity.TYPE_CITY);
			cityIntent.putExtra("index_province", pIndex);
			startActivityForResult(cityIntent, Keys.CODE_ACTION_AREA);
			break;
		case R.id.search_area:
			Intent areaIntent = new Intent(applicationContext, AreaListActivity.class);
			areaIntent.putExtra("type", AreaListActivity.TYPE_AREA);
			areaIntent.putExtra("index_province", pIndex);
			areaIntent.putExtra("index_city", cIndex);
			startActivityForResult(areaIntent, Keys.CODE_ACTION_AREA);
			break;
		case R.id.search_school_name:
			// The school picker opens only when the last fetch returned schools.
			if (!schoolBeans.isEmpty()) {
				Intent schoolIntent = new Intent(applicationContext, AreaListActivity.class);
				schoolIntent.putExtra("type", AreaListActivity.TYPE_SCHOOL);
				startActivityForResult(schoolIntent, Keys.CODE_ACTION_AREA);
			} else {
				showMessage("没有学校信息");
			}
			break;
		case R.id.search_class_name:
			// -1 is set by requestSchool when the fetched list was empty.
			if (sIndex == -1) {
				showMessage("没有学校信息");
			} else {
				Intent classIntent = new Intent(applicationContext, AreaListActivity.class);
				classIntent.putExtra("type", AreaListActivity.TYPE_CLASS);
				classIntent.putExtra("index_school", sIndex);
				startActivityForResult(classIntent, Keys.CODE_ACTION_AREA);
			}
			break;
		case R.id.search_class_apply:
			goToApply(classBean);
			break;
		case R.id.search_class_create:
			Intent createIntent = new Intent(getApplicationContext(),
					CreateClassActivity.class);
			// Passes the current selection on so creation starts from it.
			createIntent.putExtra("index_province", pIndex);
			createIntent.putExtra("index_city", cIndex);
			createIntent.putExtra("index_area", aIndex);
			createIntent.putExtra("index_school", sIndex);
			createIntent.putExtra("type_id", typeId);
			startActivity(createIntent);
			break;
		}
	}

	/**
	 * 通过班级ID搜索班级
	 */
	private void searchById(String id) {
		// The callbacks below post to handler because they touch views and dialogs.
		Common.showProgress(activityContext, "", "正在搜索班级，请稍候", true);
		WebAPI.searchClassById(applicationContext, id).startTrans(
				new NetProtocol.OnJsonProtocolResult(ClassBean.class) {
					@Override
					public void onResult(Bean result) {
						final ClassBean classBean = (ClassBean) result;
						handler.post(new Runnable() {
							@Override
							public void run() {
								// If the screen is closing, the result is dropped and nothing is
								// launched.
								if (!isFinishing()) {
									Common.dismissProgress();
									goToApply(classBean);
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
								// Server errors show their own message; I/O errors get a fixed
								// network string; anything else gets a generic retry text.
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

	/**
	 * 获取学校列表
	 */
	private void requestSchool() {
		// Picking only a school or class leaves every index unchanged, so changed stays false and
		// no fetch is made.
		if (!changed)
			return;
		// Clears the old school and class before fetching.
		resetUI();
		Common.showProgress(activityContext, "", "正在获取学校列表，请稍候", true);
		WebAPI.getSchoolList(applicationContext, pArea.id, cArea.id, aArea.id,
				typeId).startTrans(
				new NetProtocol.OnJsonProtocolResult(SchoolList.class) {
					@Override
					public void onResult(Bean result) {
						SchoolList schoolList = (SchoolList) result;
						// Stored before the post; changed is cleared only on success, so a failed
						// fetch is retried on the next call.
						schoolBeans = schoolList.school_list;
						SchoolManager.getInstance().setSchoolList(schoolBeans);
						changed = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									Common.dismissProgress();
									if (schoolBeans.size() > 0) {
										// 新列表可能比之前选中的位置短
										if (sIndex < 0 || sIndex >= schoolBeans.size()) {
											sIndex = 0;
										}
										schoolText.setText(schoolBeans.get(sIndex).name);
									} else {
										// Marks that no school exists, which blocks the class
										// picker.
										sIndex = -1;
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers or apply screens change nothing.
		if (resultCode == RESULT_OK) {
			// Every picker result uses Keys.CODE_ACTION_AREA. Each extra present updates only its
			// own field.
			if (requestCode == Keys.CODE_ACTION_AREA) {
				// Only the extras a picker returns are applied; missing keys keep their field.
				Bundle bundle = data.getExtras();
				if (bundle.containsKey("index_province")) {
					int index = bundle.getInt("index_province");
					if (pIndex != index) {
						pIndex = index;
						// Changing a parent level resets the lower levels to their first entry,
						// e.g. a new province sets city and area back to 0, so updateUI never
						// indexes past a shorter child list.
						cIndex = aIndex = 0;
						changed = true;
					}
				}
				if (bundle.containsKey("index_city")) {
					int index = bundle.getInt("index_city");
					if (cIndex != index) {
						cIndex = index;
						aIndex = 0;
						changed = true;
					}
				}
				if (bundle.containsKey("index_area")) {
					int index = bundle.getInt("index_area");
					if (aIndex != index) {
						aIndex = index;
						changed = true;
					}
				}
				if (bundle.containsKey("index_school")) {
					sIndex = bundle.getInt("index_school");
					// The picker's extra last row (其他) returns schoolBeans.size().
					schoolText.setText(sIndex < schoolBeans.size() ? schoolBeans.get(sIndex).name : SchoolBean.getDefault().name);
				}
				if (bundle.containsKey("class")) {
					classBean = (ClassBean) bundle.getSerializable("class");
					classText.setText(classBean.name);
					applyButton.setEnabled(true);
				}
				// Labels and area beans are refreshed first because requestSchool reads the area
				// ids.
				updateUI();
				requestSchool();
			} else if (requestCode == Keys.CODE_ACTION_APPLY) {
				// A successful application closes this screen too.
				finish();
			}
		}
	}

	/**
	 * 获取用户信息。
	 */
	private void requestUserInfo() {
		// Reloads the user's state; if it now shows a class, apply_state is set to "1", saved, and
		// HomeActivity is opened. Failures are ignored.
		WebAPI.getUserInfo(applicationContext,
				UserInfo.getInstance(applicationContext).class_id)
				.startTrans(
						new NetProtocol.OnJsonProtocolResult(UserBean.class) {
							@Override
							public void onResult(final Bean result) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										UserBean bean = (UserBean) result;
										UserInfo.getInstance(applicationContext)
												.saveCurrent(bean.current);
										if (UserInfo.getInstance(
												applicationContext).isInClass()) {
											UserInfo.getInstance(
													applicationContext).apply_state = "1";
											UserInfo.getInstance(
													applicationContext)
													.save();
											Intent intent = new Intent(
													getApplicationContext(),
													HomeActivity.class);
											startActivity(intent);
										}
									}
								});
							}

							@Override
							public void onException(Exception e) {
							}
						});
	}
}
