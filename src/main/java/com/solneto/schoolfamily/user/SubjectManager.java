/*
 * Singleton list of subject names, seeded from a fixed array, that callers can extend. Icons run
 * parallel to the seeded names only, so getSubjectIcon falls back to a substring match for any
 * name past them.
 */
package com.solneto.schoolfamily.user;

import com.solneto.schoolfamily.R;

import java.util.ArrayList;

public class SubjectManager {
	
	private static SubjectManager instance;
	private ArrayList<String> subjects =  new ArrayList<String>();
	
	private String[] names = { "数学","语文","英语","物理","化学","地理","历史","政治","其他"};
	private int[] icons = { R.drawable.icon_sx, R.drawable.icon_yw, R.drawable.icon_yy ,
			R.drawable.icon_wl,R.drawable.icon_hx, R.drawable.icon_dl, R.drawable.icon_ls,
			R.drawable.icon_zz,R.drawable.icon_default};
	
	private SubjectManager()
	{
		for(int i = 0; i< names.length; i++)
			subjects.add(names[i]);
	}
	
	public static SubjectManager getInstance()
	{
		if(instance == null)
			instance = new SubjectManager();
		return instance;
	}
	public boolean hasSubject(String name)
	{
		return subjects.contains(name);
	}
	
	public String getSubjectName(int pos)
	{
		return subjects.get(pos);
	}
	
	/**
	 * Names already present are ignored, so each name appears once.
	 */
	public void addSubject(String subject)
	{
		if(subjects.indexOf(subject) < 0)
			subjects.add(subject);
	}
	
	public ArrayList<String> getSubjectTypes()
	{
		return subjects;
	}
	/**
	 * Example: an added name that contains "数学" sits at index 9, which is past the nine icons, so
	 * the loop matches "数学" at 0 and returns icon_sx.
	 */
	public int getSubjectIcon(String name)
	{		
		int pos = subjects.indexOf(name);
		
		// no icon for an exact match: fall back to the first subject contained in the name
		if(pos < 0 || pos >= icons.length) {
			for(int i = 0; i< subjects.size(); i++)
				if(name.contains(subjects.get(i))) {
					pos = i;
					break;
				}
		}
		
		// Reached when no subject name is contained in the given name.
		if(pos < 0 || pos>= icons.length)
			return R.drawable.icon_default ;
		
		return icons[pos];
	}
	
	public int getSubjectPos(String name)
	{
		return subjects.indexOf(name);
	}
	
	/**
	 * Compares against the same literal as the last seeded name.
	 */
	public boolean isOther(String name)
	{
		return name.equals("其他");
	}
}
