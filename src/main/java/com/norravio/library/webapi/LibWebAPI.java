/*
 * Builds ready-made request objects for the login, registration, verification code, password
 * reset, user info, avatar upload, feedback and update-check endpoints. setConfig fills the static
 * settings: HOST and CLIENT_ID from the manifest meta-data, plus the app version and device
 * details, and from these it builds the shared header Param. getHeader runs setConfig lazily when
 * no header exists yet. Arguments are evaluated left to right, so each factory reads HOST and
 * CLIENT_ID before getHeader is called. setConfig therefore has to run before the first factory
 * call. Each factory joins HOST with an endpoint path and sends the common user_id/client
 * parameters plus its own.
 */
package com.norravio.library.webapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.net.FormFile;
import com.norravio.library.net.ImageItem;
import com.norravio.library.net.NetProtocol;
import com.norravio.library.net.Param;
import com.norravio.library.util.Common;
import com.norravio.library.util.DeviceUtil;
import com.norravio.library.util.FLog;

import java.util.ArrayList;
import java.util.List;

public class LibWebAPI {
	public static int CLIENT_ID = 0;

	public static String HOST = "";

	public static String CHANNEL = "";
	public static String VER = "";

	public static String versionName = "";
	public static String MODULE = "";
	public static String SDK = "";
	public static String imei = "";

	protected static Param headerParam = null;

	/**
	 * If the package is not found, or the meta-data Bundle is null, a NullPointerException with a
	 * message naming the required keys is thrown. A missing CLIENT_ID leaves getInt at its default
	 * of 0.
	 */
	public static void setConfig(Context context) throws NullPointerException {

			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;

				HOST = bundle.getString("HOST");


				CLIENT_ID = bundle.getInt("CLIENT_ID");

			} catch (PackageManager.NameNotFoundException e) {
				throw new NullPointerException("Manifast need key: HOST and CLIENT_ID");
			} catch (NullPointerException e) {
				throw new NullPointerException("Manifast need key: HOST and CLIENT_ID");
			}

		versionName = Common.getAppVersionName(context);
		// The dots are stripped from the version name, so "1.2.3" becomes "123".
		VER = versionName.replace(".", "");

		MODULE = Build.MODEL;
		// Joins the SDK string and the release name, for example "19,4.4.2".
		SDK = Build.VERSION.SDK + "," + Build.VERSION.RELEASE;

		try {
			// A failure here is only logged, and imei keeps its earlier value, which starts as "".
			imei = DeviceUtil.getInstance(context).getTelephonyManager().getDeviceId();
		} catch (Exception e) {
			FLog.w(e);
		}

		// A new header Param replaces the old one on every call. CHANNEL is not assigned anywhere
		// in this class.
		headerParam = new Param();
		headerParam.append("client", CLIENT_ID + "")
				.append("version", VER)
				.append("device", MODULE)
				.append("sdk", SDK)
				.append("imei", imei)
				.append("channel", CHANNEL);
	}

	/**
	 * Returns null until setConfig has run, because unlike getHeader it never triggers
	 * configuration.
	 */
	public static Param getHeaderParam() {
		return headerParam;
	}

	public static Param getHeader(Context context) {
		if (headerParam == null) {
			setConfig(context);
		}
		return headerParam;
	}

	protected static Param getPostParam(Context context) {
		// The user id is read from UserInfo on every call, so each request carries whichever user
		// is current when it is built.
		return new Param().append("user_id", UserInfo.getInstance(context).userid).append("client", CLIENT_ID + "");
	}

	public static NetProtocol getLogin(final Context context, final String mobile, final String password) {
		return new LibProtocol(context,
				HOST + "/user/subLogin",
				getPostParam(context).append("user_name", mobile).append("password", password),
				getHeader(context),
				true,
				NetProtocol.CACHE_LEVEL_NONE);
	}

	public static NetProtocol getUserRegist(final Context context, final String mobile, final String password, final String nick, final String verificode) {
		return new LibProtocol(context,
				HOST + "/user/subRegist",
				getPostParam(context).append("user_name", mobile).append("password", password).append("nick", nick).append("verificode", verificode),
				getHeader(context),
				true,
				NetProtocol.CACHE_LEVEL_NONE);
	}

	public static NetProtocol getVerifyCode(final Context context, final String mobile, final int type) {
		return new LibProtocol(context,
				HOST + "/user/getVerifiCode",
				getPostParam(context).append("user_name", mobile).append("type", type + ""),
				getHeader(context),
				true,
				NetProtocol.CACHE_LEVEL_NONE);
	}

	public static NetProtocol setNewPWD(final Context context, final String mobile, final String password, final String verificode) {
		return new LibProtocol(context,
				HOST + "/user/subNewPassword",
				getPostParam(context).append("user_name", mobile).append("password", password).append("verificode", verificode),
				getHeader(context),
				true,
				NetProtocol.CACHE_LEVEL_NONE);
	}

	public static NetProtocol getUserInfo(final Context context, final String class_id) {
		// This is the only request here that uses CACHE_LEVEL_DISK. All the others use CACHE_LEVEL_NONE.
		return new LibProtocol(context,
				HOST + "/user/getUserInfo",
				getPostParam(context).append("class_id", class_id),
				getHeader(context),
				true,
				NetProtocol.CACHE_LEVEL_DISK);
	}

	public static NetProtocol editUserAvatar(final Context context, final String class_id, final String bitmapPath) {
		FLog.e("bitmapPath : " + bitmapPath);

		// If the path is empty or ImageItem fails with an Exception or an Error, the problem is
		// only logged. The list stays empty and the upload is still sent with just the text
		// parameters.
		List<FormFile> forms = new ArrayList<FormFile>();
		if (bitmapPath != null && bitmapPath.length() > 0)
			try {
				FormFile ff = new ImageItem(bitmapPath, "avatar");
				forms.add(ff);
			} catch (Exception e) {
				FLog.w(e);
			} catch (Error er) {
				FLog.w(er);
			}
		return new LibUploadProtocol(context,
				HOST + "/classes/subUserClassAvatar",
				getPostParam(context).append("class_id", class_id),
				getHeader(context),
				forms,
				true,
				NetProtocol.CACHE_LEVEL_NONE);
	}

	public static NetProtocol getCommitFeedBack(final Context context, final String msg, final String contact) {
		return new LibProtocol(context,
				HOST + "/app/subFeedback",
				getPostParam(context).append("msg", msg).append("contact", contact),
				getHeader(context),
				true,
				NetProtocol.CACHE_LEVEL_NONE);
	}

	public static NetProtocol getCheckUpdate(final Context context,final String active) {
		// Sends VER, the version name without dots, alongside the caller's active value.
		return new LibProtocol(context,
				HOST + "/app/subVersions",
				getPostParam(context).append("ver",VER).append("active",active),
				getHeader(context),
				true,
				NetProtocol.CACHE_LEVEL_NONE);
	}
}
