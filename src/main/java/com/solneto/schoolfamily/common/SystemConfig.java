/*
 * Fixed paths, size limits, counts and URL prefixes shared by the app.
 */
package com.solneto.schoolfamily.common;

import android.os.Environment;

public class SystemConfig {

	/**
	 * Computed once, when the class loads, from the external storage root.
	 */
	public static final String SAVE_PATH = Environment.getExternalStorageDirectory()
			+ "/schoolfamily"; // 保存路径
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes; the 500 MB total below is 524,288,000 bytes, computed in
	 * int arithmetic, which still fits before widening to long.
	 */
	public static final long SHARE_FILE_SIZE = 3 * 1024 * 1024; // 分享文件大小
	public static final long SHARE_TOTAL_SPACE = 500 * 1024 * 1024; // 分享总空间大小
	public static final int CONTACT_MAX_COUNT = 10; // 通讯录联系人最大个数
	
	/**
	 * A class id is appended after "class_id=" to form the full link.
	 */
	public static final String class_url = "http://api.campus.example/w/s?class_id=";//班级二维码链接
	public static final String regist_url = "http://api.campus.example/w?class_id=";//注册二维码链接
	public static final String code_class_url = "schoolfamily://class_id/";//班级二维码扫描内容
	
	public static final String web_url = "http://www.campus.example";//官网
	
	public static final int UPLOAD_PHOTO_MAX_COUNT = 8;
}
