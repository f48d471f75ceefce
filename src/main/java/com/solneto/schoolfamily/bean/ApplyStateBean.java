/*
 * Holds an application's msg and state from the reply, then parses the nested user object on its
 * own.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class ApplyStateBean extends Bean {

	private static final long serialVersionUID = 996512343141376284L;
	
	public UserBean user;

	public String msg;
	public int state;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		ReflectionFactory.fillProperty(result, this);
		if (result.has("user")) {
			this.user = new UserBean();
			// A failure inside the user object is swallowed, leaving user non-null and the rest of
			// the bean intact.
			try { user.onParseJson(result.getJSONObject("user")); } catch (Exception e) {}
		}
	}
}
