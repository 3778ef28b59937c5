/*
 * Serializable collection of Package entries in a TreeMap keyed by package name, so iteration is
 * sorted and adding a name again replaces its earlier entry.
 */
package com.fennenor.systemappsupdater;

import java.io.Serializable;
import java.util.SortedMap;
import java.util.TreeMap;

public class Packages implements Serializable {

	private static final long serialVersionUID = 505413148446202285L;
	SortedMap<String, Package> appList = new TreeMap<String, Package>();
	
	public Packages(){
		
	}
	
	public void addPackage(Package pack){		
		appList.put(pack.packageName, pack);
	}
	
	public void removePackage(String packageName){
		appList.remove(packageName);
	}
	
	public Package getPackage(String packageName){
		return appList.get(packageName);
	}
}
