/*
 * Opens the database file named by the parName extra into the shared connection dictionary, keyed
 * by its full path, and shows the bare file name as the title.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

public class PageHolder extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String parName = getIntent().getStringExtra("parName");
		((MakeApp) getApplicationContext()).dbConnDict.addToDict(parName, "");
		setTitle(new File(parName).getName());
	}
}
