/*
 * Holds a growable byte string whose bytes are read as ISO-8859-1 characters, with the used length
 * kept apart from the capacity of the backing array. setLength, appendChar and trimToLength resize
 * the array and clear the cached hash; intern marks an instance read-only and shares it through
 * the static ByteBlock.nodeTable, after which those mutators throw. Equality and ordering compare
 * bytes as unsigned values, and both hash functions multiply by 31 per byte. Each method catches
 * RuntimeException and rethrows it through BlockDecoder.wrapError with a tag naming the method and
 * its arguments.
 */
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;

final class ByteText implements Entry {

	/**
	 * Number of bytes in use; bytes may be longer, and positions at or past length are ignored by
	 * every reader.
	 */
	int length;
	byte[] bytes;
	/**
	 * Cleared by intern, after which setLength, appendChar and trimToLength throw
	 * IllegalArgumentException.
	 */
	private boolean writable = true;
	/**
	 * Cached hash where 0 means not yet computed; contentEquals fills it in and mutators reset it
	 * to 0.
	 */
	private int hash;
	static SharedState sharedState;
	static int scratch;
	static int[][][] buffers;
	static ByteText blank = StringCodec.encodeString(255, "overlay2)3dat");
	static int typedHead = 0;
	static Class internLock;
	static EventSource eventSource;

	/**
	 * Grows or shrinks the used length, padding new positions with spaces (byte 32); negative
	 * lengths throw. When mapview.singlePass is set, this and the other loops here stop after one
	 * iteration.
	 */
	final void setLength(int newLength, int guard) {
		boolean singlePass = mapview.singlePass;
		try {
			hash = 0;
			if (!writable) {
				throw new IllegalArgumentException();
			}
			if (newLength > -1) {
				if (newLength > bytes.length) {
					// Capacity doubles from 1 until it reaches newLength, e.g. newLength 5 gives
					// 1, 2, 4, 8, so the array only ever grows to a power of two.
					int capacity = 1;
					while (newLength > capacity) {
						capacity += capacity;
						if (singlePass)
							break;
					}
					byte[] grown = new byte[capacity];
					// Only the used bytes are copied; positions from length up to newLength are
					// then filled by the padding loop.
					ArrayUtil.copyBytes(bytes, 0, grown, 0, length);
					bytes = grown;
				}
				for (int pos = length; pos < newLength; pos++) {
					bytes[pos] = (byte) 32;
					if (singlePass)
						break;
				}
				if (guard > -55) {
					length = 120;
				}
				length = newLength;
			} else {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					new StringBuffer().append("w.O(").append(newLength)
							.append(',').append(guard).append(')')
							.toString());
		}
	}

	/**
	 * An argument that is not a ByteText, null included, throws instead of returning false.
	 */
	public final boolean equals(Object o) {
		try {
			if (!(o instanceof ByteText))
				throw new IllegalArgumentException();
			// Passing 67 keeps contentEquals from touching the writable flag.
			return contentEquals((byte) 67, (ByteText) o);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.equals(")
							.append(o == null ? "null" : "{...}")).append(')')
							.toString());
		}
	}

	/**
	 * Returns false when the archive has no file for fileId in groupId, true once the bytes are
	 * fetched; the bytes are parsed only when j is below -106.
	 */
	static final boolean loadBytes(int fileId, int j, CacheArchive archive, int groupId) {
		try {
			byte[] bytes = archive.getFile(fileId, 1, groupId);
			if (bytes == null) {
				return false;
			}
			if (j < -106) {
			  ArchiveLoader.parseArchive(19150, bytes);
			}
			return true;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.D(").append(fileId).append(',')
							.append(j).append(',')
							.append(archive == null ? "null" : "{...}")
							.append(',').append(groupId).append(')').toString()));
		}
	}

	/**
	 * Compares length first, then, if either side is interned, the cached hashes, and only then
	 * every byte; a null argument gives false.
	 */
	final boolean contentEquals(byte b, ByteText other) {
		try {
			if (other == null)
				return false;
			if (length != other.length)
				return false;
			if (!writable || !other.writable) {
				// A computed hash of 0 is stored as 1 so that 0 keeps meaning "not computed"; both
				// sides get the same mapping, so equal contents still match.
				if (0 == hash) {
					hash = computeHash(255);
					if (0 == hash)
						hash = 1;
				}
				if (0 == other.hash) {
					other.hash = other.computeHash(255);
					if (0 == other.hash)
						other.hash = 1;
				}
				if (hash != other.hash)
					return false;
			}
			// Any value other than 67 sets writable back to true on this instance.
			if (b != (byte) 67)
				writable = true;
			for (int pos = 0; pos < length; pos++) {
				if (other.bytes[pos] != bytes[pos])
					return false;
			}
			return true;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.Q(").append(b).append(',')
							.append(other == null ? "null" : "{...}")
							.append(')').toString()));
		}
	}

	/**
	 * Returns an already interned ByteText with the same bytes if one exists, otherwise registers
	 * this instance and returns it; either way the result is read-only.
	 */
	final ByteText intern(boolean flag) {
		try {
			long l = longHash(flag);
			Class lock;
			if (internLock == null) {
				lock = loadClass("ByteText");
				internLock = lock;
			} else
				lock = internLock;
			// The lock is the Class object of ByteText, loaded once and kept in internLock, so every
			// intern call shares one monitor.
			synchronized (lock) {
				// Candidates are found by the 64-bit longHash key and confirmed with a full byte
				// comparison, since different contents can share a key.
				if (ByteBlock.nodeTable != null) {
					for (StringCodec codec = (StringCodec) ByteBlock.nodeTable
							.findNode(88, l); codec != null; codec = (StringCodec) ByteBlock.nodeTable
							.evictNode(1)) {
						if (contentEquals((byte) 67, codec.backing))
							return codec.backing;
					}
				} else
					ByteBlock.nodeTable = new NodeTable(4096);
				StringCodec codec = new StringCodec();
				codec.backing = this;
				// Set before insertion so the shared instance can no longer be changed.
				writable = false;
				ByteBlock.nodeTable.insertNode(codec, -471, l);
			}
			return this;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					new StringBuffer().append("w.U(").append(flag).append(')')
							.toString());
		}
	}

	/**
	 * A long shift uses only the low six bits of its distance, so the shift here is 5 and each
	 * step is cached * 31 + unsigned byte; for bytes 97, 98 the result is 97 * 31 + 98 = 3105.
	 */
	private final long longHash(boolean flag) {
		try {
			long cached = 0L;
			for (int i = 0; i < length; i++)
				cached = (cached << 746994629) + (bytes[i] & 0xff)
						+ (-cached);
			if (!flag)
				scratch = -57;
			return cached;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.G(").append(flag).append(')')
							.toString()));
		}
	}

	/**
	 * Decoding as ISO-8859-1 maps each byte to exactly one char, so the measured string has length
	 * characters; the platform default charset is used only if that encoding is unavailable.
	 */
	final int measureWidth(int i, FontMetrics fontmetrics) {
		try {
			String string;
			try {
				string = new String(bytes, 0, length, "ISO-8859-1");
			} catch (UnsupportedEncodingException unsupportedencodingexception) {
				string = new String(bytes, 0, length);
			}
			if (i >= -66)
				sharedState = null;
			return fontmetrics.stringWidth(string);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.J(").append(i).append(',')
							.append(fontmetrics == null ? "null" : "{...}")
							.append(')').toString()));
		}
	}

	/**
	 * Writes the decoded bytes to standard output as one line.
	 */
	final void print(boolean flag) {
		try {
			String string;
			try {
				string = new String(bytes, 0, length, "ISO-8859-1");
				if (!flag)
					length = 82;
			} catch (UnsupportedEncodingException unsupportedencodingexception) {
				string = new String(bytes, 0, length);
			}
			System.out.println(string);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					new StringBuffer().append("w.T(").append(flag).append(')')
							.toString());
		}
	}

	/**
	 * Orders by unsigned byte values over the common prefix, then the shorter string first; 0xE9
	 * against 0x41 gives 1 because 233 exceeds 65, and "ab" against "abc" gives -1.
	 */
	final int compareTo(ByteText other, int i) {
		boolean singlePass = mapview.singlePass;
		try {
			int limit;
			if (length > other.length) {
				limit = other.length;
				if (singlePass)
					limit = length;
			} else
				limit = length;
			for (int pos = 0; pos < limit; pos++) {
				if ((other.bytes[pos] & 0xff) > (bytes[pos] & 0xff))
					return -1;
				if ((bytes[pos] & 0xff) > (other.bytes[pos] & 0xff))
					return 1;
				if (singlePass)
					break;
			}
			if (i != 18937)
				sharedState = null;
			if (length < other.length)
				return -1;
			if (other.length < length)
				return 1;
			return 0;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					new StringBuffer().append("w.E(")
							.append(other == null ? "null" : "{...}")
							.append(',').append(i).append(')').toString());
		}
	}

	/**
	 * Appends one character code, which must be in 1..255, and returns this for chaining.
	 */
	final ByteText appendChar(int i, byte b) {
		boolean singlePass = mapview.singlePass;
		try {
			if ((i <= 0) || (i > 255))
				throw new IllegalArgumentException(
						(new StringBuffer().append("invalid char:").append(i))
								.toString());
			if (!writable)
				throw new IllegalArgumentException();
			hash = 0;
			if (length == bytes.length) {
				// New size is the smallest power of two above the current length, so a full array
				// of 4 grows to 8 and an empty one grows to 1.
				int newSize = 1;
				while (newSize <= length) {
					newSize += newSize;
					if (singlePass)
						break;
				}
				byte[] newBuffer = new byte[newSize];
				ArrayUtil.copyBytes(bytes, 0, newBuffer, 0, length);
				bytes = newBuffer;
			}
			if (b != 28)
				indexOf(-116, -53, (byte) -109);
			bytes[length++] = (byte) i;
			return this;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.I(").append(i).append(',')
							.append(b).append(')').toString()));
		}
	}

	/**
	 * Copies count bytes starting at from but skips zero bytes, because ~x equals -1 only when x
	 * is 0; the result's length can therefore be less than count while its array keeps size count.
	 */
	static final ByteText fromBytes(byte[] bytes, int from, boolean flag,
			int count) {
		boolean singlePass = mapview.singlePass;
		try {
			ByteText str = new ByteText();
			str.bytes = new byte[count];
			str.length = 0;

			for (int i = from; i < from + count; i++) {

				if (-1 != ~bytes[i]) {
					str.bytes[str.length++] = bytes[i];
				}
				if (singlePass)
					break;
			}
			if (flag)
				releaseStatics((byte) 51);
			return str;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.K(")
							.append(bytes == null ? "null" : "{...}")
							.append(',').append(from).append(',').append(flag)
							.append(',').append(count).append(')').toString()));
		}
	}

	/**
	 * Returns the bytes from i to the end as a new ByteText, and null unless b is 34.
	 */
	final ByteText tail(int i, byte b) {
		if (b != (byte) 34)
			return null;
		try {
			return substring(length, -42, i);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.F(").append(i).append(',')
							.append(b).append(')').toString()));
		}
	}

	/**
	 * Drops the static blank text, sharedState and buffers references.
	 */
	public static void releaseStatics(byte b) {
		try {
			if (b >= -17)
				buffers = null;
			blank = null;
			sharedState = null;
			buffers = null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.B(").append(b).append(')')
							.toString()));
		}
	}

	/**
	 * Returns the used length only when i is 255.
	 */
	final int getLength(int i) {
		try {
			if (i != 255)
				return 49;
			return length;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.H(").append(i).append(')')
							.toString()));
		}
	}

	/**
	 * Scans from start for the byte (byte) i; ~length < ~scan is the same test as scan < length.
	 * Gives the first match position or -1.
	 */
	private final int indexOf(int i, int start, byte b) {
		boolean singlePass = mapview.singlePass;
		try {
			byte target = (byte) i;
			if (b != -93)
				buffers = null;
			for (int scan = start;
					~length < ~scan; scan++) {
				if (target == bytes[scan])
					return scan;
				if (singlePass)
					break;
			}
			return -1;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, (new StringBuffer())
					.append("w.M(").append(i).append(',').append(start)
					.append(',').append(b).append(')').toString());
		}
	}

	/**
	 * Copies the half-open range [begin, end) into a new ByteText, e.g. begin 2 and end 5 give 3
	 * bytes; end below begin throws NegativeArraySizeException, which is wrapped.
	 */
	final ByteText substring(int end, int guard, int begin) {
		try {
			ByteText result = new ByteText();
			result.bytes = new byte[end + -begin];
			result.length = end + -begin;
			ArrayUtil.copyBytes(bytes, begin, result.bytes, 0, result.length);
			if (guard < -20)
				return result;
			return null;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.P(").append(end).append(',')
							.append(guard).append(',').append(begin)
							.append(')').toString()));
		}
	}

	/**
	 * Uses the same content hash as contentEquals, so equal byte contents give equal hash codes.
	 */
	public final int hashCode() {
		try {
			return computeHash(255);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					"w.hashCode()");
		}
	}

	public final String toString() {
		try {
			// Always throws, so a ByteText cannot be turned into a String by concatenation.
			throw new RuntimeException();
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					"w.toString()");
		}
	}

	/**
	 * Searches from position 0; passing -93 to indexOf keeps the static buffers untouched.
	 */
	final int find(int i, int guard) {
		try {
			if (guard != 0)
				hashCode();
			return indexOf(i, 0, (byte) -93);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.R(").append(i).append(',')
							.append(guard).append(')').toString()));
		}
	}

	/**
	 * An int shift uses the low five bits of its distance, which here is 5, so each step is h * 31
	 * + unsigned byte, overflowing silently in 32 bits.
	 */
	final int computeHash(int i) {
		try {
			if (i != 255)
				length = -117;
			int h = 0;
			for (int idx = 0; idx < length; idx++)
				h = ((h << -1497011579) - h) + (bytes[idx] & 0xff);
			return h;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.C(").append(i).append(')')
							.toString()));
		}
	}

	/**
	 * A missing class becomes NoClassDefFoundError, so callers get an Error rather than a checked
	 * exception.
	 */
	@SuppressWarnings("rawtypes")
	static Class loadClass(String string) {
		try {
			return Class.forName(string);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	/**
	 * Returns the unsigned value 0..255 at i when guard exceeds 123, otherwise the constant 48.
	 */
	final int byteAt(int i, int guard) {
		try {
			if (guard <= 123)
				return 48;
			return bytes[i] & 0xff;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.L(").append(i).append(',')
							.append(guard).append(')').toString()));
		}
	}

	/**
	 * Shrinks the array to exactly length bytes, copying only when there is spare capacity; with
	 * flag false it returns null after clearing the hash.
	 */
	final ByteText trimToLength(boolean flag) {
		try {
			if (!writable)
				throw new IllegalArgumentException();
			hash = 0;
			if (!flag)
				return null;
			if (length != bytes.length) {
				byte[] newBuffer = new byte[length];
				ArrayUtil.copyBytes(bytes, 0, newBuffer, 0, length);
				bytes = newBuffer;
			}
			return this;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.S(").append(flag).append(')')
							.toString()));
		}
	}

	final void drawText(Graphics g, int i, byte b, int x) {
		try {
			String s;
			try {
				s = new String(bytes, 0, length, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				s = new String(bytes, 0, length);
			}
			// drawString treats i as the baseline y coordinate and x as the left edge.
			g.drawString(s, x, i);
			// throws ArithmeticException when (b - 70) / 56 is zero
			int remainder = -10 % ((b - 70) / 56);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception,
					(new StringBuffer().append("w.A(").append(g == null ? "null" : "{...}")
							.append(',').append(i).append(',').append(b)
							.append(',').append(x).append(')').toString()));
		}
	}
/**
 * Returns a lowered copy when i is 32 and null otherwise, allocating the copy before that check.
 */
final ByteText toLowerCase(int i) {
	boolean singlePass = mapview.singlePass;
	try {
		ByteText result = new ByteText();
		result.length = this.length;
		result.bytes = new byte[this.length];
		int idx = 0;
		if (i != 32) return null;
		while (~length < ~idx) {
			byte b = bytes[idx];
			// The first test holds for 65..90 ('A'..'Z'); the second for the ISO-8859-1 uppercase
			// letters 0xC0..0xDE except 0xD7, the multiplication sign. Adding 32 maps each to its
			// lowercase form, e.g. 'A' 65 becomes 'a' 97.
			if ((-66 >= ~b && ~b >= -91) ||
				(b >= -64 && -34 >= b && b != -41))
				b += 32;
			result.bytes[idx] = b;
			idx++;
			if (singlePass) break;
		}
		return result;
	} catch (RuntimeException x) {
		throw BlockDecoder.wrapError(x, "w.N(" + i + ')');
	}
}

	/**
	 * Builds a copy in which every byte equal to (byte) i becomes (byte) replacement, e.g. spaces
	 * to '_' turns "a b" into "a_b"; this instance's contents are not rewritten.
	 */
	final ByteText replaceByte(int i, byte b, int replacement) {
		boolean singlePass = mapview.singlePass;
		try {
			byte bToLookUp = (byte) replacement;
			byte replaceB = (byte) i;
			if (b >= -9)
				bytes = null;
			ByteText replaced = new ByteText();
			replaced.length = length;
			replaced.bytes = new byte[length];
			for (int idx = 0; idx < length; idx++) {
				byte curB = bytes[idx];
				if (replaceB != curB) {
					replaced.bytes[idx] = curB;
					if (singlePass)
						replaced.bytes[idx] = bToLookUp;
				} else
					replaced.bytes[idx] = bToLookUp;
				if (singlePass)
					break;
			}
			return replaced;
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(
					runtimeexception,
					(new StringBuffer().append("w.V(").append(i).append(',')
							.append(b).append(',').append(replacement).append(')')
							.toString()));
		}
	}
}
