/*
 * Extracts result.user_id; unlike its siblings the "result" wrapper is required, so a bare object
 * makes getJSONObject throw a JSONException.
 */
package com.solneto.schoolfamily.bean;

import org.json.JSONObject;

public class UserIdBean extends Bean{

	private static final long serialVersionUID = -8048140547541520096L;
	public String user_id;

	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		user_id = result.getJSONObject("result").getString("user_id");
	}

}
