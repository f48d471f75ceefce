package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.common.SystemConfig;
import com.solneto.schoolfamily.user.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.zxing.activity.BarCodeCameraActivity;
import com.zxing.encoding.EncodingHandler;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The class address book: members and unread counts, removing a member, invitations, the class QR code. */
public class ContactJobsTest extends AppTestCase {

	private static final String PASSWORD = "secret1";
	/** A class on the server: its admin (a teacher) and a parent who is the other member. */
	private String adminPhone, admin, classId, memberPhone, member;

	@Test
	public void addressBookListsMembersAndMovesUpASender() throws Exception {
		classWithAParent();

		ActivityController<HomeActivity> home = loginToHome(adminPhone);
		ActivityController<ContactUserActivity> contacts = openContacts(home);
		ListView list = contactList(contacts.get());
		assertEquals("群聊", rowName(list, 0));
		assertEquals("王老师", rowName(list, 1));
		assertEquals("小明妈妈", rowName(list, 2));

		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, member, admin, "明天见"));
		waitFor("the sender moves up", () -> "小明妈妈".equals(rowName(list, 1)));
		assertEquals("1", unread(list, 1));
		String group = UserInfo.getInstance(contacts.get()).im_group;
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.GroupChat, member, group, "大家好"));
		waitFor("the group count", () -> "1".equals(unread(list, 0)));
		assertEquals("小明妈妈", rowName(list, 1));

		contacts.pause().stop();
		home.restart().resume();
		waitFor("the badge on Home", () -> "2".equals(homeBadge(home.get())));
	}

	@Test
	public void adminRemovesAMember() throws Exception {
		classWithAParent();

		ActivityController<ContactUserActivity> contacts = openContacts(loginToHome(adminPhone));
		ListView list = contactList(contacts.get());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.user_item_delete).getVisibility());
		contacts.get().findViewById(R.id.user_delete_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.user_item_delete).getVisibility());
		View delete = row(list, 2).findViewById(R.id.user_item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要删除小明妈妈吗", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the removal", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("王老师", rowName(list, 1));
		assertEquals(1, api("/classes/getClassContact", admin, "class_id", classId).getJSONArray("contact_list").length());
	}

	@Test
	public void adminInvitesAPhoneContactSharesAndShowsTheClassCode() throws Exception {
		classWithAParent();
		String teacherPhone = newPhone();
		register(teacherPhone, PASSWORD, "李老师");
		PhoneBook.rows = new String[][] { { "张三", newPhone(), "zhang san" }, { "李四", teacherPhone, "li si" } };
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

		ActivityController<ContactUserActivity> contacts = openContacts(loginToHome(adminPhone));
		contacts.get().findViewById(R.id.user_add_container).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.chose_hot_button).performClick();
		Intent invite = nextStarted();
		assertEquals("1", invite.getStringExtra("identity"));
		contacts.pause().stop();
		AddFriendsActivity friends = Robolectric.buildActivity(AddFriendsActivity.class, invite).setup().get();
		ListView ways = (ListView) friends.findViewById(R.id.list);

		clickRow(ways, 0);
		ContactActivity phoneBook = Robolectric.buildActivity(ContactActivity.class, nextStarted()).setup().get();
		ListView people = (ListView) phoneBook.findViewById(R.id.contact_list);
		assertEquals(2, people.getAdapter().getCount());
		((EditText) phoneBook.findViewById(R.id.contact_search_edit)).setText("li");
		assertEquals(1, people.getAdapter().getCount());
		View person = people.getAdapter().getView(0, null, people);
		assertEquals("李四", ((TextView) person.findViewById(R.id.contact_item_name)).getText().toString());
		person.findViewById(R.id.contact_item_container).performClick();
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("李四(" + teacherPhone + ")", shadowOf(send).getMessage().toString());
		send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the invitation", phoneBook::isFinishing);
		assertEquals("邀请好友成功，可继续邀请", ShadowToast.getTextOfLatestToast());
		JSONArray members = api("/classes/getClassContact", admin, "class_id", classId).getJSONArray("contact_list");
		assertEquals("李老师", members.getJSONObject(2).getString("nick"));
		assertEquals(1, members.getJSONObject(2).getInt("type"));

		clickRow(ways, 1);
		SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
		assertEquals(SystemConfig.regist_url + classId, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
		clickRow(ways, 2);
		waitFor("the QQ share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(SystemConfig.regist_url + classId, Tencent.lastShared.getString("targetUrl"));

		clickRow(ways, 3);
		BarCodeActivity code = Robolectric.buildActivity(BarCodeActivity.class, nextStarted()).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
		assertEquals(SystemConfig.code_class_url + classId, decode(shown));
	}

	@Test
	public void scanningAClassCodeOpensItsApplication() throws Exception {
		classWithAParent();
		String otherPhone = newPhone();
		createClass(register(otherPhone, PASSWORD, "小红爸爸"), "二班", "2");

		ActivityController<HomeActivity> home = loginToHome(otherPhone);
		ViewGroup right = (ViewGroup) home.get().findViewById(R.id.title_bar_right_container);
		right.getChildAt(0).performClick();
		home.pause().stop();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, nextStarted()).setup().get();

		scan(settings, SystemConfig.code_class_url + classId);
		Intent[] apply = new Intent[1];
		waitFor("the class", () -> (apply[0] = nextStarted()) != null);
		assertEquals(ClassApplyActivity.class.getName(), apply[0].getComponent().getClassName());
		assertEquals("一班", ((ClassBean) apply[0].getSerializableExtra("class_bean")).name);

		scan(settings, "http://www.learnhome.example/");
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void parentTurnsChatNotificationsOffAndOn() throws Exception {
		classWithAParent();

		ActivityController<ContactUserActivity> contacts = openContacts(loginToHome(memberPhone));
		assertEquals(View.GONE, contacts.get().findViewById(R.id.user_tab_container).getVisibility());
		ViewGroup right = (ViewGroup) contacts.get().findViewById(R.id.title_bar_right_container);
		right.getChildAt(0).performClick();
		Intent next = nextStarted();
		assertEquals(SettingMsgActivity.TYPE_ONE, next.getIntExtra("type", 0));
		contacts.pause().stop();
		SettingMsgActivity settings = Robolectric.buildActivity(SettingMsgActivity.class, next).setup().get();
		assertEquals(View.GONE, settings.findViewById(R.id.setting_msg_sound_layout).getVisibility());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		View notify = settings.findViewById(R.id.setting_msg_notify);
		notify.performClick();
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, admin, member, "在吗"));
		assertEquals(0, shadowOf(notifications).size());

		notify.performClick();
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, admin, member, "在吗"));
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void changesMadeElsewhereAreReportedOnTheContactsScreen() throws Exception {
		classWithAParent();
		login(adminPhone, PASSWORD);
		ContactUserActivity contacts = Robolectric.buildActivity(ContactUserActivity.class).setup().get();
		ListView list = contactList(contacts);
		waitFor("the members", () -> list.getAdapter().getCount() == 3);

		// removed from another phone in the meantime: the row stays and the server's reason shows
		api("/classes/delClassContact", admin, "class_id", classId, "delete_user_id", member);
		contacts.findViewById(R.id.user_delete_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		row(list, 2).findViewById(R.id.user_item_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refusal", () -> "该用户不是班级成员".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, list.getAdapter().getCount());

		// no longer in the class: the list cannot load and the screen closes with the reason
		api("/classes/subQuitClass", admin, "class_id", classId);
		ContactUserActivity again = Robolectric.buildActivity(ContactUserActivity.class).setup().get();
		waitFor("the screen to close", again::isFinishing);
		assertEquals("您不是该班级成员", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneBookSearchMatchesNameSortKeyOrNumber() throws Exception {
		String phone = newPhone();
		register(phone, PASSWORD, "王老师");
		login(phone, PASSWORD);
		PhoneBook.rows = new String[][] { { "张三", "13800000001", "zhang san" }, { "张三丰", "13800000002", "zhang san feng" },
				{ "李四", "13900000003", "li si" } };
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		ContactActivity screen = Robolectric.buildActivity(ContactActivity.class).setup().get();
		EditText search = (EditText) screen.findViewById(R.id.contact_search_edit);
		ListView list = (ListView) screen.findViewById(R.id.contact_list);

		search.setText("张三");
		assertEquals(2, list.getAdapter().getCount());
		search.setText("li");
		assertEquals(1, list.getAdapter().getCount());
		search.setText("139");
		assertEquals(1, list.getAdapter().getCount());
		search.setText("");
		assertEquals(3, list.getAdapter().getCount());
	}

	// ---------------------------------------------------------------- setup and screen helpers

	private void classWithAParent() throws Exception {
		adminPhone = newPhone();
		memberPhone = newPhone();
		admin = register(adminPhone, PASSWORD, "王老师");
		classId = createClass(admin, "一班", "1");
		member = register(memberPhone, PASSWORD, "小明妈妈");
		api("/user/inviteUser", admin, "class_id", classId, "phone", memberPhone, "identity_id", "2");
	}

	/** The device's phone book: the rows of the contacts provider's phone numbers (name, number, sort key). */
	public static class PhoneBook extends ContentProvider {
		static String[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			assertEquals(Phone.CONTENT_URI, uri);
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows)
				cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	/** Shows a picture of the code to the settings screen's scanner (the camera stand-in reads it). */
	private static void scan(SettingActivity settings, String text) throws Exception {
		File picture = new File(Environment.getExternalStorageDirectory(), "barcode.png");
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			EncodingHandler.createQRCode(text, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		settings.findViewById(R.id.setting_barcode).performClick();
		Intent open = nextStarted();
		assertEquals(BarCodeCameraActivity.class.getName(), open.getComponent().getClassName());
		BarCodeCameraActivity camera = Robolectric.buildActivity(BarCodeCameraActivity.class, open).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		shadowOf(settings).receiveResult(open, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String decode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Logs in on the launcher screen as a user does and opens the Home screen it starts. */
	private ActivityController<HomeActivity> loginToHome(String phone) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_edittext_phone)).setText(phone);
		((EditText) login.findViewById(R.id.login_edittext_password)).setText(PASSWORD);
		login.findViewById(R.id.confirm).performClick();
		waitFor("login", login::isFinishing);
		Intent next = nextStarted();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, next).setup();
	}

	/** Taps Home's "通讯录" tile and shows the screen it starts, with the members loaded. */
	private ActivityController<ContactUserActivity> openContacts(ActivityController<HomeActivity> home) {
		GridView grid = (GridView) home.get().findViewById(R.id.home_grid);
		View tile = grid.getAdapter().getView(1, null, grid);
		assertEquals("通讯录", ((TextView) tile.findViewById(R.id.grid_item_name)).getText().toString());
		tile.performClick();
		Intent next = nextStarted();
		assertEquals(ContactUserActivity.class.getName(), next.getComponent().getClassName());
		home.pause().stop();
		ActivityController<ContactUserActivity> contacts = Robolectric.buildActivity(ContactUserActivity.class, next)
				.setup();
		ListView list = contactList(contacts.get());
		waitFor("the members", () -> list.getAdapter().getCount() > 1);
		return contacts;
	}

	private static ListView contactList(ContactUserActivity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	/** The row as the list draws it now. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowName(ListView list, int position) {
		if (position >= list.getAdapter().getCount())
			return null;
		return ((TextView) row(list, position).findViewById(R.id.user_item_name)).getText().toString();
	}

	private static String unread(ListView list, int position) {
		TextView msg = (TextView) row(list, position).findViewById(R.id.user_item_msg);
		return msg.getVisibility() == View.VISIBLE ? msg.getText().toString() : "";
	}

	private static String homeBadge(HomeActivity home) {
		GridView grid = (GridView) home.findViewById(R.id.home_grid);
		TextView num = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.msg_num);
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
	}
}
