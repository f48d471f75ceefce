/*
 * Holds the photo url from an edit reply; a missing url makes getString throw, which Bean turns
 * into its parse-failure error.
 */
package com.solneto.schoolfamily.bean;

import org.json.JSONObject;

public class EditUserPhoto extends Bean {
    
	private static final long serialVersionUID = -2338810228537245349L;
	
	public String url;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		this.url = result.getString("url");
	}
}
