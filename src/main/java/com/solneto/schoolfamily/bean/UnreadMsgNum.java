/*
 * Holds the two unread counts, post_num and apply_msg_num, filled reflectively from the reply
 * after an optional "result" object is unwrapped.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class UnreadMsgNum extends Bean{

	private static final long serialVersionUID = 7458395604296759224L;
	public int post_num;
	public int apply_msg_num;

	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		if(object.has("result")){
			object = object.getJSONObject("result");
		}
		
		ReflectionFactory.fillProperty(object, this);
	}

}
