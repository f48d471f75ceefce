package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solneto.schoolfamily.user.LoginModel;
import com.solneto.schoolfamily.user.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import standin.server.SchoolServer;

/**
 * Base of the app's Robolectric tests: starts the stand-in server the manifest names, drops the
 * app's singletons after each test, waits for answers from the pool threads, and sets up accounts
 * and classes on the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	static final int PORT = 18080;
	static final String HOST = "http://127.0.0.1:" + PORT;
	private static int sequence;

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
		HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(bytes);
		}
		JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
		assertEquals(path + ": " + answer, -1, answer.getInt("errcode"));
		return answer.optJSONObject("result");
	}

	/** Registers a phone on the server and returns the new user's id. */
	protected static String register(String phone, String password, String nick) throws Exception {
		String code = api("/user/getVerifiCode", null, "user_name", phone, "type", "1").getString("verificode");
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

	/** The activity the app started last, as Android would show it next. */
	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
