/*
 * Runs a background supervisor loop that starts a worker thread for the NBRecord and NBPlay
 * objects passed to setRecord and setPlay whenever one is not yet running. While paused it stops
 * recording instead. Recording failures are counted against MAX_REC_ERR_COUNT, the setup count
 * being the static errNBRecordCount that NBRecord increments. destroy ends the loop and clears the
 * singleton so shared() can build a new one.
 */
package com.lanmetra.sdk;

import android.os.AsyncTask;

class NBLoopControl extends AsyncTask<Void, Void, Void>{
	private final int sleepBackgroundCheck = 1000;
	private Thread	lastTTMRecordThread	= null;
	private Thread	lastTTMPlayThread	= null;
	private volatile boolean isDestroy = false; 
	public boolean isExecuted = false;

	public static volatile boolean isPaused;
	private volatile NBRecord mTTMRecord = null;
	private volatile NBPlay mTTMPlay = null;

	static final int MAX_REC_ERR_COUNT = 40;
	private int errRecordCount = 0;
	static int errNBRecordCount = 0;
	
	public NBLoopControl() {
		LanmeTra.debug_d("loop - create");
		// The new object is not stored here; only shared(boolean) assigns sharedInstance.
		if (null != sharedInstance) {
			LanmeTra.error_d("loop - loop instace wasn't null (constructor)");
			sharedInstance.destroy();
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isExecuted = true;
		isPaused = false;
		LanmeTra.debug_d("loop - OnPreExecute");
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		LanmeTra.debug_d("loop - doInBackground");
		while (!isDestroy) {
			// Only a paused pass returns 1 and sleeps one second; an active pass returns 0 and the
			// loop runs again immediately.
			if (execLoop() == 1) {
				try { Thread.sleep(sleepBackgroundCheck); }
				catch (InterruptedException ex) {}
			}
		}
		return null;
	}
	
	private int execLoop() {
		if (isDestroy) { return 2; }
		
		if (isPaused) {
			if (mTTMRecord != null) {
				NBRecord.shared().isRecording = false;
				NBRecord.shared().isRunning = false;
				if (lastTTMRecordThread != null) {
					try {
						lastTTMRecordThread.interrupt();
					} catch (Exception e) {
						LanmeTra.warn_d("loop - Thread::stop(); //record (1)");
					}
					lastTTMRecordThread = null;
				}	
			}
			
			if (isDestroy) { return 2; }
			return 1;
		}
		
		try {
			// Setup failures counted by NBRecord have reached the limit while no record thread
			// runs, so the recorder is dropped and both counters restart at zero.
			if (mTTMRecord != null && mTTMRecord.isRunning == false && errNBRecordCount >= MAX_REC_ERR_COUNT) {
				mTTMRecord = null;
				NBRecord.shared().destroy();
				errNBRecordCount = 0; errRecordCount = 0; 
			}
			else if (mTTMRecord != null && mTTMRecord.isRunning == false) {
				// Marks NBRecord.shared() running before starting the thread; the test above reads
				// mTTMRecord, so this prevents a second thread only when both are the same object,
				// and a null shared() ends in the NullPointerException catch.
				NBRecord.shared().isRunning = true;
				lastTTMRecordThread = new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							if (mTTMRecord != null) { NBRecord.shared().inBackground(); }
							errRecordCount = 0;							
						} catch (Exception e) {
							// Consecutive exceptions from inBackground are counted; at 40 the
							// recorder is dropped, counters reset and error code 1 is reported.
							errRecordCount++;
							if (errRecordCount >= MAX_REC_ERR_COUNT) {
								mTTMRecord = null;
								NBRecord.shared().destroy();
								errRecordCount = 0; errNBRecordCount = 0;
								LanmeTra.anErrorOccurred(1);
							}
							LanmeTra.error_d("loop - Error on record."+e.getLocalizedMessage());
						}
					}});
				lastTTMRecordThread.start();						
			}
		} catch (NullPointerException e) {
			LanmeTra.warn_d("loop - NullPointerException on record");
		}
		
		try {
			if (mTTMPlay != null && mTTMPlay.isRunning == false) {
				// isRunning is never reset here, so each NBPlay is played once; a new object
				// passed to setPlay is needed for the next sound.
				mTTMPlay.isRunning = true;
				lastTTMPlayThread = new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							if (mTTMPlay != null)
								mTTMPlay.inBackground();
						} catch (Exception e) {
							LanmeTra.error("loop - Error on play."+e.getLocalizedMessage());
						}
					}});
				lastTTMPlayThread.start();
			}
		} catch (NullPointerException e) {
			LanmeTra.warn_d("loop - NullPointerException on play");
		}
		return 0;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		LanmeTra.debug_d("loop - OnPostExecute");
	}
	
	private static NBLoopControl sharedInstance = null;
	
	public static NBLoopControl shared() {
		return shared(false);
	}

	public static NBLoopControl shared(boolean noCreate) {
		if (null == sharedInstance && !noCreate) {
			sharedInstance = new NBLoopControl();
		}
		return sharedInstance;
	}
	
	/**
	 * Stops the loop and clears the singleton first, then destroys the shared recorder if one
	 * exists.
	 */
	public void destroy() {
		mRunnableOnDestroy.run();
		if (null != NBRecord.shared()) {
			LanmeTra.warn_d("loop - stop record on destroy");
			NBRecord.shared().destroy();
			mTTMRecord = null;
		}
	}
	
	public void setRecord(NBRecord record) {		
		if (lastTTMRecordThread != null) {
			try {
				// interrupt() only signals the thread; NBRecord's read loop checks isRecording and
				// isDestroy, not the interrupt flag.
				lastTTMRecordThread.interrupt();
			} catch (Exception e) {
				LanmeTra.warn_d("loop - Thread::stop(); //record (2)");
			}
			lastTTMRecordThread = null;
		}		
		mTTMRecord = record;		
	}
	
	public void setPlay(NBPlay play) {
		if (lastTTMPlayThread != null) {
			try {
				lastTTMPlayThread.interrupt();
			} catch (UnsupportedOperationException e) {
				LanmeTra.warn_d("loop - Thread::stop(); //play UNSUPPORTEDOPERATION");
			} catch (Exception e) {
				LanmeTra.warn_d("loop - Thread::stop(); //play");
			}
			lastTTMPlayThread = null;
		}
		mTTMPlay = play;
	}
	
	public void setPause(boolean p) {
		isPaused = p;
		LanmeTra.debug_d("loop - Update status to "+(isPaused ? "pause" : "resume"));
	}
	
	private Runnable mRunnableOnDestroy = new Runnable() {
		public void run() {
			LanmeTra.debug_d("loop - onDestroy");
			isDestroy = true;
			NBLoopControl.this.cancel(true);
			sharedInstance = null;
	}};
}
