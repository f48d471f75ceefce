/*
 * Stand-in for the app's backend server (part of standin.server.SchoolServer): the server's
 * state, held in memory, and the work behind each API path: accounts and verification codes,
 * schools, classes, memberships, join requests, contacts, invites, bulletin boards, albums,
 * photos, comments, shared files, feedback, system messages, unread numbers and the version check.
 * Each method takes the request's fields and returns the "result" object of a successful reply,
 * or throws ApiError, whose text goes back as result.msg with errcode 0. Dates are Unix seconds.
 */
package standin.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * SchoolData.handle uses a switch to pick the private method for a request path, and gives null
 * for a path it does not know. Methods that need a logged-in caller find the user from user_id
 * through me. Class work is gated by member, teacher or manages before anything is changed. A
 * single counter, lastId, numbers users, schools, classes, boards other than each class's default
 * board "0", entries, albums, photos, comments, shared files, join requests and system messages,
 * so no two records share an id. Uploaded bytes are kept in the files map under a "/static/..."
 * path and reported as base plus that path, and deleting a photo or shared file also drops its
 * bytes there. Memberships live in each class's member map, and join, leave and currentClass reset
 * a user's currentClass when it no longer names one of that user's classes.
 */
final class SchoolData {

	/** An error reported to the client as {"errcode":0,"result":{"msg":...}}. */
	static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;

		ApiError(String msg) {
			super(msg);
		}
	}

	/** One file part of a multipart request; filename is the basename only. */
	static final class Part {
		String filename = "";
		byte[] data = new byte[0];
	}

	/** A request's form fields and file parts. */
	static final class Req {
		final Map<String, String> fields = new HashMap<>();
		final Map<String, Part> files = new HashMap<>();

		/** The field's value, or "" when it is missing. */
		String get(String key) {
			String v = fields.get(key);
			return v == null ? "" : v;
		}
	}

	static final class User {
		int id;
		String phone;
		String password;
		String nick;
		String avatar = "";
		int currentClass;
	}

	static final class Member {
		int userId;
		String identity;
		int isAdmin;
		int isHead;
		String nick = "";
		String avatar = "";
		String relativeName = "";
		String subjectName = "";
		List<Map<String, Object>> relatives = new ArrayList<>();
	}

	static final class School {
		int id;
		String name;
		String area;
	}

	static final class Clazz {
		int id;
		String name;
		int schoolId;
		final LinkedHashMap<Integer, Member> members = new LinkedHashMap<>();
		final LinkedHashMap<String, Board> boards = new LinkedHashMap<>();
	}

	static final class Apply {
		int id;
		int userId;
		int classId;
		String identity;
		String message;
		String reply = "";
		long date;
		int state;
	}

	static final class Board {
		String id;
		int classId;
		String name;
		/** user id -> the last entry id the user has read on this board */
		final Map<Integer, Integer> readMark = new HashMap<>();
	}

	static final class Entry {
		int id;
		int classId;
		String boardId;
		String content;
		long date;
		int authorId;
	}

	static final class Album {
		int id;
		int classId;
		String name;
	}

	static final class Photo {
		int id;
		int albumId;
		int classId;
		int authorId;
		long date;
		String url;
		String thumbPath;
		String origPath;
	}

	static final class Comment {
		int id;
		int photoId;
		int authorId;
		String content;
		long date;
	}

	static final class ShareFile {
		int id;
		int classId;
		int uploaderId;
		String name;
		String url;
		String path;
		long size;
		long date;
	}

	static final class SysMsg {
		int id;
		int userId;
		String title;
		String content;
		long date;
		boolean unread = true;
	}

	static final class Invite {
		int classId;
		String phone;
		String identity;
		int inviterId;
	}

	private final String base;
	private final String apkVer;
	/** the URL of the APK offered by the version check, or null */
	private final String apkUrl;

	/** path under the server root ("/static/...") -> the file's bytes */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();

	private final Map<Integer, User> users = new LinkedHashMap<>();
	/** "type:phone" (type 3 adds ":user id") -> the last code sent to that phone for that use */
	private final Map<String, String> codes = new HashMap<>();
	private final Map<Integer, School> schools = new LinkedHashMap<>();
	private final Map<Integer, Clazz> classes = new LinkedHashMap<>();
	private final List<Apply> applies = new ArrayList<>();
	private final Map<Integer, Entry> entries = new LinkedHashMap<>();
	private final Map<Integer, Album> albums = new LinkedHashMap<>();
	private final Map<Integer, Photo> photos = new LinkedHashMap<>();
	private final Map<Integer, Comment> comments = new LinkedHashMap<>();
	private final Map<Integer, ShareFile> shareFiles = new LinkedHashMap<>();
	private final List<SysMsg> sysMsgs = new ArrayList<>();
	private final List<Map<String, Object>> feedbacks = new ArrayList<>();
	private final List<Invite> invites = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int lastId;

	/**
	 * base: "http://127.0.0.1:port", the start of every file URL. apk and apkVer (both null, or
	 * both set) are the package offered by the version check.
	 */
	SchoolData(String base, byte[] apk, String apkVer) {
		this.base = base;
		this.apkVer = apkVer;
		apkUrl = apk == null ? null : store("/static/apk/app.apk", apk);
	}

	private int nextId() {
		return ++lastId;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	// ---------------------------------------------------------------- dispatch

	Object handle(String path, Req r) throws ApiError {
		switch (path) {
		case "/user/subLogin":
			return subLogin(r);
		case "/user/subRegist":
			return subRegist(r);
		case "/user/getVerifiCode":
			return getVerifiCode(r);
		case "/user/subNewPassword":
			return subNewPassword(r);
		case "/user/getUserInfo":
			return getUserInfo(r);
		case "/user/inviteUser":
			return inviteUser(r);
		case "/classes/subUserClassInfo":
			return subUserClassInfo(r);
		case "/classes/subUserClassAvatar":
			return subUserClassAvatar(r);
		case "/classes/getSchool":
			return getSchool(r);
		case "/classes/subSchool":
			return subSchool(r);
		case "/classes/subCreatClass":
			return subCreatClass(r);
		case "/classes/getClassById":
			return getClassById(r);
		case "/classes/subModifyClass":
			return subModifyClass(r);
		case "/classes/subQuitClass":
			return subQuitClass(r);
		case "/classes/delClassContact":
			return delClassContact(r);
		case "/classes/subApplyClass":
			return subApplyClass(r);
		case "/classes/applyClassStatus":
			return applyClassStatus(r);
		case "/classes/getAllApplyClass":
			return getAllApplyClass(r);
		case "/classes/dealClassStatus":
			return dealClassStatus(r);
		case "/classes/getClassContact":
			return getClassContact(r);
		case "/bulletin/getBulletin":
			return getBulletin(r);
		case "/bulletin/subClassBulletin":
			return subClassBulletin(r);
		case "/bulletin/getOldBulletin":
			return getOldBulletin(r);
		case "/bulletin/modifyBulletin":
			return modifyBulletin(r);
		case "/bulletin/getNewBulletin":
			return getNewBulletin(r);
		case "/bulletin/getStatusNum":
			return getStatusNum(r);
		case "/photo/getClassAlbum":
			return getClassAlbum(r);
		case "/photo/subAlbum":
			return subAlbum(r);
		case "/photo/getPhoto":
			return getPhoto(r);
		case "/photo/subUpPhoto":
			return subUpPhoto(r);
		case "/photo/delBatchPhoto":
			return delBatchPhoto(r);
		case "/photo/getPhotoComment":
			return getPhotoComment(r);
		case "/photo/subComment":
			return subComment(r);
		case "/files/subFiles":
			return subFiles(r);
		case "/files/upFiles":
			return upFiles(r);
		case "/files/delFiles":
			return delFiles(r);
		case "/app/subVersions":
			return subVersions(r);
		case "/app/subFeedback":
			return subFeedback(r);
		case "/app/subSystem":
			return subSystem(r);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private User me(Req r) throws ApiError {
		User u = meOrNull(r);
		if (u == null) {
			throw new ApiError("请先登录");
		}
		return u;
	}

	/** The caller; null before login (user_id missing, "" or "0"). */
	private User meOrNull(Req r) {
		return users.get(toInt(r.get("user_id"), -1));
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	/** x itself; when it is null, an ApiError saying what is missing. */
	private static <T> T found(T x, String missing) throws ApiError {
		if (x == null) {
			throw new ApiError(missing);
		}
		return x;
	}

	private Clazz clazz(String classId) throws ApiError {
		return found(classes.get(toInt(classId, -1)), "班级不存在");
	}

	private static Member member(Clazz c, User u) throws ApiError {
		Member m = c.members.get(u.id);
		if (m == null) {
			throw new ApiError("您不是该班级成员");
		}
		return m;
	}

	private static boolean manages(Member m) {
		return m.isAdmin == 1 || "1".equals(m.identity);
	}

	private static Member teacher(Clazz c, User u) throws ApiError {
		Member m = member(c, u);
		if (!"1".equals(m.identity)) {
			throw new ApiError("只有老师可以进行此操作");
		}
		return m;
	}

	private static String identity(String s) throws ApiError {
		String id = s.trim();
		if (!id.equals("1") && !id.equals("2")) {
			throw new ApiError("请选择身份");
		}
		return id;
	}

	private String schoolName(Clazz c) {
		School s = schools.get(c.schoolId);
		return s == null ? "" : s.name;
	}

	private static String imGroup(Clazz c) {
		return "g" + c.id;
	}

	private String nickOf(User u, Clazz c) {
		Member m = c == null ? null : c.members.get(u.id);
		return m != null && !m.nick.isEmpty() ? m.nick : u.nick;
	}

	private String avatarOf(User u, Clazz c) {
		Member m = c == null ? null : c.members.get(u.id);
		return m != null && !m.avatar.isEmpty() ? m.avatar : u.avatar;
	}

	/** SimpleUserBean {user_id, nick, avatar} of a user as seen in a class. */
	private Map<String, Object> author(int userId, Clazz c) {
		User u = users.get(userId);
		if (u == null) {
			return Json.obj("user_id", String.valueOf(userId), "nick", "", "avatar", "");
		}
		return Json.obj("user_id", String.valueOf(u.id), "nick", nickOf(u, c), "avatar", avatarOf(u, c));
	}

	/** The page of the list that the request's offset and num ask for. */
	private static <T> List<T> page(List<T> all, Req r) {
		int offset = Math.min(toInt(r.get("offset"), 0), all.size());
		return new ArrayList<>(all.subList(offset, Math.min(offset + toInt(r.get("num"), all.size()), all.size())));
	}

	private static String ext(String filename, String dflt) {
		int dot = filename.lastIndexOf('.');
		if (dot >= 0) {
			String e = filename.substring(dot + 1).toLowerCase();
			if (e.matches("[a-z0-9]{1,8}")) {
				return e;
			}
		}
		return dflt;
	}

	/** The name itself if it is plain ASCII safe in a URL path, else stem + its extension. */
	private static String safeName(String name, String stem) {
		if (name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".")) {
			return name;
		}
		String e = ext(name, "");
		return e.isEmpty() ? stem : stem + "." + e;
	}

	/** Keeps the bytes to be served under path and returns their URL. */
	private String store(String path, byte[] data) {
		files.put(path, data);
		return base + path;
	}

	private void systemMessage(int userId, String title, String content) {
		SysMsg m = new SysMsg();
		m.id = nextId();
		m.userId = userId;
		m.title = title;
		m.content = content;
		m.date = now();
		sysMsgs.add(m);
	}

	// ---------------------------------------------------------------- users

	/** The membership to report as current; class_id if the user is in it, else the remembered or first one. */
	private Clazz currentClass(User u, String classId) {
		Clazz c = classes.get(toInt(classId, -1));
		if (c != null && c.members.containsKey(u.id)) {
			u.currentClass = c.id;
			return c;
		}
		c = classes.get(u.currentClass);
		if (c != null && c.members.containsKey(u.id)) {
			return c;
		}
		for (Clazz x : classes.values()) {
			if (x.members.containsKey(u.id)) {
				u.currentClass = x.id;
				return x;
			}
		}
		u.currentClass = 0;
		return null;
	}

	private Map<String, Object> classJson(Clazz c, int currentId) {
		return Json.obj("id", String.valueOf(c.id), "name", c.name, "school_name", schoolName(c),
				"im_group", imGroup(c), "is_current", c.id == currentId ? 1 : 0);
	}

	/** UserBean: {id, im_id, name, is_admin, current:{...}} with current taken for classId. */
	private Map<String, Object> userJson(User u, String classId) {
		Clazz c = currentClass(u, classId);
		Member m = c == null ? null : c.members.get(u.id);
		List<Object> classList = new ArrayList<>();
		for (Clazz x : classes.values()) {
			if (x.members.containsKey(u.id)) {
				classList.add(classJson(x, c == null ? 0 : c.id));
			}
		}
		Map<String, Object> current = Json.obj(
				"class_id", c == null ? "0" : String.valueOf(c.id),
				"class_name", c == null ? "" : c.name,
				"identity_id", m == null ? "0" : m.identity,
				"phone", u.phone,
				"nick", nickOf(u, c),
				"avatar", avatarOf(u, c),
				"relative_name", m == null ? "" : m.relativeName,
				"subject_name", m == null ? "" : m.subjectName,
				"is_head", m == null ? 0 : m.isHead,
				"is_admin", m == null ? 0 : m.isAdmin,
				"relative_list", m == null ? new ArrayList<>() : m.relatives,
				"class_list", classList);
		return Json.obj("id", String.valueOf(u.id), "im_id", String.valueOf(u.id), "name", u.phone,
				"is_admin", m == null ? 0 : m.isAdmin, "current", current);
	}

	private Object getVerifiCode(Req r) throws ApiError {
		String phone = r.get("user_name").trim();
		if (phone.isEmpty()) {
			throw new ApiError("请输入手机号码");
		}
		String type = r.get("type").trim();
		String key = type + ":" + phone;
		User owner = byPhone(phone);
		switch (type) {
		case "1":
			if (owner != null) {
				throw new ApiError("该手机号已注册");
			}
			break;
		case "2":
			if (owner == null) {
				throw new ApiError("该手机号未注册");
			}
			break;
		default: // 3, a new phone for the caller
			User caller = meOrNull(r);
			if (owner != null && (caller == null || owner.id != caller.id)) {
				throw new ApiError("该手机号已被其他账号使用");
			}
			key += ":" + (caller == null ? 0 : caller.id);
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(key, code);
		// The code goes to the phone by text message, not back in the reply.
		SchoolServer.sendSms(phone, code);
		return Json.obj("msg", "验证码已发送");
	}

	private Object subRegist(Req r) throws ApiError {
		String phone = r.get("user_name").trim();
		String password = r.get("password");
		if (phone.isEmpty()) {
			throw new ApiError("请输入手机号码");
		}
		if (byPhone(phone) != null) {
			throw new ApiError("该手机号已注册");
		}
		String code = codes.get("1:" + phone);
		if (code == null || !code.equals(r.get("verificode").trim())) {
			throw new ApiError("验证码错误");
		}
		if (password.isEmpty()) {
			throw new ApiError("请输入密码");
		}
		codes.remove("1:" + phone);
		User u = new User();
		u.id = nextId();
		u.phone = phone;
		u.password = password;
		String nick = r.get("nick").trim();
		u.nick = nick.isEmpty() ? phone : nick;
		users.put(u.id, u);
		// Invitations sent to this phone before it was registered make the new user a member.
		for (Iterator<Invite> it = invites.iterator(); it.hasNext();) {
			Invite inv = it.next();
			if (inv.phone.equals(phone)) {
				it.remove();
				Clazz c = classes.get(inv.classId);
				if (c != null) {
					join(c, u, inv.identity, inviteMessage(inv, c));
				}
			}
		}
		return userJson(u, "0");
	}

	private Object subLogin(Req r) throws ApiError {
		User u = byPhone(r.get("user_name").trim());
		if (u == null || !u.password.equals(r.get("password"))) {
			throw new ApiError("手机号或密码错误");
		}
		return userJson(u, "");
	}

	private Object subNewPassword(Req r) throws ApiError {
		User u = byPhone(r.get("user_name").trim());
		if (u == null) {
			throw new ApiError("该手机号未注册");
		}
		if (r.get("password").isEmpty()) {
			throw new ApiError("请输入密码");
		}
		// The owner, logged in, changes it; a reset proves the phone with the type-2 code sent to it.
		User caller = meOrNull(r);
		String code = codes.get("2:" + u.phone);
		if ((caller == null || caller.id != u.id) && (code == null || !code.equals(r.get("verificode").trim()))) {
			throw new ApiError("验证码错误");
		}
		codes.remove("2:" + u.phone);
		u.password = r.get("password");
		return Json.obj("msg", "密码已修改");
	}

	private Object getUserInfo(Req r) throws ApiError {
		return userJson(me(r), r.get("class_id"));
	}

	private Object subUserClassInfo(Req r) throws ApiError {
		User u = me(r);
		Clazz c = classes.get(toInt(r.get("class_id"), -1));
		Member m = c == null ? null : c.members.get(u.id);
		String phone = r.get("phone").trim();
		boolean other = false;
		for (String k : new String[] {"relative_name", "nick", "subject_name", "is_head", "relative_list"}) {
			other |= r.fields.containsKey(k);
		}
		if (m == null && other) {
			throw new ApiError("您不是该班级成员");
		}
		List<Map<String, Object>> relatives = null;
		if (r.fields.containsKey("relative_list")) {
			relatives = new ArrayList<>();
			for (Object o : (List<?>) Json.parse(r.get("relative_list"))) {
				@SuppressWarnings("unchecked")
				Map<String, Object> e = (Map<String, Object>) o;
				relatives.add(Json.obj("id", e.get("id"), "name", e.getOrDefault("name", ""),
						"phone", e.getOrDefault("phone", "")));
			}
		}
		if (!phone.isEmpty() && !phone.equals(u.phone)) {
			User owner = byPhone(phone);
			if (owner != null && owner.id != u.id) {
				throw new ApiError("该手机号已被其他账号使用");
			}
			// The new phone is proven by the type-3 code sent to it for this user.
			String code = codes.get("3:" + phone + ":" + u.id);
			if (code == null || !code.equals(r.get("verificode").trim())) {
				throw new ApiError("验证码错误");
			}
			codes.remove("3:" + phone + ":" + u.id);
			// The phone is the login name too.
			u.phone = phone;
		}
		if (m != null) {
			if (r.fields.containsKey("relative_name")) {
				m.relativeName = r.get("relative_name");
			}
			if (r.fields.containsKey("nick")) {
				m.nick = r.get("nick");
			}
			if (r.fields.containsKey("subject_name")) {
				m.subjectName = r.get("subject_name");
			}
			if (r.fields.containsKey("is_head")) {
				m.isHead = toInt(r.get("is_head"), 0) == 1 ? 1 : 0;
			}
			if (relatives != null) {
				m.relatives = relatives;
			}
		}
		return Json.obj("msg", "修改成功");
	}

	private Object subUserClassAvatar(Req r) throws ApiError {
		User u = me(r);
		Part p = r.files.get("avatar");
		if (p == null || p.data.length == 0) {
			throw new ApiError("请选择头像图片");
		}
		String url = store("/static/avatar/u" + u.id + "-" + nextId() + "." + ext(p.filename, "jpg"), p.data);
		u.avatar = url;
		Clazz c = classes.get(toInt(r.get("class_id"), -1));
		Member m = c == null ? null : c.members.get(u.id);
		if (m != null) {
			m.avatar = url;
		}
		return Json.obj("url", url);
	}

	// ---------------------------------------------------------------- schools and classes

	private static String area(Req r) {
		return r.get("province_id").trim() + "|" + r.get("city_id").trim() + "|" + r.get("county_id").trim()
				+ "|" + r.get("school_type").trim();
	}

	private Map<String, Object> schoolJson(School s, User viewer) {
		List<Object> list = new ArrayList<>();
		int current = viewer == null ? 0 : viewer.currentClass;
		for (Clazz c : classes.values()) {
			if (c.schoolId == s.id) {
				list.add(classJson(c, current));
			}
		}
		return Json.obj("id", String.valueOf(s.id), "name", s.name, "class_list", list);
	}

	private Object getSchool(Req r) {
		String area = area(r);
		User viewer = meOrNull(r);
		List<Object> list = new ArrayList<>();
		for (School s : schools.values()) {
			if (s.area.equals(area)) {
				list.add(schoolJson(s, viewer));
			}
		}
		return Json.obj("school_list", list);
	}

	private Object subSchool(Req r) throws ApiError {
		User u = me(r);
		String name = r.get("school_name").trim();
		if (name.isEmpty()) {
			throw new ApiError("请输入学校名称");
		}
		String area = area(r);
		for (School s : schools.values()) {
			if (s.area.equals(area) && s.name.equals(name)) {
				return schoolJson(s, u);
			}
		}
		School s = new School();
		s.id = nextId();
		s.name = name;
		s.area = area;
		schools.put(s.id, s);
		return schoolJson(s, u);
	}

	/** Makes u a member of c (if not already), with a system message telling why. */
	private Member join(Clazz c, User u, String identity, String why) {
		Member m = c.members.get(u.id);
		if (m != null) {
			return m;
		}
		m = new Member();
		m.userId = u.id;
		m.identity = identity;
		c.members.put(u.id, m);
		if (classes.get(u.currentClass) == null || !classes.get(u.currentClass).members.containsKey(u.id)) {
			u.currentClass = c.id;
		}
		if (why != null) {
			systemMessage(u.id, "加入班级", why);
		}
		return m;
	}

	private Object subCreatClass(Req r) throws ApiError {
		User u = me(r);
		School s = found(schools.get(toInt(r.get("school_id"), -1)), "学校不存在");
		String name = r.get("class_name").trim();
		if (name.isEmpty()) {
			throw new ApiError("请输入班级名称");
		}
		String identity = identity(r.get("identity_id"));
		Clazz c = new Clazz();
		c.id = nextId();
		c.name = name;
		c.schoolId = s.id;
		Board b = new Board();
		b.id = "0";
		b.classId = c.id;
		b.name = "班级公告";
		c.boards.put(b.id, b);
		classes.put(c.id, c);
		Member m = join(c, u, identity, null);
		m.isAdmin = 1;
		u.currentClass = c.id;
		return classJson(c, c.id);
	}

	private Object getClassById(Req r) throws ApiError {
		Clazz c = clazz(r.get("class_id"));
		User viewer = meOrNull(r);
		return classJson(c, viewer == null ? 0 : viewer.currentClass);
	}

	private Object subModifyClass(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		if (!manages(member(c, u))) {
			throw new ApiError("只有老师可以修改班级名称");
		}
		String name = r.get("class_name").trim();
		if (name.isEmpty()) {
			throw new ApiError("请输入班级名称");
		}
		c.name = name;
		return Json.obj("msg", "修改成功");
	}

	/** Removes a membership. */
	private void leave(Clazz c, int userId) {
		c.members.remove(userId);
		User u = users.get(userId);
		if (u.currentClass == c.id) {
			u.currentClass = 0;
		}
	}

	private Object subQuitClass(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		leave(c, u.id);
		return Json.obj("msg", "已退出班级");
	}

	private Object delClassContact(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		if (!manages(member(c, u))) {
			throw new ApiError("没有权限删除成员");
		}
		int target = toInt(r.get("delete_user_id"), -1);
		if (!c.members.containsKey(target)) {
			throw new ApiError("该用户不是班级成员");
		}
		leave(c, target);
		systemMessage(target, "移出班级", "您已被移出班级“" + c.name + "”。");
		return Json.obj("msg", "删除成功");
	}

	// ---------------------------------------------------------------- join requests

	private Object subApplyClass(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		String identity = identity(r.get("identity_id"));
		if (c.members.containsKey(u.id)) {
			throw new ApiError("您已经是该班级成员");
		}
		Apply a = null;
		for (Apply x : applies) {
			if (x.classId == c.id && x.userId == u.id && x.state == 0) {
				a = x;
			}
		}
		if (a == null) {
			a = new Apply();
			a.id = nextId();
			a.classId = c.id;
			a.userId = u.id;
			applies.add(a);
		}
		a.identity = identity;
		a.message = r.get("message");
		a.date = now();
		return classJson(c, u.currentClass);
	}

	private Object applyClassStatus(Req r) throws ApiError {
		User u = me(r);
		int classId = toInt(r.get("class_id"), 0);
		Apply latest = null;
		Apply latestHere = null;
		for (Apply a : applies) {
			if (a.userId == u.id) {
				latest = a;
				if (a.classId == classId) {
					latestHere = a;
				}
			}
		}
		Clazz asked = classes.get(classId);
		if (latestHere == null && asked != null && asked.members.containsKey(u.id)) {
			// A member without an application (invited, or the creator) counts as approved.
			return Json.obj("state", 1, "msg", "", "user", userJson(u, String.valueOf(classId)));
		}
		Apply a = latestHere != null ? latestHere : latest;
		if (a == null) {
			throw new ApiError("没有找到入班申请");
		}
		Clazz c = classes.get(a.classId);
		int state = a.state;
		if (state == 1 && (c == null || !c.members.containsKey(u.id))) {
			// approved once, but the membership is gone since
			state = 2;
		}
		return Json.obj("state", state, "msg", state == 2 ? a.reply : "",
				"user", userJson(u, state == 1 ? String.valueOf(a.classId) : ""));
	}

	private Object getAllApplyClass(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		if (!manages(member(c, u))) {
			throw new ApiError("没有权限查看申请");
		}
		List<Object> all = new ArrayList<>();
		for (int i = applies.size() - 1; i >= 0; i--) {
			Apply a = applies.get(i);
			if (a.classId != c.id) {
				continue;
			}
			User applicant = users.get(a.userId);
			all.add(Json.obj("id", String.valueOf(a.id), "user_id", String.valueOf(a.userId),
					"user_nick", applicant == null ? "" : applicant.nick, "identity_id", a.identity,
					"msg", a.message, "date", a.date, "state", a.state));
		}
		return Json.obj("apply_msg_list", page(all, r));
	}

	private Object dealClassStatus(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		if (!manages(member(c, u))) {
			throw new ApiError("没有权限处理申请");
		}
		// apply_id carries the applicant's user id (ApplyMsgBean.user_id).
		int applicantId = toInt(r.get("apply_id"), -1);
		int state = toInt(r.get("state"), 2);
		Apply a = null;
		for (Apply x : applies) {
			if (x.classId == c.id && x.state == 0 && x.userId == applicantId) {
				a = x;
			}
		}
		if (a == null) {
			throw new ApiError("该申请不存在或已处理");
		}
		a.state = state;
		String msg = r.get("msg");
		if (state == 1) {
			join(c, users.get(a.userId), a.identity, null);
			systemMessage(a.userId, "入班申请已通过", "您加入班级“" + c.name + "”的申请已通过。");
		} else {
			a.reply = msg;
			systemMessage(a.userId, "入班申请未通过", "您加入班级“" + c.name + "”的申请未通过"
					+ (msg.isEmpty() ? "。" : "：" + msg));
		}
		return Json.obj("msg", "处理成功");
	}

	// ---------------------------------------------------------------- contacts and invites

	private Object getClassContact(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		List<Object> list = new ArrayList<>();
		for (Member m : c.members.values()) {
			User x = users.get(m.userId);
			if (x == null) {
				continue;
			}
			String remark = "1".equals(m.identity) ? m.subjectName : m.relativeName;
			list.add(Json.obj("id", String.valueOf(x.id), "im_id", String.valueOf(x.id), "nick", nickOf(x, c),
					"remark", remark, "phone", x.phone, "avatar", avatarOf(x, c),
					// 1 teacher, 0 parent (2 is the client's own group row)
					"type", "1".equals(m.identity) ? 1 : 0, "relative_list", m.relatives));
		}
		return Json.obj("contact_list", list);
	}

	private String inviteMessage(Invite inv, Clazz c) {
		User from = users.get(inv.inviterId);
		return (from == null ? "" : nickOf(from, c)) + "邀请您加入了班级“" + c.name + "”（" + c.id + "）。";
	}

	private Object inviteUser(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		String identity = identity(r.get("identity_id"));
		int count = 0;
		for (String raw : r.get("phone").split(",")) {
			String phone = raw.trim();
			if (phone.isEmpty()) {
				continue;
			}
			count++;
			Invite inv = new Invite();
			inv.classId = c.id;
			inv.phone = phone;
			inv.identity = identity;
			inv.inviterId = u.id;
			User invited = byPhone(phone);
			if (invited != null) {
				// A registered user joins at once; others join when they register.
				join(c, invited, identity, inviteMessage(inv, c));
			} else {
				invites.add(inv);
			}
		}
		if (count == 0) {
			throw new ApiError("请输入手机号码");
		}
		return Json.obj("msg", "邀请已发送");
	}

	// ---------------------------------------------------------------- bulletins

	private Board board(Clazz c, String id) throws ApiError {
		return found(c.boards.get(id.trim()), "栏目不存在");
	}

	private List<Entry> entriesOf(Board b) {
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries.values()) {
			if (e.classId == b.classId && e.boardId.equals(b.id)) {
				list.add(e);
			}
		}
		return list;
	}

	private int unread(Board b, int userId) {
		int mark = b.readMark.getOrDefault(userId, 0);
		int n = 0;
		for (Entry e : entriesOf(b)) {
			if (e.id > mark && e.authorId != userId) {
				n++;
			}
		}
		return n;
	}

	private Object getBulletin(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		List<Object> list = new ArrayList<>();
		for (Board b : c.boards.values()) {
			list.add(Json.obj("id", b.id, "name", b.name, "unread", unread(b, u.id)));
		}
		return Json.obj("post_list", list);
	}

	private Object subClassBulletin(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		teacher(c, u);
		String id = r.get("post_id").trim();
		String name = r.get("post_name").trim();
		if (id.isEmpty()) {
			if (name.isEmpty()) {
				throw new ApiError("请输入栏目名称");
			}
			for (Board x : c.boards.values()) {
				if (x.name.equals(name)) {
					throw new ApiError("该栏目已存在");
				}
			}
			Board b = new Board();
			b.id = String.valueOf(nextId());
			b.classId = c.id;
			b.name = name;
			c.boards.put(b.id, b);
			return Json.obj("id", b.id, "name", b.name, "unread", 0);
		}
		Board b = board(c, id);
		if (b.id.equals("0")) {
			throw new ApiError("班级公告不能修改");
		}
		if (name.isEmpty()) {
			for (Entry e : entriesOf(b)) {
				entries.remove(e.id);
			}
			c.boards.remove(b.id);
			return Json.obj("msg", "删除成功");
		}
		b.name = name;
		return Json.obj("id", b.id, "name", b.name, "unread", unread(b, u.id));
	}

	private Map<String, Object> entryJson(Entry e, Board b) {
		return Json.obj("id", String.valueOf(e.id), "content", e.content, "date", e.date, "name", b.name);
	}

	private Object getOldBulletin(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		Board b = board(c, r.get("post_id"));
		List<Entry> all = entriesOf(b);
		Collections.reverse(all);
		// A board with no entries answers with an error: the client shows its "none" text.
		if (all.isEmpty()) {
			throw new ApiError("没有找到历史公告");
		}
		b.readMark.put(u.id, Math.max(b.readMark.getOrDefault(u.id, 0), all.get(0).id));
		List<Object> list = new ArrayList<>();
		for (Entry e : page(all, r)) {
			list.add(entryJson(e, b));
		}
		return Json.obj("post_list", list);
	}

	/** type 1 adds an entry to board post_id, type 2 edits entry post_id, type 0 deletes it. */
	private Object modifyBulletin(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		teacher(c, u);
		String content = r.get("post_content");
		String postId = r.get("post_id").trim();
		String type = r.get("type").trim();
		// Blank (whitespace) content is kept, as the client drops such entries when it lists them.
		if (!type.equals("0") && content.isEmpty()) {
			throw new ApiError("请输入公告内容");
		}
		if (type.equals("1")) {
			Entry e = new Entry();
			e.id = nextId();
			e.classId = c.id;
			e.boardId = board(c, postId).id;
			e.content = content;
			e.date = now();
			e.authorId = u.id;
			entries.put(e.id, e);
			return Json.obj("msg", "发布成功");
		}
		Entry e = entries.get(toInt(postId, -1));
		if (e == null || e.classId != c.id) {
			throw new ApiError("公告不存在");
		}
		if (type.equals("0")) {
			entries.remove(e.id);
			return Json.obj("msg", "删除成功");
		}
		e.content = content;
		e.date = now();
		return Json.obj("msg", "修改成功");
	}

	private Object getNewBulletin(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		Board b = board(c, r.get("post_id"));
		List<Entry> all = entriesOf(b);
		if (all.isEmpty()) {
			throw new ApiError("暂无公告");
		}
		Entry e = all.get(all.size() - 1);
		b.readMark.put(u.id, Math.max(b.readMark.getOrDefault(u.id, 0), e.id));
		return Json.obj("post", entryJson(e, b));
	}

	private Object getStatusNum(Req r) throws ApiError {
		User u = me(r);
		Clazz c = classes.get(toInt(r.get("class_id"), -1));
		Member m = c == null ? null : c.members.get(u.id);
		int postNum = 0;
		int applyNum = 0;
		if (m != null) {
			for (Board b : c.boards.values()) {
				postNum += unread(b, u.id);
			}
			if (manages(m)) {
				for (Apply a : applies) {
					if (a.classId == c.id && a.state == 0) {
						applyNum++;
					}
				}
			}
		}
		return Json.obj("post_num", postNum, "apply_msg_num", applyNum);
	}

	// ---------------------------------------------------------------- albums, photos, comments

	private Map<String, Object> albumJson(Album a) {
		int num = 0;
		String cover = "";
		for (Photo p : photos.values()) {
			if (p.albumId == a.id) {
				num++;
				cover = p.url;
			}
		}
		return Json.obj("id", String.valueOf(a.id), "name", a.name, "num", num, "cover", cover);
	}

	private Object getClassAlbum(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		List<Object> all = new ArrayList<>();
		for (Album a : albums.values()) {
			if (a.classId == c.id) {
				all.add(0, albumJson(a));
			}
		}
		if (all.isEmpty()) {
			// a class without albums is an error answer: the album list shows its "none found" line
			throw new ApiError("还没有相册");
		}
		return Json.obj("album_list", page(all, r));
	}

	private Album album(String id) throws ApiError {
		return found(albums.get(toInt(id, -1)), "相册不存在");
	}

	private Object subAlbum(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		teacher(c, u);
		String id = r.get("album_id").trim();
		String name = r.get("album_name").trim();
		if (id.isEmpty()) {
			if (name.isEmpty()) {
				throw new ApiError("请输入相册名称");
			}
			Album a = new Album();
			a.id = nextId();
			a.classId = c.id;
			a.name = name;
			albums.put(a.id, a);
			return albumJson(a);
		}
		Album a = album(id);
		if (a.classId != c.id) {
			throw new ApiError("相册不存在");
		}
		if (name.isEmpty()) {
			for (Photo p : new ArrayList<>(photos.values())) {
				if (p.albumId == a.id) {
					dropPhoto(p);
				}
			}
			albums.remove(a.id);
			return Json.obj("msg", "删除成功");
		}
		a.name = name;
		return albumJson(a);
	}

	private Map<String, Object> photoJson(Photo p) {
		int count = 0;
		for (Comment cm : comments.values()) {
			if (cm.photoId == p.id) {
				count++;
			}
		}
		return Json.obj("id", String.valueOf(p.id), "url", p.url, "comment_count", count, "date", p.date,
				"author", author(p.authorId, classes.get(p.classId)));
	}

	private Object getPhoto(Req r) throws ApiError {
		User u = me(r);
		Album a = album(r.get("album_id"));
		member(classes.get(a.classId), u);
		List<Object> all = new ArrayList<>();
		for (Photo p : photos.values()) {
			if (p.albumId == a.id) {
				all.add(photoJson(p));
			}
		}
		return Json.obj("photo_list", page(all, r));
	}

	/**
	 * The image scaled so its longer side is edge, written in format; null when it is no larger
	 * than that or cannot be read or written.
	 */
	private static byte[] thumbnail(byte[] data, String format, int edge) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null || Math.max(img.getWidth(), img.getHeight()) <= edge) {
				return null;
			}
			double scale = (double) edge / Math.max(img.getWidth(), img.getHeight());
			int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			return ImageIO.write(out, format, bytes) ? bytes.toByteArray() : null;
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	private Object subUpPhoto(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		Album a = album(r.get("album_id"));
		if (a.classId != c.id) {
			throw new ApiError("相册不存在");
		}
		Part part = r.files.get("photo");
		if (part == null || part.data.length == 0) {
			throw new ApiError("请选择照片");
		}
		Photo p = new Photo();
		p.id = nextId();
		p.albumId = a.id;
		p.classId = c.id;
		p.authorId = u.id;
		p.date = now();
		// The thumbnail URL is the original's with "300_" before the file name; the client gets
		// the original back by removing "300_", so no other part of the URL may hold it.
		String ext = ext(part.filename, "jpg");
		String name = "p" + p.id + "." + ext;
		p.origPath = "/static/photo/" + name;
		p.thumbPath = "/static/photo/300_" + name;
		store(p.origPath, part.data);
		byte[] thumb = thumbnail(part.data, ext, 300);
		p.url = store(p.thumbPath, thumb == null ? part.data : thumb);
		photos.put(p.id, p);
		return photoJson(p);
	}

	/** Deletes the photo, its files and its comments. */
	private void dropPhoto(Photo p) {
		photos.remove(p.id);
		files.remove(p.origPath);
		files.remove(p.thumbPath);
		comments.values().removeIf(cm -> cm.photoId == p.id);
	}

	private Object delBatchPhoto(Req r) throws ApiError {
		User u = me(r);
		Album a = album(r.get("album_id"));
		Clazz c = classes.get(a.classId);
		Member m = member(c, u);
		List<Photo> gone = new ArrayList<>();
		for (Object o : (List<?>) Json.parse(r.get("photo_list"))) {
			Photo p = photos.get(toInt(String.valueOf(o), -1));
			if (p == null || p.albumId != a.id) {
				continue;
			}
			if (!manages(m) && p.authorId != u.id) {
				throw new ApiError("只能删除自己上传的照片");
			}
			gone.add(p);
		}
		for (Photo p : gone) {
			dropPhoto(p);
		}
		return Json.obj("msg", "删除成功");
	}

	private Map<String, Object> commentJson(Comment cm, Clazz c) {
		return Json.obj("id", String.valueOf(cm.id), "content", cm.content, "date", cm.date,
				"author", author(cm.authorId, c));
	}

	private Photo photo(String id) throws ApiError {
		return found(photos.get(toInt(id, -1)), "照片不存在");
	}

	private Object getPhotoComment(Req r) throws ApiError {
		User u = me(r);
		Photo p = photo(r.get("photo_id"));
		Clazz c = classes.get(p.classId);
		member(c, u);
		List<Object> all = new ArrayList<>();
		for (Comment cm : comments.values()) {
			if (cm.photoId == p.id) {
				all.add(0, commentJson(cm, c));
			}
		}
		return Json.obj("comment_list", page(all, r));
	}

	private Object subComment(Req r) throws ApiError {
		User u = me(r);
		Photo p = photo(r.get("photo_id"));
		Clazz c = classes.get(p.classId);
		Member m = member(c, u);
		String content = r.get("content");
		if (content.isEmpty()) {
			// delete comment_id
			Comment cm = comments.get(toInt(r.get("comment_id"), -1));
			if (cm == null || cm.photoId != p.id) {
				throw new ApiError("评论不存在");
			}
			if (cm.authorId != u.id && !"1".equals(m.identity)) {
				throw new ApiError("只能删除自己的评论");
			}
			comments.remove(cm.id);
			return Json.obj("msg", "删除成功");
		}
		Comment cm = new Comment();
		cm.id = nextId();
		cm.photoId = p.id;
		cm.authorId = u.id;
		cm.content = content;
		cm.date = now();
		// a reply (comment_id set) is a comment like any other: its content names whom it answers
		comments.put(cm.id, cm);
		return commentJson(cm, c);
	}

	// ---------------------------------------------------------------- shared files

	private Map<String, Object> shareJson(ShareFile f) {
		User up = users.get(f.uploaderId);
		return Json.obj("id", String.valueOf(f.id), "url", f.url, "name", f.name, "size", f.size, "date", f.date,
				"user_name", up == null ? "" : nickOf(up, classes.get(f.classId)));
	}

	private Object subFiles(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		member(c, u);
		List<Object> all = new ArrayList<>();
		for (ShareFile f : shareFiles.values()) {
			if (f.classId == c.id) {
				all.add(shareJson(f));
			}
		}
		// A class with no files answers the first page with an error: the client shows its "none" text.
		if (all.isEmpty() && toInt(r.get("offset"), 0) <= 0) {
			throw new ApiError("没有找到共享文件");
		}
		return Json.obj("share_file_list", page(all, r));
	}

	private Object upFiles(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		teacher(c, u);
		Part part = r.files.get("file");
		if (part == null) {
			throw new ApiError("请选择文件");
		}
		ShareFile f = new ShareFile();
		f.id = nextId();
		f.classId = c.id;
		f.uploaderId = u.id;
		f.name = part.filename.isEmpty() ? "file" + f.id : part.filename;
		f.size = part.data.length;
		f.date = now();
		f.path = "/static/share/" + f.id + "/" + safeName(f.name, "file" + f.id);
		f.url = store(f.path, part.data);
		shareFiles.put(f.id, f);
		return Json.obj("share_file", shareJson(f));
	}

	private Object delFiles(Req r) throws ApiError {
		User u = me(r);
		Clazz c = clazz(r.get("class_id"));
		Member m = member(c, u);
		ShareFile f = shareFiles.get(toInt(r.get("share_file_id"), -1));
		if (f == null || f.classId != c.id) {
			throw new ApiError("文件不存在");
		}
		if (f.uploaderId != u.id && !manages(m)) {
			throw new ApiError("只能删除自己上传的文件");
		}
		shareFiles.remove(f.id);
		files.remove(f.path);
		return Json.obj("msg", "删除成功");
	}

	// ---------------------------------------------------------------- app

	/** Compares version digits ("123" for 1.2.3) left-aligned; negative when a is older than b. */
	private static int compareVersions(String a, String b) {
		StringBuilder x = new StringBuilder(a.replace(".", ""));
		StringBuilder y = new StringBuilder(b.replace(".", ""));
		while (x.length() < y.length()) {
			x.append('0');
		}
		while (y.length() < x.length()) {
			y.append('0');
		}
		return x.toString().compareTo(y.toString());
	}

	private Object subVersions(Req r) {
		if (apkUrl == null || compareVersions(r.get("ver"), apkVer) >= 0) {
			return Json.obj("new_ver", "0", "msg", "已是最新版本", "url", "");
		}
		return Json.obj("new_ver", apkVer, "msg", "发现新版本" + apkVer + "，是否立即升级？", "url", apkUrl);
	}

	private Object subFeedback(Req r) throws ApiError {
		String msg = r.get("msg").trim();
		if (msg.isEmpty()) {
			throw new ApiError("请输入反馈内容");
		}
		User u = meOrNull(r);
		feedbacks.add(Json.obj("user_id", u == null ? 0 : u.id, "msg", msg, "contact", r.get("contact")));
		return Json.obj("msg", "感谢您的反馈");
	}

	private Object subSystem(Req r) throws ApiError {
		User u = me(r);
		List<SysMsg> all = new ArrayList<>();
		for (int i = sysMsgs.size() - 1; i >= 0; i--) {
			if (sysMsgs.get(i).userId == u.id) {
				all.add(sysMsgs.get(i));
			}
		}
		List<Object> list = new ArrayList<>();
		for (SysMsg m : page(all, r)) {
			list.add(Json.obj("id", String.valueOf(m.id), "title", m.title, "content", m.content, "date", m.date,
					"unread", m.unread ? 1 : 0));
			// reported once as unread, read from then on
			m.unread = false;
		}
		return Json.obj("system_msg_list", list);
	}
}
