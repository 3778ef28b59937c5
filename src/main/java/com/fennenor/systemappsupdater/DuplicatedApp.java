/*
 * Holds one duplicate: package name, the /system/app apk path, and installed copy path.
 */
package com.fennenor.systemappsupdater;

public class DuplicatedApp {
	
	String packageName;
	String systemPath;
	String dataPath;
	
	public DuplicatedApp(String packName, String sPath, String dPath){
		this.packageName = packName;
		this.systemPath = sPath;
		this.dataPath = dPath;
	}
	
	
}
