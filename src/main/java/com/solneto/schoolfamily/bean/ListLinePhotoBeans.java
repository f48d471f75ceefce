/*
 * Lays photos out in rows of at most num, held in linePhotoBeans. addPhotos appends at the end,
 * add puts one photo first and rebuilds every row, and remove rebuilds the rows from the removed
 * photo on through addPhotos; starting from empty, only the last row is ever short.
 */
package com.solneto.schoolfamily.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ListLinePhotoBeans extends Bean {
    
	private static final long serialVersionUID = 1700332995061810695L;
	
	/**
	 * Row width; must be positive, since it is the step of the row-building loops.
	 */
	private int num;
    
    public ArrayList<ListLinePhotoBean> linePhotoBeans = new ArrayList<ListLinePhotoBean>();

	public ListLinePhotoBeans(int num) {
		this.num = num;
	}
	
	public static class ListLinePhotoBean implements Serializable
	{
		public ArrayList<PhotoBean> photos = new ArrayList<PhotoBean>();
	}
	
	// fills the last line up to num photos, then appends new lines of num photos each
	public void addPhotos(ArrayList<PhotoBean> photos)
	{
	    int begin = 0;
	    ListLinePhotoBean linePhotoBean = null;
	    if (linePhotoBeans.size() > 0) {
	        linePhotoBean = linePhotoBeans.get(linePhotoBeans.size()-1);
	        for (int i = 0; i < photos.size(); ++i) {
                if (linePhotoBean.photos.size() == num)
                    break;
                linePhotoBean.photos.add(photos.get(i));
                ++begin;
            }
	    }
	    // With num 4, a last row of 3 and six photos: the first tops that row up (begin 1), then
	    // rows of four and one follow.
	    for (int i = begin, j = photos.size(); i < j; i += num) {
	        ListLinePhotoBean add = new ListLinePhotoBean();
	        for (int x = 0; x < num; ++x) {
	            if (i + x < j)
	                add.photos.add(photos.get(i + x));
	        }
	        linePhotoBeans.add(add);
	    }
	}
	
	// drops the photo, keeps the lines before it and re-lays out all photos after it
	public void remove(PhotoBean photo)
	{
	    boolean isFind = false;
	    ArrayList<ListLinePhotoBean> newLinePhotoBeans = new ArrayList<ListLinePhotoBean>();
	    ArrayList<PhotoBean> photos = new ArrayList<PhotoBean>();
	    // Photos match by id through photo.id.equals, so photo.id must be non-null; only the first
	    // match is removed.
	    for (int i=0; i<linePhotoBeans.size(); i++) {
	        ListLinePhotoBean linePhotoBean = linePhotoBeans.get(i);
	        for (int j=0; j<linePhotoBean.photos.size(); j++) {
                if (isFind) {
                    photos.add(linePhotoBean.photos.get(j));
                } else if (photo.id.equals(linePhotoBean.photos.get(j).id)) {
                    linePhotoBean.photos.remove(j);
                    if (j != 0) j--;
                    // Stepping i back makes the loop revisit this row with isFind set, so all its
                    // remaining photos, even those before the removed one, are gathered and the
                    // row is dropped.
                    i--;
                    isFind = true;
                    break;
                }
            }
	        // Rows before the match are kept; with no match every row is kept unchanged.
	        if (!isFind) newLinePhotoBeans.add(linePhotoBean);
	    }
	    linePhotoBeans = newLinePhotoBeans;
	    // With num 2 and rows [a,b] [c,d] [e], removing c keeps [a,b] and re-lays d, e as [d,e].
	    addPhotos(photos);
	}
	
	// puts the photo first and re-lays out all lines
	public void add(PhotoBean photo)
	{
	    ArrayList<ListLinePhotoBean> newLinePhotoBeans = new ArrayList<ListLinePhotoBean>();
	    ArrayList<PhotoBean> photos = new ArrayList<PhotoBean>();
	    for (int i=0; i<linePhotoBeans.size(); i++) {
	        photos.addAll(linePhotoBeans.get(i).photos);
	    }
	    
	    int begin = 0;
        ListLinePhotoBean linePhotoBean = new ListLinePhotoBean();
        linePhotoBean.photos.add(photo);
        // With num 2 and rows [a,b] [c], adding x gives [x,a] [b,c]; duplicates are not checked.
        for (int i = 0; i < photos.size(); ++i) {
            if (linePhotoBean.photos.size() == num)
                break;
            linePhotoBean.photos.add(photos.get(i));
            ++begin;
        }
        newLinePhotoBeans.add(linePhotoBean);
        for (int i = begin, j = photos.size(); i < j; i += num) {
            ListLinePhotoBean add = new ListLinePhotoBean();
            for (int x = 0; x < num; ++x) {
                if (i + x < j)
                    add.photos.add(photos.get(i + x));
            }
            newLinePhotoBeans.add(add);
        }
        
	    this.linePhotoBeans = newLinePhotoBeans;
	}
}
