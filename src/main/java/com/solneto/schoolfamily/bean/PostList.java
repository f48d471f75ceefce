/*
 * Parses a server reply into a list of posts: it unwraps an optional "result" object, then builds
 * each element of "post_list" into a PostBean with ReflectionFactory.create and appends it.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostList extends Bean{

	private static final long serialVersionUID = 7764971518878054098L;
	public ArrayList<PostBean> post_list = new ArrayList<>();

	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		// Replies may or may not wrap their payload in "result", so both shapes are accepted; a
		// reply without "post_list" leaves the list empty.
		if(result.has("result")){
			result = result.getJSONObject("result");
		}
		if(result.has("post_list")){
			JSONArray array = result.getJSONArray("post_list");
			for(int i=0; i<array.length(); i++){
				PostBean bean = (PostBean)ReflectionFactory.create(array.getJSONObject(i), PostBean.class);
				post_list.add(bean);
			}
		}
	}

}
