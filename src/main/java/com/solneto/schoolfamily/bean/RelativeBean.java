/*
 * Builds relative records through two factories that differ only in the source of name and phone:
 * the current user's stored values or fixed fallbacks.
 */
package com.solneto.schoolfamily.bean;

import com.solneto.schoolfamily.App;
import com.solneto.schoolfamily.user.UserInfo;
import com.norravio.library.util.Tools;

public class RelativeBean extends Bean{

	private static final long serialVersionUID = 6610899135634060447L;
	public int id;
	public String name;
	public String phone;
	
	public static RelativeBean getDefault(){
		RelativeBean bean = new RelativeBean();
		bean.id = 1;
		// A null or empty stored relative name falls back to a fixed default label; the phone is
		// always copied from the user info as it stands, even when empty.
		if(Tools.isEmptyString(UserInfo.getInstance(App.app).relative_name)){
			bean.name = "爸爸";
		}else{
			bean.name = UserInfo.getInstance(App.app).relative_name;
		}
		bean.phone = UserInfo.getInstance(App.app).phone;
		return bean;
	}
	
	public static RelativeBean getEmpty(){
		RelativeBean bean = new RelativeBean();
		bean.id = 1;
		bean.name = "爸爸";
		bean.phone = "";
		return bean;
	}
}
