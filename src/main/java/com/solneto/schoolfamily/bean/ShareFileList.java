/*
 * Parses a shared-file listing: after optional "result" unwrapping, reflective filling runs on the
 * list object itself, then each "share_file_list" element is built into a ShareFileBean with
 * ReflectionFactory.create.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFileList extends Bean {
	private static final long serialVersionUID = -3158832487066860875L;

	public ArrayList<ShareFileBean> share_file_list = new ArrayList<ShareFileBean>();

	@Override
	protected void onParseJson(JSONObject object) throws Exception {
		if (object.has("result")) {
			object = object.getJSONObject("result");
		}
		ReflectionFactory.fillProperty(object, this);
		// A reply without "share_file_list" leaves the list empty rather than failing; items are
		// appended in array order.
		if(object.has("share_file_list")){
			JSONArray shareFileArray = object.getJSONArray("share_file_list");
			for(int i = 0; i < shareFileArray.length(); i++){
				ShareFileBean bean = (ShareFileBean)ReflectionFactory.create(shareFileArray.getJSONObject(i), ShareFileBean.class);
				share_file_list.add(bean);
			}
		}
	}
	
}
