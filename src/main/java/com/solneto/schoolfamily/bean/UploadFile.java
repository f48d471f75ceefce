/*
 * Parses an upload reply: fields are filled reflectively from the optionally unwrapped "result",
 * then the nested "share_file" object is built into a ShareFileBean; without that key share_file
 * stays null.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class UploadFile extends Bean{

	private static final long serialVersionUID = -5929848726204290421L;

	public ShareFileBean share_file;
	
	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		if(object.has("result")){
			object = object.getJSONObject("result");
		}
		ReflectionFactory.fillProperty(object, this);
		if(object.has("share_file")){
			share_file = (ShareFileBean) ReflectionFactory.create(object.getJSONObject("share_file"), ShareFileBean.class);
		}
	}

}
