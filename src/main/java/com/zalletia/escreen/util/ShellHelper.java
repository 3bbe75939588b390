/*
 * Runs shell commands through sh or su, collects their standard output, and checks for superuser
 * access by echoing a token through su. runCommand passes the command as the argument of -c, while
 * runAsShell starts the shell and writes the command to its standard input; isRooted tries the
 * first and falls back to the second. Both join output lines with no separator and return null on
 * an I/O error or interrupt.
 */
package com.zalletia.escreen.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellHelper {
	private ShellHelper() {
	}

	public static String runAsShell(String shellCmd, int type) {
		StringBuffer cmdOut = null;
		try {
			Process proc;
			// Type 2 starts "su -", any other value "sh".
			String cmd = type == 2 ? "su -\n" : "sh\n";
			proc = Runtime.getRuntime().exec(cmd);
			proc.getOutputStream().write(shellCmd.getBytes());
			proc.getOutputStream().flush();
			// Closing stdin lets the shell reach end of input and exit after running the command.
			proc.getOutputStream().close();
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			cmdOut = new StringBuffer();
			String line;
			// Standard output is read to its end before waitFor; standard error is not read.
			while ((line = br.readLine()) != null) {
				cmdOut.append(line);
			}
			Log.i("ShellHelper", (proc.waitFor() == 0 ? "shellCmd() done"
					: "shellCmd() process.waitFor") + "");
			br.close();
			isr.close();
			is.close();
			return cmdOut.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The su paths are only logged with their sizes; the result rests solely on whether echoing
	 * the token through su returns it, ignoring case and surrounding whitespace.
	 */
	public static boolean isRooted() {
		boolean rooted = true;
		String[] paths = { "/system/bin/su", "/system/xbin/su",
				"/system/bin/bb/su", "/system/xbin/bb/su" };
		for (String path : paths) {
			if (fileExists(path)) {
				Log.i("ShellHelper", "testSu() found" + path + " filesize="
						+ fileSize(path));
			}
		}

		String cmdout = runCommand("echo testsu123", 2);
		boolean success = cmdout != null
				&& cmdout.trim().equalsIgnoreCase("testsu123");
		if (!success) {
			String cmdout2 = runAsShell("echo testsu123", 2);
			success = cmdout2 != null
					&& cmdout2.trim().equalsIgnoreCase("testsu123");
		}
		rooted = success;
		Log.i("ShellHelper", rooted + "");
		return rooted;
	}

	public static boolean fileExists(String path) {
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Reports "0" for a missing file.
	 */
	private static String fileSize(String path) {
		File f = new File(path);
		return f.exists() ? String.valueOf(f.length()) : "0";
	}

	/**
	 * Runs a command through "su" (type 2) or "sh".
	 * 
	 * @param cmd
	 *            the command to execute
	 * @param type
	 *            2 to run as superuser, anything else for a plain shell
	 * @return the output lines joined together, or null on failure
	 */
	public static String runCommand(String cmd, int type) {
		StringBuffer cmdOut = null;
		try {
			Process proc;
			String shell;
			shell = type == 2 ? "su" : "sh";
			// The command goes to su/sh whole, as the one argument of -c.
			proc = Runtime.getRuntime().exec(new String[] { shell, "-c", cmd });
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			cmdOut = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				cmdOut.append(line);
			}
			Log.i("ShellHelper", (proc.waitFor() == 0 ? "shellCmd() done"
					: "shellCmd() process.waitFor") + "");
			br.close();
			isr.close();
			is.close();
			return cmdOut.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return null;
	}
}
