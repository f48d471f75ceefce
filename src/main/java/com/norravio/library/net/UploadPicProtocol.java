/*
 * A NetProtocol that uploads its params and a list of files as multipart/form-data. It uses
 * UploadHttp as the connector and replaces the header and body hooks with multipart versions built
 * on its own boundary. Parsing goes through the inherited onResult(String). Files are given at
 * construction and are written after all params.
 */
package com.norravio.library.net;

import android.content.Context;

import com.solneto.schoolfamily.bean.Bean;
import com.norravio.library.util.FLog;
import com.norravio.library.util.Tools;
import com.norravio.library.webapi.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class UploadPicProtocol extends NetProtocol
{
	/**
	 * Written after the params. Null means no file parts are sent.
	 */
	protected List<FormFile> files;
	protected static String end = "\r\n";
	protected static String twoHyphens = "--";
	/**
	 * Used in both the Content-Type header and every part delimiter, so the two always agree.
	 */
	protected static String BOUNDARY = "*********";

	public UploadPicProtocol(Context context, String url, Param param, Param header, List<FormFile> files,
			boolean forceUpdate, int cacheLevel){
		super(context, url, param, header, forceUpdate, cacheLevel);

		this.files = files;
	}

	protected Http createHttpConnector(Callback callback){
		return new UploadHttp(callback);
	}

	/**
	 * Each param becomes a part with only a name. Each file becomes a part with a filename and a
	 * Content-Type, followed by its raw bytes. Text is encoded with the platform default charset.
	 */
	protected void onCallbackWrite(OutputStream outputstream){
		/* 普通表单上传 */
		try{
			List<NameValuePair> pairs = getParam().toList();
			for(NameValuePair nv : pairs){
				outputstream.write(
						(
								twoHyphens +
								BOUNDARY + 
									end +
									"Content-Disposition: form-data;name=\"" + nv.getName() + "\""
							+ end + end
							+ nv.getValue()
						).getBytes()
					);
				outputstream.write(end.getBytes());
			}

			/* 文件上传 */
			if(files != null){
				for(FormFile f : files){
					outputstream.write(
							(
									twoHyphens+ BOUNDARY + 
										end + 
											"Content-Disposition: form-data;name=\"" + f.getFormname() + "\";filename=\"" + 
												f.getFilename() + "\"" + end 
											+ "Content-Type:" + f.getContentType() + end + end
							).getBytes()
						);

					//开始添加文件
					FileInputStream fs = new FileInputStream(f.filename);
					try{
						// Copies the file in 2048-byte chunks, writing only the bytes that each
						// read returned.
						byte[] buffer = new byte[2048];// 因为是上传图片或其他文件，所以数组可能要大一些
						int readLen = fs.read(buffer);
						while(readLen != -1){
							// 写入文件
							outputstream.write(buffer,0,readLen);
							readLen = fs.read(buffer);
						}
					}finally{
						// Closed even if a write fails, before the catch reports the error.
						fs.close();
					}

					outputstream.write(end.getBytes());
				}
			}
			
			outputstream.write((twoHyphens + BOUNDARY + twoHyphens + end).getBytes());
		}catch(IOException e){
			e.printStackTrace();
			// The caller is told, and the request is cancelled before its part-written body is sent.
			onCallbackException(e);
			cancel();
		}
	}

	/**
	 * Unlike the base version, it always adds the compression header and never the form-urlencoded
	 * type.
	 */
	protected Param getCallbackHeader(){
		if(header == null){
			header = new Param();
		}

		header.append("Connection", "Keep-Alive");
		header.append("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		header.append("Accept-Encoding", "gzip, deflate");
		return header;
	}

	protected String getCallbackUrl(){
		return getUrl();
	}

	/**
	 * Unlike the base class, it does not print the stack trace here.
	 */
	protected void onCallbackException(Exception e){
		FLog.d("UploadPicProtocol On onCallbackException: " + e.getMessage());

		onException(e);
	}
	
	/**
	 * There is no cancel check before the null test. A cancelled request yields null, and the
	 * resulting WebAPIException goes to onException, which ignores it because cancel is set.
	 */
	protected void onCallbackRecieve(byte[] data){
		try{
			String doc = new String(data,0,data.length,"utf-8");
			FLog.d("UploadPicProtocol On Json Recieve: " + doc);
			Bean b = onResult(doc);

			if(b == null){
				throw new WebAPIException("Parse Json Error !");
			}

			if(cacheLevel == CACHE_LEVEL_DISK){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				// By this point the listeners have been removed, so a serialization failure that
				// reaches onException is only logged.
				oos.writeObject(b);
				oos.flush();
				oos.close();

				// The key here is an MD5 of the URL plus Param.toString.
				urlCache.put(Tools.MD5encode(getUrl() + getParam().toString()),baos.toByteArray());
			}
		}catch(Exception e){
			e.printStackTrace();
			onCallbackException(e);
		}catch(Error e){
			e.printStackTrace();
			onCallbackException(new RuntimeException());
		}
	}

	protected void onCallbackStart(){
	}

	protected void onCallbackConnect(){
	}

	protected void onCallbackProgress(int progress){
	}

	/**
	 * Returns the params in the same text form that is used for the cache key.
	 */
	protected String getCallbackPost(){
		return getParam().toString();
	}
}
