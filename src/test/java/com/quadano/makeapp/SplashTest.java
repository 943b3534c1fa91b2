/*
 * Robolectric tests of the Splash startup: its permission request, a first install of the bundled
 * database files, the hand-off to PageHolder, and what an upgrade or a relaunch keeps. Most tests
 * start Splash through launch, which grants write first. They then inspect the files under parPath
 * with exec and rows, which open and close their own connections apart from the app's DBConnDict.
 */
package com.quadano.makeapp;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/**
	 * Gives back the name if a table of that name exists and no row if it doesn't, so rows returns
	 * "" for a missing table.
	 */
	private static final String TABLE_NAMED = "select name from sqlite_master where name = ?";

	/**
	 * The same Application that Splash uses, so its dbConnDict and coreVersion show what Splash
	 * did.
	 */
	private MakeApp app = (MakeApp) RuntimeEnvironment.getApplication();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Used only for its path fields; thisActivity is never set.
	 */
	private MyUtils mutl = new MyUtils();

	@Test
	public void withoutWritePermissionSplashAsksGoesOnWhenGrantedAndClosesWhenRefused() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The permissions Splash asked for during setup, checked below in order.
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, INTERNET,
				ACCESS_NETWORK_STATE, READ_PHONE_STATE}, asked);
		// Asking alone does not close Splash; it waits for the result.
		assertFalse(splash.isFinishing());

		// Read granted but write refused, as where the system grants no write
		Splash refused = Robolectric.buildActivity(Splash.class).setup().get();
		// Request code 1 with results matched to asked, where 0 is granted and -1 refused: phone
		// state is refused along with write, and this second Splash closes.
		refused.onRequestPermissionsResult(1, asked, new int[] {0, -1, 0, 0, -1});
		assertTrue(refused.isFinishing());

		// Clears anything started during setup, so the checks below see only what the result calls
		// start.
		shadowOf(splash).clearNextStartedActivities();

		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// An empty result starts nothing and leaves Splash open, even with write now granted.
		splash.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());

		// All five granted: Splash goes on to PageHolder.
		splash.onRequestPermissionsResult(1, asked, new int[] {0, 0, 0, 0, 0});
		assertEquals(PageHolder.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newInstallPutsTheFilesInPlaceAndHandsOverToPageHolder() {
		Splash splash = launch();

		for (String file : new String[] {"systemcore.makeapp", "percpreboard.makeapp", "perc vault.makeapp"}) {
			// The file name is the assertion message, so a failure names the missing file.
			assertTrue(file, new File(mutl.parPath + file).exists());
		}
		// A fresh install records appver 1.0 and reads core version 1.1 from the core file.
		assertEquals("1.0", prefs.getString("appver", ""));
		assertEquals("1.1", app.coreVersion);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(PageHolder.class.getName(), next.getComponent().getClassName());
		// The hand-off carries the full path of percpreboard, not the core or vault file.
		assertEquals(mutl.parPath + "percpreboard.makeapp", next.getStringExtra("parName"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void pageHolderOpensTheFileItIsHanded() {
		// Reuses the Intent that Splash started, so PageHolder gets the same parName extra.
		Intent next = shadowOf(launch()).getNextStartedActivity();

		PageHolder page = Robolectric.buildActivity(PageHolder.class, next).setup().get();

		// PageHolder's addToDict left an open connection in the shared dictionary under that path.
		assertTrue(app.dbConnDict.getConnection(next.getStringExtra("parName")).isOpen());
		assertEquals("percpreboard.makeapp", page.getTitle().toString());
	}

	@Test
	public void upgradeCarriesTheUsersRowsIntoAFreshCopy() throws Exception {
		// Sets up an older install: percpreboard is already in place, with rows of its own, before
		// Splash runs.
		new File(mutl.parPath).mkdirs();
		Files.copy(app.getAssets().open("percpreboard.makeapp"), Paths.get(mutl.parPath + "percpreboard.makeapp"));
		exec("percpreboard.makeapp", "delete from DT_3006");
		// The apostrophe checks that text carried into the new copy comes through intact.
		exec("percpreboard.makeapp", "insert into DT_3006 values (?, ?)", 7, "O'Brien");
		exec("percpreboard.makeapp", "delete from DT_3012");
		// A NULL must stay NULL, not become an empty string; rows prints it as null.
		exec("percpreboard.makeapp", "insert into DT_3012 values (?, ?)", 8, null);
		// A table that the new release no longer ships: the fresh copy has none.
		exec("percpreboard.makeapp", "create table DT_OLD (ID INTEGER)");
		// The recorded release before launch is 0.9; after the launch the test expects 1.0.
		prefs.edit().putString("appver", "0.9").commit();

		launch();

		assertEquals("7|O'Brien", rows("percpreboard.makeapp", "select * from DT_3006"));
		assertEquals("8|null", rows("percpreboard.makeapp", "select * from DT_3012"));
		// The dropped table is gone, and no percpreboardBase file is left behind by the upgrade.
		assertEquals("", rows("percpreboard.makeapp", TABLE_NAMED, "DT_OLD"));
		assertFalse(new File(mutl.parPath + "percpreboardBase.makeapp").exists());
		assertEquals("1.0", prefs.getString("appver", ""));
	}

	@Test
	public void relaunchKeepsTheInstalledFileAndTheVaultRowsAndRenewsTheCore() {
		// The first launch installs; the edits below are made between the two launches.
		launch();
		exec("percpreboard.makeapp", "insert into DT_3006 values (?, ?)", 2, "Mine");
		exec("percpreboard.makeapp", "create table DT_OLD (ID INTEGER)");
		exec("perc vault.makeapp", "insert into DT_3002 values (?, ?)", 2, "Kept");
		exec("perc vault.makeapp", "create table DT_OLD (ID INTEGER)");
		exec("systemcore.makeapp", "update DT_1001 set Version = ?", "9.9");

		launch();

		// On relaunch percpreboard is left as it is: the shipped row 1, the added row 2 and DT_OLD
		// all survive.
		assertEquals("1|Shipped;2|Mine", rows("percpreboard.makeapp", "select * from DT_3006 order by ID"));
		assertEquals("DT_OLD", rows("percpreboard.makeapp", TABLE_NAMED, "DT_OLD"));
		// The vault gets a fresh copy with its rows carried over, so row 2 is kept while DT_OLD is
		// dropped.
		assertEquals("1|Shipped;2|Kept", rows("perc vault.makeapp", "select * from DT_3002 order by ID"));
		assertEquals("", rows("perc vault.makeapp", TABLE_NAMED, "DT_OLD"));
		// The core file is replaced outright, so the 9.9 edit is lost and coreVersion reads 1.1
		// again.
		assertEquals("1.1", rows("systemcore.makeapp", "select Version from DT_1001"));
		assertEquals("1.1", app.coreVersion);
	}

	private Splash launch() {
		// Granted before building, so Splash does not stop at the permission request.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(Splash.class).setup().get();
	}

	private void exec(String file, String sql, Object... args) {
		// Each call opens and closes its own connection, so the change is on disk before Splash
		// opens the file.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mutl.parPath + file, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql, args);
		db.close();
	}

	// The rows as text: columns joined by |, rows by ;
	private String rows(String file, String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mutl.parPath + file, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor c = db.rawQuery(sql, args);
		StringBuilder text = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Picks the separator: | between columns, ; before the first column of each row
				// after the first, nothing at the very start. For example, rows (1, Shipped) and
				// (2, Mine) give 1|Shipped;2|Mine.
				text.append(i > 0 ? "|" : text.length() > 0 ? ";" : "").append(c.getString(i));
			}
		}
		c.close();
		db.close();
		return text.toString();
	}
}
