/*
 * An Http subclass that adds nothing and serves as the connector for uploads.
 */
package com.norravio.library.net;

public class UploadHttp extends Http{
	public UploadHttp(Callback callback) {
		super(callback);
	}
}
