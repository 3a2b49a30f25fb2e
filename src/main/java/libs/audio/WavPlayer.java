/*
 * Plays one PCM WAV source through an Android AudioTrack. The constructor parses the 44-byte
 * header, checks its format fields and scans for the data chunk, recording where sample bytes
 * begin; a failed parse leaves format null so hasData() reports false. play() blocks its calling
 * thread, streaming 512-byte reads into a stream-mode track until the data ends or stopRequested
 * is set, rewinding to dataOffset when looping. The volatile playing and stopRequested flags let
 * another thread watch and halt a playback loop.
 */
package libs.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import libs.framework.DataReader;

/**
 * A WAV player; used by <code>PlaybackQueue</code>.
 */
public final class WavPlayer {

	public final static class WavFormatException extends Exception {
	}

	private static String TAG = "PitchDetector";

	public int ownerId;
	boolean looping;

	public volatile boolean stopRequested;	
	public volatile boolean playing;

	int channelId;

	/**
	 * Sample rate, channels, data size, etc..
	 */
	public final class WavHeader {
		public int sampleRate, channels, dataSize, bitsPerSample;
		public WavHeader(int sampleRate, int channels, int dataSize, 
				int bitsPerSample) { 
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.dataSize = dataSize;
			this.bitsPerSample = bitsPerSample;
		}
	}
	
	public DataReader source;
	int dataOffset;
	public WavHeader format;

	private static void check(boolean v, String msg) throws WavFormatException {
		if (!v) {
			Log.e(TAG, msg);
			throw new WavFormatException();
		}
	}
	
	private WavHeader readHeader(DataReader source) throws IOException, WavFormatException {
		
		ByteBuffer bb = ByteBuffer.allocate(44);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Requests the first 44 bytes straight into the buffer's backing array; little-endian
		// order matches the WAV numeric fields.
		source.readBytes(bb.array(), bb.arrayOffset(), bb.capacity());
		
		((Buffer) bb).rewind();

		// skip to the format fields:
		((Buffer) bb).position(bb.position() + 20);
		
        // Offset 20 holds the audio format code; only 1, uncompressed PCM, passes.
        int encoding = bb.getShort();
        check(encoding == 1, "Unsupported encoding: " + encoding);

        int channels = bb.getShort();
        check(channels == 1 || channels == 2, "Unsupported channels: " + channels);
		
        int rate = bb.getInt();
        check(rate <= 48000 && rate >= 8000, "Unsupported rate: " + rate);
		
        ((Buffer) bb).position(bb.position() + 6);              
        
        // Skipping the 4-byte byte rate and 2-byte block align lands on bits per sample at offset
        // 34; only 8 or 16 pass.
        int bits = bb.getShort();
        check(bits == 16 || bits == 8, "Unsupported bits: " + bits);
        
		// The chunk search restarts from the first byte, so the data chunk is found even when
		// other chunks push it past offset 36.
		source.rewind();

		// find the "data" chunk:
		while (source.available() > 0) {
			byte val1 = source.readByte();
			byte val2 = source.readByte();
			byte val3 = source.readByte();
			byte val4 = source.readByte();
			if (val1 == 'd' && val2 == 'a' && val3 == 't' && val4 == 'a') {
				break;
			}
			// On a miss, stepping back three bytes slides the four-byte window forward by one, so
			// the tag is matched at any offset.
			source.skip(-3);
		}
		
		// The four bytes after the tag are the chunk size, and the position after them is where
		// samples start.
		int dataSize = source.readInt();

		dataOffset = source.position();
		
		return new WavHeader(rate, channels, dataSize, bits);
	}
	
	public WavPlayer(int channelId, DataReader source) {
		
		this.channelId = channelId;
		this.source = source;

		// On a bad header the error is printed and format stays null, so hasData() is false and
		// PlaybackQueue drops the player.
		try {
			format = readHeader(source);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public final void playRepeatedly(int ownerId) {
		// looping is set before play() so its end-of-data branch rewinds instead of leaving;
		// play() clears it on exit.
		looping = true;
		play(ownerId);
	}
	
	public final void play(int ownerId) {
		
		playing = true;
		// Clearing stopRequested here discards any stop that was set before this play began.
		stopRequested = false;
		this.ownerId = ownerId;
		
		int outputChannelConfig = (format.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);

		int audioEncoding = 2;
		if (format.bitsPerSample == 8) 
			audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
		else
			audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		
		// The track buffer is the minimum the platform reports for this rate, channel layout and
		// sample width.
		int trackBufferSize = AudioTrack.getMinBufferSize(format.sampleRate, outputChannelConfig, audioEncoding);

		AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC, 
				format.sampleRate, 
				outputChannelConfig, 
				audioEncoding,
				trackBufferSize,
				AudioTrack.MODE_STREAM);

		source.rewind();
		// Each play starts at dataOffset, so header bytes are never written to the track.
		source.skip(dataOffset);

		if(source.available() > 0) {
			
			player.play();
			
			byte[] buffer = new byte[512];
			
			while(!stopRequested) {
				int bytesRead = source.readBytes(buffer, 0, buffer.length);
				// A read of zero or fewer bytes marks the end of data: a looping player seeks back
				// to the first sample, any other leaves the loop.
				if (bytesRead > 0)
					player.write(buffer, 0, bytesRead);
				else if (looping) {
					source.rewind();
					source.skip(dataOffset);
				} else
					break;
			}
			
			// Whether stopped or finished, the track is stopped and released, so each play() owns
			// one AudioTrack for its duration.
			player.stop();
			player.release();
		} else {
			Log.d("TCAudio", "audio track is not initialised ");
			player.release();
		}
		
		// Resetting the flags and ownerId to 0 means stopActive skips this player and a nonzero
		// owner no longer matches it until the next play().
		playing = false;
		looping = false;
		this.ownerId = 0;
	}
	
	public final boolean hasData() {
		// A failed header parse, or a zero or negative data size, marks the player as having
		// nothing to play.
		return format != null && format.dataSize > 0;
	}	
	
	/**
	 * stop() only signals and drops the source; a running play loop exits at its next check of
	 * stopRequested.
	 */
	public final void stop() {
		ownerId = 0;
		stopRequested = true;
		source = null;
	}
}
