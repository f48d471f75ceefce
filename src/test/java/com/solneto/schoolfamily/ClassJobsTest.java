package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.user.SchoolManager;
import com.solneto.schoolfamily.user.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

/** Finding, applying to, creating a class, and answering join requests, as users do on the screens. */
public class ClassJobsTest extends AppTestCase {

	/** Job 1: a user without a class starts the app, finds a class by its id and gets to apply; an unknown id shows the server's message. */
	@Test
	public void searchById() throws Exception {
		teacherWithClass();
		String phone = newPhone();
		register(phone, PASSWORD, "小明妈妈");
		login(phone, PASSWORD);

		Robolectric.buildActivity(LoginActivity.class).setup();
		SearchClassesActivity search = showStarted(SearchClassesActivity.class);
		type(search, R.id.search_id_input, classId);
		search.findViewById(R.id.search_id_commit).performClick();
		Intent apply = started(ClassApplyActivity.class);
		assertEquals(classId, ((ClassBean) apply.getSerializableExtra("class_bean")).id);
		assertEquals("三年二班", ((ClassBean) apply.getSerializableExtra("class_bean")).name);

		type(search, R.id.search_id_input, "99999999");
		search.findViewById(R.id.search_id_commit).performClick();
		waitFor("the server's message", () -> "班级不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Job 2: province, city, county, school type, school and class picked from lists, then apply; 其他 has no classes and leaves 建立班级 working; with no school there is no class to pick. */
	@Test
	public void searchByArea() throws Exception {
		String adminId = register(newPhone(), PASSWORD, "李老师");
		String[] created = areaClass(adminId, "二班");
		String phone = newPhone();
		register(phone, PASSWORD, "小红爸爸");
		login(phone, PASSWORD);

		SearchClassesActivity search = Robolectric.buildActivity(SearchClassesActivity.class).setup().get();
		waitFor("no 幼儿园 in 越秀区", () -> !loading());
		click(search, R.id.search_class_name);
		assertEquals("没有学校信息", ShadowToast.getTextOfLatestToast());
		choose(search, R.id.search_province, "浙江省");
		choose(search, R.id.search_city, "杭州市");
		choose(search, R.id.search_area, "西湖区");
		((Spinner) search.findViewById(R.id.search_type_sp)).setSelection(1); // 小学
		waitFor("the 小学 list", () -> !loading()
				&& SchoolManager.getInstance().getSchoolList().stream().anyMatch(school -> created[1].equals(school.name)));
		choose(search, R.id.search_school_name, "其他");
		assertEquals("其他", text(search, R.id.search_school_txt));
		assertEquals(0, ((ListView) openPicker(search, R.id.search_class_name).findViewById(R.id.area_list)).getCount());
		search.findViewById(R.id.search_class_create).performClick();
		CreateClassActivity create = showStarted(CreateClassActivity.class);
		waitFor("the create screen's schools", () -> !loading());
		assertFalse(text(create, R.id.create_school_txt).isEmpty());
		choose(search, R.id.search_school_name, created[1]);
		choose(search, R.id.search_class_name, "二班");
		assertEquals(created[1], text(search, R.id.search_school_txt));
		search.findViewById(R.id.search_class_apply).performClick();
		Intent apply = started(ClassApplyActivity.class);
		assertEquals(created[0], ((ClassBean) apply.getSerializableExtra("class_bean")).id);
	}

	/** Job 3: leaving and coming back keeps the class to apply to; apply with identity and message; the stored view shows waiting, refused with the reason, then approved goes Home. */
	@Test
	public void applyAndCheckState() throws Exception {
		teacherWithClass();
		String phone = newPhone();
		String userId = register(phone, PASSWORD, "小刚爸爸");
		login(phone, PASSWORD);
		ClassBean bean = new ClassBean();
		bean.id = classId;
		bean.name = "三年二班";
		bean.school_name = "三年二班小学";

		ActivityController<ClassApplyActivity> controller = Robolectric.buildActivity(ClassApplyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ClassApplyActivity.class).putExtra("class_bean", bean)
						.putExtra("from", SearchClassesActivity.class.getName())).setup();
		ClassApplyActivity apply = controller.get();
		controller.pause().resume();
		assertTrue(apply.findViewById(R.id.apply_confirm).isEnabled());
		((Spinner) apply.findViewById(R.id.apply_identity_sp)).setSelection(1); // 家长
		type(apply, R.id.apply_msg_input, "我是小刚爸爸");
		apply.findViewById(R.id.apply_confirm).performClick();
		String waiting = apply.getString(R.string.apply_class_waiting);
		waitFor("waiting", () -> waiting.equals(text(apply, R.id.apply_state_text)));
		JSONObject row = api("/classes/getAllApplyClass", teacherId, "class_id", classId, "num", "20", "offset", "0")
				.getJSONArray("apply_msg_list").getJSONObject(0);
		assertEquals(userId, row.getString("user_id"));
		assertEquals("2", row.getString("identity_id"));
		assertEquals("我是小刚爸爸", row.getString("msg"));

		api("/classes/dealClassStatus", teacherId, "class_id", classId, "apply_id", userId, "state", "2", "msg", "请写孩子姓名");
		controller.pause().resume();
		String refused = apply.getString(R.string.apply_class_failed);
		waitFor("refused", () -> refused.equals(text(apply, R.id.apply_state_text)));
		assertEquals("请写孩子姓名", text(apply, R.id.apply_state_msg));
		assertTrue(apply.findViewById(R.id.apply_confirm).isEnabled());

		type(apply, R.id.apply_msg_input, "孩子叫小刚");
		ShadowToast.reset();
		apply.findViewById(R.id.apply_confirm).performClick();
		waitFor("applied again", () -> "申请已提交，等待管理员审批。".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(waiting, text(apply, R.id.apply_state_text));
		assertFalse(apply.findViewById(R.id.apply_confirm).isEnabled());
		assertEquals("0", UserInfo.getInstance(apply).apply_state);
		api("/classes/dealClassStatus", teacherId, "class_id", classId, "apply_id", userId, "state", "1", "msg", "");
		controller.pause().resume();
		started(HomeActivity.class);
		assertEquals(classId, UserInfo.getInstance(apply).class_id);
		assertEquals("2", UserInfo.getInstance(apply).identity_id);
		assertTrue(apply.isFinishing());
	}

	/** Job 4: a user creates a class in a school added through "其他" and lands Home as its admin. */
	@Test
	public void createClassWithNewSchool() throws Exception {
		String phone = newPhone();
		register(phone, PASSWORD, "赵老师");
		login(phone, PASSWORD);
		String school = "实验小学" + phone;

		SearchClassesActivity search = Robolectric.buildActivity(SearchClassesActivity.class).setup().get();
		search.findViewById(R.id.search_class_create).performClick();
		CreateClassActivity create = showStarted(CreateClassActivity.class);
		choose(create, R.id.create_city, "深圳市");
		choose(create, R.id.create_area, "福田区");
		((Spinner) create.findViewById(R.id.create_type_sp)).setSelection(1); // 小学
		waitFor("the 小学 list", () -> ((Spinner) create.findViewById(R.id.create_grade_sp)).getCount() == 6 && !loading());
		choose(create, R.id.create_school_name, "其他");
		enterName(create, 7, school);
		waitFor("the new school", () -> school.equals(text(create, R.id.create_school_txt)));
		((Spinner) create.findViewById(R.id.create_grade_sp)).setSelection(1); // 二年级
		((Spinner) create.findViewById(R.id.create_identity_sp)).setSelection(0); // 老师
		type(create, R.id.create_class_input, "二年级三班");
		create.findViewById(R.id.create_class_apply).performClick();

		Intent home = started(HomeActivity.class);
		UserInfo user = UserInfo.getInstance(create);
		JSONObject current = api("/user/getUserInfo", user.userid, "class_id", user.class_id).getJSONObject("current");
		assertEquals(user.class_id, current.getString("class_id"));
		assertEquals("二年级三班", current.getString("class_name"));
		assertEquals(1, current.getInt("is_admin"));
		assertEquals("1", user.identity_id);
		HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertFalse(shown.isFinishing());
	}

	/** Job 5: the admin opens the join requests from the contacts screen, refuses one with a reason, then approves the next. */
	@Test
	public void handleApplications() throws Exception {
		teacherWithClass();
		String applicant = register(newPhone(), PASSWORD, "小丽妈妈");
		api("/classes/subApplyClass", applicant, "class_id", classId, "identity_id", "2", "message", "我是小丽妈妈");
		login(teacherPhone, PASSWORD);

		ContactUserActivity contacts = Robolectric.buildActivity(ContactUserActivity.class).setup().get();
		contacts.findViewById(R.id.user_apply_container).performClick();
		ApplyMsgActivity list = showStarted(ApplyMsgActivity.class);
		operate(list, "请写孩子姓名");
		JSONObject state = api("/classes/applyClassStatus", applicant, "class_id", classId);
		assertEquals(2, state.getInt("state"));
		assertEquals("请写孩子姓名", state.getString("msg"));
		waitFor("the refused row", () -> "已拒绝".equals(rowText(list, 0, R.id.apply_msg_item_state)));

		api("/classes/subApplyClass", applicant, "class_id", classId, "identity_id", "2", "message", "孩子叫小丽");
		list.finish();
		contacts.findViewById(R.id.user_apply_container).performClick();
		ApplyMsgActivity again = showStarted(ApplyMsgActivity.class);
		operate(again, null);
		state = api("/classes/applyClassStatus", applicant, "class_id", classId);
		assertEquals(1, state.getInt("state"));
		assertEquals(classId, state.getJSONObject("user").getJSONObject("current").getString("class_id"));
	}

	/** The request list pages by 20: a full page keeps a "more" footer, which loads the rest and then goes. */
	@Test
	public void applicationListPages() throws Exception {
		teacherWithClass();
		for (int i = 0; i < 21; i++) {
			String id = register(newPhone(), PASSWORD, "家长" + i);
			api("/classes/subApplyClass", id, "class_id", classId, "identity_id", "2", "message", "第" + i + "位");
		}
		login(teacherPhone, PASSWORD);

		ApplyMsgActivity list = Robolectric.buildActivity(ApplyMsgActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list);
		waitFor("the first page", () -> rowText(list, 19, R.id.apply_msg_item_msg) != null);
		assertEquals(21, rows.getCount());
		View footer = rows.getAdapter().getView(20, null, rows);
		assertEquals(View.VISIBLE, footer.findViewById(R.id.more_items).getVisibility());
		footer.performClick();
		waitFor("the second page", () -> rows.getFooterViewsCount() == 0);
		assertEquals(21, rows.getCount());
		assertEquals("第0位", rowText(list, 20, R.id.apply_msg_item_msg));
	}

	/** Picking another province or city after a county starts the levels below it over, and a class is created in the school shown, also after the name of a new school is cancelled. */
	@Test
	public void changingTheAreaResetsTheLevelsBelow() throws Exception {
		String phone = newPhone();
		String userId = register(phone, PASSWORD, "周老师");
		for (String[] school : new String[][] { { "440000", "440100", "440106", "天河一小" }, { "440000", "440100", "440106", "天河二小" },
				{ "320000", "320100", "320102", "玄武一小" } })
			api("/classes/subSchool", userId, "province_id", school[0], "city_id", school[1], "county_id", school[2],
					"school_type", "1", "school_name", school[3]);
		login(phone, PASSWORD);

		SearchClassesActivity search = Robolectric.buildActivity(SearchClassesActivity.class).setup().get();
		choose(search, R.id.search_area, "天河区");
		choose(search, R.id.search_province, "江苏省");
		assertEquals("南京市", text(search, R.id.search_city_txt));
		assertEquals("玄武区", text(search, R.id.search_area_txt));

		CreateClassActivity create = Robolectric.buildActivity(CreateClassActivity.class).setup().get();
		choose(create, R.id.create_area, "天河区");
		choose(create, R.id.create_school_name, "天河二小");
		choose(create, R.id.create_province, "江苏省");
		assertEquals("玄武区", text(create, R.id.create_area_txt));
		String shown = text(create, R.id.create_school_txt);
		choose(create, R.id.create_school_name, "其他");
		AddNewActivity addNew = showStarted(AddNewActivity.class);
		click(addNew, R.id.title_bar_left_container);
		returnResult(create, addNew);
		type(create, R.id.create_class_input, "小一班");
		create.findViewById(R.id.create_class_apply).performClick();
		started(HomeActivity.class);
		assertEquals(shown, UserInfo.getInstance(create).school_name);
	}

	/** Opens the newest request of the list, refuses it with the reason (or approves it when null), and feeds the result back. */
	private static void operate(ApplyMsgActivity list, String reason) {
		waitFor("the requests", () -> rowText(list, 0, R.id.apply_msg_item_content) != null);
		ListView rows = (ListView) list.findViewById(R.id.list);
		rows.getAdapter().getView(0, null, rows).performClick();
		ApplyOperateActivity operate = showStarted(ApplyOperateActivity.class);
		if (reason == null) {
			operate.findViewById(R.id.apply_operate_agree).performClick();
		} else {
			type(operate, R.id.apply_operate_edit, reason);
			operate.findViewById(R.id.confirm).performClick();
		}
		waitFor("the answer", operate::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(operate).getResultCode());
		shadowOf(list).receiveResult(operate.getIntent(), Activity.RESULT_OK, null);
	}

	private static String rowText(Activity activity, int position, int id) {
		ListView rows = (ListView) activity.findViewById(R.id.list);
		if (rows == null || rows.getAdapter() == null || rows.getAdapter().getCount() <= position
				|| rows.getAdapter().getItemViewType(position) < 0)
			return null;
		View row = rows.getAdapter().getView(position, null, rows);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A school of type 小学 in 浙江省 杭州市 西湖区 with one class; returns the class id and the school name. */
	private static String[] areaClass(String adminId, String className) throws Exception {
		String name = "西湖小学" + adminId;
		JSONObject school = api("/classes/subSchool", adminId, "province_id", "330000", "city_id", "330100",
				"county_id", "330106", "school_type", "2", "school_name", name);
		JSONObject created = api("/classes/subCreatClass", adminId, "school_id", school.getString("id"), "grade_id", "5",
				"class_name", className, "identity_id", "1");
		return new String[] { created.getString("id"), name };
	}

	/** Clicks a picker row on the caller and shows the list it opens. */
	private static AreaListActivity openPicker(Activity caller, int row) {
		caller.findViewById(row).performClick();
		return Robolectric.buildActivity(AreaListActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent)
				.setup().get();
	}

	/** Clicks a picker row on the caller, picks the named entry from the list it opens and hands the choice back. */
	private static void choose(Activity caller, int row, String name) {
		AreaListActivity picker = openPicker(caller, row);
		ListView list = (ListView) picker.findViewById(R.id.area_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) item.findViewById(R.id.area_item_content)).getText().toString())) {
				item.performClick();
				break;
			}
		}
		assertTrue(name, picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitFor("the school list after " + name, () -> !loading());
	}

	/** Leaving the join requests before their first page comes back: the page reaches a screen that is gone. */
	@Test
	public void leavingTheRequestsBeforeTheirPageComes() throws Exception {
		teacherLoggedIn();

		Looper main = Looper.getMainLooper();
		try (Socket busy = ContactJobsTest.busyServer()) {
			Robolectric.buildActivity(ApplyMsgActivity.class).setup().pause().stop().destroy();
			shadowOf(main).idle();
		}
		// the page's answer is the next thing the main thread gets
		for (long end = System.currentTimeMillis() + 20000; shadowOf(main).isIdle() && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		shadowOf(main).idle();
	}
}
