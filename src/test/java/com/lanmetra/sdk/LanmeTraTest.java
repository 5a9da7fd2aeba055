/*
 * Robolectric tests that run LanmeTra end to end with no real audio hardware. ShadowHostAudioTrack
 * keeps every buffer a track writes, and its Microphone feeds those buffers back to the recorder,
 * so what the library plays is what it hears. Each test reaches the library through the
 * package-private mLib and startRecord. It then polls the two listener lists through await. setUp
 * must set the stream volumes before LanmeTra is built, because the constructor stores them as the
 * values to roll back to. tearDown destroys the loop so the next test starts fresh.
 */
package com.lanmetra.sdk;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_NOTIFICATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The jobs as an app runs them. The app key is always refused, so all but the key test begin behind
 * that check, with what send and startListening call after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostAudioTrack.class)
public class LanmeTraTest {
	/**
	 * Thread-safe lists, because await reads them on the test thread while the listener may add to
	 * them from the library's own threads.
	 */
	private final List<byte[]> received = new CopyOnWriteArrayList<>();
	private final List<Integer> errors = new CopyOnWriteArrayList<>();
	private AudioManager audioManager;
	private LanmeTra lanmeTra;
	private NBLibInterface lib;

	@Before
	public void setUp() {
		// written is static and so outlives a test; a fresh Microphone starts reading it at index
		// 0, and would otherwise replay an earlier test's sound.
		ShadowHostAudioTrack.written.clear();
		ShadowAudioRecord.setSource(new ShadowHostAudioTrack.Microphone());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Values below the maximum, captured by the constructor, so a later return to 5 and 2
		// shows the volume was rolled back rather than left at the maximum.
		audioManager.setStreamVolume(STREAM_MUSIC, 5, 0);
		audioManager.setStreamVolume(STREAM_NOTIFICATION, 2, 0);
		lanmeTra = new LanmeTra(activity, 1, "app key");
		lib = lanmeTra.mLib;
		lanmeTra.setListener(new LanmeTra.LanmeTraListener() {
			public void OnReceiveData(byte[] data) {
				received.add(data);
			}

			public void OnReceiveError(int code, String message) {
				errors.add(code);
			}
		});
	}

	@After
	public void tearDown() {
		lanmeTra.onDestroy();
	}

	@Test
	public void sentMessagesAreHeardByteExactAndOnce() throws Exception {
		lanmeTra.startRecord();
		byte[] first = "hello".getBytes(StandardCharsets.UTF_8);
		byte[] second = { 0, 1, (byte) 0xFF, 0x7F, (byte) 0x80 };
		// Each message is sent with two hops. If the second hop of the first message were
		// delivered, received.get(1) would equal first and the later assertion would fail.
		lib.libSend(first, 0, first.length, 0, 2);
		await(() -> received.size() == 1, true);
		lib.libSend(second, 0, second.length, 1, 2);
		await(() -> received.size() == 2, true);
		assertArrayEquals(first, received.get(0));
		assertArrayEquals(second, received.get(1));
		assertEquals(Collections.emptyList(), errors);
	}

	@Test
	public void playbackSetsTheVolumeAndRollsItBack() throws Exception {
		lib.libSend(new byte[] { 42 }, 0, 1, 0, 1);
		await(() -> !ShadowHostAudioTrack.written.isEmpty(), false);
		assertEquals(audioManager.getStreamMaxVolume(STREAM_MUSIC), audioManager.getStreamVolume(STREAM_MUSIC));
		// The end marker rolls the volume back and libSoundPlayed starts recording.
		await(() -> NBRecord.shared() != null, true);
		assertEquals(5, audioManager.getStreamVolume(STREAM_MUSIC));

		// With headphones on and speaker mode set, playback uses the notification stream and the
		// speakerphone, and shows the toast checked below.
		audioManager.setWiredHeadsetOn(true);
		lanmeTra.setPlayMode(LanmeTra.PLAY_MODE_SPEAKER);
		lib.libSend(new byte[] { 43 }, 0, 1, 1, 1);
		// written was not cleared, so the second buffer makes two.
		await(() -> ShadowHostAudioTrack.written.size() == 2, false);
		assertEquals(audioManager.getStreamMaxVolume(STREAM_NOTIFICATION), audioManager.getStreamVolume(STREAM_NOTIFICATION));
		assertTrue(audioManager.isSpeakerphoneOn());
		// The end marker rolls back the notification volume and the speakerphone too.
		await(() -> !audioManager.isSpeakerphoneOn(), true);
		assertEquals(2, audioManager.getStreamVolume(STREAM_NOTIFICATION));
		assertEquals("Disconnect your Headphone", ShadowToast.getTextOfLatestToast());
		assertEquals(5, audioManager.getStreamVolume(STREAM_MUSIC));
	}

	@Test
	public void refusedKeyStopsSendingAndListening() throws Exception {
		lanmeTra.send(new byte[] { 1 });
		lanmeTra.startListening();
		assertEquals(Arrays.asList(LanmeTra.ERROR_KEY_REFUSED, LanmeTra.ERROR_KEY_REFUSED), errors);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(NBRecord.shared());
		assertTrue(ShadowHostAudioTrack.written.isEmpty());
	}

	@Test
	public void errorsReachTheListener() throws Exception {
		// A sample rate the platform refuses: the recorder cannot be set up.
		NBRecord.shared(Integer.MAX_VALUE);
		lanmeTra.startRecord();
		await(() -> errors.contains(LanmeTra.ERROR_MICROPHONE), true);
		await(() -> NBRecord.shared() == null, true);

		// The middle of the frame is played backwards, so the message fails its check.
		byte[] message = "damaged".getBytes(StandardCharsets.UTF_8);
		lib.libSend(message, 0, message.length, 0, 1);
		// No idle here, so the end marker has not run and recording has not restarted. The
		// mutation below therefore lands before the Microphone reads this shared array.
		await(() -> !ShadowHostAudioTrack.written.isEmpty(), false);
		short[] pcm = ShadowHostAudioTrack.written.get(0);
		// Trailing zero padding is trimmed first. With end = 1000, the loop swaps 500↔750 through
		// 624↔626 and leaves 625 in place.
		int end = pcm.length;
		while (pcm[end - 1] == 0) end--;
		for (int i = end / 2, j = end * 3 / 4; i < j; i++, j--) {
			short sample = pcm[i];
			pcm[i] = pcm[j];
			pcm[j] = sample;
		}
		await(() -> errors.contains(LanmeTra.ERROR_CHECK_FAILED), true);
		// The microphone error comes first, since it was raised before anything was sent.
		assertEquals(Arrays.asList(LanmeTra.ERROR_MICROPHONE, LanmeTra.ERROR_CHECK_FAILED), errors);
		assertEquals(Collections.emptyList(), received);
	}

	@Test
	public void pauseEndsRecordingAndResumeHearsAgain() throws Exception {
		lanmeTra.startRecord();
		await(() -> NBRecord.shared().isRecording, true);
		lanmeTra.onPause();
		await(() -> !NBRecord.shared().isRecording, true);
		lanmeTra.onResume();
		await(() -> NBRecord.shared().isRecording, true);
		lib.libSend(new byte[] { 5 }, 0, 1, 0, 1);
		await(() -> received.size() == 1, true);

		// A failed read ends the recording pass, and the loop starts a new one that hears again.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		await(() -> NBRecord.shared().recordingError, true);
		// The new Microphone starts at index 0, so stale buffers holding byte 5 must go first.
		ShadowHostAudioTrack.written.clear();
		ShadowAudioRecord.setSource(new ShadowHostAudioTrack.Microphone());
		lib.libSend(new byte[] { 6 }, 0, 1, 1, 1);
		await(() -> received.size() == 2, true);

		lanmeTra.onDestroy();
		// After destroy, shared(true) hands back no loop, as asserted here.
		assertNull(NBLoopControl.shared(true));
		assertNull(NBRecord.shared());
	}

	@Test
	public void resetAndAskTimeoutLetTheSameIdxBeHeardAgain() throws Exception {
		lanmeTra.startRecord();
		lanmeTra.setAskTimeout(60000);
		byte[] message = { 9 };
		// All three sends reuse idx 3. Per the test name, reset and then a zero ask timeout are
		// what let the repeats through.
		lib.libSend(message, 0, 1, 3, 1);
		await(() -> received.size() == 1, true);
		lanmeTra.reset();
		lib.libSend(message, 0, 1, 3, 1);
		await(() -> received.size() == 2, true);
		lanmeTra.setAskTimeout(0);
		lib.libSend(message, 0, 1, 3, 1);
		await(() -> received.size() == 3, true);
		assertFalse(errors.contains(LanmeTra.ERROR_CHECK_FAILED));
	}

	/** Waits for done, running what was posted to the main looper when idle is true. */
	private static void await(BooleanSupplier done, boolean idle) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Runs tasks posted to the main looper, such as the end markers the shadow track
			// posts.
			if (idle) shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
