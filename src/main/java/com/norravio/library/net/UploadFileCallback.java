/*
 * Sends a multipart/form-data POST. getHeader declares a fixed boundary, and onWrite streams each
 * field from getFormKeyValue, then each file from getFile, opening every part with the boundary
 * and ending with the closing delimiter. Subclasses supply the fields, the files and the remaining
 * Callback methods.
 */
package com.norravio.library.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class UploadFileCallback extends Callback{
	/**
	 * The same value appears in the Content-Type header and in every delimiter that onWrite
	 * writes.
	 */
	private static String BOUNDARY = "*123dfgdfg23**";
	String end = "\r\n"; 
	String twoHyphens = "--";
	
	/**
	 * 返回请求的表单数据
	 */
	public abstract Param getFormKeyValue();
	
	@Override
	public String getRequestMethod() {
		return "POST";
	}
	
	@Override
	public Param getHeader() {
		Param p = new Param();
		p.append("Connection", "Keep-Alive");
		p.append("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
		return p;
	}
	
	@Override
	public void onWrite(OutputStream outputstream) {
		/* 普通表单上传 */ 
        StringBuilder sb = null; //动态添加字段的数据 
        try {
			sb = new StringBuilder();
			// getFormKeyValue must not return null. The pairs are written in list order.
			List<NameValuePair> pairs = getFormKeyValue().toList();
			for(NameValuePair nv : pairs){
				String disposition = "Content-Disposition: form-data; name=\"" + nv.getName()+"\"\r\n\r\n" ;
				String value = nv.getValue();
				sb.append("--");
				sb.append(BOUNDARY);
				sb.append("\r\n" + disposition);
				sb.append(value);
				// Field text is encoded with the platform default charset, because getBytes() is
				// called without a charset.
				outputstream.write(sb.toString().getBytes());
				sb.setLength(0);
				outputstream.write(end.getBytes());
			}
			
			List<FormFile> files = getFile();
			
			/*表单字段以上传完成*/
			if(files != null){
				for(FormFile f : files){
					sb.append(twoHyphens);
					sb.append(BOUNDARY);
					sb.append(end);
					
					sb.append("Content-Disposition: form-data;name=\"" + f.getFormname() + "\";filename=\"" + f.getFilename() + "\"" + end);
					
					sb.append("Content-Type:"+f.getContentType()+end+end);
					
					outputstream.write(sb.toString().getBytes());
					sb.setLength(0);
					
					//开始添加文件
					FileInputStream fs = new FileInputStream(f.filename); 
	                try {
	                    // Copies the file in 2048-byte chunks, writing only the bytes that each
	                    // read returned.
	                    byte[] buffer = new byte[2048];//因为是上传图片或其他文件，所以数组可能要大一些
	                    int readLen = fs.read(buffer);
	                    while (readLen != -1) {
	                    	//写入文件
	                        outputstream.write(buffer, 0, readLen);
	                        readLen = fs.read(buffer);
	                    }
	                } finally {
	                    // The file is closed even when a write fails, before the exception reaches
	                    // the catch.
	                    fs.close();
	                }
	                outputstream.write(end.getBytes());
				}
			}
			
			//输入结尾标格
			outputstream.write(("--" + BOUNDARY + "--" + "\r\n").getBytes()); //定义最后数据分隔线  
		} catch (IOException e) {
			e.printStackTrace();
			// Http then reports it through onException and sends nothing more.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * May return null, in which case only the fields are sent before the closing delimiter.
	 */
	public abstract List<FormFile> getFile();

}
