/*
 * Linear congruential pseudo-random generator: each next() advances a wrapping 32-bit seed and
 * returns it divided by 65536, reduced to 0..32767.
 */
package libs.audio;

public final class LcgRandom {
	
	private int seed;

	public LcgRandom() {
		seed = 0;
	}
	
	public final void setSeed(int seed) {
		this.seed = seed;
	}
	
	public final int nextInt(int limit) {
		return next() % limit;
	}
	
	public final int next() {
		// the seed wraps around in 32-bit arithmetic
		seed *= 1103515245;
		seed += 12345;
		
		return (int)(((seed / 65536) & 0xffffffffL) % 32768L);
	}
}
