package com.zalletia.escreen.util;

/**
 * Progress is reported as a percentage.
 */
public interface ProgressCallback {
	public abstract void onProgress(int percent);
}
