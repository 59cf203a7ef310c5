/**
 * Canvas size and creation time, the region's floor colours, and the checksum of packed data.
 */
final class Codec {
	static long canvasCreated;
	static int canvasHeight;
	/** Packed floor colours of the underlay, indexed by tile byte; slot 0 is no colour. */
	static int[] tileColors;
	static ByteText label = StringCodec.encodeString(255, "???");

	/**
	 * CRC-32 of data[0..length).
	 */
	static final int checksum(int length, int check, byte[] data) {
		return GzipDecoder.computeCrc(length, (byte) -84, 0, data);
	}

	static final int combine(int a, int b) {
		return a + b;
	}

	static final int computeKey(int a, int b) {
		return a ^ b;
	}
}
