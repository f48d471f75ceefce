/*
 * Builds a tree of areas: each node fills its own fields, then parses every entry of its data
 * array into a child node the same way.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreaBean extends Bean {

	private static final long serialVersionUID = -2934458734417647387L;
	
	public AreaBean(JSONObject json) throws Exception {
		// Field initializers run before this body, so data is already an empty list even though it
		// is declared below.
		onParseJson(json);
	}
	
	public ArrayList<AreaBean> data = new ArrayList<AreaBean>();
	public String id;
	public String pid;
	public String name;

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		ReflectionFactory.fillProperty(result, this);
		if (result.has("data")) {
			JSONArray dataArray = result.getJSONArray("data");
			for (int i=0; i<dataArray.length(); i++) {
				this.data.add(new AreaBean(dataArray.getJSONObject(i)));
			}
		}
	}
}
