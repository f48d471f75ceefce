/*
 * Stores values as files under a directory, one file per key at path/key, and keeps an ordered key
 * list that is mirrored to path/.index as JSON of the form {"entries":[...]}. The constructor
 * loads that list through build, and every add or remove rewrites the whole index from the
 * in-memory list. Object values are turned into bytes with Java serialization before the
 * byte-array addEntry writes them, and getEntry reverses this. removeAll clears the files and
 * reloads the list through build.
 */
package com.norravio.library.repository;

import com.norravio.library.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Repository {
    private String path;
    private IndexFile indexFile;
    /**
     * Most recent key first; it is the only source for has, keys and the JSON written to the index
     * file.
     */
    private ArrayList<String> indexList = new ArrayList<String>();

    public Repository(String path) {
        this.path = path;
        build();
    }

    /**
     * Loads keys only while the list is empty, so a later call keeps the list already in memory;
     * removeAll resets the list and indexFile so that this reloads.
     */
    private void build() {
        if(indexFile == null)
            indexFile = new IndexFile(path + "/.index");

        if(indexList.isEmpty()){
            byte[] buffer = indexFile.get();
            if(buffer != null){
                try {
                    String indexString = new String(buffer, 0, buffer.length, "utf-8");
                    // An empty index leaves the list empty; parse errors are printed, and keys
                    // read before the error stay in the list.
                    if(Tools.isEmptyString(indexString)) return;
                    JSONObject jsonObject = new JSONObject(indexString);
                    JSONArray entries = jsonObject.getJSONArray("entries");
                    for(int i=0; i<entries.length(); i++) {
                        String key = entries.getString(i);
                        indexList.add(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Serialization failures, such as a value that is not Serializable, are caught here and
     * reported as false.
     */
    public boolean addEntry(String key, Object value) {
        boolean result;

        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            ObjectOutputStream oStream = new ObjectOutputStream(bStream);
            oStream.writeObject(value);
            oStream.flush();
            oStream.close();
            result = addEntry(key, bStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Example: keys [b, a] and addEntry("a", ...) leave [a, b], because an existing key is taken
     * out and put back at the front.
     */
    public boolean addEntry(String key, byte[] value) {
        if(Tools.isEmptyString(key))
            return false;

        EntryFile entryFile = new EntryFile(path + "/" + key);
        if(entryFile.put(value)){
            if(indexList.contains(key))
                indexList.remove(key);
            indexList.add(0, key);
            try {
                JSONObject indexJSONObject = toJSONObject();
                String json = indexJSONObject.toString();
                indexFile.put(json.getBytes("utf-8"));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // If the index cannot be written, the entry file just written is deleted and the
                // key is dropped from the list, even if it was listed before.
                entryFile.delete();
                indexList.remove(key);
            }
        }

        return false;
    }
    
    public void removeAll() {
    	File f = new File(path);
    	deleteFile(f);
    	indexFile = null;
    	indexList = new ArrayList<String>();
    	build();
    }

    // Deletes the files below f; directories themselves are kept.
    private void deleteFile(File f) {
        if ( f.exists() ) {
            if ( f.isFile() ) {
                f.delete();
            }
            else if ( f.isDirectory() ) {
                File[] files = f.listFiles();
                for ( int i = 0; i < files.length; i++ ) {
                    deleteFile(files[i]);
                }
            }

            try {
                Thread.sleep(0);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    private JSONObject toJSONObject() throws JSONException {
        JSONObject indexJSONObject = new JSONObject();
        JSONArray array = new JSONArray();
        int cnt = indexList.size();
        for(int i=0; i<cnt; i++) {
            array.put(indexList.get(i));
        }
        indexJSONObject.put("entries", array);
        return indexJSONObject;
    }

    /**
     * Returns the live list, not a copy, so changes by the caller alter what is saved on the next
     * write.
     */
    public ArrayList<String> getIndexMap() {
        return indexList;
    }

    public JSONObject getIndexJSONObject() {
        JSONObject json = null;
        try {
            json = toJSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public ArrayList<String> keys() {
        return indexList;
    }

    /**
     * An empty key is not rejected here; a null from the entry file gives null, while
     * deserialization errors are thrown to the caller.
     */
    public Object getEntry(String key) throws Exception {
        Object result = null;

        EntryFile entryFile = new EntryFile(path + "/" + key);
        byte[] bytes = entryFile.get();
        if(bytes == null)
            return result;

        ByteArrayInputStream bStream = new ByteArrayInputStream(bytes);
        ObjectInputStream oStream = new ObjectInputStream(bStream);
        return oStream.readObject();
    }

    /**
     * Answers from the in-memory list only, without checking that the entry file exists.
     */
    public boolean has(String key){
        if(!Tools.isEmptyString(key)){
            return indexList.contains(key);
        }
        return false;
    }

    /**
     * The key leaves the list first, so the index rewritten after it no longer holds the key; the
     * entry file is deleted last.
     */
    public void remove(String key) {
        if(!Tools.isEmptyString(key)){
            indexList.remove(key);
            indexFile.delete(key);
            try {
                JSONObject indexJSONObject = toJSONObject();
                String json = indexJSONObject.toString();
                indexFile.put(json.getBytes("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            EntryFile entryFile = new EntryFile(path + "/" + key);
            entryFile.delete();
        }
    }
}
