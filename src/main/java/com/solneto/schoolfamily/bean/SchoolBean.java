/*
 * Parses a school object, unwrapping optional "result" and then "school" layers before filling
 * fields reflectively, then builds each nested ClassBean from "class_list"; getDefault supplies a
 * placeholder school with id "0".
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolBean extends Bean{

	private static final long serialVersionUID = 408655153386054046L;
	public String id;
	public String name;
	public ArrayList<ClassBean> class_list = new ArrayList<>();
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if(result.has("result")){
			result = result.getJSONObject("result");
		}
		
		// Because unwrapping happens in this order, {"result":{"school":{...}}}, {"school":{...}}
		// and a bare school object all reach the same fields.
		if(result.has("school")){
			result = result.getJSONObject("school");
		}
		ReflectionFactory.fillProperty(result, this);
		
		// class_list is appended to, not replaced, so parsing twice into one instance keeps the
		// earlier entries too.
		if(result.has("class_list")){
			JSONArray array = result.getJSONArray("class_list");
			for(int i=0; i<array.length(); i++){
				ClassBean classBean = (ClassBean)ReflectionFactory.create(array.getJSONObject(i), ClassBean.class);
				class_list.add(classBean);
			}
		}
	}
	
	public static SchoolBean getDefault(){
		SchoolBean bean = new SchoolBean();
		bean.id = "0";
		bean.name = "其他";
		return bean;
	}
}
