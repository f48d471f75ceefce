/*
 * Holds one post, unwrapping result and post when present, and offers a placeholder post with id 0
 * and a fixed title.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class PostBean extends Bean {
    
	private static final long serialVersionUID = 6610899135634060447L;
	
	public String id;
	public String name;
	public String content;
	public long date;
	public int unread;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("post")) result = result.getJSONObject("post");

		ReflectionFactory.fillProperty(result, this);
	}
	
	public static PostBean getDefault()
	{
		PostBean post = new PostBean();
		post.id = "0";
		post.name = "班级公告";
		return post;
	}
	
	public boolean isDefault()
	{
		// Either test alone marks the default, so a real post with that title counts too; a null
		// id throws.
		return id.equals("0") || name.equals("班级公告");
	}
}
