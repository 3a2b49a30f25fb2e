package libs.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import libs.framework.DataReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavPlayerTest {

	/** A mono 16-bit WAV with the given encoding and 300 bytes of samples (its size has a low byte of 0x2C). */
	static byte[] wav(int encoding) {
		int samples = 300;
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) encoding).putShort((short) 1);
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
		assertFalse(queue.queuePlay(8, 0));
	}
}
