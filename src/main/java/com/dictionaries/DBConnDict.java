/*
 * Maps a database file path to one read-write SQLiteDatabase: addToDict opens and replaces,
 * getConnection looks it up, and closeConnection closes it and removes it.
 */
package com.dictionaries;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

// One open connection per database file, kept under the file's path.
public class DBConnDict {

	private HashMap<String, SQLiteDatabase> dict = new HashMap<String, SQLiteDatabase>();

	// Opens the file at path and keeps its connection under that path, in place of any kept
	// before. The callers pass an empty value; the connection is opened from the path alone.
	public void addToDict(String path, String value) {
		// Closing first means replacing a path never leaves the earlier connection open.
		closeConnection(path);
		dict.put(path, SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE));
	}

	public SQLiteDatabase getConnection(String path) {
		// Gives null for a path that was never added or has since been closed.
		return dict.get(path);
	}

	// Closes and drops the connection, so that the file can be deleted or renamed.
	public void closeConnection(String path) {
		SQLiteDatabase db = dict.remove(path);
		if (db != null) {
			db.close();
		}
	}
}
