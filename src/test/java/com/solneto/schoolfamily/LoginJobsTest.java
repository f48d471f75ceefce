/*
 * Drives the account screens end to end under Robolectric. Each test starts a screen with
 * buildActivity, types and taps through inherited helpers, then follows the started intents. It
 * either builds the next screen from them or hands results back with receiveResult. Server answers
 * arrive later, so outcomes are checked after waitFor on a toast, a finishing screen or the end of
 * loading. The update test starts a second server and points the static LibWebAPI.HOST at it,
 * restoring it in finally.
 */
package com.solneto.schoolfamily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.norravio.library.webapi.LibWebAPI;
import com.solneto.schoolfamily.common.SystemSetting;
import com.solneto.schoolfamily.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.SchoolServer;

/** Start, register, log in, reset a password, the home screen and log out, driven through the screens. */
public class LoginJobsTest extends AppTestCase {

	/**
	 * The server refuses a wrong code, leaving the form open and nobody logged in. The right code
	 * finishes with RESULT_OK and a chat login as the new user. The login screen then moves on to
	 * class search and stores the phone.
	 */
	@Test
	public void registersFromTheLoginScreenAndLooksForAClass() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.regist);
		Intent toRegist = started(RegistActivity.class);
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, toRegist).setup().get();
		click(regist, R.id.verifycode_unreceive);
		Activity tip = showStarted(VerifyCodeTipActivity.class);
		// The tip screen's title is the second child of the title bar's left container.
		assertEquals("收不到验证码", ((TextView) ((ViewGroup) tip.findViewById(R.id.title_bar_left_container)).getChildAt(1))
				.getText().toString());

		String phone = newPhone();
		type(regist, R.id.regist_edittext_nickname, "李妈妈");
		type(regist, R.id.regist_edittext_phone, phone);
		type(regist, R.id.regist_edittext_password, PASSWORD);
		String code = requestCode(regist, R.id.regist_btn_verifycode, phone);
		// Picks a code sure to differ from the real one: 111111 if the real one is 000000, else
		// 000000.
		type(regist, R.id.regist_edittext_verifycode, code.equals("000000") ? "111111" : "000000");
		click(regist, R.id.confirm);
		waitFor("the server's refusal", () -> !loading());
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(regist.isFinishing());
		assertFalse(UserInfo.getInstance(RuntimeEnvironment.getApplication()).hasLogin());

		type(regist, R.id.regist_edittext_verifycode, code);
		click(regist, R.id.confirm);
		waitFor("registration", regist::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
		UserInfo user = UserInfo.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(user.hasLogin());
		assertEquals(user.userid, EMChatManager.getInstance().getCurrentUser());

		// Hands the registration result back to the login screen by hand, with the intent that
		// started registration.
		shadowOf(login).receiveResult(toRegist, Activity.RESULT_OK, null);
		started(SearchClassesActivity.class);
		assertTrue(login.isFinishing());
		assertEquals(phone, SystemSetting.getInstance(RuntimeEnvironment.getApplication()).getLoginPhone());
	}

	@Test
	public void logsInWithTheLastPhoneAndGoesHome() throws Exception {
		teacherWithClass();
		SystemSetting.getInstance(RuntimeEnvironment.getApplication()).setLoginPhone(teacherPhone);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The phone field is filled from the stored last login phone.
		assertEquals(teacherPhone, text(login, R.id.login_edittext_phone));
		type(login, R.id.login_edittext_password, "wrong99");
		click(login, R.id.confirm);
		waitFor("the server's refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		type(login, R.id.login_edittext_password, PASSWORD);
		click(login, R.id.confirm);
		waitFor("login", login::isFinishing);
		started(HomeActivity.class);
		assertEquals(teacherPhone, SystemSetting.getInstance(RuntimeEnvironment.getApplication()).getLoginPhone());
		assertTrue(App.hxSDKHelper.isLogined());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue("a saved login skips the form", again.isFinishing());
		started(HomeActivity.class);
	}

	@Test
	public void resetsAForgottenPassword() throws Exception {
		String phone = newPhone();
		register(phone, "oldpass1", "赵爸爸");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.forget_password);
		Intent toForget = started(ForgetPasswordActivity.class);
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, toForget).setup().get();
		type(forget, R.id.pwd_edittext_phone, phone);
		String code = requestCode(forget, R.id.pwd_btn_verifycode, phone);
		// A wrong code still opens the new-password screen; the server refuses only when the new
		// password is submitted, and that screen stays open.
		type(forget, R.id.pwd_edittext_verifycode, code.equals("000000") ? "111111" : "000000");
		click(forget, R.id.confirm);
		NewPasswordActivity refused = showStarted(NewPasswordActivity.class);
		// On this screen the ids pwd_edittext_phone and pwd_edittext_verifycode hold the new
		// password and its repeat.
		type(refused, R.id.pwd_edittext_phone, "badpass1");
		type(refused, R.id.pwd_edittext_verifycode, "badpass1");
		click(refused, R.id.confirm);
		waitFor("the server's refusal", () -> !loading());
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(refused.isFinishing());

		type(forget, R.id.pwd_edittext_verifycode, code);
		click(forget, R.id.confirm);
		Intent toNew = started(NewPasswordActivity.class);

		NewPasswordActivity newPassword = Robolectric.buildActivity(NewPasswordActivity.class, toNew).setup().get();
		type(newPassword, R.id.pwd_edittext_phone, "newpass1");
		type(newPassword, R.id.pwd_edittext_verifycode, "newpass1");
		click(newPassword, R.id.confirm);
		waitFor("the new password", newPassword::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(newPassword).getResultCode());
		// Results travel back by hand, from the new-password screen to the forget screen and from
		// the forget screen to login. The forget screen finishes with RESULT_OK, and the login
		// screen shows the phone that was reset.
		shadowOf(forget).receiveResult(toNew, Activity.RESULT_OK, null);
		assertTrue(forget.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());
		shadowOf(login).receiveResult(toForget, Activity.RESULT_OK, null);
		assertEquals(phone, text(login, R.id.login_edittext_phone));

		// The old password is now refused and the new one accepted. This user has no class, so
		// login leads to class search.
		type(login, R.id.login_edittext_password, "oldpass1");
		click(login, R.id.confirm);
		waitFor("the old password refused", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.login_edittext_password, "newpass1");
		click(login, R.id.confirm);
		waitFor("login with the new password", login::isFinishing);
		started(SearchClassesActivity.class);
	}

	@Test
	public void homeShowsTheClassAndItsBadgesFollowThePolling() throws Exception {
		teacherWithClass();
		String colleague = register(newPhone(), PASSWORD, "张老师");
		joinClass(colleague, "1", classId, teacherId);
		// The first post of the class bulletin is edited, and a parent applies below, so the poll
		// has something to report.
		String board = api("/bulletin/getBulletin", colleague, "class_id", classId).getJSONArray("post_list")
				.getJSONObject(0).getString("id");
		api("/bulletin/modifyBulletin", colleague, "class_id", classId, "post_id", board, "post_content", "明天春游",
				"type", "1");
		String applicant = register(newPhone(), PASSWORD, "李妈妈");
		api("/classes/subApplyClass", applicant, "class_id", classId, "identity_id", "2", "message", "");
		login(teacherPhone, PASSWORD);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals("三年二班(" + classId + ")", titleText(home));
		// Six tiles in this order; tileNames reads exactly six.
		assertEquals(Arrays.asList("王芳", "通讯录", "班级公告", "班级相册", "班级共享", "课程表"), tileNames(home));

		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, colleague, teacherId, "你好"));
		waitFor("the chat badge", () -> "1".equals(badge(home, 1)));
		// Tile 2 has no badge (null) until the poll runs, unlike the chat badge, which follows the
		// message.
		assertNull("no bulletin dot before polling", badge(home, 2));

		runLoopService();
		// After the poll, tile 1 reads 2 and tile 2 shows a badge with empty text, a dot without a
		// count.
		waitFor("the polled badges", () -> "2".equals(badge(home, 1)) && "".equals(badge(home, 2)));
		assertNull("the server offers no update", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void homeOffersTheServersApkAndDownloadsIt() throws Exception {
		teacherLoggedIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric's default says removed
		File apk = File.createTempFile("update", ".apk");
		// 16 << 20 = 16,777,216 zero bytes, large enough for the download to be cut while in
		// progress.
		Files.write(apk.toPath(), new byte[16 << 20]);
		// The server reads its APK offer when it starts; the tests' one offers none, so a second one does.
		System.setProperty("schoolserver.apk", apk.getPath());
		System.setProperty("schoolserver.apk.ver", "9.0");
		SchoolServer offering = SchoolServer.start(0);
		// Cleared right after the start, so no later server in this JVM makes the offer.
		System.clearProperty("schoolserver.apk");
		System.clearProperty("schoolserver.apk.ver");
		String host = LibWebAPI.HOST;
		// Points the app's web API at the offering server. The finally block restores the old
		// host.
		LibWebAPI.HOST = "http://127.0.0.1:" + offering.getPort();
		try {
			// The network drops during the first download: the cut-short package is not offered for install.
			HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
			waitFor("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dropped = ShadowAlertDialog.getLatestAlertDialog();
			dropped.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			NotificationManager notifications = (NotificationManager) first.getSystemService(Context.NOTIFICATION_SERVICE);
			shadowOf(Looper.getMainLooper()).idle(); // the click starts the download
			// Spins for up to 20 seconds until the download's notification appears.
			long end = System.currentTimeMillis() + 20000;
			while (shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end)
				Thread.onSpinWait(); // the network drops as soon as the download has begun
			// Clearing the active network info makes the device report no connection.
			shadowOf((ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			// The download has stopped once no thread has saveToSdCard on its stack.
			waitFor("the download to stop", () -> Thread.getAllStackTraces().values().stream()
					.noneMatch(stack -> Arrays.toString(stack).contains("saveToSdCard")));
			File[] saved = new File(Environment.getExternalStorageDirectory(), "download").listFiles();
			// The download directory holds exactly one partial file, shorter than the 16 MiB
			// source.
			assertTrue("the download was cut short", saved.length == 1 && saved[0].length() < apk.length());
			shadowOf(Looper.getMainLooper()).idle();
			assertNull("no install of a cut-short package", nextStarted());

			// A network is back for the second attempt.
			connectWifi();
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// A dialog is already the latest, so the new offer is recognised by not being the same
			// object.
			waitFor("the update offer again", () -> ShadowAlertDialog.getLatestAlertDialog() != dropped);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本9.0，是否立即升级？", shadowOf(offer).getMessage().toString());
			assertTrue(SystemSetting.getInstance(home).hasNewVersion());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowToast.showedToast("开始下载"));
			Intent[] install = new Intent[1];
			// The one-element array lets the lambda keep the intent it found; nextStarted is
			// polled until the install intent appears.
			waitFor("the downloaded package", () -> (install[0] = nextStarted()) != null);
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			// The installed file must match the source byte for byte, so the second download was
			// complete.
			assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
			assertFalse(SystemSetting.getInstance(home).hasNewVersion());
		} finally {
			LibWebAPI.HOST = host;
			offering.stop();
			apk.delete();
		}
	}

	@Test
	public void logsOutFromTheSettings() throws Exception {
		teacherLoggedIn();
		// Logs into chat so the logout below has a chat session to end.
		App.hxSDKHelper.loginHX(UserInfo.getInstance(RuntimeEnvironment.getApplication()).userid, "");
		assertTrue(App.hxSDKHelper.isLogined());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Starts the polling service so the logout has one to stop.
		runLoopService();
		titleButton(home).performClick();
		SettingActivity setting = showStarted(SettingActivity.class);

		click(setting, R.id.exit_layout);
		assertFalse(UserInfo.getInstance(RuntimeEnvironment.getApplication()).hasLogin());
		assertFalse(App.hxSDKHelper.isLogined());
		assertEquals(LoopService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertTrue(setting.isFinishing());
		assertFalse("the form shows again", showStarted(LoginActivity.class).isFinishing());
	}

	/** Each check of the registration form stops it with its own message before anything is sent. */
	@Test
	public void registrationChecksEachFieldLocally() {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		click(regist, R.id.regist_btn_verifycode);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		// An enabled button after the tap shows the countdown never started.
		assertTrue("no code asked without a phone", regist.findViewById(R.id.regist_btn_verifycode).isEnabled());
		// Each step fills one more field than the step before, and the toast names the first empty
		// field, so the checks run in the order name, phone, password, code.
		String[][] steps = { { "", "", "", "", "请输入姓名" }, { "李妈妈", "", "", "", "请输入手机号" },
				{ "李妈妈", newPhone(), "", "", "请输入密码" }, { "李妈妈", newPhone(), PASSWORD, "", "请输入验证码" } };
		for (String[] step : steps) {
			fill(regist, step);
			click(regist, R.id.confirm);
			assertEquals(step[4], ShadowToast.getTextOfLatestToast());
		}
		String phone = newPhone();
		type(regist, R.id.regist_edittext_phone, phone);
		String code = requestCode(regist, R.id.regist_btn_verifycode, phone);
		// Passwords of 5 and 19 characters are both refused with the real code filled in.
		for (String password : new String[] { "12345", "1234567890123456789" }) {
			type(regist, R.id.regist_edittext_password, password);
			type(regist, R.id.regist_edittext_verifycode, code);
			click(regist, R.id.confirm);
			assertEquals("密码格式不正确", ShadowToast.getTextOfLatestToast());
		}
		// No dialog was ever shown, taken here as the sign that no request went out.
		assertNull("nothing was sent", ShadowDialog.getLatestDialog());
		assertFalse(UserInfo.getInstance(RuntimeEnvironment.getApplication()).hasLogin());
	}

	/** A code for an unknown phone is refused with the server's message and the countdown stops; the new password is checked. */
	@Test
	public void passwordResetRefusesUnknownPhonesAndBadPasswords() {
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.pwd_edittext_phone, newPhone());
		click(forget, R.id.pwd_btn_verifycode);
		// The toast is the server's answer, so waitFor is given it as its condition.
		waitFor("the refusal", () -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(forget.findViewById(R.id.pwd_btn_verifycode).isEnabled());
		// After the refusal the code button is enabled again and relabelled for another try.
		assertEquals("重新获取", text(forget, R.id.pwd_btn_verifycode));

		NewPasswordActivity newPassword = Robolectric.buildActivity(NewPasswordActivity.class).setup().get();
		// Five characters fail the format check. Two different valid passwords fail the match
		// check.
		String[][] steps = { { "12345", "12345", "密码格式不正确" }, { "newpass1", "newpass2", "两次输入的密码不一致" } };
		for (String[] step : steps) {
			type(newPassword, R.id.pwd_edittext_phone, step[0]);
			type(newPassword, R.id.pwd_edittext_verifycode, step[1]);
			click(newPassword, R.id.confirm);
			assertEquals(step[2], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(newPassword.isFinishing());
	}

	/** Home sends a user in no class to apply for one. */
	@Test
	public void homeSendsAUserWithoutAClassToApply() throws Exception {
		String phone = newPhone();
		register(phone, PASSWORD, "赵爸爸");
		login(phone, PASSWORD);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home finishes at once and starts the apply screen instead.
		assertTrue(home.isFinishing());
		started(ClassApplyActivity.class);
	}

	// ---------------------------------------------------------------- helpers

	private static void fill(RegistActivity regist, String[] values) {
		// Values go in form order: name, phone, password, code. Index 4 of a step is the expected
		// message and is not typed.
		type(regist, R.id.regist_edittext_nickname, values[0]);
		type(regist, R.id.regist_edittext_phone, values[1]);
		type(regist, R.id.regist_edittext_password, values[2]);
		type(regist, R.id.regist_edittext_verifycode, values[3]);
	}

	private static List<String> tileNames(Activity home) {
		List<String> names = new ArrayList<>();
		// Reads tiles 0 to 5, so Home must show at least six.
		for (int i = 0; i < 6; i++)
			names.add(text(homeTile(home, i), R.id.grid_item_name));
		return names;
	}
}
