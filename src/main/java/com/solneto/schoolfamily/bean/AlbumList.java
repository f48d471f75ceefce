/*
 * Collects the albums listed under album_list, reading the array from inside result when the reply
 * carries that wrapper.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumList extends Bean {

	private static final long serialVersionUID = -1180905441573646558L;
	
	public ArrayList<AlbumBean> album_list = new ArrayList<AlbumBean>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("album_list")) {
			JSONArray array = result.getJSONArray("album_list");
			for (int i=0; i<array.length(); i++) {
				// Each element is built by ReflectionFactory.create rather than
				// AlbumBean.onParseJson; a missing album_list key leaves the list empty instead of
				// failing.
				AlbumBean bean = (AlbumBean) ReflectionFactory.create(array.getJSONObject(i), AlbumBean.class);
				this.album_list.add(bean);
			}
		}
	}
}
