/*
 * Parses a user reply through optional "result" and "user" layers and fills fields reflectively.
 * It then builds the nested "current" object by calling CurrentUserBean.onParseJson directly; with
 * no "current" key, current stays null.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class UserBean extends Bean{

	private static final long serialVersionUID = 7147500101734234987L;

	public String id;
	public String im_id;
	public String name;
	public int is_admin;
	public CurrentUserBean current;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if(result.has("result")){
			result = result.getJSONObject("result");
		}
		if(result.has("user")){
			result = result.getJSONObject("user");
		}
		ReflectionFactory.fillProperty(result, this);
		
		if(result.has("current")){
			current = new CurrentUserBean();
			current.onParseJson(result.getJSONObject("current"));
		}
	}

}
