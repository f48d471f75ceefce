/*
 * Reads the reply's top-level "result" as a string; a missing key is logged and leaves result null
 * instead of propagating the exception.
 */
package com.solneto.schoolfamily.bean;

import org.json.JSONObject;

public class SimpleBean extends Bean{

	private static final long serialVersionUID = 1025676576844521124L;
	public String result;

	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		try{
			result = object.getString("result");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
