package com.norravio.library.repository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The index of a Repository: a file holding {"entries":[key, ...]}.
 */
public class IndexFile extends EntryFile {

    public IndexFile(String path) {
        super(path);
    }

    /**
     * Drops key from the stored entries list; false when the index cannot be read or written.
     */
    public boolean delete(String key) {
        byte[] buffer = get();
        if (buffer == null) {
            return false;
        }
        try {
            JSONObject index = new JSONObject(new String(buffer, "utf-8"));
            JSONArray entries = index.getJSONArray("entries");
            JSONArray kept = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                if (!key.equals(entries.getString(i))) {
                    kept.put(entries.getString(i));
                }
            }
            index.put("entries", kept);
            return put(index.toString().getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
