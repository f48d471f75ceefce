/*
 * Collects the application messages under apply_msg_list, unwrapping result first when present; an
 * absent key leaves the list empty rather than failing.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyMsgList extends Bean {
	
	private static final long serialVersionUID = -9070400346568827396L;
	
	public ArrayList<ApplyMsgBean> apply_msg_list = new ArrayList<ApplyMsgBean>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("apply_msg_list")) {
			JSONArray array = result.getJSONArray("apply_msg_list");
			for (int i=0; i<array.length(); i++) {
				// Each element is built by ReflectionFactory.create from the bare array entry,
				// which holds no errcode of its own.
				ApplyMsgBean bean = (ApplyMsgBean) ReflectionFactory.create(array.getJSONObject(i), ApplyMsgBean.class);
				apply_msg_list.add(bean);
			}
		}
	}
}
