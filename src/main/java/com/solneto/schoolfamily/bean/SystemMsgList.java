/*
 * Parses system messages: it unwraps an optional "result" object, then maps each "system_msg_list"
 * element to the nested SystemMsgBean through ReflectionFactory.create and appends it in array
 * order. A missing array leaves the list empty instead of throwing.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMsgList extends Bean{

	private static final long serialVersionUID = -2625393684558358744L;
	public ArrayList<SystemMsgBean> system_msg_list = new ArrayList<>();

	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		if(object.has("result")){
			object = object.getJSONObject("result");
		}
		if(object.has("system_msg_list")){
			JSONArray array = object.getJSONArray("system_msg_list");
			for(int i=0; i<array.length(); i++){
				SystemMsgBean bean = (SystemMsgBean)ReflectionFactory.create(array.getJSONObject(i), SystemMsgBean.class);
				system_msg_list.add(bean);
			}
		}
	}

	/**
	 * Entry type filled field by field from each array element; unlike the outer list it declares
	 * no onParseJson of its own.
	 */
	public static class SystemMsgBean extends Bean{
		
		private static final long serialVersionUID = -8152930690636947854L;
		public String id;
		public String title;
		public String content;
		public long date;
		public int unread;
	}
}
