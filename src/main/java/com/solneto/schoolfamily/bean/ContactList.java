/*
 * Collects contacts under contact_list, unwrapping result first; an absent key leaves the list
 * empty.
 */
package com.solneto.schoolfamily.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactList extends Bean {
    
	private static final long serialVersionUID = 6925429399792529549L;
	public ArrayList<ContactBean> contact_list = new ArrayList<ContactBean>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("contact_list")) {
			JSONArray contactArray = result.getJSONArray("contact_list");
			for (int i=0; i<contactArray.length(); i++) {
				ContactBean contactBean = new ContactBean();
				// Each entry goes through ContactBean.onParseJson directly, so its relative_list
				// is built too and a failure in its plain fields only prints a trace.
				contactBean.onParseJson(contactArray.getJSONObject(i));
				this.contact_list.add(contactBean);
			}
		}
	}
}
