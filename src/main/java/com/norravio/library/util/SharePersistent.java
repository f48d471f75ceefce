/*
 * Keeps one shared wrapper around the private SharedPreferences file "fanny". It saves and reads
 * strings, ints and string lists, and commits each change synchronously. A missing string reads as
 * an empty string and a missing int as 0. A list is stored as its size under the key plus one
 * entry per item under key_0, key_1 and so on.
 */
package com.norravio.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Implementation function for saving data to system using SharedPreferences
 */
public class SharePersistent {
    private static final String DEFAULT_PREFS_NAME = "fanny";

    private Context context;
    private SharedPreferences settings;

	private static SharePersistent instance = null;

    private SharePersistent(Context context) {

        this.context = context;

        settings = this.context.getSharedPreferences(DEFAULT_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The context from the first call is the one used to open the preferences; later contexts are
     * ignored.
     */
    public static SharePersistent getInstance(Context context){
        if(instance == null){
            instance = new SharePersistent(context);
        }

        return instance;
    }

    public void deletePerference(String key){
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    public void savePerference(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getPerference(String key) {
        return settings.getString(key, "");
    }

    public void savePerferenceInt(String key, int value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

    public int getPerferenceInt(String key) {
		return settings.getInt(key, 0);
	}

    /**
     * Example: key "tags" holding 2 reads "tags_0" and "tags_1". An absent item reads as null, and
     * an unknown key gives an empty list.
     */
    public ArrayList<String> getArrayList(String key){
        ArrayList<String> list = new ArrayList<String>();
        int size = settings.getInt(key, 0);
        for (int i = 0; i < size; i++) {
            list.add(settings.getString(key + "_" + i,null));
        }

        return list;

    }

    /**
     * Only indexes below the new size are rewritten, so saving a shorter list leaves older higher
     * entries in place. getArrayList ignores them because it stops at the stored size.
     */
    public void saveArrayList(String key, ArrayList<String> list){
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, list.size());

        for(int i=0; i < list.size(); i++){
            editor.remove(key+"_"+i);
            editor.putString(key+"_"+i,list.get(i));

        }

        editor.commit();
    }

}
