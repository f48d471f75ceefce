package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solneto.schoolfamily.user.LoginModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.server.SchoolServer;

/**
 * Base of the app's Robolectric tests: starts the stand-in server the manifest names, drops the
 * app's singletons after each test, waits for answers from the pool threads, sets up accounts,
 * classes and files on the server and the device, and holds the steps that drive the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final int PORT = 18080;
	static final String HOST = "http://127.0.0.1:" + PORT;
	static final String PASSWORD = "secret1";
	private static int sequence;
	/** The class most tests work in (teacherWithClass, classWithParent): its admin teacher and a parent in it. */
	protected String teacherPhone, teacherId, classId, parentPhone, parentId;

	@BeforeClass
	public static void startServer() throws Exception {
		try {
			SchoolServer.start(PORT);
		} catch (BindException alreadyRunning) {
			// one server serves the whole JVM
		}
	}

	/** The device is on Wi-Fi (Robolectric's default network has no type name, which Http counts as offline). */
	@Before
	public void connectWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
	}

	/** Singletons keep the previous test's Application: each test starts from none. */
	@After
	public void dropSingletons() throws Exception {
		for (String name : new String[] { "com.solneto.schoolfamily.user.UserInfo",
				"com.solneto.schoolfamily.user.ContactUserManager", "com.solneto.schoolfamily.user.RelativeManager",
				"com.solneto.schoolfamily.user.SchoolManager", "com.solneto.schoolfamily.user.SubjectManager",
				"com.solneto.schoolfamily.user.AreaManager", "com.solneto.schoolfamily.common.SystemSetting",
				"com.norravio.library.util.SharePersistent", "com.norravio.library.util.DeviceUtil",
				"com.easemob.chat.EMChatManager" }) {
			Class<?> type = Class.forName(name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds; the network answers on pool threads. */
	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static String newPhone() {
		return "13" + String.format("%09d", (System.currentTimeMillis() * 100 + sequence++) % 1000000000L);
	}

	/** Calls the stand-in server directly (setup only) and returns its result object. */
	protected static JSONObject api(String path, String userId, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder("user_id=" + (userId == null ? "" : userId));
		for (int i = 0; i < pairs.length; i += 2)
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		return post(path, "application/x-www-form-urlencoded; charset=utf-8", body.toString().getBytes("UTF-8"));
	}

	/** Sends a file to the stand-in server in the app's multipart form (setup only); returns its result object. */
	protected static JSONObject upload(String path, String fileField, String fileName, byte[] data, String... fields)
			throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
			body.write(("--*********\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		body.write(("--*********\r\nContent-Disposition: form-data;name=\"" + fileField + "\";filename=\"" + fileName
				+ "\"\r\nContent-Type:application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write("\r\n--*********--\r\n".getBytes("UTF-8"));
		return post(path, "multipart/form-data;boundary=*********", body.toByteArray());
	}

	private static JSONObject post(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		JSONObject answer;
		try (InputStream in = connection.getInputStream()) {
			answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
		assertEquals(path + ": " + answer, -1, answer.getInt("errcode"));
		return answer.optJSONObject("result");
	}

	/** Registers a phone on the server and returns the new user's id. */
	protected static String register(String phone, String password, String nick) throws Exception {
		api("/user/getVerifiCode", null, "user_name", phone, "type", "1");
		String code = SchoolServer.readSms(phone);
		JSONObject user = api("/user/subRegist", null, "user_name", phone, "password", password, "nick", nick,
				"verificode", code);
		return user.has("user") ? user.getJSONObject("user").getString("id") : user.getString("id");
	}

	/** Logs in through the app's LoginModel, as LoginActivity does. */
	protected static void login(String phone, String password) {
		final String[] answer = new String[2];
		new LoginModel(RuntimeEnvironment.getApplication(), phone, password, new LoginModel.LoginListener() {
			public void onSuccess(String uid) {
				answer[0] = uid;
			}

			public void onFailed(String msg) {
				answer[1] = String.valueOf(msg);
			}
		}).login();
		waitFor("login of " + phone, () -> answer[0] != null || answer[1] != null);
		if (answer[1] != null)
			fail(answer[1]);
	}

	/** Creates a school and a class of which the user is admin, with the given identity; returns the class id. */
	protected static String createClass(String userId, String className, String identityId) throws Exception {
		JSONObject school = api("/classes/subSchool", userId, "province_id", "1", "city_id", "101", "county_id", "10101",
				"school_type", "2", "school_name", className + "小学");
		String schoolId = school.has("school") ? school.getJSONObject("school").getString("id") : school.getString("id");
		JSONObject created = api("/classes/subCreatClass", userId, "school_id", schoolId, "grade_id", "4", "class_name",
				className, "identity_id", identityId);
		return created.has("class") ? created.getJSONObject("class").getString("id") : created.getString("id");
	}

	/** Registers a teacher (王芳) who creates the class 三年二班 and is its admin; sets teacherPhone, teacherId, classId. */
	protected void teacherWithClass() throws Exception {
		teacherPhone = newPhone();
		teacherId = register(teacherPhone, PASSWORD, "王芳");
		classId = createClass(teacherId, "三年二班", "1");
	}

	/** The teacher's class, with the teacher logged in. */
	protected void teacherLoggedIn() throws Exception {
		teacherWithClass();
		login(teacherPhone, PASSWORD);
	}

	/** The teacher's class with a parent (李强) the teacher approved into it; also sets parentPhone, parentId. */
	protected void classWithParent() throws Exception {
		teacherWithClass();
		parentPhone = newPhone();
		parentId = register(parentPhone, PASSWORD, "李强");
		joinClass(parentId, "2", classId, teacherId);
	}

	/** The user applies to the class with the identity (1 teacher, 2 parent) and its admin approves. */
	protected static void joinClass(String userId, String identityId, String classId, String adminId) throws Exception {
		api("/classes/subApplyClass", userId, "class_id", classId, "identity_id", identityId, "message", "");
		api("/classes/dealClassStatus", adminId, "class_id", classId, "apply_id", userId, "state", "1", "msg", "");
	}

	/** Runs the message polling service that Home started, as Android would. */
	protected static void runLoopService() {
		Intent poll = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LoopService.class.getName(), poll.getComponent().getClassName());
		Robolectric.buildService(LoopService.class, poll).create().startCommand(0, 1);
	}

	/** Home's tile (0 profile, 1 contacts, 2 bulletins, 3 albums, 4 shared files, 5 course table), once laid out. */
	protected static View homeTile(Activity home, int position) {
		GridView tiles = (GridView) home.findViewById(R.id.home_grid);
		waitFor("Home's tiles", () -> tiles.getChildCount() == 6);
		return tiles.getChildAt(position);
	}

	/** The badge of Home's tile: its text while shown (empty for a dot), null while hidden. */
	protected static String badge(Activity home, int position) {
		TextView num = (TextView) homeTile(home, position).findViewById(R.id.msg_num);
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : null;
	}

	/** The activity the app started last, as Android would show it next. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until the app starts the screen (skipping others it started before) and returns the intent. */
	protected static Intent started(Class<? extends Activity> screen) {
		Intent[] found = new Intent[1];
		waitFor(screen.getSimpleName() + " started", () -> {
			for (Intent next; found[0] == null && (next = nextStarted()) != null;)
				if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	/** Shows the screen the app started, as Android would. */
	protected static <T extends Activity> T showStarted(Class<T> screen) {
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	/** Hands what a finished screen set back to the screen that started it. */
	protected static void returnResult(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Types the name into the AddNewActivity of that type the caller started, saves it and returns the result to the caller. */
	protected static AddNewActivity enterName(Activity caller, int type, String name) {
		AddNewActivity addNew = showStarted(AddNewActivity.class);
		assertEquals(type, addNew.getIntent().getIntExtra("type", 0));
		type(addNew, R.id.add_new_edit, name);
		titleButton(addNew).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(addNew).getResultCode());
		returnResult(caller, addNew);
		return addNew;
	}

	/** Asks for a verification code for the phone and returns the one the server texted to it (what the user reads). */
	protected static String requestCode(Activity screen, int button, String phone) {
		click(screen, button);
		assertFalse("the countdown runs", screen.findViewById(button).isEnabled());
		String[] code = new String[1];
		waitFor("the code", () -> (code[0] = SchoolServer.readSms(phone)) != null);
		return code[0];
	}

	/** A progress dialog is up while a screen waits for the server. */
	protected static boolean loading() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		assertTrue(screen.findViewById(id).performClick());
	}

	/** The first button of the screen's title bar (save, settings, upload, ...). */
	protected static View titleButton(Activity screen) {
		return ((ViewGroup) screen.findViewById(R.id.title_bar_right_container)).getChildAt(0);
	}

	protected static String titleText(Activity screen) {
		ViewGroup center = (ViewGroup) screen.findViewById(R.id.title_bar_center_container);
		return ((TextView) center.getChildAt(0)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The list's row as its adapter makes it now (rows off screen have no child view). */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** A JPEG picture of the size, written with Bitmap.compress, as the camera or the album does. */
	protected static File picture(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * The device's media store, as the tests set it up: picture rows in memory, each with its file under
	 * external storage, in the folder (bucket) its relative path names, written through the resolver's output
	 * stream for the row; a scan of a file answers the file's Uri.
	 */
	public static class DeviceMediaStore extends ContentProvider {
		final Map<Long, ContentValues> rows = new LinkedHashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ContentValues row = new ContentValues(values);
			String folder = values.containsKey(MediaStore.Images.Media.RELATIVE_PATH)
					? values.getAsString(MediaStore.Images.Media.RELATIVE_PATH) : "Pictures/";
			File file = new File(Environment.getExternalStorageDirectory(),
					folder + values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
			long id = rows.size() + 1;
			row.put(MediaStore.Images.Media._ID, id);
			row.put(MediaStore.Images.Media.DATA, file.getPath());
			row.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
			rows.put(id, row);
			file.getParentFile().mkdirs();
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(ContentUris.withAppendedId(uri, id), () -> {
				try {
					return new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			return ContentUris.withAppendedId(uri, id);
		}

		/** Newest first; every picture the tests put here is a JPEG or a PNG, as the app selects. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			List<ContentValues> all = new ArrayList<>(rows.values());
			for (int i = all.size() - 1; i >= 0; i--) {
				Object[] values = new Object[projection.length];
				for (int c = 0; c < projection.length; c++)
					values[c] = all.get(i).get(projection[c]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			rows.get(ContentUris.parseId(uri)).putAll(values);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/** The media scanner, which Android asks for a Uri of a file the camera writes. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}
}
