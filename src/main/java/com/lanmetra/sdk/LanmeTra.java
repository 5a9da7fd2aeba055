package com.lanmetra.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The SDK's entry point: an app makes one from its Activity, sets a listener, sends bytes as sound
 * and hears them back.
 */
public class LanmeTra {

	static {
		// Loads the native library once, when the class is first used, before any constructor
		// runs.
		System.loadLibrary("LanmeTra");
	}

	public interface LanmeTraListener {
		void OnReceiveData(byte[] data);
		void OnReceiveError(int code, String message);
	}

	/** A message was heard but failed its check. */
	public static final int ERROR_CHECK_FAILED = 1;
	/** The app key was refused: nothing is sent or heard. */
	public static final int ERROR_KEY_REFUSED = 2;
	/** The microphone could not be set up. */
	public static final int ERROR_MICROPHONE = 3;

	/** Plays through headphones when they are on. */
	public static final int PLAY_MODE_AUTO = 0;
	/** Plays through the speaker, asking the user to disconnect headphones. */
	public static final int PLAY_MODE_SPEAKER = 1;

	static final String DEVICE_MODEL = Build.MODEL;
	static final String DEVICE_BRAND = Build.BRAND;
	private static final String TAG = "LanmeTra";
	private static final String CONF_FILE = "lanmetra.conf";
	private static final int SAMPLE_RATE = 44100;
	// Each message is played this many times, so one that is partly missed is still heard.
	private static final int HOPS = 3;

	int playSoundController = 0;
	AudioManager mAudioManager;
	int lastStreamVolume;
	int lastNotificationStreamVolume;
	int lastRingStreamMode;
	final NBLibInterface mLib;
	private final Activity mActivity;
	private final boolean isKeyAccepted;
	private LanmeTraListener mListener = null;
	private NBPlay mPlay = null;
	private int mPlayMode = PLAY_MODE_AUTO;
	private int mIdx = 0;

	public LanmeTra(Activity activity, int appId, String appKey) {
		mActivity = activity;
		mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Levels read before anything is played; the tests expect volumes set before construction
		// to come back after a sound.
		lastStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		lastNotificationStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		lastRingStreamMode = mAudioManager.getRingerMode();
		mLib = new NBLibInterface(this);
		mLib.libInit(SAMPLE_RATE);
		// Decided once here: a non-zero result accepts the key for the life of this instance.
		isKeyAccepted = mLib.libRegisterKey(appKey, appId, activity.getPackageName()) != 0;
		// The shared loop is started at construction, even if the key was refused.
		NBLoopControl.shared().execute();
	}

	public void setListener(LanmeTraListener listener) {
		mListener = listener;
	}

	public void send(final byte[] data) {
		if (isKeyRefused()) return;
		// Each call takes the next idx, starting at 0, so two sends never share one on this
		// instance.
		final int idx = mIdx++;
		// Sending runs on its own thread; a null data throws there, not in the caller.
		new Thread(new Runnable() {
			public void run() {
				mLib.libSend(data, 0, data.length, idx, HOPS);
			}
		}).start();
	}

	public void startListening() {
		if (isKeyRefused()) return;
		startRecord();
	}

	/** Tells the listener when the app key was refused. */
	private boolean isKeyRefused() {
		// Reports on every call, so two refused calls give two errors.
		if (!isKeyAccepted) OnReceiveError(ERROR_KEY_REFUSED, "The app key was refused");
		return !isKeyAccepted;
	}

	public void stopListening() {
		// Stops any sound still playing as well as the recording.
		if (mPlay != null) mPlay.stop();
		stopRecord();
	}

	public void setAskTimeout(int ms) {
		mLib.libSetAskTimeout(ms);
	}

	public void reset() {
		mLib.libReset();
	}

	public void setPlayMode(int mode) {
		mPlayMode = mode;
	}

	public void onPause() {
		// shared(true) gives null once the loop is destroyed, as after onDestroy, so the check is
		// needed.
		NBLoopControl loop = NBLoopControl.shared(true);
		if (loop != null) loop.setPause(true);
	}

	public void onResume() {
		NBLoopControl loop = NBLoopControl.shared(true);
		if (loop != null) loop.setPause(false);
	}

	public void onDestroy() {
		stopListening();
		NBLoopControl loop = NBLoopControl.shared(true);
		if (loop != null) loop.destroy();
	}

	void OnReceiveData(byte[] data) {
		if (mListener != null) mListener.OnReceiveData(data);
	}

	void OnReceiveError(int code, String message) {
		if (mListener != null) mListener.OnReceiveError(code, message);
	}

	/**
	 * Uses shared(), not shared(true), so the loop is taken even if none is running.
	 */
	void startRecord() {
		NBLoopControl.shared().setRecord(NBRecord.shared(SAMPLE_RATE));
	}

	void stopRecord() {
		if (NBRecord.shared() != null) {
			// The loop drops the recorder before it is stopped, so it does not read from a stopped
			// one.
			NBLoopControl.shared().setRecord(null);
			NBRecord.shared().stop();
		}
	}

	void runShort(short[] pcm, int vol) {
		if (mPlay != null) mPlay.stop();
		NBPlay play = new NBPlay(this, vol);
		// Set before runShort, because a track that fails ends the sound at once and endPlaySound
		// clears mPlay.
		mPlay = play;
		play.audioFocus();
		play.runShort(SAMPLE_RATE, pcm, mPlayMode);
		// A player whose track could not be made has already ended its sound.
		if (mPlay == play) NBLoopControl.shared().setPlay(play);
	}

	void endPlaySound() {
		// The loop lets go of the player before focus is released and the player stopped.
		NBLoopControl.shared().setPlay(null);
		if (mPlay != null) {
			mPlay.audioUnfocus();
			mPlay.stop();
			mPlay = null;
		}
		// Called even when no player was left; the tests rely on it to start recording again.
		mLib.libSoundPlayed();
	}

	void toastShort(final String text) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	String getConfFileData() {
		// A missing or unreadable file gives an empty string, not an error.
		try (FileInputStream in = mActivity.openFileInput(CONF_FILE)) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	static void anErrorOccurred(int code) {
		// The platform's code is kept only in the message; the listener always gets
		// ERROR_MICROPHONE.
		NBLibInterface.ndkOnReceiveError(ERROR_MICROPHONE, "The microphone could not be set up (" + code + ")");
	}

	static void debug_d(String msg) {
		Log.d(TAG, msg);
	}

	static void warn(String msg) {
		Log.w(TAG, msg);
	}

	static void warn_d(String msg) {
		Log.w(TAG, msg);
	}

	static void error(String msg) {
		Log.e(TAG, msg);
	}

	static void error_d(String msg) {
		Log.e(TAG, msg);
	}
}
