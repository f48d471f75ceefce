/*
 * Holds one shared file's metadata, filled reflectively after optionally unwrapping "result" and
 * then "share_file", so wrapped and bare objects parse the same way.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class ShareFileBean extends Bean {

	private static final long serialVersionUID = -675551354808134463L;
	public String id;
	public String url;
	public String name; 
	public long size; 
	public long date; 
	public String user_name; 
	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		if (object.has("result")) {
			object = object.getJSONObject("result");
		}
		if(object.has("share_file")){
			object = object.getJSONObject("share_file");
		}
		ReflectionFactory.fillProperty(object, this);
	}


}
