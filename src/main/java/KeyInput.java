/*
 * Static input helpers. clearKeyState drops the bank label and sprite offsets, and mapKeyChar
 * reduces a key event's character to a code from 1 to 255 or -1. loadFont builds a font once an
 * archive group's bytes load, and concatBuffers joins a run of ByteText buffers into one.
 */
import java.awt.event.KeyEvent;

final class KeyInput {

	static ByteText bankLabel = StringCodec.encodeString(255, "Bank");
	static boolean keyHeld = false;
	static boolean mouseDown = false;
	static int[] spriteOffsetsY;
	static int focusIndex = 0;
	static long lastInputTime;

	public static void clearKeyState(byte mode) {
		try {
			bankLabel = null;
			if (mode != -65) {
				KeyInput.spriteOffsetsY = null;
			}
			KeyInput.spriteOffsetsY = null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "ia.B(" + mode + ')');
		}
	}

	static final int mapKeyChar(int code, KeyEvent event) {
		try {
			int keyChar = event.getKeyChar();
			// Character 8364 maps to 128, before the range check that would otherwise reject it.
			if (~keyChar == -8365) {
				return 128;
			}

			int junk = -105 / ((code - 92) / 33);
			// Zero, negative values and values of 256 or more all become -1.
			if (~keyChar >= -1 || keyChar >= 256) {
				keyChar = -1;
			}

			return keyChar;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(
					runtimeexception,
					"ia.A(" + code + ',' + (event != null ? "{...}" : "null") + ')'
			);
		}
	}

	static final BitmapFont loadFont(int fileId, int groupId, CacheArchive archive, int check) {
		try {
			if (check != -2070) {
				concatBuffers(-100, 117, -68, null);
			}

			// With check -2070 the value passed is -122. A false result returns null without
			// building a font.
			if (!ByteText.loadBytes(fileId, check + 1948, archive, groupId)) {
				return null;
			}

			return GameCanvas.createFont((byte) 115);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(
					runtimeexception,
					"ia.D(" + fileId + ',' + groupId + ',' + (archive != null ? "{...}" : "null") + ',' + check + ')'
			);
		}
	}

	static final ByteText concatBuffers(int x, int start, int count, ByteText[] buffers) {
		boolean flag = mapview.flowFlag;

		try {
			int totalLength = 0;
			int index = 0;
			int junk = 109 % ((x - -29) / 38);

			while (~index > ~count) {
				// A null entry is replaced in the caller's own array by OffscreenImage.nullKey, so
				// later reads of that array see the substitute.
				if (buffers[start - -index] == null) {
					buffers[start + index] = OffscreenImage.nullKey;
				}

				totalLength += buffers[index + start].length;
				index++;
				if (flag) {
					break;
				}
			}

			byte[] totalBytes = new byte[totalLength];
			int offset = 0;
			int n = 0;

			// Copies each buffer in order at the running offset. Lengths 3 and 5 give a total of
			// 8, with the second buffer starting at offset 3. A count of zero or less yields an
			// empty buffer.
			while (~n > ~count) {
				ByteText buffer = buffers[start - -n];
				ArrayUtil.copyBytes(buffer.bytes, 0, totalBytes, offset, buffer.length);
				offset += buffer.length;
				n++;
				if (flag) {
					break;
				}
			}

			ByteText mergedBuffer = new ByteText();
			mergedBuffer.length = totalLength;
			mergedBuffer.bytes = totalBytes;
			return mergedBuffer;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(
					runtimeexception,
					"ia.C(" + x + ',' + start + ',' + count + ',' + (buffers != null ? "{...}" : "null") + ')'
			);
		}
	}

}
