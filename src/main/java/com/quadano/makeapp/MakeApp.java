/*
 * Application object that holds state shared by all activities: the connection dictionary, and a
 * core version string that starts empty.
 */
package com.quadano.makeapp;

import android.app.Application;

import com.dictionaries.DBConnDict;

public class MakeApp extends Application {

	// The app's one dictionary of open database connections, shared by its activities.
	public DBConnDict dbConnDict = new DBConnDict();
	public String coreVersion = "";
}
