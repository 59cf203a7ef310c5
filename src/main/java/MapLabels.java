/*
 * Holds map label texts and pointer and scenery statics, alongside four helpers. newBuffer makes
 * an empty ByteText with a given capacity. nextRow moves localY through 64 rows, advances
 * TileRenderer.chunkRow when it wraps, and stores the chunk offset used by the wall and overlay
 * readers. formatInt writes an int in radix 2 to 36, summarizeTrace folds a stack trace into one
 * line, and clearLabels nulls the labels and sceneryIds.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

final class MapLabels {

	static ByteText overviewLabel;
	static ByteText farmLabel = StringCodec.encodeString(255, "Landwirtschaftsladen");
	static ByteText candleLabel = StringCodec.encodeString(255, "Kerzenladen");
	static ByteText breweryLabel;
	static volatile int pointerY;
	static ByteText miningLabel;
	static int mouseX = 0;
	static ByteText graphicsLabel;
	static int localY;
	static ByteText legendLabel;
	static byte[] sceneryIds;

	static {
		pointerY = -1;
		miningLabel = StringCodec.encodeString(255, "Bergbaugebiet");
		overviewLabel = StringCodec.encodeString(255, "-5bersicht");
		graphicsLabel = StringCodec.encodeString(255, "Grafiken");
		legendLabel = StringCodec.encodeString(255, "Legende");
		breweryLabel = StringCodec.encodeString(255, "Brauerei");
	}

	public static void clearLabels(boolean flag) {
		try {
			overviewLabel = null;
			farmLabel = null;
			candleLabel = null;
			breweryLabel = null;
			graphicsLabel = null;
			miningLabel = null;
			legendLabel = null;
			if (flag) {
				mouseX = 115;
			}
			sceneryIds = null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "h.D(" + flag + ')');
		}
	}

	static final ByteText newBuffer(int size, boolean flag) {
		try {
			// The returned buffer has length 0 and room for size bytes.
			ByteText bdz = new ByteText();
			bdz.length = 0;
			bdz.bytes = new byte[size];
			if (!flag) {
				candleLabel = null;
			}
			return bdz;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "h.C(" + size + ',' + flag + ')');
		}
	}

	static final void nextRow(byte phase) {
		try {
			// localY runs 0..63. Every 64th call resets it and advances TileRenderer.chunkRow.
			if (64 <= ++localY) {
				localY = 0;
				TileRenderer.chunkRow++;
				// Java keeps only the low five bits of an int shift count, so this is regionHeight
				// >> 6. Comparing the complements means chunkRow < regionHeight >> 6.
				if (~TileRenderer.chunkRow > ~(TileRenderer.regionHeight >> -903254650)) {
					ResourceArchive.loadChunkData(1);
				}
			}
			if (phase > -5) {
				nextRow((byte) -2);
			}
			// The shift count masks to 6, so chunkOffset = localX + localY * 64, for example
			// localX + 640 when localY is 10.
			ArchiveLoader.chunkOffset = ResourceArchive.localX + (localY << -1050921370);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "h.B(" + phase + ')');
		}
	}

	final static ByteText formatInt(int value, byte tag, boolean signed, int radix) {
		boolean flag = mapview.flowFlag;

		try {
			if (radix < 2 || radix > 36) {
				radix = 10;
			}

			if (tag != 60) {
				miningLabel = null;
			}

			// Counts digits by repeated division, starting at one so that zero still gets a digit.
			int digits = 1;
			int v = value / radix;

			while (v != 0) {
				digits++;
				v /= radix;
				if (flag) {
					break;
				}
			}

			int length = digits;

			// One extra byte holds '-' for negative values, or '+' when signed is set.
			if (value < 0 || signed) {
				length++;
			}

			byte[] bytes = new byte[length];

			if (~value <= -1) {
				if (signed) {
					bytes[0] = 43;
					if (flag) {
						bytes[0] = 45;
					}
				}
			} else {
				bytes[0] = 45;
			}

			// Fills digits from right to left. Remainders keep the sign of value, so they are
			// negated, which also covers Integer.MIN_VALUE. For -255 in radix 16 there are two
			// digits and the length is 3, with '-' first, and both remainders of 15 become 'f',
			// giving -ff.
			for (int i = 0; i < digits; i++) {
				int rem = value % radix;
				value /= radix;
				if (rem < 0) {
					rem = -rem;
				}

				// digits above 9 become lowercase letters
				if (~rem < -10) {
					// 48 + 10 + 39 = 97, so a digit of 10 maps to 'a'.
					rem += 39;
				}

				bytes[length - i - 1] = (byte) (48 + rem);
				if (flag) {
					break;
				}
			}

			ByteText str = new ByteText();
			str.length = length;
			str.bytes = bytes;
			return str;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "h.A(" + value + ',' + tag + ',' + signed + ',' + radix + ')');
		}
	}

	final static String summarizeTrace(Throwable throwable, int mode) throws IOException {
		boolean flag = mapview.flowFlag;

		try {
			String s;
			// A ThrowableWrapper adds its message and is replaced by its cause, whose trace is
			// then summarized.
			if (throwable instanceof ThrowableWrapper) {
				ThrowableWrapper wrapper = (ThrowableWrapper) throwable;
				s = wrapper.message + " | ";
				throwable = wrapper.cause;
				if (flag) {
					s = "";
				}
			} else {
				s = "";
			}

			StringWriter stringwriter = new StringWriter();
			PrintWriter printwriter = new PrintWriter(stringwriter);
			throwable.printStackTrace(printwriter);
			printwriter.close();
			String trace = stringwriter.toString();
			BufferedReader bufferedreader = new BufferedReader(new StringReader(trace));
			// The first line is the exception header. It is appended last, after the frames.
			String firstLine = bufferedreader.readLine();

			while (true) {
				String frame = bufferedreader.readLine();
				if (null == frame) {
					break;
				}
				int i = frame.indexOf('(');
				int j = frame.indexOf(')', 1 + i);
				// For a frame such as "at a.b(File.java:12)", the text in parentheses becomes
				// File:12, because cutting from k + 5 keeps the colon.
				if (i >= 0 && -1 >= ~j) {
					String position = frame.substring(1 + i, j);
					int k = position.indexOf(".java:");
					if (k >= 0) {
						position = position.substring(0, k) + position.substring(5 + k);
						s = s + position + ' ';
						if (!flag) {
							continue;
						}
					}
					// Without a .java: position, as for native frames, the name before the
					// parenthesis is used. Lines with no parentheses keep only their last token.
					frame = frame.substring(0, i);
				}

				frame = frame.trim();
				frame = frame.substring(1 + frame.lastIndexOf(' '));
				frame = frame.substring(1 + frame.lastIndexOf('\t'));
				s = s + frame + ' ';
				if (flag) {
					break;
				}
			}

			s = s + "| " + firstLine;
			// Only mode 1 returns the summary; any other mode returns null.
			return 1 == mode ? s : null;
		} catch (RuntimeException runtimeexception) {
			throw runtimeexception;
		}
	}

}
