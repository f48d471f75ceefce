/*
 * Fills verificode reflectively, unwrapping an optional "result" object first so wrapped and bare
 * replies parse alike.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class VerificodeBean extends Bean{

	private static final long serialVersionUID = -302601124659836151L;
	
	public String verificode;

	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		if(object.has("result")){
			object = object.getJSONObject("result");
		}
		
		ReflectionFactory.fillProperty(object, this);
	}

}
