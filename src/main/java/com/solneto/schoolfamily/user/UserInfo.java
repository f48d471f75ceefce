/*
 * Holds the signed-in user's profile as public fields of a lazily created singleton. The
 * constructor loads each field from SharePersistent, and save writes each one back under its own
 * key in Keys. logout removes every key and resets the fields. saveCurrent copies a
 * CurrentUserBean from the server, saves it, and then updates the chat nickname through
 * EMChatManager. Flags are stored as strings, and "1" means true.
 */
package com.solneto.schoolfamily.user;

import android.content.Context;

import com.easemob.chat.EMChatManager;
import com.solneto.schoolfamily.bean.ClassBean;
import com.solneto.schoolfamily.bean.CurrentUserBean;
import com.norravio.library.util.SharePersistent;
import com.norravio.library.util.Tools;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = -2157665543254119884L;
	private Context context;
	/**
	 * Public, so it can be replaced directly; getInstance creates a new one only while it is null.
	 */
	public static UserInfo instance;	
	public String im_id;
	public String userid;
	public String phone;
	public String password;
	public String nick;
	public String avatar;
	public String identity_id;
	public String class_id;
	public String class_name;
	public String school_name;
	public String im_group;
	public String is_admin;
	public String is_head;
	public String relative_name;
	/**
	 * The constructor overwrites this default with the stored value.
	 */
	public String apply_state = "0";
	public int post_num;
	public int apply_msg_num;
	
	/**
	 * Preference names for each field; renaming one loses access to the value stored under the old
	 * name.
	 */
	private static class Keys {
		public static final String IM_ID = "im_id";
		public static final String USER_ID = "user_id";
		public static final String USER_MOBILE = "user_mobile";
		public static final String USER_PASSWORD = "user_password";
		public static final String USER_NICK = "user_nick";
		public static final String USER_PHOTO = "user_photo";
		public static final String USER_IDENTITY_ID = "user_identity_id";
		public static final String USER_CLASS_ID = "user_class_id";
		public static final String USER_CLASS_NAME = "user_class_name";
		public static final String USER_SCHOOL_NAME = "user_school_name";
		public static final String USER_IM_GROUP = "user_im_group";
		public static final String USER_APPLY_STATE = "user_apply_state";
		public static final String USER_IS_ADMIN = "user_is_admin";
		public static final String USER_IS_HEAD = "user_is_head";
		public static final String USER_RELATIVE_NAME = "user_relative_name";
		public static final String POST_NUM = "post_num";
		public static final String APPLY_MSG_NUM = "apply_msg_num";
	}
	
	/**
	 * Rebuilds the profile from preferences, with the counters read as ints.
	 */
	protected UserInfo(Context context) {
		this.context = context;
		im_id = SharePersistent.getInstance(context).getPerference(
				Keys.IM_ID);
		userid = SharePersistent.getInstance(context).getPerference(
				Keys.USER_ID);
		phone = SharePersistent.getInstance(context).getPerference(
				Keys.USER_MOBILE);
		password = SharePersistent.getInstance(context).getPerference(
				Keys.USER_PASSWORD);
		nick = SharePersistent.getInstance(context).getPerference(
				Keys.USER_NICK);
		avatar = SharePersistent.getInstance(context).getPerference(
				Keys.USER_PHOTO);
		identity_id =SharePersistent.getInstance(context).getPerference(
				Keys.USER_IDENTITY_ID);
		class_id = SharePersistent.getInstance(context).getPerference(
				Keys.USER_CLASS_ID);
		class_name = SharePersistent.getInstance(context).getPerference(
				Keys.USER_CLASS_NAME);
		school_name = SharePersistent.getInstance(context).getPerference(
				Keys.USER_SCHOOL_NAME);
		im_group =SharePersistent.getInstance(context).getPerference(
				Keys.USER_IM_GROUP);
		apply_state = SharePersistent.getInstance(context).getPerference(
				Keys.USER_APPLY_STATE);
		is_admin= SharePersistent.getInstance(context).getPerference(
				Keys.USER_IS_ADMIN);
		is_head = SharePersistent.getInstance(context).getPerference(
				Keys.USER_IS_HEAD);	
		relative_name = SharePersistent.getInstance(context).getPerference(
				Keys.USER_RELATIVE_NAME);			
		post_num = SharePersistent.getInstance(context).getPerferenceInt(
				Keys.POST_NUM);
		apply_msg_num = SharePersistent.getInstance(context).getPerferenceInt(
				Keys.APPLY_MSG_NUM);
	}

	/**
	 * The context from the first call is kept for every later save and delete.
	 */
	public static UserInfo getInstance(Context context) {
		if (instance == null) {
			instance = new UserInfo(context);
		}
		return instance;
	}

	public boolean isAdmin() {
			return is_admin != null && is_admin.equals("1");
	}
	public boolean isHead() {
		return is_head != null && is_head.equals("1");
	}
	public boolean isApplySuccess()
	{
		// apply_state "1" means accepted and "2" means rejected; any other value, including null,
		// counts as neither.
		return apply_state != null && apply_state.equals("1");
	}
	
	public boolean isApplyFailed()
	{
		return apply_state != null && apply_state.equals("2");
	}
	
	/**
	 * Identity id 1 is the first entry in SchoolManager's identity table.
	 */
	public boolean isTeacher() {
		return (Tools.isEmptyString(identity_id) == false) && identity_id.equals("1");
	}
	
	public boolean accountCorrect()
	{
		// Only checks that both values are non-empty, not that they are valid.
		return Tools.isEmptyString(phone) == false
				&& Tools.isEmptyString(password) == false;		
	}
	
	public boolean isInClass()
	{
		// An empty value and "0" both mean no class.
		return Tools.isEmptyString(class_id) == false && class_id.equals("0") == false;
	}

	public boolean hasLogin() {
		// An empty value and "0" both mean not logged in.
		return  Tools.isEmptyString(userid)==false && userid.equals("0") == false;
	}

	/**
	 * Writes every field, including those that are currently null, so storage mirrors the object.
	 */
	public void save() {
		SharePersistent.getInstance(context).savePerference(
				Keys.IM_ID, im_id);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_ID, userid);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_MOBILE, phone);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_PASSWORD, password);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_NICK, nick);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_PHOTO, avatar);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_IDENTITY_ID, identity_id);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_CLASS_ID, class_id);		
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_CLASS_NAME, class_name);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_SCHOOL_NAME, school_name);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_IM_GROUP, im_group);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_APPLY_STATE, apply_state);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_IS_ADMIN, is_admin);
		SharePersistent.getInstance(context).savePerference(
				Keys.USER_IS_HEAD, is_head);
		SharePersistent.getInstance(context).savePerference(
					Keys.USER_RELATIVE_NAME, relative_name);
		SharePersistent.getInstance(context).savePerferenceInt(
				Keys.POST_NUM, post_num);
		SharePersistent.getInstance(context).savePerferenceInt(
				Keys.APPLY_MSG_NUM, apply_msg_num);
	}

	/**
	 * Removes every key and then resets the fields, so the same instance stays in use but matches
	 * the emptied storage.
	 */
	private void delete() {
		SharePersistent.getInstance(context).deletePerference(
				Keys.IM_ID);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_ID);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_MOBILE);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_PASSWORD);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_NICK);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_PHOTO);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_IDENTITY_ID);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_CLASS_ID);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_CLASS_NAME);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_SCHOOL_NAME);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_IM_GROUP);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_APPLY_STATE);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_IS_ADMIN);
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_IS_HEAD);	
		SharePersistent.getInstance(context).deletePerference(
				Keys.USER_RELATIVE_NAME);
		SharePersistent.getInstance(context).deletePerference(
				Keys.POST_NUM);
		SharePersistent.getInstance(context).deletePerference(
				Keys.APPLY_MSG_NUM);
		im_id = null;
		userid = null;
		phone = null;
		password = null;
		nick = null;
		avatar = null;
		identity_id = null;
		class_id = null;
		class_name =null;
		school_name = null;
		im_group = null;
		apply_state = null;
		is_admin = null;
		is_head = null;
		relative_name = null;
		post_num = 0;
		apply_msg_num = 0;
	}

	public void logout() {
		delete();
	}
	
	public void saveCurrent(CurrentUserBean current)
	{
		// The phone is kept when the server sends none; every other field below is overwritten
		// even if the new value is null.
		if(Tools.isEmptyString(current.phone) == false)
			phone = current.phone;
		nick = current.nick;
		avatar = current.avatar;
		identity_id = current.identity_id;
		class_id = current.class_id;
		class_name = current.class_name;
		relative_name = current.relative_name;
		// String.valueOf turns a numeric 1 into "1", which is what isAdmin and isHead test for.
		is_admin = String.valueOf(current.is_admin);
		is_head = String.valueOf(current.is_head);
		im_group = current.getIMGroup();
		// school_name comes from the class whose id equals class_id; if none matches, the previous
		// school_name stays.
		for(int i = 0; i< current.class_list.size(); i++)
		{
			ClassBean classBean = current.class_list.get(i);
			if(classBean.id.equals(current.class_id))
			{
				school_name = classBean.school_name;
				break;
			}
		}
		// Saving first means a failure in the chat call below cannot lose the profile; that
		// failure is caught and printed.
		save();
		
		try {
			EMChatManager.getInstance().updateCurrentUserNick(
					current.nick);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
