/*
 * Exercises the network library under the app: bean filling by reflection, the password-free
 * request log, a body labelled gzip that is plain, the forced update of startTrans when offline,
 * uploads of a missing file, a race in the connector dispatcher and the log file upload. Answer
 * records the one callback a request delivers, and the tests poll it with waitFor. Tests that need
 * a server account use the AppTestCase helpers register, login and teacherWithClass.
 */
package com.norravio.library.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norravio.library.util.FLog;
import com.norravio.library.util.ReflectionFactory;
import com.norravio.library.webapi.LibProtocol;
import com.norravio.library.webapi.LibWebAPI;
import com.solneto.schoolfamily.AppTestCase;
import com.solneto.schoolfamily.bean.Bean;
import com.solneto.schoolfamily.bean.CheckVersionBean;
import com.solneto.schoolfamily.bean.UploadFile;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The library under the app: bean filling, the request pipeline, uploads, the dispatcher and the log file. */
public class LibraryTest extends AppTestCase {
	final Context app = RuntimeEnvironment.getApplication();

	/** What a caller of startTrans receives. */
	static class Answer extends NetProtocol.OnJsonProtocolResult {
		/**
		 * Volatile because the library may call back on another thread while the test thread polls
		 * in waitFor.
		 */
		volatile Bean bean;
		volatile Exception failure;

		Answer(Class<? extends Bean> type) {
			super(type);
		}

		public void onResult(Bean bean) {
			this.bean = bean;
		}

		public void onException(Exception e) {
			failure = e;
		}
	}

	/**
	 * One field for each boxed type, plus a primitive float, so both fillProperty on an existing
	 * object and create on a class are checked per type.
	 */
	public static class Fields {
		public Boolean b;
		public Integer i;
		public Byte y;
		public Double d;
		public Float f;
		public Long l;
		public float pf;
	}

	@Test
	public void wrapperAndFloatFieldsAreFilledFromJson() throws Exception {
		JSONObject json = new JSONObject("{\"b\":true,\"i\":7,\"y\":3,\"d\":1.5,\"f\":2.5,\"l\":5000000000,\"pf\":0.5}");
		Fields filled = new Fields();
		ReflectionFactory.fillProperty(json, filled);
		Fields created = (Fields) ReflectionFactory.create(json, Fields.class);
		for (Fields bean : new Fields[] { filled, created })
			assertEquals("true 7 3 1.5 2.5 5000000000", bean.b + " " + bean.i + " " + bean.y + " " + bean.d + " " + bean.f + " " + bean.l);
		assertEquals(0.5f, created.pf, 0);
	}

	@Test
	public void loginLogsItsFieldsButNotThePassword() throws Exception {
		// Turns on debug logging so the request parameters reach ShadowLog.
		FLog.DEBUG = true;
		String phone = newPhone();
		register(phone, "pw-4711", "张伟");
		login(phone, "pw-4711");
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// No log line may contain the password, while at least one "POST Param: " line must
			// carry the user name, so the check cannot pass with logging switched off.
			assertFalse(item.msg, item.msg.contains("pw-4711"));
			logged |= item.msg.startsWith("POST Param: ") && item.msg.contains("user_name=" + phone);
		}
		assertTrue(logged);
	}

	@Test
	public void plainBodyLabelledGzipIsReadWhole() throws Exception {
		// Port 0 lets the system pick a free port, which is then read from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"errcode\":-1,\"result\":{\"new_ver\":\"2.0\",\"msg\":\"\",\"url\":\"\"}}".getBytes("UTF-8");
			// The header claims gzip while the body is plain JSON; the answer must still parse
			// whole, with new_ver equal to "2.0".
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Answer answer = new Answer(CheckVersionBean.class);
			new NetProtocol(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/v", null, null, true, 0).startTrans(answer);
			waitFor("the answer", () -> answer.bean != null || answer.failure != null);
			assertEquals("2.0", ((CheckVersionBean) answer.bean).new_ver);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void forceUpdateArgumentReportsTheFailureInsteadOfTheCache() throws Exception {
		// The same URL and parameters are used twice, so the second request can match whatever the
		// first one left behind.
		Param param = new Param().append("ver", "1.0").append("active", "1");
		Answer first = new Answer(CheckVersionBean.class);
		new LibProtocol(app, LibWebAPI.HOST + "/app/subVersions", param, null, false, 2).startTrans(first);
		waitFor("the first answer", () -> first.bean != null);
		// A null active network makes the device look offline for the second request.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Answer second = new Answer(CheckVersionBean.class);
		new LibProtocol(app, LibWebAPI.HOST + "/app/subVersions", param, null, false, 2).startTrans(second, true);
		waitFor("the second answer", () -> second.bean != null || second.failure != null);
		// With startTrans(second, true) the offline request must end in a failure, not in the bean
		// of the first answer.
		assertNull(second.bean);
	}

	@Test
	public void uploadOfAMissingFileReportsTheFailure() throws Exception {
		teacherWithClass();
		// The file is never created, so both upload paths hit a missing file.
		String missing = new File(app.getCacheDir(), "gone.txt").getPath();
		Answer viaPic = new Answer(UploadFile.class);
		new UploadPicProtocol(app, LibWebAPI.HOST + "/files/upFiles", new Param().append("user_id", teacherId)
				.append("class_id", classId), null, Collections.singletonList(new FormFile(missing, "file")), true, 0).startTrans(viaPic);
		// One-element arrays let the anonymous callback record its outcome into local state.
		Exception[] callback = new Exception[1];
		boolean[] finished = new boolean[1];
		new UploadHttp(new UploadFileCallback() {
			public Param getFormKeyValue() {
				return new Param().append("user_id", teacherId).append("class_id", classId);
			}

			public List<FormFile> getFile() {
				return Collections.singletonList(new FormFile(missing, "file"));
			}

			public String getUrl() {
				return LibWebAPI.HOST + "/files/upFiles";
			}

			public Context getContext() {
				return app;
			}

			public void onFinished() {
				finished[0] = true;
			}

			public void onException(Exception e) {
				callback[0] = e;
			}

			public void onStart() {
			}

			public void onProgress(byte[] data, int percent) {
			}

			public void onConnect() {
			}
		}).start();
		waitFor("the answers", () -> (viaPic.bean != null || viaPic.failure != null) && (finished[0] || callback[0] != null));
		// The message prints any bean received, so an unexpected success shows what came back.
		assertTrue(String.valueOf(viaPic.bean), viaPic.failure instanceof FileNotFoundException);
		assertFalse(finished[0]);
		// UploadHttp must report through onException, with the FileNotFoundException as the cause,
		// and never call onFinished.
		assertTrue(callback[0].getCause() instanceof FileNotFoundException);
	}

	@Test
	public void connectorAddedWhileTheDispatcherFindsNothingStillRuns() throws Exception {
		DaemonPool pool = new DaemonPool(1);
		CountDownLatch ran = new CountDownLatch(1);
		Connector task = new Connector() {
			public void process() {
				ran.countDown();
			}
		};
		// Another thread adds the task as HttpConnectorQueueManager.add does, just after the
		// dispatcher found the queue empty.
		pool.queue = new ConnectorQueue() {
			boolean added;

			// The first time the queue is found empty, a second thread adds the task and notifies
			// on the pool before this get returns null. This reproduces an add that lands just
			// after the dispatcher looked.
			public Connector get() {
				Connector next = super.get();
				if (next == null && !added) {
					added = true;
					Thread adder = new Thread(() -> {
						pool.addConnector(task);
						synchronized (pool) {
							pool.notify();
						}
					});
					adder.start();
					try {
						// The 500 ms bound keeps get from hanging when the adder cannot finish at
						// once, for example while it waits for the pool's monitor.
						adder.join(500);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return next;
			}
		};
		HttpConnectorQueueManager.start(pool);
		try {
			// If the dispatcher missed the notify and kept waiting, the latch would not count down
			// within 5 seconds.
			assertTrue(ran.await(5, TimeUnit.SECONDS));
		} finally {
			// Stopped in finally so the dispatcher thread never outlives a failed assertion.
			HttpConnectorQueueManager.stop(pool);
		}
	}

	@Test
	public void logFileKeepsTheErrorAndUploadsAgain() throws Exception {
		FLog.DEBUG = true;
		FLog log = new FLog();
		log.err(new IllegalStateException("disk is full"));
		// Two uploads in a row, each logged under the "UMessage" tag. The second must still
		// contain the error, so the first upload must not empty the log file.
		log.uploadLog();
		log.uploadLog();
		List<ShadowLog.LogItem> uploads = ShadowLog.getLogsForTag("UMessage");
		assertEquals(2, uploads.size());
		assertTrue(uploads.get(1).msg, uploads.get(1).msg.contains("disk is full"));
	}
}
