/*
 * Keeps one lazily created detector whose native detect() NBRecord calls after each audio chunk;
 * inBackground wraps detect() behind the isDetecting flag and logs its exceptions instead of
 * throwing them.
 */
package com.lanmetra.sdk;

import android.util.Log;

class NBDetect {
	
	public boolean detecting = true;
	public boolean isRunning = false;
	private boolean isDetecting = true;
	native void detect();
	
	private static NBDetect sharedInstance = null;
	
	/**
	 * Unsynchronised lazy creation; every later call returns the same instance.
	 */
	public static NBDetect shared() {
		if (null == sharedInstance) {
			sharedInstance = new NBDetect();
		}
		return sharedInstance;
	}
	
	public void inBackground() {
		if (isDetecting) { LanmeTra.warn("detect - OVERFLOW PREVENTED"); }
		else {
			isDetecting = true;
			try {
				detect();
			} catch (Exception error) {
				LanmeTra.error("detect - error on detect : "+error.getLocalizedMessage()+" - "+error.getCause());
			}
			isDetecting = false;		
		}
	}

	public static void debug(String msg) {
		Log.d("DETECT", msg);
	}
}
