/*
 * Keeps one lazily created instance that wraps SharePersistent storage for app flags. These cover
 * first launch, new-version availability, the update message, the login phone and the post-message
 * switch. Flags are stored as "1" or "0" strings, and each getter maps an empty stored value to a
 * default. The new-version flag is loaded once into memory by the constructor and written through
 * by its setter. The other values are read from storage on every call.
 */
package com.solneto.schoolfamily.common;

import android.content.Context;

import com.norravio.library.util.SharePersistent;
import com.norravio.library.util.Tools;

public class SystemSetting {

	/**
	 * Created on the first getInstance call and reused afterwards; it keeps the Context passed at
	 * that first call.
	 */
	private static SystemSetting instance;
	private Context context;
	private boolean hasNewVersion = false;

	private SystemSetting(Context context) {
		this.context = context;
		String perf = SharePersistent.getInstance(this.context).getPerference(Keys.HAS_NEW_VERSION);
		// A missing flag is seeded with "0", so later reads and hasNewVersion agree on false.
		if (Tools.isEmptyString(perf)) {
			SharePersistent.getInstance(this.context).savePerference(Keys.HAS_NEW_VERSION, "0");
			hasNewVersion = false;
		}
		else {
			hasNewVersion = perf.equals("1");
		}

	}

	public static SystemSetting getInstance(Context context) {
		if (instance == null) {
			// Later calls ignore their context argument and return the existing instance.
			instance = new SystemSetting(context);
		} 
		return instance;
	}
	
	public boolean isFirst(){
		String perf = SharePersistent.getInstance(context).getPerference(Keys.IS_FIRST);
		// Storing "1" here makes the first call return true and every later call return false.
		if(Tools.isEmptyString(perf)){
			SharePersistent.getInstance(context).savePerference(Keys.IS_FIRST, "1");
			return true;
		}
		
		return false;
	}
	
	
	public void setHasNewVersion(boolean newVer){
		hasNewVersion = newVer;
		// Memory and storage are updated together, so a fresh instance reading storage gets the
		// same value.
		SharePersistent.getInstance(context).savePerference(Keys.HAS_NEW_VERSION, hasNewVersion?"1":"0");
	}
	
	public boolean hasNewVersion(){
		return hasNewVersion;
	}
	
	public String getUpdateMsg(){
		String msg = SharePersistent.getInstance(context).getPerference(Keys.NEW_VERSION_UPDATE_MSG);
		// An unset message comes back as "" rather than the raw stored value.
		if (Tools.isEmptyString(msg)) {
			msg="";
		} 
		return msg;
	}
	
	public void setUpdateMsg(String msg) {
		SharePersistent.getInstance(context).savePerference(Keys.NEW_VERSION_UPDATE_MSG, msg);
	}

	public String getLoginPhone() {
		String perference = SharePersistent.getInstance(context).getPerference(Keys.LOGIN_PHONE);
		if (Tools.isEmptyString(perference)) {
			perference = "";
		} 
		return perference;
	}

	public void setLoginPhone(String phone) {
		SharePersistent.getInstance(context).savePerference(Keys.LOGIN_PHONE, phone);
	}
	
	public boolean getShowPostMsg() {
		String perference = SharePersistent.getInstance(context).getPerference(Keys.SHOW_POST_MSG);
		// Unset counts as show, so the message is visible until setShowPostMsg(false) stores "0".
		if (Tools.isEmptyString(perference) || perference.equals("1")) {
			return true;
		}
		return false;
	}

	public void setShowPostMsg(boolean show) {
		SharePersistent.getInstance(context).savePerference(Keys.SHOW_POST_MSG, show?"1":"0");
	}


}
