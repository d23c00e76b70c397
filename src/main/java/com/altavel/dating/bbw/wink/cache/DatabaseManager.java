/*
 * Copies a prebuilt SQLite database out of a zipped raw resource and hands out one shared writable
 * connection. The helper and refCount are static, so every instance shares one DatabaseOpenHelper
 * and one count of holders. openOrCreate makes the parent directory and unpacks the resource only
 * when the database file is missing. acquire opens the database for the first holder, and release
 * closes it when the count drops back to zero, so each acquire should be paired with one release.
 */
package com.altavel.dating.bbw.wink.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.altavel.dating.bbw.wink.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipInputStream;

public class DatabaseManager {

	protected static String TAG = "DBService";

	/**
	 * Shared by every instance and built only once, with the context and name of the first
	 * instance constructed.
	 */
	private static DatabaseOpenHelper helper;

	private final String dbName = "sugard.db";
	private final int version = 2;
	private int rawResId = R.raw.bbwink;

	protected Context context;
	protected File databaseFile;

	/**
	 * Number of acquire calls not yet matched by release, counted across all instances.
	 */
	private static AtomicInteger refCount = new AtomicInteger();

	public SQLiteDatabase database;

	public DatabaseManager(Context context) {
		this.context = context;
		this.databaseFile = context.getDatabasePath(dbName);
		initHelper();
	}

	// Unpacks the first entry of the zipped raw resource into the database file
	private void copyFromRaw() {
		String path = databaseFile.getPath();
		byte[] bytes = new byte[1024];
		try (InputStream inputStream = this.context.getResources().openRawResource(this.rawResId);
			 OutputStream outputStream = new FileOutputStream(path);
			 ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
			// Only the first zip entry is read; any later entries are ignored.
			zipInputStream.getNextEntry();
			BufferedInputStream bis = new BufferedInputStream(zipInputStream);
			int readCount;
			while ((readCount = bis.read(bytes)) != -1) {
				outputStream.write(bytes, 0, readCount);
			}
			outputStream.flush();
			// The streams close on exit; on an IOException the partial database file is removed.
			outputStream.close();
		} catch (IOException e) {
			databaseFile.delete();
			Log.e(TAG, "Init database failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private synchronized void initHelper() {
		if (helper == null) {
			helper = new DatabaseOpenHelper(this.context, this.dbName, this.version);
		}
	}

	public synchronized void release() {
		// Two acquires raise the count to 2; the first release leaves 1 and keeps the database
		// open, and the second reaches 0 and closes it.
		if (refCount.decrementAndGet() == 0) {
			database.close();
		}
	}

	public synchronized void openOrCreate() {
		if (!databaseFile.getParentFile().exists()) {
			databaseFile.getParentFile().mkdirs();
		}
		// An existing file is never overwritten; the helper applies onUpgrade when that file is
		// opened with an older version.
		if (!databaseFile.exists()) {
			copyFromRaw();
		} else {
			initHelper();
		}
	}

	public synchronized DatabaseManager acquire() {
		if (refCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}
		// The database field is per instance while the count is static, so a second instance that
		// acquires when the count goes 1 to 2 would still have null here and opens its own handle.
		if(database == null) {
			database = helper.getWritableDatabase();
		}
		return this;
	}

}
