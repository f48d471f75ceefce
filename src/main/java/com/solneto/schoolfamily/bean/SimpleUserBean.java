/*
 * Plain holder for a user's id, avatar and nick, with no parsing override of its own.
 */
package com.solneto.schoolfamily.bean;

public class SimpleUserBean extends Bean{

	private static final long serialVersionUID = 6610899135634060447L;
	public String user_id;
	public String avatar;
	public String nick;
}
