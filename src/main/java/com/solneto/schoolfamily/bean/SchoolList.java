/*
 * Turns a "school_list" array into SchoolBean instances by calling each one's onParseJson
 * directly, so every element gets SchoolBean's own unwrapping and class_list parsing.
 */
package com.solneto.schoolfamily.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolList extends Bean {

	private static final long serialVersionUID = 8650415516483120496L;
	public ArrayList<SchoolBean> school_list = new ArrayList<>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if(result.has("result")){
			result = result.getJSONObject("result");
		}
		if(result.has("school_list")){
			JSONArray array = result.getJSONArray("school_list");
			for(int i=0; i<array.length(); i++){
				// A fresh bean per element keeps each school's class_list separate.
				SchoolBean bean = new SchoolBean();
				bean.onParseJson(array.getJSONObject(i));
				school_list.add(bean);
			}
		}
	}

}
