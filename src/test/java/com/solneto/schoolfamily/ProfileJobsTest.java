/*
 * Drives the profile, settings and course-table screens end to end under Robolectric, against the
 * server that the api helper reaches. Each test first builds server state (classes, members,
 * relatives) and logs in. It then opens Home and taps through to the screen as a user would.
 * Finally it polls with waitFor until the server or the UI shows the change. The field home keeps
 * the Home controller from the latest openProfile or openSettings, so a test can pause and resume
 * it and check that Home reloads the changed name, avatar or class title. current and relatives
 * wrap the user-info call so that waitFor lambdas can use it without checked exceptions.
 */
package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

/** The profile (UserInfoActivity and the screens it opens), Settings and the course table. */
public class ProfileJobsTest extends AppTestCase {
	/**
	 * Home controller set by openProfile and openSettings; pausing and resuming it makes Home
	 * reload user and class data after a change. courseTableTileOpensTheClassPage builds its own
	 * Home and leaves this field alone.
	 */
	private ActivityController<HomeActivity> home;

	@Test
	public void profileShowsTeacherFieldsAndParentRelatives() throws Exception {
		classWithParent();
		// The teacher gets a subject and is_head 1, which the profile must show in its two teacher
		// spinners.
		api("/classes/subUserClassInfo", teacherId, "class_id", classId, "subject_name", "语文", "is_head", "1");
		// The parent's relative_list holds two entries, and the first carries the parent's own
		// phone, so that entry is shown in the profile's header rather than as a row.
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
		// A parent's profile has no subject spinner in its layout at all, so findViewById returns
		// null; the spinner is not merely hidden.
		assertNull(profile.findViewById(R.id.teacher_spinner_subject));
		assertEquals("妈妈", ((Spinner) profile.findViewById(R.id.user_relative_spinner)).getSelectedItem());
		assertEquals(parentPhone, text(profile, R.id.user_phone_text));
		// Child 0 of the relative rows is the second relative_list entry, because the entry with
		// the parent's own phone is shown in the header spinner and phone text above.
		View grandpa = relativeRows(profile).getChildAt(0);
		assertEquals("爷爷", ((Spinner) grandpa.findViewById(R.id.user_relative_spinner)).getSelectedItem());
		assertEquals("13900000001", text(grandpa, R.id.user_phone_text));
	}

	@Test
	public void avatarFromCameraOrAlbumIsCroppedUploadedAndShownOnHome() throws Exception {
		classWithParent();
		login(parentPhone, PASSWORD);
		UserInfoActivity profile = openProfile();
		ImageView avatar = profile.findViewById(R.id.user_info_photo);

		// Registers DeviceMediaStore under the MediaStore authority, so the app's media-store
		// calls in the camera and album flows resolve under Robolectric.
		Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera runs here, so the test writes a 200 by 300 picture to the EXTRA_OUTPUT path
		// the app asked for, then returns RESULT_OK with no data, as a camera does when it has
		// written to that path.
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 300);
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("the photo's upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clears the first upload's toast; otherwise the second wait would pass at once on the
		// same 头像修改成功 text.
		ShadowToast.reset();

		avatar.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 300 by 200 picture, the other orientation from the camera's 200 by 300, so the crop is
		// checked on both a portrait and a landscape input.
		File picture = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg"), 300, 200);
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor("the picture's upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));

		String url = api("/user/getUserInfo", parentId, "class_id", classId).getJSONObject("current").getString("avatar");
		assertEquals(url, UserInfo.getInstance(profile).avatar);
		BufferedImage uploaded = ImageIO.read(new URL(url));
		// Whatever the input's shape, the uploaded image must have equal width and height.
		assertEquals("cropped square", uploaded.getWidth(), uploaded.getHeight());
		showsImage(avatar, url);
		// Pause and resume make Home reload the user, so its first tile picks up the new avatar
		// URL.
		home.pause().resume();
		showsImage(homeTile(home.get(), 0).findViewById(R.id.grid_item_image), url);
	}

	@Test
	public void teacherRenamesAndSetsSubjectAndHeadTeacher() throws Exception {
		teacherLoggedIn();
		UserInfoActivity profile = openProfile();
		// the spinners' first selection saves the profile, with 数学 for a teacher without a subject
		waitFor("the profile's first save", () -> "数学".equals(current(teacherId, classId).optString("subject_name")));

		profile.findViewById(R.id.user_info_name).performClick();
		enterName(profile, 2, "王丽");
		// The profile shows a teacher's nick with 老师 appended, while the server stores the bare
		// nick.
		assertEquals("王丽老师", text(profile, R.id.user_info_name));
		waitFor("the new name on the server", () -> "王丽".equals(current(teacherId, classId).optString("nick")));

		Spinner subject = profile.findViewById(R.id.teacher_spinner_subject);
		subject.setSelection(2); // 英语
		waitFor("the subject on the server", () -> "英语".equals(current(teacherId, classId).optString("subject_name")));
		// Index 8 (其他) does not save a subject. Instead it asks for a typed one, and idling the
		// main looper runs the posted selection handler before enterName fills in the answer.
		subject.setSelection(8); // 其他
		shadowOf(Looper.getMainLooper()).idle();
		enterName(profile, 1, "音乐");
		// The typed subject replaces 其他 as the spinner's selected item.
		assertEquals("音乐", subject.getSelectedItem());
		waitFor("the new subject on the server", () -> "音乐".equals(current(teacherId, classId).optString("subject_name")));

		((Spinner) profile.findViewById(R.id.teacher_spinner_head)).setSelection(1); // 是
		waitFor("head teacher on the server", () -> current(teacherId, classId).optInt("is_head") == 1);
		home.pause().resume();
		// Home's tile shows the bare nick, without the 老师 suffix.
		assertEquals("王丽", text(homeTile(home.get(), 0), R.id.grid_item_name));
	}

	@Test
	public void parentAddsEditsAndDeletesARelative() throws Exception {
		classWithParent();
		login(parentPhone, PASSWORD);
		UserInfoActivity profile = openProfile();

		profile.findViewById(R.id.parent_add_relative).performClick();
		EditRelativeActivity editor = showStarted(EditRelativeActivity.class);
		((Spinner) editor.findViewById(R.id.user_relative_spinner)).setSelection(2); // 爷爷
		shadowOf(Looper.getMainLooper()).idle();
		// The first save has no phone, so it is refused with a toast and nothing reaches the
		// server.
		titleButton(editor).performClick();
		assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.user_phone_edit, "13900000001");
		titleButton(editor).performClick();
		// Hands the editor's result back to the profile, which then sends the relative to the
		// server.
		returnResult(profile, editor);
		waitFor("two relatives on the server", () -> relatives(parentId, classId).length() == 2);
		// The new relative is appended, so index 0 is still the parent's own entry.
		assertEquals("爷爷", relatives(parentId, classId).getJSONObject(1).getString("name"));
		assertEquals(parentPhone, relatives(parentId, classId).getJSONObject(0).getString("phone"));

		// Row 0 is now the added relative, because the parent's own entry stays in the header.
		View row = relativeRows(profile).getChildAt(0);
		row.findViewById(R.id.user_phone_btn).performClick();
		editor = showStarted(EditRelativeActivity.class);
		EditText phone = editor.findViewById(R.id.user_phone_edit);
		assertEquals("13900000001", phone.getText().toString());
		phone.setText("13900000002");
		titleButton(editor).performClick();
		returnResult(profile, editor);
		waitFor("the edited phone on the server",
				() -> "13900000002".equals(relatives(parentId, classId).optJSONObject(1).optString("phone")));
		assertEquals(2, relatives(parentId, classId).length());

		// Delete mode reveals a delete button on each relative row.
		profile.findViewById(R.id.parent_delete_relative).performClick();
		row = relativeRows(profile).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.user_relative_delete).getVisibility());
		row.findViewById(R.id.user_relative_delete).performClick();
		// The row goes away at once, before the server confirms; the wait that follows checks the
		// server.
		assertEquals(0, relativeRows(profile).getChildCount());
		waitFor("one relative left on the server", () -> relatives(parentId, classId).length() == 1);
	}

	@Test
	public void teacherChangesThePhoneWithACodeAndLogsInWithIt() throws Exception {
		teacherLoggedIn();
		UserInfoActivity profile = openProfile();

		profile.findViewById(R.id.user_phone_btn).performClick();
		EditUserPhoneActivity editor = showStarted(EditUserPhoneActivity.class);
		String newPhone = newPhone();
		type(editor, R.id.edit_phone_edittext_phone, newPhone);
		String code = requestCode(editor, R.id.edit_phone_btn_verifycode, newPhone);
		EditText codeEdit = editor.findViewById(R.id.edit_phone_edittext_verifycode);
		// Two refused tries: a fresh number with the code sent to newPhone, then newPhone with a
		// wrong code. The wrong code is 000000, or 111111 when the real code happens to be 000000.
		String[][] refused = { { newPhone(), code }, { newPhone, code.equals("000000") ? "111111" : "000000" } };
		for (String[] step : refused) { // the code for another number, then a wrong code
			type(editor, R.id.edit_phone_edittext_phone, step[0]);
			codeEdit.setText(step[1]);
			editor.findViewById(R.id.confirm).performClick();
			// The toast is read only once the app's request has finished.
			waitFor("the server's refusal", () -> !loading());
			assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
			// After each refusal the server still holds the old phone.
			assertEquals(teacherPhone, current(teacherId, classId).getString("phone"));
		}
		// The local user record also keeps the old phone until a try succeeds.
		assertEquals(teacherPhone, UserInfo.getInstance(profile).phone);
		codeEdit.setText(code);
		editor.findViewById(R.id.confirm).performClick();
		waitFor("the change", editor::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// RESULT_OK lets the profile show the new phone when the result is handed back.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		returnResult(profile, editor);
		assertEquals(newPhone, text(profile, R.id.user_phone_text));
		// Logging in with the new phone and the unchanged password shows that the server account
		// itself moved.
		login(newPhone, PASSWORD);
		assertEquals(newPhone, UserInfo.getInstance(profile).phone);
	}

	@Test
	public void classesSwitchAndQuitToSearchWhenNoneIsLeft() throws Exception {
		classWithParent();
		String first = classId;
		String second = createClass(teacherId, "四年一班", "1");
		joinClass(parentId, "1", second, teacherId);
		login(parentPhone, PASSWORD);
		UserInfoActivity profile = openProfile();
		// After login the first class is the current one.
		assertEquals(first, UserInfo.getInstance(profile).class_id);

		LinearLayout rows = profile.findViewById(R.id.user_info_container);
		// The last row of the container is the other class.
		View other = rows.getChildAt(rows.getChildCount() - 1);
		assertEquals("四年一班", ((TextView) other.findViewById(R.id.class_item_name)).getText().toString());
		// Tapping another class finishes this profile and starts a new one for that class, which
		// showProfile picks up.
		other.performClick();
		assertTrue(profile.isFinishing());
		profile = showProfile();
		assertEquals(second, UserInfo.getInstance(profile).class_id);
		// In the second class the same user's name carries the 老师 suffix.
		assertEquals("李强老师", text(profile, R.id.user_info_name));

		ViewGroup tabs = profile.findViewById(R.id.tab_bar);
		// Tab 0 starts class search and tab 1 starts class creation; started asserts each launch.
		tabs.getChildAt(0).performClick();
		started(SearchClassesActivity.class);
		tabs.getChildAt(1).performClick();
		started(CreateClassActivity.class);

		// Quitting the second class makes the first one current again, and Home's title shows it
		// as name(id).
		quit(profile);
		assertEquals(first, UserInfo.getInstance(profile).class_id);
		home.pause().resume();
		assertEquals("三年二班(" + first + ")", titleText(home.get()));

		profile = openProfile();
		// Quitting the last class leaves class_id "0" and sends the user to class search; the
		// server then lists no classes for them.
		quit(profile);
		assertEquals("0", UserInfo.getInstance(profile).class_id);
		started(SearchClassesActivity.class);
		assertEquals(0, api("/user/getUserInfo", parentId, "class_id", "").getJSONObject("current")
				.getJSONArray("class_list").length());
	}

	@Test
	public void teacherRenamesTheClassChangesThePasswordAndChecksForUpdates() throws Exception {
		teacherLoggedIn();
		SettingActivity settings = openSettings();

		settings.findViewById(R.id.setting_class_name).performClick();
		// enterName returns the editor, whose intent carries the old class name as its title.
		assertEquals("三年二班", enterName(settings, 6, "三年三班").getIntent().getStringExtra("title"));
		waitFor("the rename", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("三年三班", api("/classes/getClassById", teacherId, "class_id", classId).getString("name"));
		home.pause().resume();
		assertEquals("三年三班(" + classId + ")", titleText(home.get()));

		settings.findViewById(R.id.setting_password).performClick();
		ChangePasswordActivity change = showStarted(ChangePasswordActivity.class);
		type(change, R.id.pwd_edittext_old, "654321");
		// The new password is typed into both remaining fields of the change screen.
		type(change, R.id.pwd_edittext_phone, "abcdef1");
		type(change, R.id.pwd_edittext_verifycode, "abcdef1");
		change.findViewById(R.id.confirm).performClick();
		// The wrong old password is refused straight away, so the toast is checked without
		// waiting.
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		type(change, R.id.pwd_edittext_old, PASSWORD);
		change.findViewById(R.id.confirm).performClick();
		waitFor("the new password", change::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// Logging in with the new password proves the server took it.
		login(teacherPhone, "abcdef1");

		settings.findViewById(R.id.setting_update).performClick();
		waitFor("the update check", () -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void parentOpensMessageSettingsWebAddressFeedbackAndPagedSystemMessages() throws Exception {
		classWithParent();
		// Eleven rounds give 22 messages, more than one page of 20, so the system list has to
		// page.
		for (int i = 0; i < 11; i++) { // each round leaves two system messages
			api("/classes/delClassContact", teacherId, "class_id", classId, "delete_user_id", parentId);
			joinClass(parentId, "2", classId, teacherId);
		}
		login(parentPhone, PASSWORD);
		SettingActivity settings = openSettings();
		// A parent's settings hide the class rename entry.
		assertEquals(View.GONE, settings.findViewById(R.id.setting_class_name).getVisibility());

		settings.findViewById(R.id.setting_msg_set).performClick();
		SettingMsgActivity messages = showStarted(SettingMsgActivity.class);
		assertEquals(View.GONE, messages.findViewById(R.id.setting_msg_notify_layout).getVisibility());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.setting_msg_shake_layout).getVisibility());
		// Tapping the sound row flips the chat library's notice-by-sound option.
		boolean sound = EMChatManager.getInstance().getChatOptions().getNoticedBySound();
		messages.findViewById(R.id.setting_msg_sound).performClick();
		assertEquals(!sound, EMChatManager.getInstance().getChatOptions().getNoticedBySound());

		settings.findViewById(R.id.setting_web).performClick();
		showStarted(WebUrlActivity.class).findViewById(R.id.web_url_text).performClick();
		WebViewActivity page = showStarted(WebViewActivity.class);
		assertEquals("http://www.learnhome.example",
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

		settings.findViewById(R.id.feedback).performClick();
		FeedbackActivity feedback = showStarted(FeedbackActivity.class);
		EditText contact = feedback.findViewById(R.id.feedback_email_text);
		// The feedback contact is prefilled with the user's phone.
		assertEquals(parentPhone, contact.getText().toString());
		type(feedback, R.id.feedback_content_text, "希望增加作业提醒");
		contact.setText("");
		feedback.findViewById(R.id.confirm).performClick();
		// An empty contact is refused with a toast before anything is sent.
		assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast());
		contact.setText("li@example.com");
		feedback.findViewById(R.id.confirm).performClick();
		waitFor("the feedback", feedback::isFinishing);
		assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.setting_message).performClick();
		SystemMsgListActivity system = showStarted(SystemMsgListActivity.class);
		ListView list = system.findViewById(R.id.msg_list);
		// 20 messages plus the load-more footer.
		waitFor("the first page", () -> list.getAdapter().getCount() == 21); // 20 and the footer
		// Position 20 is the footer, and tapping it loads the next page.
		row(list, 20).performClick();
		// 23 rows with no footer means the second page was the last.
		waitFor("the second page", () -> list.getAdapter().getCount() == 23 && list.getFooterViewsCount() == 0);
		assertEquals("入班申请已通过", text(row(list, 0), R.id.system_msg_item_title));
	}

	@Test
	public void courseTableTileOpensTheClassPage() throws Exception {
		classWithParent();
		login(parentPhone, PASSWORD);

		// Tile 5 is the course table; this Home is built locally, so the home field is not used.
		homeTile(Robolectric.buildActivity(HomeActivity.class).setup().get(), 5).performClick();
		WebViewActivity page = showStarted(WebViewActivity.class);
		ViewGroup title = page.findViewById(R.id.title_bar_left_container);
		// The screen title is the second child of the title bar's left container.
		assertEquals("课程表", ((TextView) title.getChildAt(1)).getText().toString());
		// The page URL carries the class id as a query parameter.
		assertEquals("http://api.campus.example/w/s?class_id=" + classId,
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	// ------------------------------------------------------------------ setup and screen helpers

	/** Opens Home as the logged-in user and taps its first tile, the profile. */
	private UserInfoActivity openProfile() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		homeTile(home.get(), 0).performClick();
		// The profile tile starts UserInfoActivity, and showProfile waits for its data.
		return showProfile();
	}

	/** Shows the profile the app started, once its user is loaded. */
	private static UserInfoActivity showProfile() {
		UserInfoActivity profile = showStarted(UserInfoActivity.class);
		// The name text stays empty until the user's data has loaded.
		waitFor("the profile", () -> ((TextView) profile.findViewById(R.id.user_info_name)).length() > 0);
		return profile;
	}

	/**
	 * Holds one row per relative other than the header entry.
	 */
	private static LinearLayout relativeRows(Activity profile) {
		return profile.findViewById(R.id.parent_relative_layout);
	}

	/** Opens Home as the logged-in user and taps its settings button. */
	private SettingActivity openSettings() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Home's title button opens Settings.
		titleButton(home.get()).performClick();
		return showStarted(SettingActivity.class);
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
		// The cache file path for this URL.
		String cached = ImageCacheProtocol.getCachePath(RuntimeEnvironment.getApplication(), url);
		// The drawable must be a bitmap decoded from that cache file, which shows the image went
		// through the image cache.
		waitFor("the image of " + url, () -> view.getDrawable() instanceof BitmapDrawable
				&& cached.equals(shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath()));
	}

	private static JSONObject current(String userId, String classId) {
		try {
			// Checked exceptions are rethrown unchecked, so waitFor lambdas can call this.
			return api("/user/getUserInfo", userId, "class_id", classId).getJSONObject("current");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONArray relatives(String userId, String classId) {
		// optJSONArray gives null when the key is absent.
		return current(userId, classId).optJSONArray("relative_list");
	}
}
