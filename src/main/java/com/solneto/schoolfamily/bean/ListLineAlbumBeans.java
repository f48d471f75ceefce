/*
 * Lays albums out in rows of at most num, held in lineAlbumBeans. addAlbums appends at the end,
 * add puts one album first and rebuilds every row, and remove rebuilds the rows from the removed
 * album on through addAlbums; starting from empty, only the last row is ever short.
 */
package com.solneto.schoolfamily.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ListLineAlbumBeans extends Bean {
	
	private static final long serialVersionUID = 7197192878358672112L;
	
	/**
	 * Row width; must be positive, since it is the step of the row-building loops.
	 */
	private int num;
    
    public ArrayList<ListLineAlbumBean> lineAlbumBeans = new ArrayList<ListLineAlbumBean>();

	public ListLineAlbumBeans(int num) {
		this.num = num;
	}
	
	public static class ListLineAlbumBean implements Serializable
	{
		public ArrayList<AlbumBean> albums = new ArrayList<AlbumBean>();
	}
	
	// fills the last line up to num albums, then appends new lines of num albums each
	public void addAlbums(ArrayList<AlbumBean> albums)
	{
	    int begin = 0;
	    ListLineAlbumBean lineAlbumBean = null;
	    if (lineAlbumBeans.size() > 0) {
	        lineAlbumBean = lineAlbumBeans.get(lineAlbumBeans.size()-1);
	        for (int i = 0; i < albums.size(); ++i) {
                if (lineAlbumBean.albums.size() == num)
                    break;
                lineAlbumBean.albums.add(albums.get(i));
                ++begin;
            }
	    }
	    // With num 3, a last row of 2 and five albums: the first tops that row up (begin 1), then
	    // rows of three and one follow.
	    for (int i = begin, j = albums.size(); i < j; i += num) {
	        ListLineAlbumBean add = new ListLineAlbumBean();
	        for (int x = 0; x < num; ++x) {
	            if (i + x < j)
	                add.albums.add(albums.get(i + x));
	        }
	        lineAlbumBeans.add(add);
	    }
	}
	
	// drops the album, keeps the lines before it and re-lays out all albums after it
	public void remove(AlbumBean album)
	{
	    boolean isFind = false;
	    ArrayList<ListLineAlbumBean> newLineAlbumBeans = new ArrayList<ListLineAlbumBean>();
	    ArrayList<AlbumBean> albums = new ArrayList<AlbumBean>();
	    // Albums match by id through album.id.equals, so album.id must be non-null; only the first
	    // match is removed.
	    for (int i=0; i<lineAlbumBeans.size(); i++) {
	        ListLineAlbumBean lineAlbumBean = lineAlbumBeans.get(i);
	        for (int j=0; j<lineAlbumBean.albums.size(); j++) {
                if (isFind) {
                    albums.add(lineAlbumBean.albums.get(j));
                } else if (album.id.equals(lineAlbumBean.albums.get(j).id)) {
                    lineAlbumBean.albums.remove(j);
                    if (j != 0) j--;
                    // Stepping i back makes the loop revisit this row with isFind set, so all its
                    // remaining albums, even those before the removed one, are gathered and the
                    // row is dropped.
                    i--;
                    isFind = true;
                    break;
                }
            }
	        // Rows before the match are kept; with no match every row is kept unchanged.
	        if (!isFind) newLineAlbumBeans.add(lineAlbumBean);
	    }
	    lineAlbumBeans = newLineAlbumBeans;
	    // With num 3 and rows [a,b,c] [d,e,f] [g], removing e keeps [a,b,c] and re-lays d, f, g as
	    // [d,f,g].
	    addAlbums(albums);
	}
	
	// puts the album first and re-lays out all lines
	public void add(AlbumBean album)
	{
	    ArrayList<ListLineAlbumBean> newLineAlbumBeans = new ArrayList<ListLineAlbumBean>();
	    ArrayList<AlbumBean> albums = new ArrayList<AlbumBean>();
	    for (int i=0; i<lineAlbumBeans.size(); i++) {
	        albums.addAll(lineAlbumBeans.get(i).albums);
	    }
	    
	    int begin = 0;
        ListLineAlbumBean lineAlbumBean = new ListLineAlbumBean();
        lineAlbumBean.albums.add(album);
        // With num 3 and rows [a,b,c] [d], adding x gives [x,a,b] [c,d]; duplicates are not
        // checked.
        for (int i = 0; i < albums.size(); ++i) {
            if (lineAlbumBean.albums.size() == num)
                break;
            lineAlbumBean.albums.add(albums.get(i));
            ++begin;
        }
        newLineAlbumBeans.add(lineAlbumBean);
        for (int i = begin, j = albums.size(); i < j; i += num) {
            ListLineAlbumBean add = new ListLineAlbumBean();
            for (int x = 0; x < num; ++x) {
                if (i + x < j)
                    add.albums.add(albums.get(i + x));
            }
            newLineAlbumBeans.add(add);
        }
        
	    this.lineAlbumBeans = newLineAlbumBeans;
	}
}
