/*
 * Holds one contact and the relatives listed with it; parsing fills the plain fields, then builds
 * relative_list entry by entry. header and lastMessageTime are set through their accessors rather
 * than by any explicit step in onParseJson.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactBean extends Bean {
    
	private static final long serialVersionUID = -803074375752106100L;
	
	public String id;
	public String remark;
	public String nick;
	public String phone;
	public String avatar;
	public int type;
	public ArrayList<RelativeBean> relative_list = new ArrayList<RelativeBean>();
	
	public String im_id;
	private String header;
	private long lastMessageTime = 0;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		try {
			ReflectionFactory.fillProperty(result, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result.has("relative_list")) {
			JSONArray relativeArray = result.getJSONArray("relative_list");
			for (int i=0; i<relativeArray.length(); i++) {
				// Each entry is built by ReflectionFactory.create; relatives are appended, so
				// parsing twice into one bean repeats them.
				RelativeBean relativeBean = (RelativeBean) ReflectionFactory.create(relativeArray.getJSONObject(i), RelativeBean.class);
				this.relative_list.add(relativeBean);
			}
		}
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public long getLastMessageTime() {
		return lastMessageTime;
	}

	public void setLastMessageTime(long lastMessageTime) {
		this.lastMessageTime = lastMessageTime;
	}
}
