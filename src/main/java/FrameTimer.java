/**
 * Paces a frame loop using a ring of the last ten call timestamps. computeFrameSteps turns the
 * time spent over ten calls into a step on a 256 scale, sleeps for a computed delay, then counts
 * how many ticks the accumulated step covers. The constructor runs reset, which fills every slot
 * with the current time. readWallType reads the wall byte at the offset that MapLabels.nextRow
 * stores.
 */
final class FrameTimer extends ModelCache {

	private int step;
	private int frameDelay;
	private long[] samples = new long[10];
	private int accumulator;
	static int canvasWidth;
	static ResourceArchive activeRenderer;
	static ByteText forwardLabel = StringCodec.encodeString(255, "Vor");
	static byte[][][][] regionData = new byte[5][][][];
	private int sampleIndex;
	private long now;
	static long lastStamp = 0L;
	static ByteText rareTreesLabel = StringCodec.encodeString(255, "Seltene B-=ume");
	static boolean initialized = true;

	FrameTimer() {
		try {
			reset(2);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "j.<init>()");
		}
	}

	public static void clearCaches(int dummy) {
		try {
			regionData = null;
			rareTreesLabel = null;
			activeRenderer = null;
			if (dummy < 66) {
				lastStamp = -112L;
			}
			forwardLabel = null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "j.D(" + dummy + ')');
		}
	}

	final int computeFrameSteps(int frameNormal, int steps, int maxCap) {
		boolean flag = mapview.flowFlag;

		try {
			// The old step and delay are kept so an empty slot can reuse the last timing.
			int previousStep = this.step;
			this.step = 300;
			int previousDelay = this.frameDelay;
			this.frameDelay = 1;
			this.now = GameClock.elapsedMillis(true);

			measure: {
				// no earlier sample in this slot: keep the previous timing
				if (-1L == ~this.samples[this.sampleIndex]) {
					this.step = previousStep;
					this.frameDelay = previousDelay;
					if (!flag) {
						break measure;
					}
				}

				if (this.samples[this.sampleIndex] < this.now) {
					// The elapsed time spans ten calls, so step = 256 * frameNormal * 10 /
					// elapsed. With frameNormal 20, 200 ms gives 256 and 400 ms gives 128.
					this.step = (int) (2560 * frameNormal / (-this.samples[this.sampleIndex] + this.now));
				}
			}

			if (25 > this.step) {
				this.step = 25;
			}

			// True when step exceeds 256, for example when the clock did not advance and step
			// stays 300. Then frameDelay becomes frameNormal minus the mean time per call, e.g. 20
			// - 100/10 = 10.
			if (-257 > ~this.step) {
				this.step = 256;
				this.frameDelay = (int) (-((-this.samples[this.sampleIndex] + this.now) / 10L) + frameNormal);
			}

			if (frameNormal < this.frameDelay) {
				this.frameDelay = frameNormal;
			}

			this.samples[this.sampleIndex] = this.now;
			this.sampleIndex = (sampleIndex + 1) % 10;
			// Moves every nonzero timestamp forward by the sleep, so the next interval does not
			// count it.
			if (1 < this.frameDelay) {
				for (int n = 0; -11 < ~n; n++) {
					if (0L != this.samples[n]) {
						this.samples[n] = this.frameDelay + this.samples[n];
					}

					if (flag) {
						break;
					}
				}
			}

			if (this.frameDelay < maxCap) {
				this.frameDelay = maxCap;
			}

			KeyHandler.sleep(this.frameDelay, (byte) 36);

			int frames = steps;
			// Adds step until the accumulator reaches 256. Step 128 from 0 gives two ticks and
			// step 256 gives one, and the result is steps plus that count.
			while (this.accumulator < 256) {
				this.accumulator += this.step;
				frames++;
				if (flag) {
					break;
				}
			}

			int index = frames;
			// Keeps the overshoot past 256 for the next call.
			this.accumulator &= 0xFF;
			return index;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(
					runtimeexception,
					"j.C(" + frameNormal + ',' + steps + ',' + maxCap + ')'
			);
		}
	}

	final void reset(int dummy) {
		boolean flag = mapview.flowFlag;

		try {
			this.step = 256;
			this.frameDelay = 1;
			if (dummy != 2) {
				canvasWidth = 67;
			}
			this.accumulator = 0;
			this.now = GameClock.elapsedMillis(true);

			for (int n = 0; ~n > -11; n++) {
				this.samples[n] = this.now;
				if (flag) {
					break;
				}
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "j.A(" + dummy + ')');
		}
	}

	static final byte readWallType(byte dummy) {
		try {
			if (dummy <= 80) {
				activeRenderer = null;
			}

			if (null == OffscreenImage.wallTypes) {
				return 0;
			}

			// Reads at the offset last stored in chunkOffset. Returns 0 while wallTypes is null.
			byte b = OffscreenImage.wallTypes[ArchiveLoader.chunkOffset];
			return b;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "j.B(" + dummy + ')');
		}
	}

}
