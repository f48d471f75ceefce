/*
 * Holds a version-check reply, reading msg, new_ver and url from inside result when present or
 * from the top object otherwise.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class CheckVersionBean extends Bean {

	private static final long serialVersionUID = 8857109911279577600L;

	public String msg;
	public String new_ver;
	public String url;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		ReflectionFactory.fillProperty(result, this);
	}
}
