import java.nio.ByteBuffer;

/**
 * Holds a file of the archive outside the Java heap. GameCanvas.loadResource loads this class by
 * its name for files longer than 136 bytes; StringCodec.toBytes reads it back.
 */
final class c extends ByteStore {
	private ByteBuffer buffer;

	final void writeBytes(int dataSize, byte[] data) {
		buffer = ByteBuffer.allocateDirect(data.length);
		buffer.put(data);
	}

	final byte[] readBytes(int key) {
		byte[] data = new byte[buffer.capacity()];
		buffer.position(0);
		buffer.get(data);
		return data;
	}
}
