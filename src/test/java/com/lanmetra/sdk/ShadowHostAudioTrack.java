package com.lanmetra.sdk;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plays the host's part that Robolectric leaves out: what a track writes is kept and heard by the
 * Microphone, and the track's end marker fires once the write is done (on the main looper).
 */
@Implements(AudioTrack.class)
public class ShadowHostAudioTrack extends ShadowAudioTrack {
	/**
	 * Added to from the playing thread and read by the Microphone and the tests, so access is
	 * synchronized.
	 */
	static final List<short[]> written = Collections.synchronizedList(new ArrayList<short[]>());

	@RealObject
	private AudioTrack track;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
		// A copy is kept, so the caller reusing its array does not change what is heard.
		written.add(Arrays.copyOfRange(data, offset, offset + size));
		// Posts the end marker as the native layer would; AudioTrack's handler then delivers it on
		// the main looper.
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<>(track)),
				ClassParameter.from(int.class, ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_MARKER")),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
				ClassParameter.from(Object.class, null));
		return size;
	}

	/** Hears each written buffer in turn, and silence at a few times real time when there is none. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private short[] chunk = new short[0];
		private int at = 0, next = 0;

		@Override
		public synchronized int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			// A buffer is taken only once the last one is fully read, so each is heard once and in
			// order.
			if (at == chunk.length && next < written.size()) {
				chunk = written.get(next++);
				at = 0;
			}
			if (at == chunk.length) {
				// The pause keeps silence from being read faster than a few times real time.
				try { Thread.sleep(100); } catch (InterruptedException e) { }
				Arrays.fill(data, offset, offset + size, (short) 0);
				return size;
			}
			// One read never spans two buffers; it returns at most what is left of this one.
			int n = Math.min(size, chunk.length - at);
			System.arraycopy(chunk, at, data, offset, n);
			at += n;
			return n;
		}
	}
}
