/*
 * Builds small WAV files in memory and feeds them to PlaybackQueue by id. The first test checks
 * that only the PCM file can be queued. The second uses Speaker to hold the sound thread inside
 * its first write to the track, releases the queue at that moment, then checks that the player has
 * stopped and its AudioTrack is uninitialized.
 */
package libs.audio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import libs.framework.DataReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class WavPlayerTest {

	/** A mono 16-bit WAV with the given encoding and 300 bytes of samples (its size has a low byte of 0x2C). */
	static byte[] wav(int encoding) {
		return wav(encoding, 300);
	}

	static byte[] wav(int encoding, int samples) {
		// The header takes the first 44 bytes and is little-endian, as RIFF requires; the sample
		// bytes after it stay zero.
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after this field, 36 + samples, so 336 for 300 sample
		// bytes.
		b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
		// The fmt chunk is 16 bytes long, then comes the encoding tag (1 is PCM) and one channel.
		b.put("fmt ".getBytes()).putInt(16).putShort((short) encoding).putShort((short) 1);
		// The byte rate is 22050 samples × 1 channel × 2 bytes = 44100, and the block is 2 bytes
		// of 16 bits.
		b.putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(samples);
		return b.array();
	}

	@Test
	public void queueTakesPcmAndDropsOtherEncodings() {
		PlaybackQueue queue = new PlaybackQueue();
		byte[] pcm = wav(1);
		byte[] adpcm = wav(2);
		queue.addPlayer(7, new DataReader(pcm, pcm.length));
		queue.addPlayer(8, new DataReader(adpcm, adpcm.length));
		assertTrue(queue.queuePlay(7, 0));
		// Id 8 holds encoding 2, which queuePlay refuses with false.
		assertFalse(queue.queuePlay(8, 0));
	}

	/** Holds the sound thread in its first write, as a device holds a track while it plays. */
	static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
		final CountDownLatch playing = new CountDownLatch(1);
		final CountDownLatch played = new CountDownLatch(1);
		volatile AudioTrack track;

		Speaker() {
			ShadowAudioTrack.addAudioDataListener(this);
		}

		@Override
		public void onAudioDataWritten(AudioTrack t, byte[] data, AudioFormat format) {
			track = t;
			playing.countDown();
			try {
				// Holds the track mid-write for up to 5 seconds, until the test counts played
				// down.
				played.await(5, SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}

	@Test
	public void releasingTheQueueEndsTheSoundPlayingAndFreesItsTrack() throws Exception {
		PlaybackQueue queue = new PlaybackQueue();
		byte[] pcm = wav(1, 4096);
		queue.addPlayer(7, new DataReader(pcm, pcm.length));
		WavPlayer player = queue.players.firstElement();
		Speaker speaker = new Speaker();
		queue.queuePlay(7, 0);
		assertTrue(speaker.playing.await(5, SECONDS));
		// The queue is released while the sound thread is still blocked in its write.
		queue.release(true);
		speaker.played.countDown();
		// Gives the released thread time to leave its write and finish before the checks.
		Thread.sleep(300);
		assertFalse(player.playing);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.track.getState());
	}
}
