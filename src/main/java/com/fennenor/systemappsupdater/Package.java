/*
 * Serializable pair of package name and apk source path, stored in Packages and written to disk.
 */
package com.fennenor.systemappsupdater;

import java.io.Serializable;

public class Package implements Serializable {

	private static final long serialVersionUID = 8183647460753613106L;
	String packageName;
	String appPath;
	
	public Package(String packName, String path){
		this.packageName = packName;
		this.appPath = path;
	}
	
}
