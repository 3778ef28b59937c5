// Stand-in for the RootTools library, which no registry reached here serves. It runs commands
// through this machine's shell, which stands in for the phone's root shell.
package com.stericson.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RootTools {

	/**
	 * This machine's filesystems are not remounted: answers whether file is writable here, as a
	 * successful "rw" remount leaves it on the phone.
	 */
	public static boolean remount(String file, String mountType) {
		return new File(file).canWrite();
	}

	/**
	 * Runs the command through sh -c and returns its output lines; a non-zero exit throws.
	 */
	public static List<String> sendShell(String command)
			throws IOException, RootToolsException, InterruptedException {
		Process process = new ProcessBuilder("sh", "-c", command)
				.redirectErrorStream(true).start();
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		for (String line; (line = reader.readLine()) != null;)
			lines.add(line);
		int exit = process.waitFor();
		if (exit != 0)
			throw new RootToolsException("exit " + exit + ": " + command);
		return lines;
	}
}
