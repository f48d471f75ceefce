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

/**
 * Static config shared by every request. The URL arguments below are evaluated before getHeader,
 * which may call setConfig, so HOST must already be set by an earlier setConfig call.
 */
public class LibWebAPI {
	public static int CLIENT_ID = 0;

	public static String HOST = "";

	public static String CHANNEL = "";
	public static String VER = "";

	public static String versionName = "";
	public static String MODULE = "";
	public static String SDK = "";
	public static String imei = "";

	protected static Param headerParm = null;

	/**
	 * A missing package or meta-data bundle becomes a NullPointerException with this message. A
	 * missing HOST key gives null and a missing CLIENT_ID gives 0, neither of which throws.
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
		// Dots are removed, so "1.2.3" becomes "123".
		VER = versionName.replace(".", "");

		MODULE = Build.MODEL;
		// Joins the SDK level and release, for example "19,4.4.2".
		SDK = Build.VERSION.SDK + "," + Build.VERSION.RELEASE;

		// If the device ID cannot be read, the error is logged and imei keeps its previous value,
		// which starts as "".
		try {
			imei = DeviceUtil.getInstance(context).getTelephonyManager().getDeviceId();
		} catch (Exception e) {
			FLog.w(e);
		}

		// The header is rebuilt on every call. CHANNEL is sent with whatever value the static
		// holds.
		headerParm = new Param();
		headerParm.append("client", CLIENT_ID + "")
				.append("version", VER)
				.append("device", MODULE)
				.append("sdk", SDK)
				.append("imei", imei)
				.append("channel", CHANNEL);
	}

	/**
	 * Returns null until setConfig has run.
	 */
	public static Param getHeaderParam() {
		return headerParm;
	}

	/**
	 * Configures on first use only. Later calls return the same Param.
	 */
	public static Param getHeader(Context mActivity) {
		if (headerParm == null) {
			setConfig(mActivity);
		}
		return headerParm;
	}

	protected static Param getPostParam(Context mActivity) {
		// A new Param is built per call, so one request's appends never appear in another request.
		// Every request carries user_id and client.
		return new Param().append("user_id", UserInfo.getInstance(mActivity).userid).append("client", CLIENT_ID + "");
	}

	public static NetProtocol getLogin(final Context mActivity, final String mobile, final String password) {
		return new LibProtocol(mActivity,
				HOST + "/user/subLogin",
				getPostParam(mActivity).append("user_name", mobile).append("password", password),
				getHeader(mActivity),
				true,
				0);
	}

	public static NetProtocol getUserRegist(final Context mActivity, final String mobile, final String password, final String nick, final String verificode) {
		return new LibProtocol(mActivity,
				HOST + "/user/subRegist",
				getPostParam(mActivity).append("user_name", mobile).append("password", password).append("nick", nick).append("verificode", verificode),
				getHeader(mActivity),
				true,
				0);
	}

	public static NetProtocol getVerifyCode(final Context mActivity, final String mobile, final int type) {
		return new LibProtocol(mActivity,
				HOST + "/user/getVerifiCode",
				getPostParam(mActivity).append("user_name", mobile).append("type", type + ""),
				getHeader(mActivity),
				true,
				0);
	}

	public static NetProtocol setNewPWD(final Context mActivity, final String mobile, final String password, final String verificode) {
		return new LibProtocol(mActivity,
				HOST + "/user/subNewPassword",
				getPostParam(mActivity).append("user_name", mobile).append("password", password).append("verificode", verificode),
				getHeader(mActivity),
				true,
				0);
	}

	public static NetProtocol getUserInfo(final Context mActivity, final String class_id) {
		// This is the only request here that uses cache level 2. All the others use 0.
		return new LibProtocol(mActivity,
				HOST + "/user/getUserInfo",
				getPostParam(mActivity).append("class_id", class_id),
				getHeader(mActivity),
				true,
				2);
	}

	public static NetProtocol editUserAvatar(final Context mActivity, final String class_id, final String bitmapPath) {
		FLog.e("bitmapPath : " + bitmapPath);

		List<FormFile> forms = new ArrayList<FormFile>();
		// With a null or empty path, or if building the ImageItem throws an Exception or Error,
		// the upload is still sent, but with no file part.
		if (bitmapPath != null && bitmapPath.length() > 0)
			try {
				FormFile ff = new ImageItem(bitmapPath, "avatar");
				forms.add(ff);
			} catch (Exception e) {
				FLog.w(e);
			} catch (Error er) {
				FLog.w(er);
			}
		NetProtocol up = new LibUploadProtocol(mActivity,
				HOST + "/classes/subUserClassAvatar",
				getPostParam(mActivity).append("class_id", class_id),
				getHeader(mActivity),
				forms,
				true,
				0);
		return up;
	}

	public static NetProtocol getCommitFeedBack(final Context mActivity, final String msg, final String contact) {
		return new LibProtocol(mActivity,
				HOST + "/app/subFeedback",
				getPostParam(mActivity).append("msg", msg).append("contact", contact),
				getHeader(mActivity),
				true,
				0);
	}

	public static NetProtocol getCheckUpdate(final Context mActivity,final String active) {
		return new LibProtocol(mActivity,
				HOST + "/app/subVersions",
				getPostParam(mActivity).append("ver",VER).append("active",active),
				getHeader(mActivity),
				true,
				0);
	}
}
