import java.awt.Font;

/**
 * A node of a NodeTable bucket: a circular, doubly linked list keyed by a long.
 */
class CacheNode {
	CacheNode prev;
	CacheNode next;
	long key;
	static Font font;
	static ByteText label = StringCodec.encodeString(255, "???");
	static int tickCount;
	static int timeIndex = 0;
	static long timeOffset;

	/**
	 * Takes the node out of its list; a node in no list is left as it is.
	 */
	final void unlink(int check) {
		try {
			if (prev == null)
				return;
			prev.next = next;
			next.prev = prev;
			next = null;
			prev = null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "CacheNode.unlink(" + check + ')');
		}
	}
}
