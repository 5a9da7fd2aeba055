/*
 * Connects the Java side to native methods in both directions: the lib* methods are native entry
 * points, and the static ndk* methods and setShortAndPlay forward to the LanmeTra held in a static
 * field. Data, error and play callbacks each start a new thread, so they return at once and may
 * run out of order; record control and the getters run on the caller's thread.
 */
package com.lanmetra.sdk;

class NBLibInterface {
	
	/**
	 * Set by the constructor; every static callback dereferences it, so an instance must be
	 * constructed before any callback runs.
	 */
	private static LanmeTra instance = null;

	static void ndkOnReceiveData(final byte[] data) {
		new Thread(new Runnable() { 
			public void run() {
				instance.OnReceiveData(data);
			}
		}).start();
	}
	
	static void ndkOnReceiveError(final int id, final String description) {
		new Thread(new Runnable() { 
			public void run() {
				instance.OnReceiveError(id, description);
			}
		}).start();
	}

	static String ndkGetDeviceModel() {
		return LanmeTra.DEVICE_MODEL;
	}

	static String ndkGetDeviceBrand() {
		return LanmeTra.DEVICE_BRAND;
	}

	static void ndkStopRecord() {
		instance.stopRecord();
	}

	static void ndkStartRecord() {
		instance.startRecord();
	}
	
	static void setShortAndPlay(final short[] arr, final int vol) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				instance.runShort(arr, vol);
			}}).start();
	}
	
	static String ndkGetConfFileData() {
		return instance.getConfFileData();
	}
	
	native void libInit(int rate);
	native void libSetAskTimeout(int timeout);
	native int libRegisterKey(String jSomeData, int joinresponse, String errorlocation);
	native void libSend(byte[] bytes, int offset, int length, int idx, int nhops);
	native void libReset();
	native void libSoundPlayed();
	
	NBLibInterface(LanmeTra parent) {
		instance = parent;
	}
}
