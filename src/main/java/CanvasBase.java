import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Base of the raster classes. Holds the key-code table and the key-state ring's write index, the
 * sprite statics that ArchiveLoader.parseArchive fills, and the unpacking of archive containers.
 */
class CanvasBase {
	/**
	 * Java key code to internal key code, -1 for keys that queue nothing. Internal codes stay below
	 * 112, the size of ArchiveLoader.keysHeld; ByteStore.initLookupTable patches the punctuation.
	 */
	static int[] keyCodes = new int[521];
	static int lastKeyCode;
	static int maxWidth;
	static int anchorTileX;
	static long[] frameTimes = new long[32];
	static byte[][] spritePixels;
	/** Write index of the key-state ring ByteBlock.keyQueue; -1 disables the ring. */
	static int queueHead = 0;
	/** Button of the last press, 0 once OffscreenImage.snapshotMouse has copied it. */
	static volatile int clickButton = 0;
	static ByteText menuLabel = StringCodec.encodeString(255, "???");
	static ByteText captionText = StringCodec.encodeString(255, "???");
	static ByteText titleText = StringCodec.encodeString(255, "???");
	static ByteText labelText = StringCodec.encodeString(255, "???");
	static ByteText nameText = StringCodec.encodeString(255, "???");

	static {
		for (int code = 0; code < keyCodes.length; code++)
			keyCodes[code] = -1;
		// F1 to F12 give 1 to 12, then the keyboard's rows: digits from 16, Q to P from 32, A to
		// L from 48, Z to M from 64.
		for (int key = 0; key < 12; key++)
			keyCodes[112 + key] = 1 + key;
		keyCodes[27] = 13;
		String[] rows = { "1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM" };
		for (int row = 0; row < rows.length; row++)
			for (int key = 0; key < rows[row].length(); key++)
				keyCodes[rows[row].charAt(key)] = 16 * (row + 1) + key;
		keyCodes[9] = 80;
		keyCodes[16] = 81;
		keyCodes[17] = 82;
		keyCodes[32] = 83;
		keyCodes[10] = 84;
		keyCodes[8] = 85;
		keyCodes[18] = 86;
		// The arrow keys: left, right, up, down.
		keyCodes[37] = 96;
		keyCodes[39] = 97;
		keyCodes[38] = 98;
		keyCodes[40] = 99;
		keyCodes[155] = 100;
		keyCodes[127] = 101;
		keyCodes[36] = 102;
		keyCodes[35] = 103;
		keyCodes[33] = 104;
		keyCodes[34] = 105;
	}

	/**
	 * Unpacks one container: a type byte, the packed length, for types 1 and 2 the unpacked length,
	 * then the payload. Type 0 is stored, 1 is bzip2 without its 4-byte "BZh" header, 2 is gzip.
	 */
	static final byte[] decompress(int check, byte[] data) {
		try {
			ByteBlock block = new ByteBlock(data);
			int type = block.readUnsignedByte(false);
			int length = block.readInt(true);
			if (type == 0) {
				byte[] stored = new byte[length];
				ArrayUtil.copyBytes(data, block.position, stored, 0, length);
				return stored;
			}
			byte[] unpacked = new byte[block.readInt(true)];
			if (type == 1) {
				InputStream header = new ByteArrayInputStream(new byte[] { 'B', 'Z', 'h', '9' });
				InputStream stream = new BZip2CompressorInputStream(new SequenceInputStream(header,
						new ByteArrayInputStream(data, block.position, length)));
				try {
					for (int read = 0, n; read < unpacked.length; read += n)
						if ((n = stream.read(unpacked, read, unpacked.length - read)) < 0)
							throw new RuntimeException("Invalid BZIP2 compressed data!");
				} finally {
					stream.close();
				}
			} else
				StringCodec.sharedStream.inflateGzip((byte) -100, unpacked, block);
			return unpacked;
		} catch (IOException ioexception) {
			throw BlockDecoder.wrapError(ioexception, "CanvasBase.decompress(" + check + ",{...})");
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					"CanvasBase.decompress(" + check + ',' + (data != null ? "{...}" : "null") + ')');
		}
	}
}
