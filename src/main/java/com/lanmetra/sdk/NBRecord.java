/*
 * Captures microphone audio as 16-bit mono PCM and passes each chunk to native code followed by a
 * detection pass. One shared instance is created by shared(int); NBLoopControl runs its
 * inBackground on a worker thread, which builds a fresh AudioRecord, reads until stopped,
 * destroyed or a read fails, then tears the recorder down. Setup failures are tallied in
 * NBLoopControl's static counter, which decides when recording is abandoned.
 */
package com.lanmetra.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

class NBRecord {

	public boolean feed = true;
	public static boolean DEBUG_MODE = false;
	private static final String DEBUG_TAG = "NBRecord";
	public int aRateHz;
	private final int aChannel = AudioFormat.CHANNEL_IN_MONO;
	private final int aEncode = AudioFormat.ENCODING_PCM_16BIT;
	private final int aSource = AudioSource.DEFAULT;
	private int minBuffSize;
	private AudioRecord record = null;
	public boolean isRecording = false;
	public boolean recordingError = false;
	public boolean isRunning = false;
	private NBDetect mDetect = NBDetect.shared();
	private native void setShort(short[] arr,int size, int read);
	private static NBRecord sharedInstance = null;
	public boolean isDestroy = false;
	private int countSize = 0;
	
	void cancel(){
		LanmeTra.debug_d("record - cancel()");
		// Only an initialised recorder is stopped and released, but the reference is always cleared.
		if(record != null && record.getState() == AudioRecord.STATE_INITIALIZED){
			LanmeTra.debug_d("record - cancel() -> rec not null");
			try {
				if(record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
					record.stop();
					LanmeTra.debug_d("record - cancel() -> rec was recording");
				}
			} catch (Exception e) {
				LanmeTra.error_d("record - error trying stop() , "+e.getLocalizedMessage());
			}
			try { record.release(); }
			catch (Exception e) {
				LanmeTra.error_d("record - error trying release() , "+e.getLocalizedMessage());
			}
		}
		record = null;
		isRecording = false;
		isRunning = false;
	}
	
	public void inBackground() {
		isRunning = true;
		if (!onPreExecute()) {
			cancel();
			return;
		}
		
		LanmeTra.debug_d("record - [INIT]:doInBackground");

		// If starting fails, cancel() clears record and isRecording, so the loop is skipped and
		// the stop() on the null recorder below is absorbed by its catch.
		try {
			record.startRecording();
			LanmeTra.debug_d("record - in thread record "+record.getState());
		} catch (Exception e) { 
			LanmeTra.error_d("record - erro on startRecording(): "+e.getLocalizedMessage());
			cancel();
		}	
		
		// LOOP DE GRAVAÇÃO
		int read;
		short[] sbuf = new short[minBuffSize];
		while (isRecording && !isDestroy) {
			read = record.read(sbuf, 0, minBuffSize);
			// A read of 0 or a negative error code ends the loop and is marked as a recording error.
			if (read <= 0) { 
				LanmeTra.debug_d("record - recording error");
				isRecording = false;
				recordingError = true;
			}
			else {
				// Each chunk goes to native code, then detection runs synchronously on this same
				// thread before the next read.
				setShort(sbuf,read,1);
				mDetect.detect();
			}
		}
		LanmeTra.debug_d("record - RECORD.stop");
		
		try { record.stop(); } catch (Exception e) { }
		onPostExecute();
	}

	private boolean onPreExecute() {
		LanmeTra.debug_d("record - [INIT]:onPreExecute");
		try {
			if(record != null){
				LanmeTra.warn_d("record - record wasn't null");
				if(record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
					record.stop();
				}
				record.release();
			}
			record = new AudioRecord(aSource, aRateHz, aChannel, aEncode, minBuffSize);
			if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
				LanmeTra.error_d("record - !!!! UNINITIALIZED");
				NBLoopControl.errNBRecordCount++;
				// The error is reported only when the shared count equals the limit exactly, so it
				// fires once per run of failures.
				if (NBLoopControl.errNBRecordCount == NBLoopControl.MAX_REC_ERR_COUNT) {
					LanmeTra.anErrorOccurred(3);
				}
				return false;
			}
		} catch (Exception e) {
			LanmeTra.error_d("record - Exception '"+e.getLocalizedMessage()+"' , "+NBLoopControl.errNBRecordCount);
			NBLoopControl.errNBRecordCount++;
			if (NBLoopControl.errNBRecordCount == NBLoopControl.MAX_REC_ERR_COUNT) {				
				LanmeTra.anErrorOccurred(2);
			}
			return false;
		}
		isRecording = true;
		return true;
	}

	private void onPostExecute() {
		LanmeTra.debug_d("record - [INIT]:onPostExecute");
		if (recordingError) {
			LanmeTra.debug_d("record - RECORDING ERROR");
		}
		// After destroy() the recorder has already been cancelled, so it is not cancelled twice.
		if(!isDestroy) {
			cancel();
		}
	}
	
	public void stop(){
		// Clears the singleton but leaves this object's loop to exit after its current read;
		// isRunning is not cleared here.
		sharedInstance = null;
		isRecording = false;
	}	
	
	public void destroy(){
		LanmeTra.debug_d("record - destroy");
		// Acts on the singleton, not on this object, and fails with NullPointerException when no
		// singleton exists.
		sharedInstance.isDestroy = true;
		sharedInstance.cancel();
		sharedInstance = null;
	}
	
	public static NBRecord shared(){
		// Never creates; returns null until shared(int) has run, and again after stop() or
		// destroy().
		return sharedInstance;
	}
	
	public static synchronized NBRecord shared(int sampleRateHz) {
		if(sharedInstance == null) sharedInstance = new NBRecord(sampleRateHz);
		return sharedInstance;
	}
	
	public NBRecord(int sampleRate) {
		LanmeTra.debug_d("record - create");
		aRateHz = sampleRate;
		// A non-positive rate falls back to 8000 Hz.
		aRateHz = aRateHz > 0 ? aRateHz : 8000;
		minBuffSize = AudioRecord.getMinBufferSize(aRateHz, aChannel, aEncode);
	}
}
