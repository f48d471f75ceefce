/*
 * Holds one class, unwrapping result and then class when present, so a full reply, a wrapped class
 * or a bare list entry all parse.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class ClassBean extends Bean {
    
	private static final long serialVersionUID = 408655153386054046L;
	public String id;
	public String name;
	public String school_name;
	public String im_group;
	/**
	 * CurrentUserBean treats the value 1 as marking the current class.
	 */
	public int is_current;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("class")) result = result.getJSONObject("class");
		ReflectionFactory.fillProperty(result, this);
	}
}
