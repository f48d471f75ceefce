/*
 * Holds one album parsed from JSON; a full reply, a reply with an album wrapper or a bare album
 * object all reach the same fields.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class AlbumBean extends Bean {
    
	private static final long serialVersionUID = -8998026721307267663L;
	
	public String id;
	public String name;
	public int num;
	
	public String cover;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("album")) result = result.getJSONObject("album");
		ReflectionFactory.fillProperty(result, this);
	}
}
