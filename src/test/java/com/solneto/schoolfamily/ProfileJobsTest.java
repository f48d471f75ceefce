package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.norravio.library.net.ImageCacheProtocol;
import com.solneto.schoolfamily.user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/** The profile (UserInfoActivity and the screens it opens), Settings and the course table. */
public class ProfileJobsTest extends AppTestCase {
	private static final String PASSWORD = "123456";
	private ActivityController<HomeActivity> home;

	@Test
	public void profileShowsTeacherFieldsAndParentRelatives() throws Exception {
		String teacherPhone = newPhone();
		String teacherId = register(teacherPhone, PASSWORD, "王芳");
		String classId = createClass(teacherId, "三年二班", "1");
		api("/classes/subUserClassInfo", teacherId, "class_id", classId, "subject_name", "语文", "is_head", "1");
		String parentPhone = newPhone();
		String parentId = joinAsParent(classId, teacherId, "李强", parentPhone);
		api("/classes/subUserClassInfo", parentId, "class_id", classId, "relative_name", "妈妈", "relative_list",
				"[{\"id\":2,\"name\":\"妈妈\",\"phone\":\"" + parentPhone + "\"},{\"id\":3,\"name\":\"爷爷\",\"phone\":\"13900000001\"}]");

		login(teacherPhone, PASSWORD);
		UserInfoActivity profile = openProfile();
		assertEquals("王芳老师", text(profile, R.id.user_info_name));
		assertEquals(teacherPhone, text(profile, R.id.user_phone_text));
		assertEquals("语文", ((Spinner) profile.findViewById(R.id.teacher_spinner_subject)).getSelectedItem());
		assertEquals("是", ((Spinner) profile.findViewById(R.id.teacher_spinner_head)).getSelectedItem());

		login(parentPhone, PASSWORD);
		profile = openProfile();
		assertEquals("李强", text(profile, R.id.user_info_name));
		assertNull(profile.findViewById(R.id.teacher_spinner_subject));
		assertEquals("妈妈", ((Spinner) profile.findViewById(R.id.user_relative_spinner)).getSelectedItem());
		assertEquals(parentPhone, text(profile, R.id.user_phone_text));
		View grandpa = relativeRows(profile).getChildAt(0);
		assertEquals("爷爷", ((Spinner) grandpa.findViewById(R.id.user_relative_spinner)).getSelectedItem());
		assertEquals("13900000001", ((TextView) grandpa.findViewById(R.id.user_phone_text)).getText().toString());
	}

	@Test
	public void avatarFromCameraOrAlbumIsCroppedUploadedAndShownOnHome() throws Exception {
		String teacherId = register(newPhone(), PASSWORD, "王老师");
		String classId = createClass(teacherId, "三年二班", "1");
		String parentPhone = newPhone();
		String parentId = joinAsParent(classId, teacherId, "李强", parentPhone);
		login(parentPhone, PASSWORD);
		UserInfoActivity profile = openProfile();
		ImageView avatar = profile.findViewById(R.id.user_info_photo);

		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 300);
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("the photo's upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();

		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picture = picture(File.createTempFile("album", ".jpg"), 300, 200);
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor("the picture's upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));

		String url = api("/user/getUserInfo", parentId, "class_id", classId).getJSONObject("current").getString("avatar");
		assertEquals(url, UserInfo.getInstance(profile).avatar);
		BufferedImage uploaded = ImageIO.read(new URL(url));
		assertEquals("cropped square", uploaded.getWidth(), uploaded.getHeight());
		showsImage(avatar, url);
		home.pause().resume();
		showsImage(tile(0).findViewById(R.id.grid_item_image), url);
	}

	@Test
	public void teacherRenamesAndSetsSubjectAndHeadTeacher() throws Exception {
		String phone = newPhone();
		String teacherId = register(phone, PASSWORD, "王芳");
		String classId = createClass(teacherId, "三年二班", "1");
		login(phone, PASSWORD);
		UserInfoActivity profile = openProfile();
		// the spinners' first selection saves the profile, with 数学 for a teacher without a subject
		waitFor("the profile's first save", () -> "数学".equals(current(teacherId, classId).optString("subject_name")));

		profile.findViewById(R.id.user_info_name).performClick();
		Intent askName = nextStarted();
		assertEquals(2, askName.getIntExtra("type", 0));
		shadowOf(profile).receiveResult(askName, Activity.RESULT_OK, enterName(askName, "王丽"));
		assertEquals("王丽", text(profile, R.id.user_info_name));
		waitFor("the new name on the server", () -> "王丽".equals(current(teacherId, classId).optString("nick")));

		Spinner subject = profile.findViewById(R.id.teacher_spinner_subject);
		subject.setSelection(2); // 英语
		waitFor("the subject on the server", () -> "英语".equals(current(teacherId, classId).optString("subject_name")));
		subject.setSelection(8); // 其他
		shadowOf(Looper.getMainLooper()).idle();
		Intent askSubject = nextStarted();
		assertEquals(1, askSubject.getIntExtra("type", 0));
		shadowOf(profile).receiveResult(askSubject, Activity.RESULT_OK, enterName(askSubject, "音乐"));
		assertEquals("音乐", subject.getSelectedItem());
		waitFor("the new subject on the server", () -> "音乐".equals(current(teacherId, classId).optString("subject_name")));

		((Spinner) profile.findViewById(R.id.teacher_spinner_head)).setSelection(1); // 是
		waitFor("head teacher on the server", () -> current(teacherId, classId).optInt("is_head") == 1);
		home.pause().resume();
		assertEquals("王丽", ((TextView) tile(0).findViewById(R.id.grid_item_name)).getText().toString());
	}

	@Test
	public void parentAddsEditsAndDeletesARelative() throws Exception {
		String teacherId = register(newPhone(), PASSWORD, "王老师");
		String classId = createClass(teacherId, "三年二班", "1");
		String parentPhone = newPhone();
		String parentId = joinAsParent(classId, teacherId, "李强", parentPhone);
		login(parentPhone, PASSWORD);
		UserInfoActivity profile = openProfile();

		profile.findViewById(R.id.parent_add_relative).performClick();
		Intent add = nextStarted();
		EditRelativeActivity editor = Robolectric.buildActivity(EditRelativeActivity.class, add).setup().get();
		((Spinner) editor.findViewById(R.id.user_relative_spinner)).setSelection(2); // 爷爷
		shadowOf(Looper.getMainLooper()).idle();
		titleButton(editor).performClick();
		assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.user_phone_edit)).setText("13900000001");
		titleButton(editor).performClick();
		shadowOf(profile).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		waitFor("two relatives on the server", () -> relatives(parentId, classId).length() == 2);
		assertEquals("爷爷", relatives(parentId, classId).getJSONObject(1).getString("name"));
		assertEquals(parentPhone, relatives(parentId, classId).getJSONObject(0).getString("phone"));

		View row = relativeRows(profile).getChildAt(0);
		row.findViewById(R.id.user_phone_btn).performClick();
		Intent edit = nextStarted();
		editor = Robolectric.buildActivity(EditRelativeActivity.class, edit).setup().get();
		EditText phone = editor.findViewById(R.id.user_phone_edit);
		assertEquals("13900000001", phone.getText().toString());
		phone.setText("13900000002");
		titleButton(editor).performClick();
		shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		waitFor("the edited phone on the server",
				() -> "13900000002".equals(relatives(parentId, classId).optJSONObject(1).optString("phone")));
		assertEquals(2, relatives(parentId, classId).length());

		profile.findViewById(R.id.parent_delete_relative).performClick();
		row = relativeRows(profile).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.user_relative_delete).getVisibility());
		row.findViewById(R.id.user_relative_delete).performClick();
		assertEquals(0, relativeRows(profile).getChildCount());
		waitFor("one relative left on the server", () -> relatives(parentId, classId).length() == 1);
	}

	@Test
	public void teacherChangesThePhoneWithACodeAndLogsInWithIt() throws Exception {
		String phone = newPhone();
		String teacherId = register(phone, PASSWORD, "王芳");
		createClass(teacherId, "三年二班", "1");
		login(phone, PASSWORD);
		UserInfoActivity profile = openProfile();

		profile.findViewById(R.id.user_phone_btn).performClick();
		Intent change = nextStarted();
		EditUserPhoneActivity editor = Robolectric.buildActivity(EditUserPhoneActivity.class, change).setup().get();
		String newPhone = newPhone();
		((EditText) editor.findViewById(R.id.edit_phone_edittext_phone)).setText(newPhone);
		editor.findViewById(R.id.edit_phone_btn_verifycode).performClick();
		// the code the server sends by SMS
		waitFor("the code", () -> ReflectionHelpers.getField(editor, "vertifiCode").toString().length() == 6);
		String code = ReflectionHelpers.getField(editor, "vertifiCode");
		EditText codeEdit = editor.findViewById(R.id.edit_phone_edittext_verifycode);
		codeEdit.setText(code.equals("000000") ? "111111" : "000000");
		editor.findViewById(R.id.confirm).performClick();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		codeEdit.setText(code);
		editor.findViewById(R.id.confirm).performClick();
		waitFor("the change", editor::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		shadowOf(profile).receiveResult(change, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(newPhone, text(profile, R.id.user_phone_text));
		login(newPhone, PASSWORD);
		assertEquals(newPhone, UserInfo.getInstance(profile).phone);
	}

	@Test
	public void classesSwitchAndQuitToSearchWhenNoneIsLeft() throws Exception {
		String teacherId = register(newPhone(), PASSWORD, "王老师");
		String first = createClass(teacherId, "三年二班", "1");
		String second = createClass(teacherId, "四年一班", "1");
		String parentPhone = newPhone();
		String parentId = joinAsParent(first, teacherId, "李强", parentPhone);
		api("/classes/subApplyClass", parentId, "identity_id", "1", "class_id", second, "message", "");
		api("/classes/dealClassStatus", teacherId, "class_id", second, "apply_id", parentId, "state", "1", "msg", "");
		login(parentPhone, PASSWORD);
		UserInfoActivity profile = openProfile();
		assertEquals(first, UserInfo.getInstance(profile).class_id);

		LinearLayout rows = profile.findViewById(R.id.user_info_container);
		View other = rows.getChildAt(rows.getChildCount() - 1);
		assertEquals("四年一班", ((TextView) other.findViewById(R.id.class_item_name)).getText().toString());
		other.performClick();
		assertTrue(profile.isFinishing());
		profile = showProfile(nextStarted());
		assertEquals(second, UserInfo.getInstance(profile).class_id);
		assertEquals("李强老师", text(profile, R.id.user_info_name));

		ViewGroup tabs = profile.findViewById(R.id.tab_bar);
		tabs.getChildAt(0).performClick();
		assertEquals(SearchClassesActivity.class.getName(), nextStarted().getComponent().getClassName());
		tabs.getChildAt(1).performClick();
		assertEquals(CreateClassActivity.class.getName(), nextStarted().getComponent().getClassName());

		quit(profile);
		assertEquals(first, UserInfo.getInstance(profile).class_id);
		home.pause().resume();
		assertEquals("三年二班(" + first + ")", homeTitle());

		profile = openProfile();
		quit(profile);
		assertEquals("0", UserInfo.getInstance(profile).class_id);
		Intent search = nextStarted();
		assertEquals(SearchClassesActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(0, api("/user/getUserInfo", parentId, "class_id", "").getJSONObject("current")
				.getJSONArray("class_list").length());
	}

	@Test
	public void teacherRenamesTheClassChangesThePasswordAndChecksForUpdates() throws Exception {
		String phone = newPhone();
		String teacherId = register(phone, PASSWORD, "王芳");
		String classId = createClass(teacherId, "三年二班", "1");
		login(phone, PASSWORD);
		SettingActivity settings = openSettings();

		settings.findViewById(R.id.setting_class_name).performClick();
		Intent askName = nextStarted();
		assertEquals(6, askName.getIntExtra("type", 0));
		assertEquals("三年二班", askName.getStringExtra("title"));
		shadowOf(settings).receiveResult(askName, Activity.RESULT_OK, enterName(askName, "三年三班"));
		waitFor("the rename", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("三年三班", api("/classes/getClassById", teacherId, "class_id", classId).getString("name"));
		home.pause().resume();
		assertEquals("三年三班(" + classId + ")", homeTitle());

		settings.findViewById(R.id.setting_password).performClick();
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, nextStarted()).setup().get();
		((EditText) change.findViewById(R.id.pwd_edittext_old)).setText("654321");
		((EditText) change.findViewById(R.id.pwd_edittext_phone)).setText("abcdef1");
		((EditText) change.findViewById(R.id.pwd_edittext_verifycode)).setText("abcdef1");
		change.findViewById(R.id.confirm).performClick();
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		((EditText) change.findViewById(R.id.pwd_edittext_old)).setText(PASSWORD);
		change.findViewById(R.id.confirm).performClick();
		waitFor("the new password", change::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		login(phone, "abcdef1");

		settings.findViewById(R.id.setting_update).performClick();
		waitFor("the update check", () -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void parentOpensMessageSettingsWebAddressFeedbackAndPagedSystemMessages() throws Exception {
		String teacherId = register(newPhone(), PASSWORD, "王老师");
		String classId = createClass(teacherId, "三年二班", "1");
		String parentPhone = newPhone();
		String parentId = joinAsParent(classId, teacherId, "李强", parentPhone);
		for (int i = 0; i < 11; i++) { // each round leaves two system messages
			api("/classes/delClassContact", teacherId, "class_id", classId, "delete_user_id", parentId);
			api("/classes/subApplyClass", parentId, "identity_id", "2", "class_id", classId, "message", "");
			api("/classes/dealClassStatus", teacherId, "class_id", classId, "apply_id", parentId, "state", "1", "msg", "");
		}
		login(parentPhone, PASSWORD);
		SettingActivity settings = openSettings();
		assertEquals(View.GONE, settings.findViewById(R.id.setting_class_name).getVisibility());

		settings.findViewById(R.id.setting_msg_set).performClick();
		SettingMsgActivity messages = Robolectric.buildActivity(SettingMsgActivity.class, nextStarted()).setup().get();
		assertEquals(View.GONE, messages.findViewById(R.id.setting_msg_notify_layout).getVisibility());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.setting_msg_shake_layout).getVisibility());
		boolean sound = EMChatManager.getInstance().getChatOptions().getNoticedBySound();
		messages.findViewById(R.id.setting_msg_sound).performClick();
		assertEquals(!sound, EMChatManager.getInstance().getChatOptions().getNoticedBySound());

		settings.findViewById(R.id.setting_web).performClick();
		WebUrlActivity web = Robolectric.buildActivity(WebUrlActivity.class, nextStarted()).setup().get();
		web.findViewById(R.id.web_url_text).performClick();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
		assertEquals("http://www.learnhome.example",
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

		settings.findViewById(R.id.feedback).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted()).setup().get();
		EditText contact = feedback.findViewById(R.id.feedback_email_text);
		assertEquals(parentPhone, contact.getText().toString());
		((EditText) feedback.findViewById(R.id.feedback_content_text)).setText("希望增加作业提醒");
		contact.setText("");
		feedback.findViewById(R.id.confirm).performClick();
		assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
		contact.setText("li@example.com");
		feedback.findViewById(R.id.confirm).performClick();
		waitFor("the feedback", feedback::isFinishing);
		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.setting_message).performClick();
		SystemMsgListActivity system = Robolectric.buildActivity(SystemMsgListActivity.class, nextStarted()).setup().get();
		ListView list = system.findViewById(R.id.msg_list);
		waitFor("the first page", () -> list.getAdapter().getCount() == 21); // 20 and the footer
		list.getAdapter().getView(20, null, list).performClick();
		waitFor("the second page", () -> list.getAdapter().getCount() == 23 && list.getFooterViewsCount() == 0);
		View latest = list.getAdapter().getView(0, null, list);
		assertEquals("入班申请已通过", ((TextView) latest.findViewById(R.id.system_msg_item_title)).getText().toString());
	}

	@Test
	public void courseTableTileOpensTheClassPage() throws Exception {
		String teacherId = register(newPhone(), PASSWORD, "王老师");
		String classId = createClass(teacherId, "三年二班", "1");
		String parentPhone = newPhone();
		joinAsParent(classId, teacherId, "李强", parentPhone);
		login(parentPhone, PASSWORD);
		home = Robolectric.buildActivity(HomeActivity.class).setup();

		tile(5).performClick();
		Intent open = nextStarted();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		ViewGroup title = page.findViewById(R.id.title_bar_left_container);
		assertEquals("课程表", ((TextView) title.getChildAt(1)).getText().toString());
		assertEquals("http://api.campus.example/w/s?class_id=" + classId,
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------ setup and screen helpers

	/** Registers a parent and has the teacher approve the parent's application; returns the parent's id. */
	private String joinAsParent(String classId, String teacherId, String nick, String phone) throws Exception {
		String parentId = register(phone, PASSWORD, nick);
		api("/classes/subApplyClass", parentId, "identity_id", "2", "class_id", classId, "message", "");
		api("/classes/dealClassStatus", teacherId, "class_id", classId, "apply_id", parentId, "state", "1", "msg", "");
		return parentId;
	}

	/** Opens Home as the logged-in user and taps its first tile, the profile. */
	private UserInfoActivity openProfile() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		tile(0).performClick();
		return showProfile(nextStarted());
	}

	private UserInfoActivity showProfile(Intent open) {
		assertEquals(UserInfoActivity.class.getName(), open.getComponent().getClassName());
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
		waitFor("the profile", () -> ((TextView) profile.findViewById(R.id.user_info_name)).length() > 0);
		return profile;
	}

	private View tile(int position) {
		GridView tiles = home.get().findViewById(R.id.home_grid);
		waitFor("Home tiles", () -> tiles.getChildCount() == 6);
		return tiles.getChildAt(position);
	}

	private static LinearLayout relativeRows(Activity profile) {
		return profile.findViewById(R.id.parent_relative_layout);
	}

	/** Opens Home as the logged-in user and taps its settings button. */
	private SettingActivity openSettings() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		titleButton(home.get()).performClick();
		Intent open = nextStarted();
		assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, open).setup().get();
	}

	/** Types a name into the AddNewActivity the intent opens, saves it and returns its result. */
	private static Intent enterName(Intent ask, String name) {
		AddNewActivity add = Robolectric.buildActivity(AddNewActivity.class, ask).setup().get();
		((EditText) add.findViewById(R.id.add_new_edit)).setText(name);
		titleButton(add).performClick();
		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		return shadowOf(add).getResultIntent();
	}

	/** Taps "退出本班" and confirms; waits until the profile closes. */
	private static void quit(UserInfoActivity profile) {
		((ViewGroup) profile.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出本班，不再是本班级的一员吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the quit", profile::isFinishing);
		assertEquals("成功退出该班级", ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the view shows the image at url (decoded from the image cache). */
	private static void showsImage(ImageView view, String url) {
		String cached = ImageCacheProtocol.getCachePath(RuntimeEnvironment.getApplication(), url);
		waitFor("the image of " + url, () -> view.getDrawable() instanceof BitmapDrawable
				&& cached.equals(shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath()));
	}

	private static View titleButton(Activity screen) {
		return ((ViewGroup) screen.findViewById(R.id.title_bar_right_container)).getChildAt(0);
	}

	private String homeTitle() {
		ViewGroup center = home.get().findViewById(R.id.title_bar_center_container);
		return ((TextView) center.getChildAt(0)).getText().toString();
	}

	private static JSONObject current(String userId, String classId) {
		try {
			return api("/user/getUserInfo", userId, "class_id", classId).getJSONObject("current");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONArray relatives(String userId, String classId) {
		return current(userId, classId).optJSONArray("relative_list");
	}

	/** Writes a JPEG picture of the given size, as the camera or the album does. */
	private static File picture(File file, int width, int height) throws Exception {
		file.deleteOnExit();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The device's media scanner, which Android asks for a content Uri of the camera's output file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
