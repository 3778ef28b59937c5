// Stand-in for the RootTools library's exception, which no registry reached here serves.
package com.stericson.RootTools;

public class RootToolsException extends Exception {

	public RootToolsException(String message) {
		super(message);
	}
}
