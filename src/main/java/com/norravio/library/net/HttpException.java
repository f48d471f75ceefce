/*
 * Checked exception carrying an HTTP status code, which is also its message: 404 gives "404".
 */
package com.norravio.library.net;

public class HttpException extends Exception {

	private static final long serialVersionUID = -4130367639103179707L;

	private int mStatusCode;

	public HttpException(int code) {
		super(String.valueOf(code));

		mStatusCode = code;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

}
