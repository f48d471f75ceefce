/*
 * Shared names and numbers used across the app: string keys, integer request and action codes,
 * page sizes, and broadcast action strings. A writer and a reader of the same value refer to one
 * constant, so they cannot drift apart by a typo. SystemSetting uses several of these strings as
 * preference names. It stores flags there as "1" or "0" and treats an empty stored value as unset.
 * The integer groups use separate ranges, 1001 to 1009 and 10001 to 10004, so codes from the two
 * groups never coincide.
 */
package com.solneto.schoolfamily.common;

public class Keys {

	/**
	 * SystemSetting.isFirst reads this key: an empty value means the first run, after which it
	 * stores "1" so every later call sees a value.
	 */
	public static final String IS_FIRST = "is_first";
	public static final String CLASS_BEAN = "class_bean";
	public static final String CONTACT_BEAN = "contact_bean";
	public static final String WEB_VIEW_URL = "web_view_url";
	public static final String WEB_VIEW_TITLE = "web_view_title";
	public static final String WEB_VIEW_SIGN = "web_view_sign";
	/**
	 * Holds "1" or "0"; the SystemSetting constructor writes "0" when nothing is stored yet, so
	 * the key always has a value after the first access.
	 */
	public static final String HAS_NEW_VERSION = "has_new_version";
	/**
	 * Read through SystemSetting.getUpdateMsg, which turns an empty stored value into "" for
	 * callers.
	 */
	public static final String NEW_VERSION_UPDATE_MSG = "new_version_update_msg";

	public static final String LOGIN_MODEL_KEY = "login_model_key";
	public static final String LOGIN_AUID = "login_auid";

	public static final String ADD_NEW_KEY = "add_new_key";
	public static final String SHOW_DISCLAIMER = "show_disclaimer";
	public static final String CHANGED_USER_PHOTO = "changed_user_photo"; // 用户更换头像
	public static final String SELECTED_PIC_FOLDER_HISTORY = "selected_pic_folder_history"; // 你选择图片的历史文件夹
	public static final String SELECTED_IMAGES = "selected_images"; // 你选择的图片
	public static final String SELECTED_FILES = "selected_files"; // 你选择的文件
	public final static String COMMENT = "comment";
	public final static String FROM = "from";
	public final static String STATE = "state";
	public final static String ID = "id";
	public final static String TITLE = "title";
	public final static String POSITION = "position";
	public final static String TEXT_SIZE = "text_size";
	public final static String DOWNLOAD_PICTURE = "download_picture";
	public static final String COMMENT_COUNT = "comment_count"; // 评论数量
	public static final String MESSAGE_BEANS = "message_beans"; // 消息列表
	public static final String POST_BEAN = "post_bean";
	public static final String APPLY_MSG_BEAN = "apply_msg_bean";
	public static final String IDENTITY = "identity";
	public static final String CLASS = "class";
	public static final String INDEX = "index";
	public static final String TYPE = "type";
	public static final String TYPE_ID = "type_id";
	public static final String MESSAGE_NO_READ_TYPE = "not_read_message_type"; // 未读消息类型
	public static final String RELATIVE_BEAN = "relative_bean"; // 亲属
	public static final String PUSH_OBJECT = "push_object"; // 推送的信息
	/**
	 * 推送控制
	 */
	public static final String SETTING_BIND_FOLLOW = "setting_bind_follow"; // 新关注动态提醒
	public static final String SETTING_BIND_LIKE = "setting_bind_like"; // 新点赞动态提醒
	public static final String SETTING_BIND_COMMENT = "setting_bind_comment"; // 新评论动态提醒
	public static final String SETTING_BIND_COLLECT = "setting_bind_collect"; // 新收藏动态提醒
	public static final String SETTING_BIND_NOTICE_SHOW = "setting_bind_notice_show"; // 通知条显示提醒
	public static final String SETTING_REQUEST_APP = "setting_request_app"; // 是否请求安装应用

	// 相片
	public static final String PHOTO_BEAN = "photo_bean";
	public static final String ALBUM_BEAN = "album_bean";

	/**
	 * 缓存key
	 */
	public static final String CACHE_KEY_TAGS_COUNT = "cache_key_tags_count"; // 标签数量

	/**
	 * Photo lists page at 50 items, while PAGE_SIZE below gives 20 for the other lists.
	 */
	public static final int PAGE_SIZE_PHOTO = 50;

	public static final int PAGE_SIZE = 20;
	/**
	 * These four request codes are distinct from each other and from the CODE_ACTION_* values, so
	 * one result handler can compare against both groups without a collision.
	 */
	public static final int REQUEST_CODE_TAKE_PICTURE = 10001;
	public static final int REQUEST_CODE_OPEN_ALBUM = 10002;
	public static final int REQUEST_CODE_OPEN_ALBUM_KITKAT = 10003;
	public static final int REQUEST_CODE_SCAN_BAR_CODE = 10004;
	public static final String CLIP_PHOTO_OUT_PATH = "clip_photo_out_path";
	public static final String CLIP_PHOTO_IN_PATH = "clip_photo_in_path";// 相片的原始路径
	/**
	 * Read back through SystemSetting.getLoginPhone, which gives "" when nothing is stored.
	 */
	public static final String LOGIN_PHONE = "login_phone";
	/**************************************** For Action ***************************************/
	public static final int CODE_ACTION_ADD = 1001;
	public static final int CODE_ACTION_SET_PWD = 1002;
	public static final int CODE_ACTION_REGIST = 1003;
	public static final int CODE_ACTION_AREA = 1004;
	public static final int CODE_ACTION_APPLY = 1005;
	public static final int CODE_ACTION_EDIT_PHONE = 1006;
	public static final int CODE_ACTION_EDIT_RELATIVE = 1007;
	public static final int CODE_ACTION_EDIT = 1008;
	public static final int CODE_ACTION_FILE_SELECT = 1009;

	// 用户Loop推送，是否退出登录
	public static final String LOOP_PUSH_EXIT = "loop_push_exit";

	/**
	 * SystemSetting treats an unset value or "1" as show and any other stored value, such as "0",
	 * as hide.
	 */
	public static final String SHOW_POST_MSG = "show_post_msg";

	/******************************************** Area Index ***********************************************/
	public static final String INDEX_P = "index_province"; // 省份index
	public static final String INDEX_C = "index_city"; // 城市index
	public static final String INDEX_A = "index_area"; // 地区index
	public static final String INDEX_S = "index_school"; // 学校index

	/*****************************************
	 * For Intent
	 ***********************************/
	public static final String ACTION_UPDATE_INFO = "com.solneto.schoolfamily.UPDATE_INFO";
	public static final String ACTION_TASK_UPLOAD_SUCCESS = "com.solneto.schoolfamily.UPLOAD_SUCCESS";
	public static final String ACTION_TASK_UPLOAD_FAILED = "com.solneto.schoolfamily.UPLOAD_FAILED";
	// 用户登陆广播
	public static final String ACTION_USER_LOG_IN = "com.solneto.schoolfamily.Intent.USER_LOG_IN";
	// 用户退出广播
	public static final String ACTION_USER_LOG_OUT = "com.solneto.schoolfamily.Intent.USER_LOG_OUT";
	//新消息广播
	public static final String ACTION_NEW_MESSAGE = "com.solneto.schoolfamily.Intent.ACTION_NEW_MESSAGE_NOTIFICATION";
	//新消息内容
	public static final String NEW_MESSAGE_CONTENT = "new_message_content";

}
