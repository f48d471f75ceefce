package com.norravio.library.webapi;

/**
 * 服务端逻辑报错
 */
public class WebAPIException extends Exception {

	private static final long serialVersionUID = 1019501787818607297L;

	/**
	 * The message text from the server becomes the exception message.
	 */
	public WebAPIException(String message) {
		super(message);
	}

}
