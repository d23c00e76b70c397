/*
 * Defines the schema of the local database through SQLiteOpenHelper, which calls onCreate for a
 * database with no version and onUpgrade when the stored version is lower than the requested one.
 * Two tables are created: friend, keyed by _id, and message, which has no primary key. The unique
 * index makes inserting a second message with the same sender, receiver, text and time fail.
 */
package com.altavel.dating.bbw.wink.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

	private Context context;

	public DatabaseOpenHelper(Context context, String dbName, int version) {
		super(context, dbName, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// top_time is already part of the table here, so a database created fresh at version 2
		// never needs the upgrade step.
		String sql = "CREATE TABLE IF NOT EXISTS friend (_id INTEGER PRIMARY KEY NOT NULL DEFAULT 0, uid TEXT NOT NULL DEFAULT '', account TEXT NOT NULL DEFAULT '', birthday TEXT NOT NULL DEFAULT '', headimg TEXT NOT NULL DEFAULT '', nickname TEXT NOT NULL DEFAULT '', gender INTEGER NOT NULL DEFAULT 1, relationship INTEGER NOT NULL DEFAULT 0, match_time TEXT NOT NULL DEFAULT '', top_time INTEGER DEFAULT 0, active INTEGER NOT NULL DEFAULT 0, is_match INTEGER NOT NULL DEFAULT 0, available INTEGER NOT NULL DEFAULT 1, vip_status INTEGER NOT NULL DEFAULT 0, deal_status INTEGER NOT NULL DEFAULT 1, verify_status INTEGER DEFAULT 1)";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS message (msgid INTEGER  NOT NULL DEFAULT 0, sender INTEGER  NOT NULL DEFAULT 0, receiver INTEGER  NOT NULL DEFAULT 0, time TEXT NOT NULL DEFAULT '', message TEXT NOT NULL DEFAULT '', type INTEGER NOT NULL DEFAULT 1, deal_status INTEGER NOT NULL DEFAULT 1, voice_status INTEGER NOT NULL DEFAULT 0, is_read INTEGER NOT NULL DEFAULT 0, extended TEXT NOT NULL DEFAULT '')";
		db.execSQL(sql);

		// Duplicate detection uses exactly these four columns; two messages that differ only in
		// msgid or type still collide.
		sql = "CREATE UNIQUE INDEX IF NOT EXISTS idx_message ON message"
				+"(sender, receiver, message, time)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 1 to 2 step is handled; any other version pair leaves the tables
		// unchanged.
		if (oldVersion == 1 && newVersion == 2) {
			db.execSQL("ALTER TABLE friend ADD COLUMN top_time INTEGER DEFAULT 0");
		}
	}
}
