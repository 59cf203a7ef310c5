/**
 * A byte array with a read and write position. Numbers are big-endian.
 */
final class ByteBlock {
	byte[] bytes;
	int position;
	/** The table of interned ByteText values. */
	static NodeTable nodeTable;
	static ByteText label = StringCodec.encodeString(255, "???");
	static ByteText caption = StringCodec.encodeString(255, "???");
	/** The key-state ring: presses as their code, releases as its complement. */
	static int[] keyQueue = new int[128];

	ByteBlock(byte[] data) {
		bytes = data;
		position = 0;
	}

	ByteBlock(int size) {
		bytes = ArchiveLoader.borrowBuffer(size, 0);
		position = 0;
	}

	final int readUnsignedByte(boolean check) {
		return bytes[position++] & 0xff;
	}

	final byte readByte(byte check) {
		return bytes[position++];
	}

	final int readUnsignedShort(int check) {
		position += 2;
		return ((bytes[position - 2] & 0xff) << 8) + (bytes[position - 1] & 0xff);
	}

	final int readMedium(int check) {
		position += 3;
		return ((bytes[position - 3] & 0xff) << 16) + ((bytes[position - 2] & 0xff) << 8) + (bytes[position - 1] & 0xff);
	}

	final int readInt(boolean check) {
		position += 4;
		return ((bytes[position - 4] & 0xff) << 24) + ((bytes[position - 3] & 0xff) << 16)
				+ ((bytes[position - 2] & 0xff) << 8) + (bytes[position - 1] & 0xff);
	}

	/**
	 * Writes one byte.
	 */
	final void writeHeader(int check, int value) {
		bytes[position++] = (byte) value;
	}

	final void writeInt(int value, int check) {
		bytes[position++] = (byte) (value >> 24);
		bytes[position++] = (byte) (value >> 16);
		bytes[position++] = (byte) (value >> 8);
		bytes[position++] = (byte) value;
	}

	/**
	 * XTEA-decrypts in place, with 32 rounds, every whole 8-byte block from start to end.
	 */
	final void decryptXtea(int check, int[] keys, int start, int end) {
		try {
			int saved = position;
			position = start;
			int blocks = (end - start) / 8;
			for (int block = 0; block < blocks; block++) {
				int v0 = readInt(true);
				int v1 = readInt(true);
				int sum = 0xc6ef3720;
				for (int round = 0; round < 32; round++) {
					v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ sum + keys[sum >>> 11 & 3];
					sum -= 0x9e3779b9;
					v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ sum + keys[sum & 3];
				}
				position -= 8;
				writeInt(v0, check);
				writeInt(v1, check);
			}
			position = saved;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "ByteBlock.decryptXtea(" + check + ",{...}," + start + ',' + end + ')');
		}
	}
}
