package com.norravio.library.net;

import java.net.URLConnection;

/**
 * One file part of a multipart upload: the file at filename, sent under the form field formname.
 */
public class FormFile {
	/**
	 * Full readable path; the upload opens the file by it and also sends it as the part's filename.
	 */
	public String filename;
	protected String formname;

	public FormFile(String filename, String formname) {
		this.filename = filename;
		this.formname = formname;
	}

	public String getFilename() {
		return filename;
	}

	public String getFormname() {
		return formname;
	}

	/**
	 * Guessed from the file extension, application/octet-stream when unknown.
	 */
	public String getContentType() {
		String type = URLConnection.guessContentTypeFromName(filename);
		return type == null ? "application/octet-stream" : type;
	}
}
