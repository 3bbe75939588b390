/*
 * Wraps android.util.Log behind the global enabled switch. Each level (verbose, debug, info, warn
 * and error) has several variants: one tagged with the caller's simple class name, a plain
 * message, varargs joined into one string, and a message with a Throwable. All but the class-name
 * variant use the shared tag. The int-returning methods give Log's result when they log and -1
 * when they do not. The file also prints byte arrays as hex and writes raw bytes to files; the
 * file writers do nothing while logging is disabled.
 */
package com.zalletia.escreen.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用程序Debug日志工具类，通过编辑enabled标志以实现在开发阶段打印log，应用发布时只需要将enable修改为false即可，不用修改不同类中的代码。
 */
public final class DebugLog {
	// 程序发布时修改为false
	public static boolean enabled = true;
	/**
	 * Shared tag for every method that does not derive its tag from a class.
	 */
	private static String tag = "miao";

	private DebugLog() {
	}

	/**
	 * obj must not be null because its class supplies the tag. msg is not null-checked here,
	 * unlike the Text variants.
	 */
	public static int logVerboseWithClass(Object obj, String msg) {
		if (enabled) {
			return Log.v(obj.getClass().getSimpleName(), msg);
		}
		return -1;
	}

	public static int logVerboseText(String msg) {
		// A null message is skipped and reported as -1 rather than passed to Log.
		if (enabled && (msg != null)) {
			return Log.v(tag, msg);
		}
		return -1;
	}

	/**
	 * Example: logVerbose("id=", 5, null, "!") logs "id=5!", because null elements are dropped and
	 * the rest are joined without separators.
	 */
	public static int logVerbose(Object... args) {
		if (enabled) {
			return Log.v(tag, joinObjects(args));
		}
		return -1;
	}

	public static int logVerboseWithThrowable(String msg, Throwable tr) {
		if (enabled && (msg != null)) {
			return Log.v(tag, msg, tr);
		}
		return -1;
	}

	public static int logDebugWithClass(Object obj, String msg) {
		if (enabled) {
			return Log.d(obj.getClass().getSimpleName(), msg);
		}
		return -1;
	}

	public static int logDebugText(String msg) {
		if (enabled && (msg != null)) {
			return Log.d(tag, msg);
		}
		return -1;
	}

	public static int logDebug(Object... args) {
		if (enabled) {
			return Log.d(tag, joinObjects(args));
		}
		return -1;
	}

	public static int logDebugWithThrowable(String msg, Throwable tr) {
		if (enabled && (msg != null)) {
			return Log.d(tag, msg, tr);
		}
		return -1;
	}

	public static int logInfoWithClass(Object obj, String msg) {
		if (enabled) {
			return Log.i(obj.getClass().getSimpleName(), msg);
		}
		return -1;
	}

	public static int logInfoText(String msg) {
		if (enabled && (msg != null)) {
			return Log.i(tag, msg);
		}
		return -1;
	}

	public static int logInfoVarargs(Object... args) {
		if (enabled) {
			return Log.i(tag, joinObjects(args));
		}
		return -1;
	}

	/**
	 * Logs obj.toString(); a null object is skipped and returns -1.
	 */
	public static int logInfo(Object obj) {
		if (enabled && (obj != null)) {
			return Log.i(tag, obj.toString());
		}
		return -1;
	}

	public static int logInfoWithThrowable(String msg, Throwable tr) {
		if (enabled && (msg != null)) {
			return Log.i(tag, msg, tr);
		}
		return -1;
	}

	public static int logWarnWithClass(Object obj, String msg) {
		if (enabled) {
			return Log.w(obj.getClass().getSimpleName(), msg);
		}
		return -1;
	}

	public static int logWarnText(String msg) {
		if (enabled && (msg != null)) {
			return Log.w(tag, msg);
		}
		return -1;
	}

	public static int logWarn(Object... args) {
		if (enabled) {
			return Log.w(tag, joinObjects(args));
		}
		return -1;
	}

	public static int logWarnWithThrowable(String msg, Throwable tr) {
		if (enabled && (msg != null)) {
			return Log.w(tag, msg, tr);
		}
		return -1;
	}

	public static int logErrorWithClass(Object obj, String msg) {
		if (enabled) {
			return Log.e(obj.getClass().getSimpleName(), msg);
		}
		return -1;
	}

	public static int logError(String msg) {
		if (enabled && (msg != null)) {
			return Log.e(tag, msg);
		}
		return -1;
	}

	public static int logErrorVarargs(Object... args) {
		if (enabled) {
			return Log.e(tag, joinObjects(args));
		}
		return -1;
	}

	public static int logErrorWithThrowable(String msg, Throwable tr) {
		if (enabled && (msg != null)) {
			return Log.e(tag, msg, tr);
		}
		return -1;
	}

	/**
	 * Accepts a message and discards it, whatever the value of enabled.
	 */
	public static void logNothing(String msg) {

	}

	/**
	 * Returns an empty string for a null or empty array. Null elements are skipped and non-null
	 * ones are concatenated directly.
	 */
	private static String joinObjects(Object... objects) {
		if (objects == null || objects.length <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Object obj : objects) {
			if (obj != null) {
				sb.append(obj.toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Logs at error level whatever the value of enabled, and length must not exceed data.length.
	 * Masking with 0xFF maps negative bytes to 0..255, and single digits are zero-padded; for
	 * example, bytes 0x0A and 0xFF give " 0A FF".
	 */
	public static void dumpHex(byte[] data, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			String hex = Integer.toHexString(data[i] & 0xFF);

			if (hex.length() == 1) {
				hex = '0' + hex;
			}

			builder.append(" " + hex.toUpperCase());
		}
		Log.e("janedoe", builder.toString());
	}

	public static void appendBytesToFile(String strPath, byte[] buffer,
			int length) {
		// Creates the file if it is missing, then opens it in append mode and writes the first
		// length bytes. Errors are printed and swallowed, and the stream is closed in finally.
		if (!DebugLog.enabled) {
			return;
		}
		FileOutputStream fos = null;
		try {
			File f = new File(strPath);
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(strPath, true);
			fos.write(buffer, 0, length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Also opens the file in append mode, so the whole buffer is added after any existing content.
	 */
	public static void writeBytesToFile(String strPath, byte[] buffer) {
		if (!DebugLog.enabled) {
			return;
		}
		FileOutputStream fos = null;
		try {
			File f = new File(strPath);
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(strPath, true);
			fos.write(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
