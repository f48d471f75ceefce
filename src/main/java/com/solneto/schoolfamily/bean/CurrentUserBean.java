/*
 * Holds the current user's profile with its relatives and classes; parsing fills the plain fields
 * and then both lists, which isTeacher and getIMGroup read.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentUserBean extends Bean {
    
	private static final long serialVersionUID = 6610899135634060447L;
	
	public String identity_id; // 身份 1老师
	public String class_id;
	public String phone;
	public String nick;
	public String avatar;
	public String relative_name;
	public String subject_name;
	public int is_head;
	public String class_name;
	public int is_admin;
	public ArrayList<RelativeBean> relative_list = new ArrayList<RelativeBean>();
	public ArrayList<ClassBean> class_list = new ArrayList<ClassBean>();
	
	public boolean isTeacher()
	{
		// Throws NullPointerException while identity_id is unset; any value other than the string
		// 1 gives false.
		return identity_id.equals("1");
	}
	
	public String getIMGroup()
	{
		String im = "";
		
		// Returns the im_group of the first class in list order with is_current 1, or an empty
		// string if none; for is_current 0, 1, 1 it is the second class's.
		for (int i=0; i<class_list.size(); i++) {
			ClassBean bean = class_list.get(i);
			if (bean.is_current == 1) {
				im = bean.im_group;
				break;
			}
		}
		
		return im;
	}
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");

		ReflectionFactory.fillProperty(result, this);
		// Lists are appended to, so parsing into the same bean twice repeats entries.
		if (result.has("relative_list")) {
			JSONArray relativeArray = result.getJSONArray("relative_list");
			for (int i=0; i<relativeArray.length(); i++) {
				RelativeBean relativeBean = (RelativeBean) ReflectionFactory.create(relativeArray.getJSONObject(i), RelativeBean.class);
				this.relative_list.add(relativeBean);
			}
		}
		if (result.has("class_list")) {
			JSONArray classArray = result.getJSONArray("class_list");
			for (int i=0; i<classArray.length(); i++) {
				ClassBean classBean = (ClassBean) ReflectionFactory.create(classArray.getJSONObject(i), ClassBean.class);
				this.class_list.add(classBean);
			}
		}
	}
}
