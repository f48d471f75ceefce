/*
 * Runs the class-album jobs end to end under Robolectric against the test server of AppTestCase.
 * Helpers create albums, photos and comments through api and upload, open screens from
 * HomeActivity, and find and click views by their visible text. waitFor polls conditions that
 * begin with settled, so each poll first runs the main looper's posted and delayed work. The tests
 * cover album and photo paging, album editing, uploads picked from a fake media store, photo
 * deletion, offline loading, saving to the gallery, comments, the pager, a parent's rights and the
 * row-layout beans.
 */
package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norravio.library.view.ViewPager;
import com.solneto.schoolfamily.bean.AlbumBean;
import com.solneto.schoolfamily.bean.ListLineAlbumBeans;
import com.solneto.schoolfamily.bean.ListLinePhotoBeans;
import com.solneto.schoolfamily.bean.PhotoBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Class albums: albums, photos, uploads, comments, each job driven through the screens. */
public class AlbumJobsTest extends AppTestCase {

	/** The user works the screens by touch (no list row holds a selection). */
	@Before
	public void touch() {
		// In touch mode setSelection only scrolls, so no list row is drawn as selected.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void albumsShowTwoToARowWithNameAndCoverAndPage() throws Exception {
		teacherLoggedIn();
		// With 春游 created last, the class has 22 albums, and the newest is listed first.
		for (int i = 1; i <= 21; i++)
			album("相册" + i);
		uploadPhoto(album("春游"), picture("cover.jpg", 40, 30));

		Activity albums = openAlbums();
		ListView rows = (ListView) albums.findViewById(R.id.album_list);
		// Ten rows of two albums plus the footer give 11 on the first page, which holds 20 of the
		// 22 albums.
		waitFor("the first page", () -> settled() && rows.getAdapter().getCount() == 10 + 1);
		View first = rows.getChildAt(0);
		assertEquals("[春游, 相册21]", texts(first).toString());
		ImageView cover = (ImageView) first.findViewById(R.id.album_image);
		// A 40 px wide bitmap matches the uploaded cover.jpg, so the cover comes from the album's
		// photo.
		waitFor("the cover", () -> settled() && bitmapWidth(cover.getDrawable()) == 40);

		// Position 10 is the footer; scrolling to it lays it out, because find skips views that
		// are not shown.
		rows.setSelection(10);
		settled();
		click(albums.getWindow().getDecorView(), "点击加载更多");
		waitFor("the second page", () -> settled() && rows.getFooterViewsCount() == 0);
		// The last 2 albums form one more row, and the footer is gone, so the count is 11 rows
		// again.
		assertEquals(11, rows.getAdapter().getCount());
		assertEquals("[相册2, 相册1]", texts(rows.getChildAt(rows.getChildCount() - 1)).toString());
	}

	@Test
	public void teacherCreatesRenamesAndDeletesAlbums() throws Exception {
		teacherLoggedIn();
		album("旧相册");
		Activity albums = openAlbums();
		ListView rows = (ListView) albums.findViewById(R.id.album_list);
		waitFor("the albums", () -> settled() && rows.getFooterViewsCount() == 0);

		click(albums.getWindow().getDecorView(), "创建相册");
		enterName(albums, 3, "运动会");
		waitFor("the new album", () -> settled() && "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[运动会, 旧相册]", texts(rows.getChildAt(0)).toString());

		click(albums.getWindow().getDecorView(), "修改相册名称");
		// After "修改相册名称", the first operate control of the first row opens the name editor for
		// that album.
		rows.getChildAt(0).findViewById(R.id.album_item_operate1).performClick();
		enterName(albums, 4, "校运动会");
		waitFor("the new name", () -> settled() && "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[校运动会, 旧相册]", texts(rows.getChildAt(0)).toString());

		click(albums.getWindow().getDecorView(), "删除相册");
		rows.getChildAt(0).findViewById(R.id.album_item_operate2).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除相册旧相册吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> settled() && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[校运动会]", texts(rows).toString());
		// The server, not only the screen, must hold a single album after the deletion.
		assertEquals(1, api("/photo/getClassAlbum", teacherId, "class_id", classId, "num", "20", "offset", "0")
				.getJSONArray("album_list").length());
	}

	@Test
	public void renameGoesThroughWhenTheListIsRebuiltWhileTheNameIsEntered() throws Exception {
		teacherLoggedIn();
		album("旧相册");
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home.getWindow().getDecorView(), "班级相册");
		// Built through a controller from the intent that the home tile started, so the same
		// screen can be recreated below.
		ActivityController<AlbumListActivity> screen = Robolectric.buildActivity(AlbumListActivity.class,
				started(AlbumListActivity.class)).setup();
		ListView before = (ListView) screen.get().findViewById(R.id.album_list);
		waitFor("the albums", () -> settled() && before.getFooterViewsCount() == 0);
		click(screen.get().getWindow().getDecorView(), "修改相册名称");
		before.getChildAt(0).findViewById(R.id.album_item_operate1).performClick();

		// The screen is rebuilt after the rename was opened and before the name is entered; the
		// rebuilt list must still show the new name.
		screen.recreate();
		ListView rows = (ListView) screen.get().findViewById(R.id.album_list);
		waitFor("the albums again", () -> settled() && rows.getFooterViewsCount() == 0);
		enterName(screen.get(), 4, "新相册");
		waitFor("the new name", () -> settled() && "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[新相册]", texts(rows).toString());
	}

	@Test
	public void albumShowsItsPhotosFourToARowAndPages() throws Exception {
		teacherLoggedIn();
		String album = album("春游");
		File picture = picture("p.jpg", 40, 30);
		for (int i = 0; i < 51; i++)
			uploadPhoto(album, picture);

		Activity photos = openAlbum("春游");
		ListView rows = (ListView) photos.findViewById(R.id.photo_list);
		// The counts fit a first page of 50: twelve rows of four and one row of two make 13 rows,
		// plus the footer.
		waitFor("the first page", () -> settled() && rows.getAdapter().getCount() == 13 + 1);
		assertEquals(4, cells(rows.getChildAt(0)));
		waitFor("the photos", () -> settled() && bitmapWidth(image(rows.getChildAt(0), 3).getDrawable()) == 40);

		rows.setSelection(13);
		settled();
		click(photos.getWindow().getDecorView(), "点击加载更多");
		waitFor("the second page", () -> settled() && rows.getFooterViewsCount() == 0);
		assertEquals(13, rows.getAdapter().getCount());
		// The 51st photo fills the short last row to three cells rather than adding a row, so the
		// count stays 13.
		assertEquals(3, cells(rows.getChildAt(rows.getChildCount() - 1)));
	}

	@Test
	public void teacherUploadsPicturesPickedFromTheDevice() throws Exception {
		// The fake media store is registered under the "media" authority, where the picker
		// queries.
		Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		// Seven camera pictures and two screenshots make nine, one more than the picker's limit of
		// 8.
		for (int i = 1; i <= 7; i++)
			devicePicture("IMG_" + i + ".jpg", "DCIM/Camera/", Bitmap.CompressFormat.JPEG);
		devicePicture("s1.png", "Pictures/Screenshots/", Bitmap.CompressFormat.PNG);
		devicePicture("s2.png", "Pictures/Screenshots/", Bitmap.CompressFormat.PNG);
		teacherLoggedIn();
		String album = album("春游");
		Activity photos = openAlbum("春游");
		waitFor("the empty album", () -> settled() && ((ListView) photos.findViewById(R.id.photo_list)).getFooterViewsCount() == 0);

		click(photos.getWindow().getDecorView(), "上传照片");
		PickPhotoActivity pick = showStarted(PickPhotoActivity.class);
		openFolder(pick, "Camera");
		// All seven camera pictures are picked, then two screenshots; the ninth pick is refused
		// with a toast and the count stays at 8.
		for (int i = 0; i < 7; i++)
			grid(pick).getChildAt(i).findViewById(R.id.pic).performClick();
		pick.onBackPressed();
		settled();
		openFolder(pick, "Screenshots");
		grid(pick).getChildAt(0).findViewById(R.id.pic).performClick();
		grid(pick).getChildAt(1).findViewById(R.id.pic).performClick();
		assertEquals("最多可以选择8张图", ShadowToast.getTextOfLatestToast());
		assertEquals("8", text(pick, R.id.select_count));
		click(pick.getWindow().getDecorView(), "确定");
		// The picker returns the chosen paths in the "selected_images" extra.
		assertEquals(8, shadowOf(pick).getResultIntent().getStringArrayExtra("selected_images").length);

		returnResult(photos, pick);
		waitFor("the uploads", () -> settled() && cells(photos.findViewById(R.id.photo_list)) == 8);
		JSONObject shown = api("/photo/getClassAlbum", teacherId, "class_id", classId, "num", "20", "offset", "0")
				.getJSONArray("album_list").getJSONObject(0);
		JSONArray uploaded = api("/photo/getPhoto", teacherId, "album_id", album, "num", "50", "offset", "0")
				.getJSONArray("photo_list");
		// The album count follows the 8 uploads, and the cover is the URL of the eighth entry of
		// getPhoto's list.
		assertEquals(8, shown.getInt("num"));
		assertEquals(uploaded.getJSONObject(7).getString("url"), shown.getString("cover"));
	}

	@Test
	public void teacherDeletesSelectedPhotos() throws Exception {
		teacherLoggedIn();
		String album = album("春游");
		File picture = picture("p.jpg", 40, 30);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 6; i++)
			ids.add(uploadPhoto(album, picture).getString("id"));
		Activity photos = openAlbum("春游");
		ListView rows = (ListView) photos.findViewById(R.id.photo_list);
		waitFor("the photos", () -> settled() && cells(rows) == 6);

		click(photos.getWindow().getDecorView(), "删除照片");
		// At four to a row, container2 of row 0 and container1 of row 1 are cells 1 and 4, which
		// the server check below expects to be gone.
		rows.getChildAt(0).findViewById(R.id.photo_container2).findViewById(R.id.album_item_select).performClick();
		rows.getChildAt(1).findViewById(R.id.photo_container1).findViewById(R.id.album_item_select).performClick();
		settled();
		click(photos.getWindow().getDecorView(), "删除");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除这些照片吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> settled() && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, cells(rows));
		JSONArray left = api("/photo/getPhoto", teacherId, "album_id", album, "num", "50", "offset", "0")
				.getJSONArray("photo_list");
		assertEquals(4, left.length());
		for (int i = 0; i < left.length(); i++)
			assertTrue(left.toString(), !left.getJSONObject(i).getString("id").equals(ids.get(1))
					&& !left.getJSONObject(i).getString("id").equals(ids.get(4)));
	}

	@Test
	public void afterADeletionNothingIsSelectedAndTheNextPageStartsAfterTheLastPhotoShown() throws Exception {
		teacherLoggedIn();
		String album = album("春游");
		File picture = picture("p.jpg", 40, 30);
		for (int i = 0; i < 51; i++)
			uploadPhoto(album, picture);
		Activity photos = openAlbum("春游");
		ListView rows = (ListView) photos.findViewById(R.id.photo_list);
		waitFor("the first page", () -> settled() && rows.getAdapter().getCount() == 13 + 1);

		click(photos.getWindow().getDecorView(), "删除照片");
		rows.getChildAt(0).findViewById(R.id.photo_container1).findViewById(R.id.album_item_select).performClick();
		settled();
		click(photos.getWindow().getDecorView(), "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the deletion, tapping "删除" again must open no dialog, which shows that the
		// selection was cleared.
		waitFor("the deletion", () -> settled() && "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		click(photos.getWindow().getDecorView(), "删除");
		assertTrue("no photo is selected", !ShadowAlertDialog.getLatestAlertDialog().isShowing());

		rows.setSelection(13);
		settled();
		click(photos.getWindow().getDecorView(), "点击加载更多");
		waitFor("the second page", () -> settled() && rows.getFooterViewsCount() == 0);
		assertEquals(13, rows.getAdapter().getCount());
		// After one deletion the first page shows 49 photos: 12 rows and a row of 1. The next page
		// must start after the last photo shown, so the remaining photo makes that row 2. An
		// offset of 50 would skip it.
		assertEquals(2, cells(rows.getChildAt(rows.getChildCount() - 1)));
	}

	@Test
	public void anAlbumOpenedOfflineSaysWhyAndLoadsOnATap() throws Exception {
		teacherLoggedIn();
		uploadPhoto(album("春游"), picture("p.jpg", 40, 30));
		Activity albums = openAlbums();
		waitFor("the album", () -> settled() && find(albums.getWindow().getDecorView(), "春游") != null);
		// The album list is already loaded; only opening the album happens offline.
		shadowOf((ConnectivityManager) albums.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((View) find(albums.getWindow().getDecorView(), "春游").getParent().getParent()).findViewById(R.id.album_image_bg)
				.performClick();
		Activity photos = showStarted(AlbumDetailActivity.class);
		waitFor("the reason", () -> settled() && find(photos.getWindow().getDecorView(), "网络连接失败，请检查网络") != null);

		connectWifi();
		// After Wi-Fi returns, tapping the error text in the footer must load the photo.
		click(photos.getWindow().getDecorView(), "网络连接失败，请检查网络");
		waitFor("the photo", () -> settled() && cells(photos.findViewById(R.id.photo_list)) == 1);
	}

	@Test
	public void photoOpensLargeAndALongPressSavesItToTheGallery() throws Exception {
		DeviceMediaStore gallery = Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		teacherLoggedIn();
		uploadPhoto(album("春游"), picture("big.jpg", 600, 400));
		Activity photos = openAlbum("春游");
		ListView rows = (ListView) photos.findViewById(R.id.photo_list);
		waitFor("the photo", () -> settled() && cells(rows) == 1);

		image(rows.getChildAt(0), 0).performClick();
		PhotoActivity photo = showStarted(PhotoActivity.class);
		ImageView large = (ImageView) photo.findViewById(R.id.image);
		// The large view gets the 600 px original, not a thumbnail, and its progress view is
		// hidden.
		waitFor("the large picture", () -> settled() && bitmapWidth(large.getDrawable()) == 600);
		assertTrue(!photo.findViewById(R.id.progress_container).isShown());

		photo.findViewById(R.id.photo_image).performLongClick();
		// Item 0 of the long-press menu saves the picture; the new media row must be a JPEG whose
		// file decodes 600 px wide.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("已存入相册", ShadowToast.getTextOfLatestToast());
		ContentValues saved = gallery.rows.values().iterator().next();
		assertEquals("image/jpeg", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(600, BitmapFactory.decodeFile(saved.getAsString(MediaStore.Images.Media.DATA)).getWidth());
	}

	@Test
	public void commentsAreListedAddedRepliedToAndDeletedAndTheCountGoesBack() throws Exception {
		classWithParent();
		login(teacherPhone, PASSWORD);
		String photoId = uploadPhoto(album("春游"), picture("p.jpg", 40, 30)).getString("id");
		// The parent posts 21 comments, one more than the page of 20 seen below.
		for (int i = 1; i <= 21; i++)
			api("/photo/subComment", parentId, "photo_id", photoId, "comment_id", "", "content", "第" + i + "条", "r_user_id", "");
		Activity photos = openAlbum("春游");
		waitFor("the photo", () -> settled() && cells(photos.findViewById(R.id.photo_list)) == 1);
		image(((ListView) photos.findViewById(R.id.photo_list)).getChildAt(0), 0).performClick();
		PhotoActivity photo = showStarted(PhotoActivity.class);
		assertEquals("21", text(photo, R.id.photo_comment_num));
		photo.findViewById(R.id.photo_bottom_container).performClick();
		// The intent goes through a parcel, so the screen gets copies of the extras, as on a
		// device.
		Activity detail = Robolectric.buildActivity(PhotoDetailActivity.class, delivered(started(PhotoDetailActivity.class)))
				.setup().get();
		ListView list = (ListView) detail.findViewById(R.id.photo_comment_list);
		// One header row for the photo, the first 20 comments and the footer.
		waitFor("the first page", () -> settled() && list.getAdapter().getCount() == 1 + 20 + 1);
		list.setSelection(21);
		settled();
		click(detail.getWindow().getDecorView(), "点击加载更多");
		waitFor("the second page", () -> settled() && list.getFooterViewsCount() == 0);
		// Newest comments come first, so after the second page the oldest, 第1条, is at row 21.
		assertEquals("第1条", text(scrollToRow(list, 21), R.id.comment_content));

		click(scrollToRow(list, 0), "评论");
		click(detail.getWindow().getDecorView(), "发送");
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		// Sending with an empty editor must add nothing on the server.
		assertEquals(21, comments(photoId).length());
		send(detail, "拍得真好");
		assertEquals("拍得真好", text(scrollToRow(list, 1), R.id.comment_content));

		click(scrollToRow(list, 2), "回复");
		// Replying to the comment in row 2 puts the author's nick in the hint, and the sent reply
		// carries that prefix.
		assertEquals("回复李强：", ((EditText) detail.findViewById(R.id.comment_input)).getHint().toString());
		send(detail, "谢谢");
		assertEquals("回复李强：谢谢", text(scrollToRow(list, 1), R.id.comment_content));

		assertEquals("第21条", text(scrollToRow(list, 3), R.id.comment_content));
		click(scrollToRow(list, 3), "删除");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the deletion", () -> settled() && "评论删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("第20条", text(scrollToRow(list, 3), R.id.comment_content));
		// 21 posted, plus 2 sent, minus 1 deleted leaves 22 on the server; the next older comment
		// moves up to row 3.
		assertEquals(22, comments(photoId).length());

		detail.onBackPressed();
		returnResult(photo, detail);
		settled();
		// The photo screen takes the new count from the detail screen's result.
		assertEquals("22", text(photo, R.id.photo_comment_num));

		photo.findViewById(R.id.photo_bottom_container).performClick();
		Activity again = showStarted(PhotoDetailActivity.class);
		again.onBackPressed();
		returnResult(photo, again);
		// Opening the details and leaving without changes must not reset the count.
		assertEquals("22", text(photo, R.id.photo_comment_num));
	}

	@Test
	public void pagerPagesThroughTheAlbumsPhotos() throws Exception {
		teacherLoggedIn();
		String albumId = album("春游");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			ids.add(uploadPhoto(albumId, picture("p" + i + ".jpg", 40 + 10 * i, 30)).getString("id"));
		api("/photo/subComment", teacherId, "photo_id", ids.get(1), "comment_id", "", "content", "好", "r_user_id", "");
		AlbumBean album = new AlbumBean();
		album.id = albumId;
		album.name = "春游";

		Activity pager = Robolectric.buildActivity(PhotoPagerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PhotoPagerActivity.class).putExtra("album_bean", album)).setup().get();
		ViewPager pages = (ViewPager) pager.findViewById(R.id.album_view_pager);
		waitFor("the photos", () -> settled() && pages.getAdapter().getCount() == 3);
		waitFor("the first photo", () -> settled() && bitmapWidth(((ImageView) page(pages).findViewById(R.id.image)).getDrawable()) == 40);
		pages.setCurrentItem(1, false);
		waitFor("the second photo", () -> settled() && bitmapWidth(((ImageView) page(pages).findViewById(R.id.image)).getDrawable()) == 50);
		assertEquals("1", text(page(pages), R.id.photo_comment_num));
		page(pages).findViewById(R.id.photo_bottom_container).performClick();
		// Tapping the second page's comment bar must open the details of that page's photo.
		assertEquals(ids.get(1), ((PhotoBean) started(PhotoDetailActivity.class).getSerializableExtra("photo_bean")).id);
	}

	@Test
	public void aParentBrowsesWithoutAlbumToolsAndDeletesOnlyOwnComments() throws Exception {
		classWithParent();
		String photoId = uploadPhoto(album("春游"), picture("p.jpg", 40, 30)).getString("id");
		api("/photo/subComment", teacherId, "photo_id", photoId, "comment_id", "", "content", "老师的", "r_user_id", "");
		api("/photo/subComment", parentId, "photo_id", photoId, "comment_id", "", "content", "妈妈的", "r_user_id", "");
		login(parentPhone, PASSWORD);

		Activity photos = openAlbum("春游");
		// A parent gets no album tool bar.
		assertEquals(View.GONE, photos.findViewById(R.id.tab_bar).getVisibility());
		waitFor("the photo", () -> settled() && cells(photos.findViewById(R.id.photo_list)) == 1);
		image(((ListView) photos.findViewById(R.id.photo_list)).getChildAt(0), 0).performClick();
		showStarted(PhotoActivity.class).findViewById(R.id.photo_bottom_container).performClick();
		Activity detail = showStarted(PhotoDetailActivity.class);
		ListView list = (ListView) detail.findViewById(R.id.photo_comment_list);
		waitFor("the comments", () -> settled() && list.getFooterViewsCount() == 0);
		assertEquals(View.VISIBLE, scrollToRow(list, 1).findViewById(R.id.comment_delete).getVisibility());
		// Row 1 is the parent's own newer comment and offers deletion; row 2 is the teacher's
		// comment and does not.
		assertEquals(View.GONE, scrollToRow(list, 2).findViewById(R.id.comment_delete).getVisibility());
	}

	@Test
	public void aClassWithoutAlbumsShowsNoneFound() throws Exception {
		teacherLoggedIn();
		Activity albums = openAlbums();
		// A class without albums shows the no-data text in the list's footer.
		waitFor("the answer", () -> settled() && find(albums.getWindow().getDecorView(), "没有找到相册") != null);
	}

	/** The line layouts drop a photo or album whose id came from another answer, and serialize with their lines. */
	@Test
	public void lineLayoutsDropByIdValueAndSerialize() throws Exception {
		ArrayList<PhotoBean> photos = new ArrayList<>();
		ArrayList<AlbumBean> albums = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			photos.add(new PhotoBean());
			photos.get(i - 1).id = String.valueOf(i);
			albums.add(new AlbumBean());
			albums.get(i - 1).id = String.valueOf(i);
		}
		ListLinePhotoBeans photoLines = new ListLinePhotoBeans(4);
		photoLines.addPhotos(photos);
		ListLineAlbumBeans albumLines = new ListLineAlbumBeans(2);
		albumLines.addAlbums(albums);
		PhotoBean photo = new PhotoBean();
		// A new String instance, so removal must compare id values, not references.
		photo.id = new String("2");
		photoLines.remove(photo);
		AlbumBean album = new AlbumBean();
		album.id = new String("2");
		albumLines.remove(album);

		// Five photos at four to a line make two lines; without id 2, four remain, which fit one
		// line ending with id 5.
		assertEquals(1, photoLines.linePhotoBeans.size());
		assertEquals("5", photoLines.linePhotoBeans.get(0).photos.get(3).id);
		assertEquals(2, albumLines.lineAlbumBeans.size());
		// Five albums at two to a line make three lines; without id 2, four remain in two lines,
		// the first being ids 1 and 3.
		assertEquals("3", albumLines.lineAlbumBeans.get(0).albums.get(1).id);
		assertTrue(photoLines.toByteArray().length > 0);
		assertTrue(albumLines.toByteArray().length > 0);
	}

	// ------------------------------------------------------------------ setup of the device and the server

	private String album(String name) throws Exception {
		// An empty album_id makes subAlbum create a new album, whose server id is returned.
		return api("/photo/subAlbum", teacherId, "class_id", classId, "album_id", "", "album_name", name).getString("id");
	}

	private JSONArray comments(String photoId) throws Exception {
		return api("/photo/getPhotoComment", teacherId, "photo_id", photoId, "num", "50", "offset", "0")
				.getJSONArray("comment_list");
	}

	/** A picture made for the run, in the app's cache. */
	private static File picture(String name, int width, int height) throws Exception {
		return picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), width, height);
	}

	/** Uploads a picture to the album as the teacher, in the form the app sends; returns the photo. */
	private JSONObject uploadPhoto(String albumId, File picture) throws Exception {
		// The file's bytes go up under the "photo" field with the teacher's user and class ids.
		return upload("/photo/subUpPhoto", "photo", picture.getName(), Files.readAllBytes(picture.toPath()), "user_id",
				teacherId, "class_id", classId, "album_id", albumId);
	}

	/** A picture taken on the device: a row in the media store and its file, written with Bitmap.compress. */
	private static void devicePicture(String name, String folder, Bitmap.CompressFormat format) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The insert returns the row's URI, and a 64×48 bitmap is compressed into its stream, so
		// the picker finds both row and file.
		try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		}
	}

	// ------------------------------------------------------------------ driving the screens

	/** From the home screen, the "班级相册" tile. */
	private static Activity openAlbums() {
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home.getWindow().getDecorView(), "班级相册");
		return showStarted(AlbumListActivity.class);
	}

	/** Home's "班级相册" tile, then the album's cell. */
	private static Activity openAlbum(String name) {
		Activity albums = openAlbums();
		waitFor("the album " + name, () -> settled() && find(albums.getWindow().getDecorView(), name) != null);
		// The name's grandparent is the album cell, whose album_image_bg opens the album.
		View cell = (View) find(albums.getWindow().getDecorView(), name).getParent().getParent();
		cell.findViewById(R.id.album_image_bg).performClick();
		return showStarted(AlbumDetailActivity.class);
	}

	private static GridView grid(Activity pick) {
		return (GridView) pick.findViewById(R.id.pics_list);
	}

	/** Taps the folder of that name in the folder grid. */
	private static void openFolder(Activity pick, String name) {
		GridView grid = grid(pick);
		View item = find(grid, name);
		// Climbs to the grid's direct child, whose adapter position is the first visible position
		// plus its child index.
		while (item.getParent() != grid)
			item = (View) item.getParent();
		grid.performItemClick(item, grid.getFirstVisiblePosition() + grid.indexOfChild(item), 0);
		settled();
	}

	/** The photo cells shown under the view. */
	private static int cells(View view) {
		// Only shown images count, so the hidden cells of a short row are left out.
		int count = view.getId() == R.id.album_item_image && view.isShown() ? 1 : 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				count += cells(((ViewGroup) view).getChildAt(i));
		return count;
	}

	/** The image of the row's cell (0 to 3). */
	private static ImageView image(View row, int cell) {
		int[] containers = { R.id.photo_container1, R.id.photo_container2, R.id.photo_container3, R.id.photo_container4 };
		return (ImageView) row.findViewById(containers[cell]).findViewById(R.id.album_item_image);
	}

	/** Types the comment into the open editor and sends it. */
	private static void send(Activity detail, String comment) {
		type(detail, R.id.comment_input, comment);
		click(detail.getWindow().getDecorView(), "发送");
		waitFor("the comment", () -> settled() && "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toast makes the next send wait for its own "评论成功" rather than this one.
		ShadowToast.reset();
	}

	/** Scrolls the list to the position and returns its row as shown. */
	private static View scrollToRow(ListView list, int position) {
		list.setSelection(position);
		settled();
		// Child indexes start at the first visible row, so the position is shifted by it.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The intent as a device hands it to the screen: its extras are copies, sent through a parcel. */
	private static Intent delivered(Intent sent) {
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** The page the pager shows. */
	private static View page(ViewPager pages) {
		for (int i = 0; i < pages.getChildCount(); i++)
			if (pages.getChildAt(i).getLeft() == pages.getScrollX())
				return pages.getChildAt(i);
		return null;
	}

	/** Lets posted and delayed work (the lists' 500 ms image pass, layout) run; always true. */
	private static boolean settled() {
		// 600 ms of looper time covers the lists' 500 ms image pass; returning true lets it open
		// any waitFor condition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return true;
	}

	/** Clicks the shown text, through the first ancestor that takes clicks. */
	private static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull("no " + text, view);
		// Climbs until a view has a click listener; if none has one, the click lands on the root.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View)
			view = (View) view.getParent();
		view.performClick();
		settled();
	}

	private static View find(View view, String text) {
		// A hidden view hides its whole subtree from the search.
		if (!view.isShown())
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts shown under the view, in order. */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (!view.isShown())
			return out;
		// Empty text views are skipped, so only visible words are listed.
		if (view instanceof TextView && ((TextView) view).length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	private static int bitmapWidth(Drawable drawable) {
		// Gives -1 for a missing or non-bitmap drawable, such as a placeholder, so a width check
		// fails until the picture loads.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}
}
