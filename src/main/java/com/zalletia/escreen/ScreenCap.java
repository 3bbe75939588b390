/*
 * Wraps native screen-capture libraries. When the class loads, it first tries to make the
 * framebuffer device readable through root, then loads the native libraries chosen for the Android
 * version. After that, the native methods for init, capture and size queries can be called.
 * initEScreen starts the native side with all three settings at 0, and isLargeScreen judges the
 * screen size from the native size queries.
 */
package com.zalletia.escreen;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScreenCap
{
	private static final String TAG = ScreenCap.class.getName();
	private static final int CAP_MODE_0 = 0;
	private static final int CAP_MODE_1 = 1;
	private static final int CAP_MODE_2 = 2;
	private static final int CAP_MODE_3 = 3;
	private static final int CAP_MODE_4 = 4;
	private static final int LOG_LEVEL_0 = 0;
	private static final int LOG_LEVEL_1 = 1;
	private static final int LOG_LEVEL_2 = 2;
	private static final int FORMAT_0 = 0;
	private static final int FORMAT_1 = 1;

	// Make the framebuffer device readable, then load the native capture libraries.
	static{
		// Two attempts at the same chmod: first the command is written to a root shell's input,
		// then it is passed as arguments to su. Each returns null on failure, and both results are
		// ignored.
		runShellInput("chmod 664 /dev/graphics/fb0");
		runSuCommand("chmod 664 /dev/graphics/fb0");
		loadNativeLibraries();
	}

	public static native void ECloudCapScreen2File(String filePath);
	public static native byte[] ECloudCapScreen(int type,int left,int rigth);
	/**
	 * Private; reached only through initEScreen, which passes 0 for log level, format and capture
	 * mode.
	 */
	private static native int ECloudEScreenInit(int logType,int format,int capMode);
	public static native void ECloudEScreenDeinit();

	private static native int EEShareCapGetPicH();
	private static native int EEShareCapGetPicW();
	private static native int EEShareCapGetScrH();
	private static native int EEShareCapGetScrW();

	/**
	 * Returns the command's output with all lines joined without separators, or null if an
	 * IOException or InterruptedException occurs.
	 */
	private static String runShellInput(String command)   
	{   
		String value = null;
		try   
		{   
			Process p = Runtime.getRuntime().exec("su -\n");   				
			p.getOutputStream().write(command.getBytes());
			p.getOutputStream().flush();
			// Closing the shell's input tells it no more commands are coming; without that, the
			// read loop below could wait forever for output to end.
			p.getOutputStream().close();
			InputStream in = p.getInputStream();   
			InputStreamReader isr = new InputStreamReader(in);   
			BufferedReader br = new BufferedReader(isr);   

			StringBuilder sb = new StringBuilder();   
			String line;   
			while ((line = br.readLine()) != null)   
			{   
				sb.append(line);   
			}   

			// The exit status is only logged; the method returns the output either way.
			if (p.waitFor() != 0)   
			{   
				Log.i(TAG,"shellCmd() process.waitFor");   
			}   
			else   
			{   
				Log.i(TAG,"shellCmd() done");   
			}   
			br.close();   
			isr.close();   
			in.close();   
			value = sb.toString();   
		}   
		catch (IOException e)   
		{   
		}   
		catch (InterruptedException e)   
		{   

		}       
		return value;   
	}
	
	public static void initEScreen()
	{
		ECloudEScreenInit(LOG_LEVEL_0,FORMAT_0,CAP_MODE_0);
	}
	
	/**
	 * Runtime.exec(String) splits the string on whitespace, so the command reaches su as separate
	 * arguments rather than as a single string.
	 */
	private static String runSuCommand(String command)   
	{   
		String value = null;
		try   
		{   
			Process p = Runtime.getRuntime().exec("su "+command);   				
			InputStream in = p.getInputStream();   
			InputStreamReader isr = new InputStreamReader(in);   
			BufferedReader br = new BufferedReader(isr);   

			StringBuilder sb = new StringBuilder();   
			String line;   
			while ((line = br.readLine()) != null)   
			{   
				sb.append(line);   
			}   

			if (p.waitFor() != 0)   
			{   
				Log.i(TAG,"shellCmd() process.waitFor");   
			}   
			else   
			{   
				Log.i(TAG,"shellCmd() done");   
			}   
			br.close();   
			isr.close();   
			in.close();   
			value = sb.toString();   
		}   
		catch (IOException e)   
		{   
		}   
		catch (InterruptedException e)   
		{   

		}       
		return value;   
	}   

	public static boolean isLargeScreen()
	{
		// Example: 1920x1080 gives 2,073,600, which is at least 921,600, so the result is true;
		// 1024x600 gives 614,400, so it is false.
		int nScreenSize=EEShareCapGetScrW()*EEShareCapGetScrH();
		return ( nScreenSize >= 1280*720 );
	}
	
	/**
	 * Set only after every loadLibrary call succeeds; if one of them throws, the flag stays false.
	 */
	private static boolean libraryLoaded = false;

	private static void loadNativeLibraries() {
		if(libraryLoaded) return;
		// API 15 and below load three libraries, and newer versions load two.
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			System.loadLibrary("ecodecs");
			System.loadLibrary("androidcap");
			System.loadLibrary("escreen");
		}
		else
		{
			System.loadLibrary("ecodecs");
			System.loadLibrary("escreenst");
		}
		libraryLoaded = true;
	}
}
