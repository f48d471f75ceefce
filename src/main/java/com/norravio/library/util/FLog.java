/*
 * Wraps Android logging so each message is printed only while the static DEBUG flag is true, and
 * setConfig sets that flag from the application's manifest meta-data. Instances also append
 * records to a text file on external storage. err and info each open the writer, write a
 * brace-wrapped record of quoted key-value pairs ending in "},", then close it in a finally block.
 * uploadLog reads the whole file back and prints it, and a per-instance flag stops two runs of it
 * from overlapping.
 */
package com.norravio.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FLog {

	/**
	 * Public and mutable; it is true until setConfig runs, and every static wrapper as well as err
	 * and info check it.
	 */
	public static boolean DEBUG = true;
	private static final String LOG_FILE_DIR = Environment.getExternalStorageDirectory().toString() + "/schoolfamily/";
	private static final String LOG_FILE_NAME = LOG_FILE_DIR + "log.txt";

	public static final String LOG_TAG = "Fanny";
	
	/**
	 * Placed after every field, record and stack frame, so records span many lines.
	 */
	private static final String LFCR = "\r\n\r\n";

	private static final String TAG_START = "tag";
	private static final String TAG_TIME = "time";
	private static final String TAG_DEVICE = "device";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_LEVEL = "level";
	/**
	 * Static, so it is shared by all instances, unlike the synchronized methods, which lock only
	 * their own instance.
	 */
	private static final Object uploadLock = new Object();

	// 100表示程序级Exception
	public static final int LEVEL_FATAL = 100;
	// 200表示操作级信息
	public static final int LEVEL_IMPORTANT = 200;
	// 300表示一般操作信息
	public static final int LEVEL_NORMAL = 300;

	private OutputStreamWriter fileWriter;
	private File logFile;

	/**
	 * Guarded by this instance's lock in uploadLog.
	 */
	private Boolean isUploading = false;

	public FLog() {
	}
	
	/**
	 * The log call on the next line uses the old DEBUG value. A missing meta-data bundle throws
	 * NullPointerException and gives false, as does a missing "DEBUG" key, since Bundle.getBoolean
	 * defaults to false.
	 */
	public static void setConfig(Context context){
		try {
			e("context : " + context.getPackageName());
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			DEBUG = ai.metaData.getBoolean("DEBUG");
		} catch (PackageManager.NameNotFoundException e) {
			DEBUG = false;
		} catch (NullPointerException e){
			DEBUG = false;
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(tag, msg);
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(LOG_TAG, msg);
		}
	}

	public static void i(String msg) {
		if (DEBUG) {
			Log.i(LOG_TAG, msg);
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(LOG_TAG, msg);
		}
	}

	/**
	 * Prints to standard error instead of going through Log.
	 */
	public static void w(Throwable e) {
		if (DEBUG) {
			e.printStackTrace();
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(LOG_TAG, msg);
		}
	}

	public static void touchEvent(String tag, MotionEvent ev) {
		e(tag + " : action=>" + ev.getAction() + " xy=>" + ev.getX() + ";" + ev.getY());
	}

	/**
	 * Message first, then each stack frame, with LFCR after every part.
	 */
	private String exceptionToString(Throwable t) {
		StringBuilder sb = new StringBuilder();
		sb.append(t.getMessage() + LFCR);
		StackTraceElement[] elements = t.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			sb.append(elements[i].toString() + LFCR);
		}
		return sb.toString();
	}

	private String getCurrentTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(new Date(System.currentTimeMillis()));
		return time;
	}

	/**
	 * The writer is cached in fileWriter until closeFile clears it and is opened in append mode,
	 * so earlier records are kept. mkdir creates only the last directory level.
	 */
	private synchronized OutputStreamWriter openLogFile() throws Exception {
		File dir = new File(LOG_FILE_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}

		if (logFile == null) {
			logFile = new File(LOG_FILE_NAME);
		}

		if (fileWriter == null) {
			fileWriter = new OutputStreamWriter(new FileOutputStream(logFile, true), "utf-8");
		}

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException ex) {
			}
		}
		return fileWriter;
	}

	/**
	 * Setting the field to null makes the next openLogFile open a fresh writer.
	 */
	private synchronized void closeFile() throws Exception {
		if (fileWriter != null) {
			fileWriter.close();
			fileWriter = null;
		}
	}

	/**
	 * Does nothing until openLogFile has set logFile.
	 */
	private synchronized void deleteFile() throws Exception {
		if (logFile != null && logFile.exists()) {
			logFile.delete();
		}
	}

	private void writeKeyAndValue(OutputStreamWriter fileWriter, String key, String value) throws IOException {
		String content = buildKeyAndValue(key, value);
		fileWriter.write(content);
	}
	
	/**
	 * Example: ("level", "300") gives "level":"300", with the trailing comma. The value is
	 * inserted as is, so quotes or line breaks in it appear unchanged.
	 */
	public static String buildKeyAndValue(String key, String value){
		StringBuilder sb = new StringBuilder();
		sb.append("\"");
		sb.append(key);
		sb.append("\"");
		sb.append(":");
		sb.append("\"");
		sb.append(value);
		sb.append("\"");
		sb.append(",");
		return sb.toString();
	}

	/**
	 * The record's tag is always "UncaughtException" and its level always LEVEL_NORMAL, whatever
	 * the throwable.
	 */
	public synchronized void err(Throwable t) {
		if (DEBUG) {
			try {
				OutputStreamWriter fileWriter = openLogFile();
				fileWriter.write("{");
				writeKeyAndValue(fileWriter, TAG_START, "UncaughtException");
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_TIME, getCurrentTimeString());
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_DEVICE, Build.MODEL + " " + Build.VERSION.SDK + " " + Build.VERSION.RELEASE);
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_CONTENT, exceptionToString(t));
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_LEVEL, String.valueOf(LEVEL_NORMAL));
				fileWriter.write(LFCR);
				
				fileWriter.write("},");
				fileWriter.write(LFCR);
				fileWriter.flush();
			} catch (Exception ie) {
				ie.printStackTrace();
			} finally {
				try {
					closeFile();
				} catch (Exception ie) {
				}
			}
		}
	}

	/**
	 * Uses the caller's title as the tag and the caller's level.
	 */
	public synchronized void info(String title, String info, int level) {
		if (DEBUG) {
			try {
				OutputStreamWriter fileWriter = openLogFile();
				fileWriter.write("{");
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_START, title);
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_TIME, getCurrentTimeString());
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_DEVICE, Build.MODEL + " " + Build.VERSION.SDK + " " + Build.VERSION.RELEASE);
				fileWriter.write(LFCR);
				writeKeyAndValue(fileWriter, TAG_CONTENT, info);
				writeKeyAndValue(fileWriter, TAG_LEVEL, String.valueOf(level));
				fileWriter.write(LFCR);
				
				fileWriter.write("},");
				fileWriter.write(LFCR);
				fileWriter.flush();
			} catch (Exception ie) {
				ie.printStackTrace();
			} finally {
				try {
					closeFile();
				} catch (Exception ie) {
				}
			}
		}
	}

	/**
	 * The flag is tested and set under the lock, so a second caller returns at once instead of
	 * reading the file at the same time.
	 */
	public void uploadLog() {
		synchronized (this) {
			if(isUploading){
				return;
			} else {
				isUploading = true;
			}
		}

		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Called to make sure logFile is set; the writer it opens is closed again in the
			// finally block.
			openLogFile();

			synchronized (uploadLock) {
				is = new FileInputStream(logFile);
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "utf-8"));
				String tempLine = rd.readLine();
				StringBuffer tempStr = new StringBuffer();
				// readLine drops the line breaks, so the text is joined into one line before it is
				// printed under the tag "UMessage".
				while (tempLine != null) {
					tempStr.append(tempLine);
					tempLine = rd.readLine();
				}
				String result = tempStr.toString();
				Log.d("UMessage", "Log Message: " + result);
				if(result == null || result.trim().equals("")){
					// This return still runs the finally block, so the stream is closed and
					// isUploading is reset.
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (baos != null) {
					baos.close();
				}
				closeFile();
			} catch (Exception ie) {
			}
			synchronized (this) {
				isUploading = false;
			}
		}
	}
	
	/**
	 * Divides bytes by 1024 twice to get megabytes; for example, 8388608 bytes prints as 8.0.
	 */
	public static void memory(){
		  e("Free : " + Runtime.getRuntime().freeMemory()/1024.0f/1024.0f + "MB====>Total : " + Runtime.getRuntime().totalMemory()/1024.0f/1024.0f + "MB====>");
	}
}
