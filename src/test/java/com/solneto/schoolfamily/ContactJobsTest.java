/*
 * Drives the class address-book screens end to end under Robolectric. Each test builds accounts
 * and a class through inherited helpers, logs in, and opens ContactUserActivity from the Home tile
 * at index 1. It then checks rows, unread counts, dialogs and toasts. Incoming chats are injected
 * through EMChatManager.receiveMessage. The server's member list is read again through api to
 * confirm removals and invitations. The field home holds the Home controller left by openContacts,
 * so a test can restart it afterwards; openContacts must therefore run first.
 */
package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.norravio.library.util.SharePersistent;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.bean.ContactBean;
import com.solneto.schoolfamily.common.SystemConfig;
import com.solneto.schoolfamily.user.ContactUserManager;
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
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/** The class address book: members and unread counts, removing a member, invitations, the class QR code. */
public class ContactJobsTest extends AppTestCase {
	/**
	 * Set again on each openContacts call. A test that resumes Home after leaving the contacts
	 * screen relies on it pointing at the controller stopped there.
	 */
	private ActivityController<HomeActivity> home;

	/**
	 * Row 0 is the group chat and rows 1 and 2 are members. A private message moves its sender
	 * from row 2 to row 1 with a count of 1. A group message counts on row 0 without reordering,
	 * and Home's tile 1 then shows the sum, 1 + 1 = 2.
	 */
	@Test
	public void addressBookListsMembersAndMovesUpASender() throws Exception {
		classWithParent();

		ActivityController<ContactUserActivity> contacts = openContacts(teacherPhone);
		ListView list = contactList(contacts.get());
		assertEquals("群聊", rowName(list, 0));
		assertEquals("王芳", rowName(list, 1));
		assertEquals("李强", rowName(list, 2));

		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, parentId, teacherId, "明天见"));
		// The sender starts at row 2, and waitFor is given the condition of it reaching row 1, so
		// the reordering follows the message rather than happening inside receiveMessage.
		waitFor("the sender moves up", () -> "李强".equals(rowName(list, 1)));
		assertEquals("1", unread(list, 1));
		// The group id comes from the logged-in user's info, so the group message below targets
		// this class's group row.
		String group = UserInfo.getInstance(contacts.get()).im_group;
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.GroupChat, parentId, group, "大家好"));
		waitFor("the group count", () -> "1".equals(unread(list, 0)));
		// A group message leaves the member order alone: the earlier sender is still at row 1.
		assertEquals("李强", rowName(list, 1));

		// The contacts screen is stopped before Home restarts, as when going back, so Home reads
		// the counts again on resume.
		contacts.pause().stop();
		home.restart().resume();
		waitFor("the badge on Home", () -> "2".equals(badge(home.get(), 1)));
	}

	/** Contacts pinned in another class are still stored: a message from an unpinned member keeps the list whole. */
	@Test
	public void aSenderWithPinsFromAnotherClass() throws Exception {
		// The stored pin list holds ids that match no row of this class.
		classWithParent();
		SharePersistent.getInstance(RuntimeEnvironment.getApplication()).saveArrayList("contact_user_top_list",
				new ArrayList<String>(Arrays.asList("90001", "90002")));

		ListView list = contactList(openContacts(teacherPhone).get());
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, parentId, teacherId, "明天见"));
		// With no stored pin matching, the sender keeps its place at row 2 and only its count
		// changes. A count of 3 rows shows that none was lost or duplicated.
		waitFor("the count", () -> "1".equals(unread(list, 2)));
		assertEquals("李强", rowName(list, 2));
		assertEquals(3, list.getAdapter().getCount());
	}

	/** Unpinning, while pins of contacts from another class are stored, puts the contact last. */
	@Test
	public void unpinningWithPinsFromAnotherClass() {
		// The two unrelated ids stay stored while the manager works with two contacts, ids 1 and
		// 2.
		SharePersistent.getInstance(RuntimeEnvironment.getApplication()).saveArrayList("contact_user_top_list",
				new ArrayList<String>(Arrays.asList("90001", "90002")));
		ContactUserManager manager = ContactUserManager.getInstance(RuntimeEnvironment.getApplication());
		ArrayList<ContactBean> contacts = new ArrayList<>();
		for (String id : new String[] { "1", "2" }) {
			contacts.add(new ContactBean());
			contacts.get(contacts.size() - 1).id = id;
		}
		manager.setContacts(contacts);
		ContactBean second = contacts.get(1);
		// Pinning then unpinning the second contact must return it to index 1, the last of two,
		// despite the unrelated ids still in the stored list.
		manager.addTop(second);
		manager.removeTop(second);
		assertFalse(manager.isTop(second));
		assertEquals(second, manager.getContacts().get(1));
	}

	/**
	 * The per-row delete control is hidden until the delete toggle is tapped, and even then stays
	 * hidden on the group row. Confirming removes the row on screen and on the server.
	 */
	@Test
	public void adminRemovesAMember() throws Exception {
		classWithParent();

		ContactUserActivity contacts = openContacts(teacherPhone).get();
		ListView list = contactList(contacts);
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.user_item_delete).getVisibility());
		contacts.findViewById(R.id.user_delete_container).performClick();
		// Runs the main looper's pending work so the rows reflect the toggle before their
		// visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.user_item_delete).getVisibility());
		View delete = row(list, 2).findViewById(R.id.user_item_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation names the member of the tapped row.
		assertEquals("你确定要删除李强吗", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the removal", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Three rows minus the removed member leave two. The server's contact list for the class
		// then has length 1.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("王芳", rowName(list, 1));
		assertEquals(1, api("/classes/getClassContact", teacherId, "class_id", classId).getJSONArray("contact_list").length());
	}

	/**
	 * The add menu's button opens AddFriendsActivity with identity 1. Its rows 0 to 3 lead to the
	 * phone book, a WX share, a QQ share and the class QR code, each checked in turn.
	 */
	@Test
	public void adminInvitesAPhoneContactSharesAndShowsTheClassCode() throws Exception {
		classWithParent();
		String colleaguePhone = newPhone(), zhangPhone = newPhone(), wangPhone = newPhone();
		register(colleaguePhone, PASSWORD, "李老师");
		register(zhangPhone, PASSWORD, "张老师");
		register(wangPhone, PASSWORD, "王老师");
		// Each row is name, number and sort key. Only the second sort key contains li, so the
		// search below narrows the list to one person.
		PhoneBook.rows = new String[][] { { "张三", zhangPhone, "zhang san" }, { "李四", colleaguePhone, "li si" },
				{ "王五", wangPhone, "wang wu" } };
		// Registers PhoneBook under the contacts authority so the phone-book screen's query
		// reaches it.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

		ActivityController<ContactUserActivity> contacts = openContacts(teacherPhone);
		contacts.get().findViewById(R.id.user_add_container).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.chose_hot_button).performClick();
		// The contacts screen is stopped before the next started screen is picked up, as when it
		// goes to the back.
		contacts.pause().stop();
		AddFriendsActivity friends = showStarted(AddFriendsActivity.class);
		assertEquals("1", friends.getIntent().getStringExtra("identity"));
		ListView ways = (ListView) friends.findViewById(R.id.list);

		clickRow(ways, 0);
		ContactActivity phoneBook = showStarted(ContactActivity.class);
		ListView people = (ListView) phoneBook.findViewById(R.id.contact_list);
		// Clearing the search must restore all three rows. Searching li again leaves the single
		// match at row 0 for the invitation.
		type(phoneBook, R.id.contact_search_edit, "li");
		assertEquals(1, people.getAdapter().getCount());
		type(phoneBook, R.id.contact_search_edit, "");
		assertEquals("an empty search shows all again", 3, people.getAdapter().getCount());
		type(phoneBook, R.id.contact_search_edit, "li");
		View person = row(people, 0);
		assertEquals("李四", text(person, R.id.contact_item_name));
		person.findViewById(R.id.contact_item_container).performClick();
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("李四(" + colleaguePhone + ")", shadowOf(send).getMessage().toString());
		send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A successful single invitation closes the phone-book screen. The invited user becomes
		// the third entry of the server's list, with type 1.
		waitFor("the invitation", phoneBook::isFinishing);
		assertEquals("邀请好友成功，可继续邀请", ShadowToast.getTextOfLatestToast());
		JSONArray members = api("/classes/getClassContact", teacherId, "class_id", classId).getJSONArray("contact_list");
		assertEquals("李老师", members.getJSONObject(2).getString("nick"));
		assertEquals(1, members.getJSONObject(2).getInt("type"));

		// ticked contacts are invited together with the button
		clickRow(ways, 0);
		phoneBook = showStarted(ContactActivity.class);
		people = (ListView) phoneBook.findViewById(R.id.contact_list);
		// Rows 0 and 2 follow the provider's order and hold the two numbers not yet in the class.
		// The server list then grows from 3 to 5 members, appended in that order.
		row(people, 0).findViewById(R.id.contact_item_chk).performClick();
		row(people, 2).findViewById(R.id.contact_item_chk).performClick();
		click(phoneBook, R.id.contact_invite_btn);
		waitFor("the invitation of the ticked", phoneBook::isFinishing);
		members = api("/classes/getClassContact", teacherId, "class_id", classId).getJSONArray("contact_list");
		assertEquals(5, members.length());
		assertEquals("张老师", members.getJSONObject(3).getString("nick"));
		assertEquals("王老师", members.getJSONObject(4).getString("nick"));

		// Row 1 builds a WX request whose page URL is the registration URL with the class id
		// appended, sent to a chat session.
		clickRow(ways, 1);
		SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
		assertEquals(SystemConfig.regist_url + classId, ((WXWebpageObject) wx.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
		// Row 2 shares the same URL through QQ, and the success toast arrives later, so waitFor is
		// given a condition on it.
		clickRow(ways, 2);
		waitFor("the QQ share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(SystemConfig.regist_url + classId, Tencent.lastShared.getString("targetUrl"));

		// Row 3 opens the QR screen. Decoding its bitmap must give the class-code URL followed by
		// the class id, the same text that scan feeds in below.
		clickRow(ways, 3);
		BarCodeActivity code = showStarted(BarCodeActivity.class);
		Bitmap shown = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_qr_image)).getDrawable()).getBitmap();
		assertEquals(SystemConfig.code_class_url + classId, decode(shown));
	}

	/**
	 * A user of another class scans this class's code from the settings screen, and the apply
	 * screen receives this class's bean. A URL without the class-code prefix only shows a toast
	 * and starts nothing.
	 */
	@Test
	public void scanningAClassCodeOpensItsApplication() throws Exception {
		teacherWithClass();
		String otherPhone = newPhone();
		// The other user creates a class of their own, so Home opens for them instead of sending
		// them to apply.
		createClass(register(otherPhone, PASSWORD, "小红爸爸"), "二班", "2");
		login(otherPhone, PASSWORD);

		Activity otherHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
		titleButton(otherHome).performClick();
		SettingActivity settings = showStarted(SettingActivity.class);

		// scan returns only after the result has reached settings and the main looper has run.
		scan(settings, SystemConfig.code_class_url + classId);
		Intent apply = started(ClassApplyActivity.class);
		assertEquals("三年二班", ((ClassBean) apply.getSerializableExtra("class_bean")).name);

		scan(settings, "http://www.learnhome.example/");
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
		// No screen was started for the unknown code.
		assertNull(nextStarted());
	}

	/**
	 * A parent sees no tab bar. The title button opens message settings of type TYPE_NOTIFY, where
	 * the sound row is hidden and a single switch toggles notifications.
	 */
	@Test
	public void parentTurnsChatNotificationsOffAndOn() throws Exception {
		classWithParent();

		ActivityController<ContactUserActivity> contacts = openContacts(parentPhone);
		assertEquals(View.GONE, contacts.get().findViewById(R.id.user_tab_container).getVisibility());
		titleButton(contacts.get()).performClick();
		contacts.pause().stop();
		SettingMsgActivity settings = showStarted(SettingMsgActivity.class);
		assertEquals(SettingMsgActivity.TYPE_NOTIFY, settings.getIntent().getIntExtra("type", 0));
		assertEquals(View.GONE, settings.findViewById(R.id.setting_msg_sound_layout).getVisibility());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		View notify = settings.findViewById(R.id.setting_msg_notify);
		// The first tap turns notifications off, so an incoming chat posts none.
		notify.performClick();
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, teacherId, parentId, "在吗"));
		assertEquals(0, shadowOf(notifications).size());

		// The second tap turns them back on, and the same chat posts exactly one.
		notify.performClick();
		EMChatManager.getInstance().receiveMessage(new EMMessage(EMMessage.ChatType.Chat, teacherId, parentId, "在吗"));
		assertEquals(1, shadowOf(notifications).size());
	}

	/**
	 * The server is changed through api calls the screen does not see, and each action must then
	 * show the server's reason as a toast.
	 */
	@Test
	public void changesMadeElsewhereAreReportedOnTheContactsScreen() throws Exception {
		classWithParent();
		login(teacherPhone, PASSWORD);
		ContactUserActivity contacts = Robolectric.buildActivity(ContactUserActivity.class).setup().get();
		ListView list = contactList(contacts);
		// Built directly rather than through openContacts, so waitFor is given the condition of
		// the group row plus two members being shown.
		waitFor("the members", () -> list.getAdapter().getCount() == 3);

		// removed from another phone in the meantime: the row stays and the server's reason shows
		api("/classes/delClassContact", teacherId, "class_id", classId, "delete_user_id", parentId);
		contacts.findViewById(R.id.user_delete_container).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		row(list, 2).findViewById(R.id.user_item_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refusal", () -> "该用户不是班级成员".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, list.getAdapter().getCount());

		// no longer in the class: the list cannot load and the screen closes with the reason
		api("/classes/subQuitClass", teacherId, "class_id", classId);
		// A freshly built screen loads the list again. The server's refusal finishes it, with the
		// reason as the latest toast.
		ContactUserActivity again = Robolectric.buildActivity(ContactUserActivity.class).setup().get();
		waitFor("the screen to close", again::isFinishing);
		assertEquals("您不是该班级成员", ShadowToast.getTextOfLatestToast());
	}

	/** Leaving the contacts screen before its list request fails: the failure reaches a screen that is gone. */
	@Test
	public void leavingTheContactsBeforeTheirLoadFails() throws Exception {
		// The teacher leaves the class first, so the list request can only fail.
		teacherLoggedIn();
		api("/classes/subQuitClass", teacherId, "class_id", classId);

		// While the socket is open, the app's list request waits, so the screen goes through
		// pause, stop and destroy first. Closing the socket at the end of the try lets the failure
		// arrive after destroy.
		try (Socket busy = busyServer()) {
			Robolectric.buildActivity(ContactUserActivity.class).setup().pause().stop().destroy();
		}
		// waitFor is given the end of loading as its condition, which means the late failure was
		// processed after the screen was gone.
		waitFor("the failed load", () -> !loading());
	}

	// ---------------------------------------------------------------- setup and screen helpers

	/**
	 * Keeps the stand-in server, which serves one request at a time, busy on a request whose body has not come
	 * yet, until the socket closes: the app's requests sent meanwhile are answered after that.
	 */
	static Socket busyServer() throws Exception {
		// Content-Length of 1 with no body byte written keeps the server reading this request.
		// Only the headers go out.
		Socket socket = new Socket("127.0.0.1", PORT);
		socket.getOutputStream().write("POST /busy HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 1\r\n\r\n"
				.getBytes("US-ASCII"));
		return socket;
	}

	/** The device's phone book: the rows of the contacts provider's phone numbers (name, number, sort key). */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static so a test can set it before Robolectric creates the provider. It must be set
		 * before any query, since query iterates it.
		 */
		static String[][] rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Any other URI fails the test, so the screen must read phone numbers through
			// Phone.CONTENT_URI.
			assertEquals(Phone.CONTENT_URI, uri);
			// The cursor takes the caller's projection as its columns. addRow rejects a row whose
			// length differs, so the projection must have exactly three columns, in the order
			// name, number, sort key.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows)
				cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Nothing to open. Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The phone book is read-only here, so any write fails loudly.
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
		// Each call overwrites the same file, so only the latest text is scanned.
		File picture = new File(Environment.getExternalStorageDirectory(), "barcode.png");
		// Creates the storage directory if absent, since FileOutputStream would otherwise fail.
		picture.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 300-pixel QR image written as PNG, which is lossless, so the quality of 100 has no
			// effect.
			EncodingHandler.createQRCode(text, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		settings.findViewById(R.id.setting_barcode).performClick();
		BarCodeCameraActivity camera = showStarted(BarCodeCameraActivity.class);
		// The camera activity must have finished with RESULT_OK before its result is handed back
		// to settings.
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		returnResult(settings, camera);
		// Runs the work settings posted on receiving the result, such as starting the apply screen
		// or showing the toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads every pixel row by row into an ARGB array (stride equals the width), binarizes it and
	 * lets zxing try each supported format. It throws if no code is found.
	 */
	private static String decode(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}

	/**
	 * Passes the position as both position and id, so the list's item-click listener sees the same
	 * value in both.
	 */
	private static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	/**
	 * Logs the user in, opens Home and taps its "通讯录" tile; shows the screen it starts once that screen's own
	 * load has answered (Home loads the members too, so a filled list alone does not tell).
	 */
	private ActivityController<ContactUserActivity> openContacts(String phone) {
		// Home is built and kept in home before its tile is tapped, so a test can restart it
		// later.
		login(phone, PASSWORD);
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		View tile = homeTile(home.get(), 1);
		assertEquals("通讯录", text(tile, R.id.grid_item_name));
		tile.performClick();
		// Builds the contacts screen from the intent Home started, so it gets Home's extras.
		Intent next = started(ContactUserActivity.class);
		home.pause().stop();
		ActivityController<ContactUserActivity> contacts = Robolectric.buildActivity(ContactUserActivity.class, next)
				.setup();
		ListView list = contactList(contacts.get());
		waitFor("the members", () -> !loading() && list.getAdapter().getCount() > 1);
		return contacts;
	}

	private static ListView contactList(ContactUserActivity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	private static String rowName(ListView list, int position) {
		// Returns null instead of failing for a row past the end, so waitFor conditions can poll
		// while rows are still missing.
		if (position >= list.getAdapter().getCount())
			return null;
		return text(row(list, position), R.id.user_item_name);
	}

	private static String unread(ListView list, int position) {
		TextView msg = (TextView) row(list, position).findViewById(R.id.user_item_msg);
		// A hidden count reads as an empty string, which callers compare against to mean no unread
		// messages.
		return msg.getVisibility() == View.VISIBLE ? msg.getText().toString() : "";
	}
}
