/*
 * Listens for the end of an NBPlay track: when the marker set in runShort is reached it stops the
 * player and reports the end; periodic updates are ignored.
 */
package com.lanmetra.sdk;

import android.media.AudioTrack;

class TestStatus implements AudioTrack.OnPlaybackPositionUpdateListener {
	private NBPlay mPlay = null;
	TestStatus(int stopPosition,NBPlay play) {
		mPlay = play;
	}
	
	@Override
	public void onMarkerReached(AudioTrack at) {
		LanmeTra.debug_d("play - END STOP");
		mPlay.stop();
		mPlay.endSound();
	}

	@Override
	public void onPeriodicNotification(AudioTrack at) {
		return;
	}
	
}
