/*
 * Runs when the app starts: it asks for storage permission, puts the bundled .makeapp data files
 * in place under parPath and then opens PageHolder on the percpreboard file. When the version
 * saved in preferences differs from the installed package version, user rows are carried over into
 * fresh copies from the assets. checkAppVersion sets the shared paths mergeMA and mergeBase.
 * mergeTable calls then fill the base file from the installed one. getFromBase swaps the base file
 * into place. These calls must run in that order.
 */
package com.quadano.makeapp;

import Data.ParTB;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.dictionaries.DBConnDict;
import com.quadano.percpreboard.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Splash extends Activity {

	public MyUtils mutl = new MyUtils();
	private DBConnDict dbConnDict;
	/**
	 * Paths of the installed file and its fresh base copy. checkAppVersion sets them, and
	 * mergeTable and getFromBase read them.
	 */
	private String mergeMA = "";
	private String mergeBase = "";
	Button b;


	private void  downloadTemplates(){
		
	}
	
	
	/**
	 * Called only from getPermission once write permission is held, since every step here writes
	 * to files under parPath.
	 */
	private void initPars(){
		
		final MakeApp mApp = (MakeApp) getApplicationContext();
		dbConnDict = mApp.dbConnDict;
		mutl.thisActivity = this;
		
		DirCheckMake(mutl.parPath);
		DirCheckMake(mutl.imgPath);
		DirCheckMake(mutl.exportPath); 
		DirCheckMake(mutl.pageTemplatePath);
		// systemcore is deleted on every start, while percpreboard is deleted only when no version
		// has been saved.
		mutl.delFile( mutl.parPath + "systemcore.makeapp");
		
		String version = "";
		
		// If the lookup fails, version stays empty.
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionName;
		} catch (Exception e) { }
		
		String ver = this.getAppVer();

  	    mutl.pLog("version is:" + ver);
		// An empty saved version marks a first run. The local ver stays empty, so the upgrade
		// branch below is skipped. For example, saved "" skips the merge, while saved "1.2" with
		// installed "1.3" runs it.
		if (ver.trim().length()==0) {
		    mutl.delFile(mutl.parPath + "percpreboard.makeapp");
			this.setVer(version);
			mutl.pLog("New Install");
		}

		mutl.pLog("current:" + version);
		mutl.copyAssets("systemcore.makeapp" ,"systemcore.makeapp", mutl.parPath);
		mutl.copyAssets("percpreboard.makeapp" ,"percpreboard.makeapp", mutl.parPath);
		mutl.copyAssets("perc vault.makeapp" ,"perc vault.makeapp", mutl.parPath);

		
		// The core key is registered with an empty value before ParTB opens it to read the core
		// version into the application.
		dbConnDict.addToDict(mutl.dbCoreKey,"");
		ParTB dbParams = new ParTB(this, mutl.dbCoreKey, "1001");
		
		mApp.coreVersion = dbParams.getCoreVersion();
		
		if (!ver.equals(version) && ver.trim().length() > 0)  {
			// Sets mergeMA and mergeBase for percpreboard, so it must come before the mergeTable
			// calls.
			checkAppVersion("percpreboard");
			
		  	mergeTable("3006", true);
	        mergeTable("3007",  true);
			mergeTable("3008", true);
			mergeTable("3005",  true);			
			mergeTable("3012", true);
			mergeTable("3015", true);
			mergeTable("3018", true);
            mergeTable("3022", true);
            mergeTable("3023", true);
            mergeTable("3024", true);
            mergeTable("3029", true);
            mergeTable("3037", true);
            mergeTable("3040", true);
            mergeTable("3041", true);
            mergeTable("3042", true);
            mergeTable("3043", true);
            mergeTable("3048", true);
            mergeTable("3049", true);
            mergeTable("3050", true);
            mergeTable("3054", true);
            mergeTable("3055", true);
            mergeTable("3056", true);
            mergeTable("3058", true);
            mergeTable("3059", true);
            mergeTable("3060", true);
            mergeTable("3062", true);
            mergeTable("3063", true);
		      
			getFromBase();

			// The new version is saved only after the merge, so an exception above leaves the old
			// value and the merge runs again on the next start.
			this.setVer(version);
			
			mutl.pLog("Version Updated:" + version);
		}
		
		// Runs on every start, whatever the version: perc vault is refreshed from the assets, and
		// tables 3002 and 3018 are carried over.
		checkAppVersion("perc vault");
		mergeTable("3002", true);		
		mergeTable("3018", true);
		getFromBase();
		
	}

	public String getAppVer(){
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Returns "" when nothing has been saved yet.
		return prefs.getString("appver","");
	}
	
	public void setVer(String version) {
	    
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("appver",version);
		// commit writes synchronously, so the value is stored before initPars goes on.
		editor.commit();
		
	}
	

	private void dummyTester(){
		
		Long millis = Long.valueOf("46800000");

		String hms = String.format("%d min, %d sec", 
		    TimeUnit.MILLISECONDS.toMinutes(millis),
		    TimeUnit.MILLISECONDS.toSeconds(millis) - 
		    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
		);
		
		int seconds = (int) (millis / 1000) % 60 ;
		int minutes = (int) ((millis / (1000*60)) % 60);
		int hours   = (int) ((millis / (1000*60*60)) % 24);

		mutl.pLog( MyUtils.milliToHr("46800000"));
		 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);


	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        // Web content debugging is turned on only for debuggable builds.
	        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	    }


	    // On this first pass these arrays feed only the log line in getPermission.
	    String[] permissions  = {Manifest.permission.WRITE_EXTERNAL_STORAGE  };
		int[]	 grantResults = {PackageManager.PERMISSION_GRANTED};

		getPermission(permissions, grantResults);

	      
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	   super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	    // An interrupted permission request delivers empty result arrays. The write permission's
	    // result is the second, as getPermission asks for read first.
	    if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
	    	// The check runs again, and with write permission now held it goes on to start
	    	// PageHolder.
	    	getPermission(permissions, grantResults);
	    } else if (grantResults.length > 1) {
	    	// Refused: the files can't be put in place without it, so the splash closes.
	    	this.finish();
	    }


	}
	
	/**
	 * If write permission is missing, it requests five permissions with request code 1, and the
	 * answer returns through onRequestPermissionsResult. Otherwise it logs the first entries of
	 * both arrays, so they must not be empty. It then prepares the files, opens PageHolder and
	 * closes the splash.
	 */
	public void getPermission( String permissions[], int[] grantResults) {
		
		String PERMISSIONS[] ;
		int permissionCheck = ContextCompat.checkSelfPermission(
			this,
		    Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Read comes before write, which puts write's result at index 1 where
			// onRequestPermissionsResult checks it.
			PERMISSIONS = new String[] {
			      Manifest.permission.READ_EXTERNAL_STORAGE,
			      Manifest.permission.WRITE_EXTERNAL_STORAGE,
			      Manifest.permission.INTERNET,
			      Manifest.permission.ACCESS_NETWORK_STATE,
			      Manifest.permission.READ_PHONE_STATE
			  };

		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
			
		}else{
			Log.v("MakeApp","Permission: "+permissions[0]+ "was "+grantResults[0]);
			
			Intent i = new Intent(this, PageHolder.class);
			
			Bundle extras = getIntent().getExtras();
		    i.putExtra("parName", mutl.parPath + "percpreboard.makeapp");
		    
			// Files are prepared before PageHolder starts, so the percpreboard file exists when
			// PageHolder opens it.
			this.initPars();
		    startActivity(i);
		    this.finish();

		}

	}
	
	void DirCheckMake(String filePath) {
		
		   // mkdirs also creates any missing parent directories.
		   File f=new File(filePath);
		   if(!f.exists())
		   {
			   try {
					f.mkdirs();
		      } catch(ActivityNotFoundException e) {
		    	  
		        mutl.pLog("Error:" + filePath);
		        
		      } 
		   } 

	}
	
	
	/**
	 * For fName "perc vault", the asset "perc vault.makeapp" is copied to "perc vaultBase.makeapp"
	 * in parPath after any old base file is deleted. Both paths are then registered in the
	 * dictionary.
	 */
	private void checkAppVersion(String fName) {

		mutl.delFile(mutl.parPath + fName + "Base.makeapp");
		mutl.copyAssets(fName + ".makeapp", fName + "Base.makeapp",mutl.parPath);
		mergeMA = mutl.parPath + fName + ".makeapp";
		mergeBase = mutl.parPath + fName + "Base.makeapp";
		
		
		dbConnDict.addToDict(mergeMA,"");
		dbConnDict.addToDict(mergeBase,"");
		
	}

	private void getFromBase(){
		
		// Both connections are closed before the files are deleted and renamed.
		dbConnDict.closeConnection(mergeBase);
		dbConnDict.closeConnection(mergeMA);

		mutl.delFile(mergeMA);
		
		File from = new File( mergeBase);
		File to = new File(   mergeMA);
		
		// The installed file is replaced by the base copy, which now holds the merged rows.
		from.renameTo(to);
		
		mutl.delFile(mergeBase);
		
	}
	
    // Copies every row of DT_<tableID> from the installed file into the fresh base file
    private void mergeTable(String tableID, Boolean wClean) {
	     
	  	ParTB dbMA   = new ParTB(this, mergeMA, tableID);
	   	ParTB dbBase = new ParTB(this, mergeBase,tableID);
        dbMA.forceData=true;
	   	
	    // Clearing the base table makes the copied rows replace the bundled ones instead of being
	    // added to them. Every call here passes true.
	    if (wClean) {
	    	dbBase.rawSql(tableID,"delete from DT_" + tableID, false);
	    }
	
	    
	    dbMA.openByWhere("DT_" + tableID,"","","");
	    dbMA.db_rs.moveToFirst();

		while ( !dbMA.db_rs.isAfterLast() ) {
		
			String fields="";
			String values="";
	    	int c = dbMA.db_rs.getColumnCount();
	
	    	// Names and quoted values are each built with a leading comma. For example, columns id
	    	// and name give ",id,name", and substring(1) turns that into "id,name".
	    	for ( int i=0 ; i < c; i++) {
	    	
	    		String colName  = dbMA.db_rs.getColumnName(i);
	    		String v = dbMA.retValueString(colName);
	
	    		fields = fields + "," + colName;
	    		values = values + "," + mutl.Q(v);
	    	}
	
	    fields = fields.substring(1);
	    values = values.substring(1);
	    
	    String sql = "Insert into DT_" + tableID + " (" +  fields + ") values(" + values + ")";
	    
	    dbBase.rawSql(tableID,sql, false);
	     
	    // Moves to the next row. The loop ends once the cursor passes the last row, and an empty
	    // table inserts nothing.
	    dbMA.db_rs.moveToNext();
	  }
	}
}
