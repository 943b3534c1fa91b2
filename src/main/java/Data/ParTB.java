/*
 * Every query runs on the connection found at construction, so the file must already be in the
 * dictionary under dbKey when the constructor runs. openByWhere leaves its result in the public
 * db_rs cursor, and retValueString reads the current row of that cursor. getCoreVersion chains the
 * two on the DT_ table for tableID, then closes the cursor.
 */
package Data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadano.makeapp.MakeApp;

// Works on the tables of one database file, through the connection that the app's DBConnDict
// keeps under dbKey.
public class ParTB {

	public Cursor db_rs;
	// When set, retValueString gives a NULL as null; otherwise as "".
	public boolean forceData = false;

	private SQLiteDatabase db;
	private String tableID;

	public ParTB(Context context, String dbKey, String tableID) {
		// Looked up once here: if nothing is kept under dbKey yet, db stays null and every later
		// call on it throws.
		this.db = ((MakeApp) context.getApplicationContext()).dbConnDict.getConnection(dbKey);
		this.tableID = tableID;
	}

	// Opens db_rs on the table; an empty where, order or limit means none.
	public void openByWhere(String table, String where, String order, String limit) {
		String sql = "select * from " + table;
		if (where.length() > 0) {
			sql += " where " + where;
		}
		if (order.length() > 0) {
			sql += " order by " + order;
		}
		if (limit.length() > 0) {
			sql += " limit " + limit;
		}
		// The cursor starts before the first row, so a caller must move it before retValueString
		// reads anything.
		db_rs = db.rawQuery(sql, null);
	}

	public void rawSql(String tableID, String sql, boolean flag) {
		// Runs the statement as given and returns nothing, so it suits statements that yield no
		// rows.
		db.execSQL(sql);
	}

	public String retValueString(String column) {
		int i = db_rs.getColumnIndex(column);
		// The NULL test comes before getString so that forceData decides what a NULL column gives
		// back.
		if (db_rs.isNull(i)) {
			return forceData ? null : "";
		}
		return db_rs.getString(i);
	}

	public String getCoreVersion() {
		// With limit 1 and no order, Version comes from whichever single row SQLite returns first.
		openByWhere("DT_" + tableID, "", "", "1");
		db_rs.moveToFirst();
		String version = retValueString("Version");
		// After this db_rs is closed, so callers must not read it again without reopening.
		db_rs.close();
		return version;
	}
}
