/*
 * Holds one comment, unwrapping result and comment when present, then builds the nested author as
 * a separate SimpleUserBean.
 */
package com.solneto.schoolfamily.bean;

import com.norravio.library.util.ReflectionFactory;

import org.json.JSONObject;

public class CommentBean extends Bean {
    
	private static final long serialVersionUID = 6610899135634060447L;
	public String id;
	public SimpleUserBean author;
	public String content;
	public long date;
	
	@Override
	protected void onParseJson(JSONObject result) throws Exception {
		if (result.has("result")) result = result.getJSONObject("result");
		if (result.has("comment")) result = result.getJSONObject("comment");
		ReflectionFactory.fillProperty(result, this);
		// Without an author key, author stays null rather than empty.
		if (result.has("author")) this.author = (SimpleUserBean) ReflectionFactory.create(result.getJSONObject("author"), SimpleUserBean.class);
	}
}
