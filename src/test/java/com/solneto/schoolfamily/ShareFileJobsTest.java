/*
 * Exercises the class's shared-file screen end to end: files are seeded on the server through
 * upload, the screen is opened from Home's fifth tile, and the test acts as a user to download,
 * open, upload, delete and page. Downloads work by taking the service intents the app started and
 * running DownloadService on them by hand. Uploads go through an album result or through
 * SelectFileActivity, fed with files written to external storage. rows and fileRow lay the
 * ListView out at a tall fixed size before reading its children, so that every item has a child
 * view to inspect.
 */
package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norravio.download.services.DownloadService;
import com.norravio.download.utils.StorageUtils;
import com.norravio.library.util.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The class's shared files: list, download and open, upload (photo or document), delete. */
public class ShareFileJobsTest extends AppTestCase {

	@Test
	public void homeTileListsTheClassFiles() throws Exception {
		teacherLoggedIn();
		// Two files from the teacher, listed in upload order.
		JSONObject first = shareFile("timetable.xls", new byte[] { 1, 2, 3 });
		JSONObject second = shareFile("menu.docx", new byte[] { 4, 5 });

		GroupShareActivity share = openFromHome();

		List<View> rows = rows(share, 2);
		assertEquals("timetable.xls", text(rows.get(0), R.id.file_item_name));
		assertEquals("王芳", text(rows.get(0), R.id.file_item_user));
		// The row's date text is the server's date formatted by Common.getDateString.
		assertEquals(Common.getDateString(first.getLong("date")), text(rows.get(0), R.id.file_item_date));
		assertEquals("menu.docx", text(rows.get(1), R.id.file_item_name));
		assertEquals(Common.getDateString(second.getLong("date")), text(rows.get(1), R.id.file_item_date));
	}

	@Test
	public void downloadSavesTheFileAndOpensIt() throws Exception {
		teacherLoggedIn();
		// The nanoTime suffix keeps the name from matching a file that an earlier run already
		// saved, since such a file would change the row's state.
		String name = "plan" + System.nanoTime() + ".docx";
		byte[] content = "lesson plan".getBytes("UTF-8");
		shareFile(name, content);
		GroupShareActivity share = openFromHome();
		View row = rows(share, 1).get(0);
		// Before downloading, only the download button shows.
		assertShown(row, R.id.file_item_download);

		row.findViewById(R.id.file_item_download).performClick();
		// The app asks the download service for a URL ending in the file's name.
		assertTrue(runDownloadService().getStringExtra("url").endsWith("/" + name));
		waitFor("下载完成", () -> ShadowToast.showedToast("下载完成"));
		assertTrue(ShadowToast.showedToast("开始下载"));

		// The file is saved under StorageUtils.FILE_ROOT with its server name.
		File saved = new File(StorageUtils.FILE_ROOT, name);
		assertEquals("lesson plan", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// The rows are fetched again, because the list rebuilds its row views.
		row = rows(share, 1).get(0);
		assertShown(row, R.id.file_item_open);
		row.findViewById(R.id.file_item_open).performClick();
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(saved), open.getData());
		// The MIME type comes from the .docx extension.
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", open.getType());
	}

	@Test
	public void teacherUploadsAPhotoAndADocument() throws Exception {
		teacherLoggedIn();
		// 2000 and 3000 bytes, both well under the 3M limit.
		File photo = deviceFile("DCIM/photo" + System.nanoTime() + ".jpg", 2000);
		File document = deviceFile("Documents/notes" + System.nanoTime() + ".docx", 3000);
		GroupShareActivity share = openFromHome();
		// Before any upload the screen shows its empty-list text.
		waitFor("an empty list", () -> "没有找到共享文件".equals(text(share, R.id.no_data_text)));

		uploadPhoto(share, photo);
		waitFor("photo uploaded", () -> ShadowToast.showedToast(photo.getName() + " 上传成功"));
		assertEquals(photo.getName(), text(rows(share, 1).get(0), R.id.file_item_name));

		uploadDocument(share, document);
		waitFor("document uploaded", () -> ShadowToast.showedToast(document.getName() + " 上传成功"));
		assertEquals(document.getName(), text(rows(share, 2).get(1), R.id.file_item_name));

		// Reopening loads the list from the server again, so the upload is shown to have
		// persisted.
		GroupShareActivity reopened = openFromHome();
		assertEquals(document.getName(), text(rows(reopened, 2).get(1), R.id.file_item_name));
	}

	@Test
	public void teacherDeletesAFileAfterConfirming() throws Exception {
		teacherLoggedIn();
		shareFile("old-menu.xls", new byte[] { 7 });
		// 21 files in all, one more than a 20-row page.
		for (int i = 2; i <= 21; i++)
			shareFile("sheet" + i + ".xls", new byte[] { (byte) i });
		GroupShareActivity share = openFromHome();

		// The first row is old-menu.xls.
		rows(share, 20).get(0).findViewById(R.id.file_item_delete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要删除old-menu.xls吗", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deleted row leaves the list at once, which leaves 19 rows.
		rows(share, 19);
		// The next page starts right after the last file shown.
		((View) share.findViewById(R.id.more_items).getParent()).performClick();
		// The page after the deletion still ends with sheet21, so no file is skipped after the
		// shift.
		assertEquals("sheet21.xls", text(rows(share, 20).get(19), R.id.file_item_name));

		GroupShareActivity reopened = openFromHome();
		// Reopened, the list starts with sheet2, because old-menu.xls is gone from the server.
		assertEquals("sheet2.xls", text(rows(reopened, 20).get(0), R.id.file_item_name));
	}

	@Test
	public void parentPagesThroughTheFilesButCannotChangeThem() throws Exception {
		classWithParent();
		for (int i = 1; i <= 21; i++)
			shareFile("sheet" + i + ".xls", new byte[] { (byte) i });
		login(parentPhone, PASSWORD);
		GroupShareActivity share = openFromHome();

		List<View> rows = rows(share, 20);
		// A parent gets no upload button in the title bar.
		assertEquals(0, ((ViewGroup) share.findViewById(R.id.title_bar_right_container)).getChildCount());
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.file_item_delete).getVisibility());
		View more = share.findViewById(R.id.more_items);
		assertEquals(View.VISIBLE, more.getVisibility());
		((View) more.getParent()).performClick();
		// 21 rows, and the footer is removed once the last page is in.
		assertEquals("sheet21.xls", text(rows(share, 21).get(20), R.id.file_item_name));
		assertEquals(0, ((ListView) share.findViewById(R.id.file_list)).getFooterViewsCount());
	}

	@Test
	public void filesOverThreeMegabytesAreNotSent() throws Exception {
		teacherLoggedIn();
		// 3145729 bytes is 3 × 1024 × 1024 + 1, one byte over the limit.
		File photo = deviceFile("DCIM/big" + System.nanoTime() + ".jpg", 3145729);
		File document = deviceFile("Documents/big" + System.nanoTime() + ".xlsx", 3145729);
		GroupShareActivity share = openFromHome();

		uploadPhoto(share, photo);
		assertTrue(ShadowToast.showedToast("照片超过3M无法上传"));
		uploadDocument(share, document);
		assertTrue(ShadowToast.showedToast("文件超过3M无法上传"));

		// Neither file started uploading.
		assertFalse(ShadowToast.showedToast("开始上传"));
	}

	@Test
	public void downloadOfAFileGoneFromTheServerFails() throws Exception {
		teacherLoggedIn();
		String name = "gone" + System.nanoTime() + ".doc";
		JSONObject file = shareFile(name, new byte[] { 1 });
		GroupShareActivity share = openFromHome();
		View row = rows(share, 1).get(0);
		// The file is deleted on the server after the list has loaded, so its row stays in the
		// list.
		api("/files/delFiles", teacherId, "share_file_id", file.getString("id"), "class_id", classId);

		row.findViewById(R.id.file_item_download).performClick();
		runDownloadService();
		waitFor("下载失败", () -> ShadowToast.showedToast("下载失败，请稍后重试"));

		// Nothing is saved, and the row returns to showing its download button.
		assertFalse(new File(StorageUtils.FILE_ROOT, name).exists());
		assertShown(rows(share, 1).get(0), R.id.file_item_download);
	}

	/** The list lays itself out while the document search goes on through a full storage; it ends with every document. */
	@Test
	public void documentSearchListsAFullStorage() throws Exception {
		teacherLoggedIn();
		// 3000 documents spread over 30 folders of 100 each (term0 to term29).
		for (int i = 0; i < 3000; i++)
			deviceFile("Documents/term" + i / 100 + "/notes" + i + ".doc", 1);
		chooseUpload(openFromHome(), 1);
		ListView list = showStarted(SelectFileActivity.class).findViewById(R.id.file_list);
		waitFor("every document listed", () -> {
			// The list is laid out again on each poll, as the search keeps adding items.
			layOut(list);
			return list.getAdapter().getCount() == 3000;
		});
	}

	// ------------------------------------------------------------------ setup and helpers

	/** Opens Home and taps its "班级共享" tile; returns the screen it starts. */
	private static GroupShareActivity openFromHome() {
		// Tile index 4 is the class-share tile.
		View tile = homeTile(Robolectric.buildActivity(HomeActivity.class).setup().get(), 4);
		assertEquals("班级共享", text(tile, R.id.grid_item_name));
		tile.performClick();
		return showStarted(GroupShareActivity.class);
	}

	/** Taps "上传文件" and picks the given entry of its menu (0 photo, 1 document). */
	private static void chooseUpload(GroupShareActivity share, int which) {
		TextView button = (TextView) titleButton(share);
		assertEquals("上传文件", button.getText().toString());
		button.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Uploads a photo as a user does: "上传文件", the photo entry, and the album hands back the picture. */
	private static void uploadPhoto(GroupShareActivity share, File photo) {
		chooseUpload(share, 0);
		// The photo entry asks the album for a picture with ACTION_PICK.
		Intent album = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());
		shadowOf(share).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Idling runs the upload work posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Uploads a document as a user does: "上传文件", the document entry, and the document's row in SelectFileActivity. */
	private static void uploadDocument(GroupShareActivity share, File document) {
		chooseUpload(share, 1);
		SelectFileActivity files = showStarted(SelectFileActivity.class);
		fileRow(files, document.getName()).performClick();
		// Hands the chosen file back to the share screen.
		returnResult(share, files);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file made for the run on the device's storage. */
	private static File deviceFile(String path, int size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Creates the nested folders the path names.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file is filled with size zero bytes.
			out.write(new byte[size]);
		}
		return file;
	}

	/** Waits for SelectFileActivity's search to list the named file and returns its row. */
	private static View fileRow(SelectFileActivity files, String name) {
		ListView list = files.findViewById(R.id.file_list);
		// A one-slot array, so the lambda can hand out the row it found.
		View[] row = new View[1];
		waitFor(name + " listed", () -> {
			layOut(list);
			// Only laid-out children can match, which is why the list is laid out first.
			for (int i = 0; i < list.getChildCount(); i++)
				if (name.equals(text(list.getChildAt(i), R.id.file_item_name)))
					row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		return row[0];
	}

	/** Waits until the file list shows count rows (the footer aside) and returns them. */
	private static List<View> rows(GroupShareActivity share, int count) {
		ListView list = share.findViewById(R.id.file_list);
		waitFor(count + " file rows", () -> {
			layOut(list);
			// The load-more footer is not counted as a file.
			return list.getAdapter().getCount() - list.getFooterViewsCount() == count;
		});
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.file_item_name) != null)
				rows.add(list.getChildAt(i));
		assertEquals(count, rows.size());
		return rows;
	}

	/** Lays the list out on a tall screen, so each of its items has a row view. */
	private static void layOut(ListView list) {
		// 480 by 4000 pixels, tall enough that all the test's rows get views.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
	}

	/** Of the row's three state buttons only the given one shows. */
	private static void assertShown(View row, int id) {
		for (int button : new int[] { R.id.file_item_download, R.id.file_item_downloading, R.id.file_item_open })
			assertEquals(button == id, row.findViewById(button).getVisibility() == View.VISIBLE);
	}

	/** Runs the download service on each intent the app started, as Android would; returns the one of type 6. */
	private static Intent runDownloadService() {
		Intent added = null;
		Intent intent;
		// Drains every service the app started, so each one is run, not just the first.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!"com.norravio.download.services.IDownloadService".equals(intent.getAction()))
				continue; // Home's LoopService
			// Creates the service and runs its start command on the intent, as the system would.
			Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
			if (intent.getIntExtra("type", -1) == 6)
				added = intent;
		}
		assertNotNull("a download was asked for", added);
		return added;
	}

	/** Uploads a file to the class as the teacher (setup), in the app's form; returns the share_file. */
	private JSONObject shareFile(String name, byte[] data) throws Exception {
		// Returns the server's share_file object, whose id and date the tests read.
		return upload("/files/upFiles", "file", name, data, "user_id", teacherId, "class_id", classId)
				.getJSONObject("share_file");
	}
}
