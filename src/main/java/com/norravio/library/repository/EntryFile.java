/*
 * Reads, replaces and deletes the whole contents of one file whose path is fixed at construction;
 * FileDiskCache and IndexFile build on it. get and put each open and close their own stream, so
 * the File is the only state kept between calls.
 */
package com.norravio.library.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The bytes of one file at a fixed path.
 */
public class EntryFile {
    protected File file;

    public EntryFile(String path) {
        file = new File(path);
    }

    /**
     * The whole file, or null when it is missing or cannot be read.
     */
    public byte[] get() {
        // A missing path or a directory yields null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads in 4 KB chunks until read returns -1; a 10000-byte file takes three reads of
            // 4096, 4096 and 1808 bytes.
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Replaces the file with value, creating its folder; false when writing fails.
     */
    public boolean put(byte[] value) {
        File parent = file.getParentFile();
        // getParentFile is null for a bare relative name such as "a", so mkdirs is skipped; its
        // result is ignored and a failure shows up as the IOException from opening the stream.
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates an existing file, so a failed write can leave it partly
            // written; FileDiskCache writes through a .tmp file and renames it.
            out = new FileOutputStream(file);
            out.write(value);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean delete() {
        return file.delete();
    }
}
