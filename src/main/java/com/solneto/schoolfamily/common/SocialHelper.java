/*
 * Returns a fixed Chinese sentence recommending the app to someone.
 */
package com.solneto.schoolfamily.common;

public class SocialHelper {


	public static String buildMessageSentence() {
		StringBuilder sb = new StringBuilder();
		sb.append("这个应用很贴心，我觉得很适合你，推荐哦");
		return sb.toString();

	}
}
