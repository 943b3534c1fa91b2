/*
 * Helpers for the app's files in a MakeApp folder on external storage: fixed paths, asset copying,
 * SQL quoting, logging and a clock format. thisActivity must be set before copyAssets, which reads
 * assets through it; the other members need no setup.
 */
package com.quadano.makeapp;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyUtils {

	public Activity thisActivity;

	/**
	 * Every path ends in a slash, so a file name is appended to it directly.
	 */
	private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MakeApp/";
	public String parPath = rootPath + "Pars/";
	public String imgPath = rootPath + "Images/";
	public String exportPath = rootPath + "Export/";
	public String pageTemplatePath = rootPath + "PageTemplates/";
	public String dbCoreKey = parPath + "systemcore.makeapp";

	public void delFile(String path) {
		new File(path).delete();
	}

	public void pLog(String msg) {
		Log.v("MakeApp", msg);
	}

	// Copies the asset into destFolder as destName, only where that file is missing: a file
	// already there is the user's and stays.
	public void copyAssets(String asset, String destName, String destFolder) {
		File dest = new File(destFolder + destName);
		if (dest.exists()) {
			return;
		}
		try (InputStream in = thisActivity.getAssets().open(asset);
			OutputStream out = new FileOutputStream(dest)) {
			byte[] buf = new byte[8192];
			int n;
			// read gives -1 at the end of the stream, which ends the loop; each pass writes only
			// the n bytes just read.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			// The failure is only logged, not thrown, so the caller carries on.
			pLog("Error copying " + asset + ": " + e);
		}
	}

	// The value as an SQL literal: quoted with its apostrophes doubled, or NULL.
	public String Q(String v) {
		if (v == null) {
			return "NULL";
		}
		// For example, O'Brien becomes 'O''Brien'.
		return "'" + v.replace("'", "''") + "'";
	}

	public static String milliToHr(String millis) {
		// Example: "3723000" is 3723 s and gives 01:02:03. Hours wrap at 24, so whole days are
		// dropped, and a string that is not a number throws NumberFormatException.
		long ms = Long.parseLong(millis);
		int seconds = (int) (ms / 1000) % 60;
		int minutes = (int) ((ms / (1000 * 60)) % 60);
		int hours = (int) ((ms / (1000 * 60 * 60)) % 24);
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
}
