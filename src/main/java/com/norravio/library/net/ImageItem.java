package com.norravio.library.net;

/**
 * An image file part; its type is image/jpeg unless the extension names another image type.
 */
public class ImageItem extends FormFile {

	public ImageItem(String filename, String formname) {
		super(filename, formname);
	}

	@Override
	public String getContentType() {
		String type = super.getContentType();
		return type.startsWith("image/") ? type : "image/jpeg";
	}
}
