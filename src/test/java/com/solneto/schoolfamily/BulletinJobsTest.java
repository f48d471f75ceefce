/*
 * Robolectric tests drive the class bulletin through its screens: Home's tile opens the board
 * grid, a board opens its entry list, and the list opens the writing screen. Each test first seeds
 * the server through api calls made as the teacher, then logs in, builds Home with openHome so its
 * poll service runs, and taps through. Because server answers arrive asynchronously, every check
 * that depends on them waits with waitFor before asserting. Server queries then confirm that
 * screen actions really reached the server.
 */
package com.solneto.schoolfamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solneto.schoolfamily.user.UserInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Class bulletins: boards on PostActivity, their entries on PostListActivity, writing on PostDetailActivity. */
public class BulletinJobsTest extends AppTestCase {
	/**
	 * Set by openHome and read by tapBulletinTile and the badge checks, so each test must call
	 * openHome before either; pausing and resuming it makes Home show the unread count again.
	 */
	private ActivityController<HomeActivity> home;

	@Test
	public void parentSeesBoardsWithIconsAndUnreadDot() throws Exception {
		classWithParent();
		String math = addBoard("数学");
		writeEntry(math, "周五数学测验");
		login(parentPhone, PASSWORD);
		openHome();
		// Index 2 is the same tile position that tapBulletinTile taps.
		waitFor("Home's bulletin dot", () -> badge(home.get(), 2) != null);
		PostActivity boards = tapBulletinTile();

		GridView grid = boards.findViewById(R.id.post_grid);
		// The class already holds the 班级公告 board without any addBoard call, so adding 数学 makes
		// two.
		waitFor("boards", () -> grid.getChildCount() == 2);
		assertEquals("班级公告", text(grid.getChildAt(0), R.id.grid_item_name));
		assertEquals(R.drawable.icon_3_normal, icon(grid.getChildAt(0)));
		// Only the 数学 board got an entry, so only its dot shows.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.msg_num).getVisibility());
		assertEquals("数学", text(grid.getChildAt(1), R.id.grid_item_name));
		assertEquals(R.drawable.icon_sx, icon(grid.getChildAt(1)));
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.msg_num).getVisibility());
		// The parent gets no tab bar; the teacher tests use it to add, edit and delete.
		assertEquals(View.GONE, boards.findViewById(R.id.tab_bar).getVisibility());

		// Once the boards screen has been opened, Home reading the count again finds nothing
		// unread.
		home.pause().resume();
		waitFor("Home's dot cleared", () -> badge(home.get(), 2) == null);
	}

	@Test
	public void teacherAddsRenamesAndDeletesBoards() throws Exception {
		teacherLoggedIn();
		openHome();
		PostActivity boards = tapBulletinTile();
		GridView grid = boards.findViewById(R.id.post_grid);
		ViewGroup tabs = boards.findViewById(R.id.tab_bar);
		waitFor("boards", () -> grid.getChildCount() == 1);

		// As used below, tab 1 adds a board, tab 2 switches to edit mode and tab 0 to delete mode.
		tabs.getChildAt(1).performClick();
		enterName(boards, 1, "语文");
		waitFor("the new board", () -> grid.getChildCount() == 2);
		assertEquals("语文", text(grid.getChildAt(1), R.id.grid_item_name));

		tabs.getChildAt(2).performClick();
		waitFor("edit buttons", () -> operate(grid, 1).getVisibility() == View.VISIBLE);
		// The class-wide board at position 0 never gets an operate button.
		assertEquals(View.GONE, operate(grid, 0).getVisibility());
		operate(grid, 1).performClick();
		enterName(boards, 5, "数学");
		waitFor("the renamed board", () -> text(grid.getChildAt(1), R.id.grid_item_name).equals("数学"));
		// The icon follows the new name, not the board's position.
		assertEquals(R.drawable.icon_sx, icon(grid.getChildAt(1)));

		tabs.getChildAt(0).performClick();
		waitFor("delete buttons", () -> operate(grid, 1).getVisibility() == View.VISIBLE);
		operate(grid, 1).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除科目数学吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the board gone", () -> grid.getChildCount() == 1);
		// After the delete only the class-wide board is left on the server.
		assertEquals(1, boardsOnServer().length());
	}

	@Test
	public void boardShowsEntriesNewestFirstInPagesAndTeacherDeletesOne() throws Exception {
		teacherLoggedIn();
		// Entry 5 is blank: it is not listed, yet its page still counts as full.
		for (int i = 1; i <= 22; i++)
			writeEntry("0", i == 5 ? " " : "公告" + i);
		openHome();
		PostListActivity list = openBoard(tapBulletinTile(), 0);
		ListView entries = list.findViewById(R.id.post_list);
		View footer = entries.findViewById(R.id.more_items);
		waitFor("the first page", () -> footer.getVisibility() == View.VISIBLE);
		// The first page is the 20 newest entries, 22 down to 3; dropping blank entry 5 leaves 19
		// rows, and the full page keeps the footer.
		assertEquals(19, entries.getCount() - entries.getFooterViewsCount());
		assertEquals("公告22", entry(entries, 0));

		row(entries, 0).findViewById(R.id.post_item_delete).performClick();
		waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("公告21", entry(entries, 0));
		// 22 written minus one deleted, blank one included; asking for 30 takes them all.
		assertEquals(21, entriesOnServer("0", 30));

		// The next page starts right after the last entry shown.
		((View) footer.getParent()).performClick();
		// After the delete the list holds 18 rows (21 to 3 without 5); the next page brings only 2
		// and 1, too few to be full, so the footer goes.
		waitFor("the last page", () -> entries.getFooterViewsCount() == 0);
		// 18 rows plus 2 makes 20.
		assertEquals(20, entries.getCount());
		assertEquals("公告1", entry(entries, 19));
	}

	@Test
	public void teacherWritesAndEditsAnEntryParentReadsIt() throws Exception {
		classWithParent();
		login(teacherPhone, PASSWORD);
		openHome();
		PostActivity boards = tapBulletinTile();
		PostListActivity list = openBoard(boards, 0);
		Intent board = list.getIntent();
		ListView entries = list.findViewById(R.id.post_list);
		// A board with no entries shows this text rather than an empty list.
		waitFor("the empty board", () -> text(list, R.id.no_data_text).equals("没有找到历史公告"));

		titleButton(list).performClick();
		PostDetailActivity writer = showStarted(PostDetailActivity.class);
		View save = writer.findViewById(R.id.post_detail_operate);
		assertEquals(View.VISIBLE, writer.findViewById(R.id.post_detail_edit).getVisibility());
		save.performClick();
		// Empty content is refused with a toast, and the writer stays open.
		assertEquals("请输入公告内容", ShadowToast.getTextOfLatestToast());
		assertFalse(writer.isFinishing());
		type(writer, R.id.post_detail_edit, "明天春游");
		save.performClick();
		waitFor("the entry saved", writer::isFinishing);
		// Hands the writer's result back to the list, which then shows the new entry first.
		returnResult(list, writer);
		waitFor("the new entry", () -> "明天春游".equals(entry(entries, 0)));

		row(entries, 0).findViewById(R.id.post_item_edit).performClick();
		PostDetailActivity editor = showStarted(PostDetailActivity.class);
		EditText edit = editor.findViewById(R.id.post_detail_edit);
		assertEquals("明天春游", edit.getText().toString());
		edit.setText("明天春游，带午餐");
		editor.findViewById(R.id.post_detail_operate).performClick();
		waitFor("the entry saved", editor::isFinishing);
		returnResult(list, editor);
		waitFor("the edited entry", () -> "明天春游，带午餐".equals(entry(entries, 0)));
		// Editing replaced the entry rather than adding another.
		assertEquals(1, entriesOnServer("0", 20));

		login(parentPhone, PASSWORD);
		// Reuses the teacher's list intent, so the parent opens the same board.
		PostListActivity parentList = Robolectric.buildActivity(PostListActivity.class, board).setup().get();
		ListView parentEntries = parentList.findViewById(R.id.post_list);
		waitFor("the parent's list", () -> entry(parentEntries, 0) != null);
		// The parent gets no title-bar button for writing, and no delete button on rows.
		assertEquals(0, ((ViewGroup) parentList.findViewById(R.id.title_bar_right_container)).getChildCount());
		assertEquals(View.GONE, row(parentEntries, 0).findViewById(R.id.post_item_delete).getVisibility());
		row(parentEntries, 0).performClick();
		PostDetailActivity reader = showStarted(PostDetailActivity.class);
		assertEquals("明天春游，带午餐", text(reader, R.id.post_detail_txt));
		assertEquals(View.GONE, reader.findViewById(R.id.post_detail_edit).getVisibility());
		// The reader shows the text with no edit field and no save button.
		assertEquals(View.GONE, reader.findViewById(R.id.post_detail_operate).getVisibility());
	}

	@Test
	public void settingTurnsTheBulletinDotOffAndOn() throws Exception {
		classWithParent();
		writeEntry(addBoard("数学"), "周五数学测验");
		login(parentPhone, PASSWORD);
		openHome();
		waitFor("Home's bulletin dot", () -> badge(home.get(), 2) != null);
		PostActivity boards = tapBulletinTile();
		View toggle = openSettings(boards);
		assertEquals(R.drawable.switch_on, switchImage(toggle));
		toggle.performClick();
		assertEquals(R.drawable.switch_off, switchImage(toggle));
		// With the switch off, a fresh poll must still leave Home without its dot.
		pollUnreadAgain();
		waitFor("Home without its dot", () -> badge(home.get(), 2) == null);

		toggle = openSettings(boards);
		assertEquals(R.drawable.switch_off, switchImage(toggle));
		toggle.performClick();
		assertEquals(R.drawable.switch_on, switchImage(toggle));
		// Switching back on is enough for Home to show the dot again on resume.
		home.pause().resume();
		waitFor("Home's dot again", () -> badge(home.get(), 2) != null);
	}

	/** Board rules: the class-wide board is never edited, a mode tab toggles, the server's refusal is shown, icons follow names. */
	@Test
	public void boardRules() throws Exception {
		teacherLoggedIn();
		addBoard("英语阅读");
		addBoard("美术");
		openHome();
		PostActivity boards = tapBulletinTile();
		GridView grid = boards.findViewById(R.id.post_grid);
		ViewGroup tabs = boards.findViewById(R.id.tab_bar);
		waitFor("boards", () -> grid.getChildCount() == 3);
		// 英语阅读 gets an icon from its name, while 美术 falls back to the default one.
		assertEquals(R.drawable.icon_yy, icon(grid.getChildAt(1)));
		assertEquals(R.drawable.icon_default, icon(grid.getChildAt(2)));

		tabs.getChildAt(0).performClick();
		waitFor("delete buttons", () -> operate(grid, 2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, operate(grid, 0).getVisibility());
		// A second tap on the delete tab leaves delete mode.
		tabs.getChildAt(0).performClick();
		waitFor("browsing again", () -> operate(grid, 2).getVisibility() == View.GONE);

		tabs.getChildAt(1).performClick();
		// Reuses the class-wide board's name; the server refuses it, and neither the grid nor the
		// server gains a board.
		enterName(boards, 1, "班级公告");
		waitFor("the refusal", () -> "该栏目已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, grid.getChildCount());
		assertEquals(3, boardsOnServer().length());
	}

	/** The boards screen is rebuilt (the device turned) while the new name is typed: the rename still goes through. */
	@Test
	public void boardRenameOutlivesARebuiltScreen() throws Exception {
		teacherLoggedIn();
		addBoard("语文");
		openHome();
		homeTile(home.get(), 2).performClick();
		// Built from the intent Home started rather than through showStarted, so the controller
		// can recreate the screen.
		ActivityController<PostActivity> boards = Robolectric.buildActivity(PostActivity.class, started(PostActivity.class)).setup();
		GridView grid = boards.get().findViewById(R.id.post_grid);
		waitFor("boards", () -> grid.getChildCount() == 2);
		((ViewGroup) boards.get().findViewById(R.id.tab_bar)).getChildAt(2).performClick();
		waitFor("edit buttons", () -> operate(grid, 1).getVisibility() == View.VISIBLE);
		operate(grid, 1).performClick();

		// Recreated after the rename dialog was opened but before a name was typed.
		PostActivity rebuilt = boards.recreate().get();
		GridView again = rebuilt.findViewById(R.id.post_grid);
		waitFor("boards again", () -> again.getChildCount() == 2);
		enterName(rebuilt, 5, "数学");
		waitFor("the renamed board", () -> text(again.getChildAt(1), R.id.grid_item_name).equals("数学"));
		// Position 1 on the server is the board renamed on screen.
		assertEquals("数学", boardsOnServer().getJSONObject(1).getString("name"));
	}

	// ------------------------------------------------------------------ setup and screen helpers

	private String addBoard(String name) throws Exception {
		// Sends an empty post_id and returns the id the server gives the new board.
		return api("/bulletin/subClassBulletin", teacherId, "class_id", classId, "post_id", "", "post_name", name)
				.getString("id");
	}

	private void writeEntry(String boardId, String content) throws Exception {
		// Posts as the teacher; tests pass "0" as the class-wide board's id.
		api("/bulletin/modifyBulletin", teacherId, "class_id", classId, "post_id", boardId, "post_content", content,
				"type", "1");
	}

	/** Opens Home as the logged-in user and runs the poll service it starts. */
	private void openHome() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Runs the service Home starts, so the unread count is fetched before any badge check.
		runLoopService();
	}

	/** Taps Home's "班级公告" tile and opens the screen it starts. */
	private PostActivity tapBulletinTile() {
		homeTile(home.get(), 2).performClick();
		return showStarted(PostActivity.class);
	}

	private JSONArray boardsOnServer() throws Exception {
		// The class's boards as the server lists them, class-wide board included.
		return api("/bulletin/getBulletin", teacherId, "class_id", classId).getJSONArray("post_list");
	}

	private int entriesOnServer(String boardId, int num) throws Exception {
		// num caps how many entries come back, counting from the newest at offset 0, so callers
		// pass more than they expect.
		return api("/bulletin/getOldBulletin", teacherId, "class_id", classId, "post_id", boardId, "num",
				String.valueOf(num), "offset", "0").getJSONArray("post_list").length();
	}

	/** Taps the settings button of the boards screen and returns the notification switch of the screen it opens. */
	private View openSettings(PostActivity boards) {
		titleButton(boards).performClick();
		SettingMsgActivity settings = showStarted(SettingMsgActivity.class);
		// Checks the screen was opened with type 3 and hides its sound row.
		assertEquals(3, settings.getIntent().getIntExtra("type", 0));
		assertEquals(View.GONE, settings.findViewById(R.id.setting_msg_sound_layout).getVisibility());
		return settings.findViewById(R.id.setting_msg_notify);
	}

	private static int switchImage(View toggle) {
		// The resource the background was made from tells switch_on from switch_off.
		return shadowOf(toggle.getBackground()).getCreatedFromResId();
	}

	/** Runs the poll that Home's service makes every 30 s. */
	private void pollUnreadAgain() {
		UserInfo user = UserInfo.getInstance(RuntimeEnvironment.getApplication());
		// The count must start at zero so that the wait below proves a new poll ran.
		assertEquals(0, user.post_num);
		// Moves the main looper's clock forward 30 s so the scheduled poll fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor("the next poll", () -> user.post_num > 0);
		// Home only shows the new count once it resumes.
		home.pause().resume();
	}

	/** Taps a board and opens its entry list. */
	private PostListActivity openBoard(PostActivity boards, int position) {
		GridView grid = boards.findViewById(R.id.post_grid);
		// Boards load asynchronously, so wait until the grid has a child at this position.
		waitFor("boards", () -> grid.getChildCount() > position);
		grid.getChildAt(position).performClick();
		return showStarted(PostListActivity.class);
	}

	/** The text of an entry in the list, or null while the list holds fewer. */
	private static String entry(ListView list, int position) {
		// Footer views are counted in getCount, so they are subtracted before comparing with the
		// position.
		if (position >= list.getCount() - list.getFooterViewsCount())
			return null;
		return text(row(list, position), R.id.post_item_content);
	}

	private static View operate(GridView grid, int position) {
		// The per-board edit or delete button that shows in edit or delete mode.
		return grid.getChildAt(position).findViewById(R.id.grid_item_operate);
	}

	private static int icon(View item) {
		// The resource id the board's icon was made from.
		return shadowOf(((ImageView) item.findViewById(R.id.grid_item_image)).getDrawable()).getCreatedFromResId();
	}
}
