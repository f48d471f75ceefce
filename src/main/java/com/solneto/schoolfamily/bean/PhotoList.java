/*
 * Collects photos under photo_list, unwrapping result first; an absent key leaves the list empty.
 */
package com.solneto.schoolfamily.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoList extends Bean {
    
	private static final long serialVersionUID = -1840397489626197311L;
	public ArrayList<PhotoBean> photo_list = new ArrayList<PhotoBean>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("photo_list")) {
			JSONArray array = result.getJSONArray("photo_list");
			for (int i=0; i<array.length(); i++) {
				PhotoBean bean = new PhotoBean();
				// Calling onParseJson directly skips the errcode check and accepts bare or
				// photo-wrapped entries; one bad entry stops the loop.
				bean.onParseJson(array.getJSONObject(i));
				this.photo_list.add(bean);
			}
		}
	}
}
