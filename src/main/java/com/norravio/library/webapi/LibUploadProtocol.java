/*
 * Sends a multipart/form-data upload that carries the request's parameters followed by its files.
 * Each parameter becomes its own form-data part between boundary lines. Each FormFile is then
 * streamed from disk as a file part, and a closing boundary ends the body. The cache key hashes
 * the URL and the filtered parameters together with a timestamp taken when the object is created.
 * An IOException during writing is reported and the request is cancelled.
 */
package com.norravio.library.webapi;

import android.content.Context;

import com.norravio.library.net.FormFile;
import com.norravio.library.net.Param;
import com.norravio.library.net.UploadPicProtocol;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class LibUploadProtocol extends UploadPicProtocol {
	/**
	 * Set once per instance. It goes into the cache key, so two uploads with identical parameters
	 * made at different milliseconds get different keys.
	 */
	private long timeStamp = System.currentTimeMillis();

	public LibUploadProtocol(Context context, String url, Param param, Param header, List<FormFile> files, boolean forceUpdate, int cacheLevel) {
		super(context, url, param, header, files, forceUpdate, cacheLevel);
	}

	@Override
	protected void onCallbackStart() {
		super.onCallbackStart();
	}

	@Override
	protected void onCallbackConnect() {
		super.onCallbackConnect();
	}

	@Override
	protected String getCallbackRequestMethod() {
		return "POST";
	}

	@Override
	public String getCacheKey() {
		Param params = new Param();
		params.append(getParam());
		params.remove("sign_ran");
		params.remove("code");
		// Added after the removals, so the timestamp is always part of the hashed string.
		params.append("timeStamp", timeStamp + "");

		return Tools.MD5encode(getUrl() + params.toAscString());
	}


	@Override
	protected void onCallbackWrite(OutputStream outputStream) {
		try {

			Param param = getParam();
			List<NameValuePair> paramValues = param.toList();
			// Each part is written as the boundary line, the Content-Disposition header, a blank
			// line, the value, and a line end.
			for (NameValuePair entry : paramValues) {
				StringBuilder entryParams = new StringBuilder();
				entryParams.append("--").append(BOUNDARY).append("\r\n");
				entryParams.append("Content-Disposition: form-data; name=\"").append(entry.getName()).append("\"");
				entryParams.append("\r\n\r\n").append(entry.getValue());
				outputStream.write(entryParams.toString().getBytes());
				outputStream.write(end.getBytes());
			}

			/*上传文件*/
			if (files != null) {
				StringBuilder sb = null;
				for (FormFile file : files) {
					sb = new StringBuilder();
					sb.append(twoHyphens + BOUNDARY + end);
					sb.append("Content-Disposition: form-data;name=\"" + file.getFormname() + "\";filename=\"" + file.getFilename() + "\"" + end);
					sb.append("Content-Type:" + file.getContentType());
					sb.append(end + end);
					byte[] data = sb.toString().getBytes();
					outputStream.write(data);
					int progress = 0;
					// The file is opened by the path returned from getFilename and copied in
					// 2048-byte chunks. For example, a 5000-byte file is read as 2048 + 2048 + 904
					// bytes, and the log shows 4.8828125 kb.
					FileInputStream in = new FileInputStream(file.getFilename());
					try {
						byte[] bbuf = new byte[2048];
						int readLen = in.read(bbuf);
						while (readLen != -1) {
							progress += readLen;
							outputStream.write(bbuf, 0, readLen);
							readLen = in.read(bbuf);
						}
					} finally {
						// Closing in finally releases the file even when a write to the connection
						// throws.
						in.close();
					}

					FLog.w("上传文件：" + progress / 1024.0f +" kb");

					outputStream.write(end.getBytes());
				}
			}
			// The terminating boundary has two trailing hyphens, which marks the end of the
			// multipart body.
			outputStream.write(("--" + BOUNDARY + "--\r\n").getBytes());// 定义最后数据分隔线

		} catch (IOException e) {
			e.printStackTrace();
			// The caller is told, and the request is cancelled before its part-written body is sent.
			onCallbackException(e);
			cancel();
		}
	}
}
