package com.lanmetra.sdk;

import android.media.AudioTrack;

/**
 * The track NBPlay plays its PCM buffer through.
 */
class CustomAudioTrack extends AudioTrack {

	/**
	 * Passes every argument to AudioTrack unchanged, which throws on values it refuses.
	 */
	CustomAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat,
			int bufferSizeInBytes, int mode) {
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
	}
}
