/*
 * Chained hash table of CacheNode entries. Each bucket is a sentinel node whose circular prev/next
 * links hold that bucket's nodes. A key picks its bucket by masking with capacity minus one, so
 * capacity must be a power of two for every bucket to be reachable. findNode stores the key and a
 * cursor, and evictNode continues that scan to return further nodes with the same key.
 */
import java.awt.Canvas;

final class NodeTable {

	static int largeBufferCount = 0;
	static ByteText angelLabel = StringCodec.encodeString(255, "Angelplatz");
	static GameApplet activeApplet = null;
	private CacheNode[] buckets;
	private int capacity;
	private long currentKey;
	private CacheNode cursor;
	static int sizeHint;
	static int nodeCount;
	static int typedTail = 0;
	static Canvas canvas;
	static byte[] iconIds;

	public static void reset(int tag) {
		try {
			angelLabel = null;
			canvas = null;
			iconIds = null;
			if (tag != 7594) {
				readOverlayShape(25);
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "i.A(" + tag + ')');
		}
	}

	final void insertNode(CacheNode node, int salt, long key) {
		try {
			if (node.prev != null) {
				node.unlink(8076);
			}

			// Inserting before the sentinel appends the node at the bucket's tail. With capacity
			// 8, key 13 lands in bucket 5. A node that is already linked is unlinked first.
			CacheNode head = this.buckets[(int) (key & (-1 + capacity))];
			node.next = head;
			node.prev = head.prev;
			node.prev.next = node;
			node.key = key;
			node.next.prev = node;

			if (salt != -471) {
				canvas = null;
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(
					runtimeexception,
					"i.C(" + (node != null ? "{...}" : "null") + ',' + salt + ',' + key + ')'
			);
		}
	}

	final static byte readOverlayShape(int dummy) {
		try {
			int junk = 25 % ((28 - dummy) / 39);
			if (null == ArchiveLoader.overlayShapes) {
				return 0;
			}
			// Reads at the chunk offset that MapLabels.nextRow stores.
			byte b = ArchiveLoader.overlayShapes[ArchiveLoader.chunkOffset];
			return b;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "i.D(" + dummy + ')');
		}
	}

	final CacheNode evictNode(int i) {
		try {
			if (null == this.cursor) {
				return null;
			}

			// With i of 1, this is the bucket that findNode searched.
			CacheNode curHead = this.buckets[(int) (currentKey & capacity - i)];

			while (this.cursor != curHead) {
				if (this.cursor.key == currentKey) {
					CacheNode node = this.cursor;
					this.cursor = this.cursor.next;
					return node;
				}

				this.cursor = this.cursor.next;
			}

			this.cursor = null;
			return null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "i.E(" + i + ')');
		}
	}

	NodeTable(int size) {
		try {
			this.capacity = size;
			this.buckets = new CacheNode[size];

			for (int n = 0; size > n; n++) {
				// Each sentinel starts linked to itself, which marks an empty bucket.
				CacheNode head = this.buckets[n] = new CacheNode();
				head.prev = head;
				head.next = head;
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "i.<init>(" + size + ')');
		}
	}

	final CacheNode findNode(int i, long key) {
		try {
			this.currentKey = key;
			CacheNode head = this.buckets[(int) (key & (-1 + this.capacity))];
			// The scan stops on returning to the sentinel. A match leaves the cursor on the
			// following node for evictNode.
			this.cursor = head.next;

			while (head != this.cursor) {
				if (~key == ~this.cursor.key) {
					CacheNode node = this.cursor;
					this.cursor = this.cursor.next;
					return node;
				}

				this.cursor = this.cursor.next;
			}

			if (i <= 19) {
				return null;
			}

			this.cursor = null;
			return null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "i.B(" + i + ',' + key + ')');
		}
	}

}
