/*
 * Plays one buffer of 16-bit mono samples through an AudioTrack and manages device volume and
 * routing around it. runShort configures routing and volume, builds the track, sets a marker at
 * the last sample and finally raises isReady; inBackground, run on a worker thread by
 * NBLoopControl, waits for that flag, then starts the track and writes the buffer. When the marker
 * is reached TestStatus calls stop and endSound. The playSoundController counter on LanmeTra,
 * raised per instance and lowered in stop, decides when the saved volume and ringer settings are
 * restored.
 */
package com.lanmetra.sdk;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

class NBPlay {
	private boolean isPlaying = false;
	public boolean isRunning = false;
	CustomAudioTrack audioTrack;
	private AudioManager audioManager;
	private int lastStreamVolume = 0;
	private short[] music;
	private int musicLength;
	private volatile boolean isReady = false;
	private LanmeTra MainInstance;
	private int mStreamType = AudioManager.STREAM_MUSIC;
	private int vol = 100;
	private Object mAudioFocusListener;
	
	public NBPlay(LanmeTra instance, int volume) {
		// A volume of 0 keeps the default 100, treated as a percentage of the stream maximum.
		vol = (volume != 0) ? volume : vol;
		isReady = false;
		MainInstance = instance;
		MainInstance.playSoundController++;
		lastStreamVolume = MainInstance.lastStreamVolume;
		audioManager = MainInstance.mAudioManager;
		LanmeTra.debug_d("play - count:"+MainInstance.playSoundController);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					LanmeTra.debug_d("play - onAudioFocusChange:"+focusChange);
				}
			};
		}
	}
	public void runShort(int sampleRate,final short[] arr, int playMode){
		
		isReady = false;
		isPlaying = true;
		// With headphones connected in speaker mode, sound is moved to the notification stream and
		// forced to the speaker, and the user is asked to unplug.
		if (playMode == LanmeTra.PLAY_MODE_SPEAKER) {
			if (isHeadPhoneOn()) {
				
				LanmeTra.debug_d(""+isHeadPhoneOn());
				mStreamType = AudioManager.STREAM_NOTIFICATION;
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				audioManager.setRouting(AudioManager.MODE_NORMAL,
						AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);
				if (MainInstance != null)
					MainInstance.toastShort("Disconnect your Headphone");
			}
		} else {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			// In other modes headphones force full volume.
			if(isHeadPhoneOn()){
				vol = 100;
			}
		}
		
		try {
			audioTrack = new CustomAudioTrack(mStreamType, sampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, arr.length,
					AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			LanmeTra.warn("play - error :"+e.getLocalizedMessage());
			endSound();
			return;
		}
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			LanmeTra.warn("play - error not initialized");
			endSound();
			return;
		}
		
		LanmeTra.debug_d("play - 6.>"+arr.length);
		// The track is mono, so the marker at arr.length frames falls on the last sample; reaching
		// it fires TestStatus.onMarkerReached.
		audioTrack.setNotificationMarkerPosition(arr.length);
		audioTrack.setPlaybackPositionUpdateListener(new TestStatus(arr.length, this));
		
		configurePlay();
		LanmeTra.debug_d("play - "+arr.length);
		music = arr;
		musicLength = arr.length;
		// isReady releases the busy-wait in inBackground; the buffer must be stored before it is set.
		isReady = true;
	}
	
	void configurePlay() {
		if (audioManager == null) return;
		// p scales the track gain by the ratio of the two streams' maxima, e.g. 7/15 ≈ 0.47 when
		// the notification stream is used; on the music stream it is 1.
		float p = audioManager.getStreamMaxVolume(mStreamType)
				/ (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (audioTrack != null)
			audioTrack.setStereoVolume(p, p);		
		// Example: a stream maximum of 15 at vol 50 gives 7.5, rounded to 8; a result of 0 is
		// raised to 1 so the stream is never set to 0.
		float volume = (audioManager.getStreamMaxVolume(mStreamType) * vol / 100.0f);
		int ivol = Math.round(volume);
		ivol = (ivol <= 0) ? 1 : ivol;
		LanmeTra.debug_d("configurePlay => "+audioManager.getStreamMaxVolume(mStreamType)+","+vol+"/100 - "+ivol+", old:"+(audioManager.getStreamMaxVolume(mStreamType) * vol / 100)+" , volume:"+volume+", p:"+p);
		audioManager.setStreamVolume(mStreamType, ivol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	
	void rollbackConf(){
		if (audioManager == null) return;
		LanmeTra.debug_d("play - rollback "+lastStreamVolume);
		// Settings are restored only once no player remains counted, so overlapping sounds do not
		// reset each other's volume.
		if(MainInstance.playSoundController <= 0){
			LanmeTra.debug_d("play - VolumeSound back to:"+lastStreamVolume);
			if(mStreamType == AudioManager.STREAM_MUSIC)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastStreamVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			if(mStreamType == AudioManager.STREAM_NOTIFICATION){
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, MainInstance.lastNotificationStreamVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				audioManager.setRingerMode(MainInstance.lastRingStreamMode);
				audioManager.setSpeakerphoneOn(false);
			}
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
	
	boolean isHeadPhoneOn() {
		boolean isHeadseton = false;
		if (audioManager == null) return isHeadseton;
		
		// Wired headsets are checked only on API 5 and later; Bluetooth A2DP and SCO are checked
		// on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			if (audioManager.isWiredHeadsetOn()) isHeadseton = true;
		}
		if (!isHeadseton) {
			if (audioManager.isBluetoothA2dpOn()) isHeadseton = true;
			else if (audioManager.isBluetoothScoOn()) isHeadseton = true;
		}
		return isHeadseton;
	}
	
	public void stop(){
		// The isPlaying guard makes the counter drop once per runShort even if stop is called
		// again.
		if(!isPlaying) return;
		isPlaying = false;
		MainInstance.playSoundController--;
		rollbackConf();
		try{
			audioTrack.stop();
		}catch(Exception e){
			LanmeTra.warn("play - erro on stop:"+e.getLocalizedMessage());
		}
		try{
			audioTrack.release();
		}catch(Exception e){
			LanmeTra.warn("play - erro on release:"+e.getLocalizedMessage());
		}
		try{
			audioTrack.flush();
		}catch(Exception e){
			LanmeTra.warn("play - erro on flush:"+e.getLocalizedMessage());
		}
		LanmeTra.debug_d("play - STOP");
	}

	public void endSound() {
		MainInstance.endPlaySound();
	}

	public void onPreExecute(){
		LanmeTra.debug_d("play - onPreExecute");
		isRunning = true;
	}
	
	public void inBackground(){
		onPreExecute();
		
		LanmeTra.debug_d("play - doInBackground");
		// Spins without sleeping until runShort sets isReady; it never exits if runShort never gets
		// that far.
		while(!isReady) {
			LanmeTra.debug_d("play - WAIT!");
		}
		LanmeTra.debug_d("play - Play do in background");
		// Exceptions from play and write are swallowed, so a failed playback still reaches
		// onPostExecute silently.
		try {
			audioTrack.play();
			audioTrack.write(music, 0, musicLength);
		} catch (Exception e) { }
		
		onPostExecute();
	}
	
	public void onPostExecute(){
		LanmeTra.debug_d("play - onPostExecute");
	}
	
	@SuppressLint("InlinedApi")
	public void audioFocus() {
		if (audioManager != null) {
			// Requests transient focus on the voice-call stream; the listener set up in the
			// constructor only logs changes.
			audioManager.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			LanmeTra.debug_d("play - GAIN AUDIOFOCUS");
		}
	}
	
	public void audioUnfocus() {
		if (audioManager != null) {
			audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocusListener);
			LanmeTra.debug_d("play - ABANDON AUDIOFOCUS");
		}
	}
}
