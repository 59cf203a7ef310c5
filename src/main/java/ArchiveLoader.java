/*
 * Decodes an indexed-color sprite archive into static arrays shared with other classes, hands out
 * recycled byte buffers of three fixed sizes, resolves sprite groups in a CacheArchive, and
 * registers the shared input listener on AWT components. parseArchive reads a trailer at the end
 * of data first and only then reads pixels from position 0, so the trailer alone fixes where each
 * section lies. Every method passes a RuntimeException to BlockDecoder.wrapError with its
 * arguments appended.
 */
import java.awt.Component;
import java.io.DataInputStream;
import java.lang.reflect.Method;

final class ArchiveLoader {

	static int chunkOffset;

	public static void resetStatics(byte check) {
		try {
			if (check > -71) {
				ArchiveLoader.input = null;
			}
			ArchiveLoader.keyB = null;
			ArchiveLoader.keysHeld = null;
			ArchiveLoader.keyI = null;
			ArchiveLoader.input = null;
			ArchiveLoader.overlayShapes = null;
			ArchiveLoader.keyJ = null;
			ArchiveLoader.keyE = null;
			ArchiveLoader.hintText = null;
			ArchiveLoader.indexTable = null;
		} catch (RuntimeException e) {
			throw BlockDecoder.wrapError(e, "oa.A(" + check + ')');
		}
	}

	static final void parseArchive(int i, byte[] data) {
		boolean flag = mapview.toggleFlag;
		try {
			ByteBlock buffer = new ByteBlock(data);
			buffer.position = data.length - 2;
			MouseHandler.spriteCount = buffer.readUnsignedShort(-125);
			ResourceArchive.spriteHeights = new int[MouseHandler.spriteCount];
			ComponentView.spriteOffsetsX = new int[MouseHandler.spriteCount];
			CanvasBase.spritePixels = new byte[MouseHandler.spriteCount][];
			KeyInput.spriteOffsetsY = new int[MouseHandler.spriteCount];
			IntHashMap.spriteWidths = new int[MouseHandler.spriteCount];
			// The trailer holds maxWidth and offset (2 bytes each), then the palette size minus
			// one (1 byte), then four tables of 2-byte values per sprite (X offsets, Y offsets,
			// widths, heights), then the count. It spans 7 + 8 * count bytes, so with 2 sprites it
			// starts 23 bytes before the end.
			buffer.position = data.length + (-7 - 8 * MouseHandler.spriteCount);
			CanvasBase.maxWidth = buffer.readUnsignedShort(-106);
			StringCodec.offset = buffer.readUnsignedShort(-118);
			// The stored value is the palette size minus one, because entry 0 is never read; a
			// stored 3 gives 4 entries, and the loop below reads 3 of them.
			int count = (0xff & buffer.readUnsignedByte(false)) + 1;
			for (int idx1 = 0; ~idx1 > ~(MouseHandler.spriteCount); ++idx1) {
				ComponentView.spriteOffsetsX[idx1] = buffer.readUnsignedShort(-115);
				if (flag) {
					break;
				}
			}
			if (i != 19150) {
				ArchiveLoader.keyB = null;
			}
			for (int idx2 = 0; idx2 < MouseHandler.spriteCount; ++idx2) {
				KeyInput.spriteOffsetsY[idx2] = buffer.readUnsignedShort(-112);
				if (flag) {
					break;
				}
			}
			for (int idx3 = 0; ~MouseHandler.spriteCount < ~idx3; ++idx3) {
				IntHashMap.spriteWidths[idx3] = buffer.readUnsignedShort(Codec.combine(i,-19113));
				if (flag) {
					break;
				}
			}
			for (int idx = 0; idx < MouseHandler.spriteCount; ++idx) {
				ResourceArchive.spriteHeights[idx] = buffer.readUnsignedShort(-112);
				if (flag) {
					break;
				}
			}
			// The count - 1 three-byte colors lie just before the trailer; with 2 sprites and a
			// palette of 4 they start 23 + 9 = 32 bytes from the end.
			buffer.position = data.length - 7 + (-(MouseHandler.spriteCount * 8) - (count - 1) * 3);
			ComponentView.palette = new int[count];
			for (int val = 1; count > val; ++val) {
				ComponentView.palette[val] = buffer.readMedium(116);
				// A stored color of 0 becomes 1, so entry 0, left at 0, is the only zero in the
				// palette.
				if (-1 == ~(ComponentView.palette[val])) {
					ComponentView.palette[val] = 1;
				}
				if (flag) {
					break;
				}
			}
			buffer.position = 0;
			for (int idx2 = 0; ~MouseHandler.spriteCount < ~idx2; ++idx2) {
				int width = IntHashMap.spriteWidths[idx2];
				int height = ResourceArchive.spriteHeights[idx2];
				int npixels = width * height;
				byte[] pixel = new byte[npixels];
				CanvasBase.spritePixels[idx2] = pixel;
				// Each sprite's block begins with its format byte. A format other than 0 or 1
				// reads no pixel bytes, so that sprite stays all zeros and the next format byte
				// follows at once.
				int format = buffer.readUnsignedByte(false);
				// format 0 stores pixels row by row, format 1 column by column
				if (0 != ~format + 1) {
					if (format == 1) {
						for (int idx = 0; ~width < ~idx; ++idx) {
							for (int idy = 0; height > idy; ++idy) {
								// Writing to idx + idy * width stores column-ordered input in row
								// order, so both formats give the same array layout.
								pixel[idx + idy * width] = buffer.readByte(
										(byte) -102);
								if (flag) {
									break;
								}
							}
							if (flag) {
								break;
							}
						}
					}
				} else {
					for (int idx = 0; ~idx > ~npixels; ++idx) {
						pixel[idx] = buffer.readByte((byte) -102);
						if (flag) {
							break;
						}
					}
				}
				if (flag) {
					break;
				}
			}
		} catch (RuntimeException e) {
			throw BlockDecoder.wrapError(e, new StringBuffer().append("oa.B(").append(i).append(',').append((data != null ? "{...}" : "null")).append(')').toString());
		}
	}

	/**
	 * Static synchronized, so the pool counters and arrays change under the ArchiveLoader class
	 * lock. A pooled array comes back as it was left, not zeroed, and its slot is nulled so it is
	 * not handed out twice; any other size, or an empty pool, gets a new array.
	 */
	static final synchronized byte[] borrowBuffer(int size, int hint) {
		try {
			if (size == 100 && 0 < OffscreenImage.smallBufferCount) {
				byte[] buf = KeyHandler.smallBuffers[--OffscreenImage.smallBufferCount];
				KeyHandler.smallBuffers[OffscreenImage.smallBufferCount] = null;
				return buf;
			}
			// hint must keep (68 - hint) / 57 nonzero, that is below 12 or above 124. Otherwise
			// the next line throws ArithmeticException before the 5000 and 30000 pools are
			// checked.
			int divisor = (68 - hint) / 57;
			int check = -52 / divisor;
			// This test holds only for size 5000 with a count above 0; with 3 pooled buffers it
			// returns mediumBuffers[2] and leaves the count at 2.
			if (~size == -5001 && -1 > ~(TileRenderer.mediumBufferCount)) {
				byte[] buf = GameApplet.mediumBuffers[--(TileRenderer.mediumBufferCount)];
				GameApplet.mediumBuffers[TileRenderer.mediumBufferCount] = null;
				return buf;
			}
			if (size == 30000 && NodeTable.largeBufferCount > 0) {
				byte[] buf = SessionState.largeBuffers[--(NodeTable.largeBufferCount)];
				SessionState.largeBuffers[NodeTable.largeBufferCount] = null;
				return buf;
			}
			return new byte[size];
		} catch (RuntimeException e) {
			throw BlockDecoder.wrapError(e, "oa.F(" + size + ',' + hint + ')');
		}
	}

	static ByteText keyI = StringCodec.encodeString(255, "Schwertladen");

	static byte[] overlayShapes;

	static int poolLimit = 20;

	static ByteText keyB = StringCodec.encodeString(255, "_");

	static int[] indexTable;

	static ByteText keyE = StringCodec.encodeString(255, "Hackklotz");

	static final void renderList(int mode, int level, ByteText[] buttonDefs, byte tag) {
		try {
			// -2 != ~mode means mode is not 1; mode 1 prints only the first entry.
			if (-2 != ~mode) {
				KeyInput.concatBuffers(88, level, mode, buttonDefs).print(true);
				if (mapview.toggleFlag) {
					buttonDefs[0].print(true);
				}
			} else {
				buttonDefs[0].print(true);
			}
			if (tag < 90) {
				lookupEntries(-125, null, null, null);
			}
		} catch (RuntimeException re) {
			throw BlockDecoder.wrapError(re, "oa.D(" + mode + ',' + level + ',' + (buttonDefs != null ? "{...}" : "null") + ',' + tag + ')');
		}
	}

	static ByteText hintText = StringCodec.encodeString(255, "Ortsnamen eingeben");

	static boolean keysHeld[] = new boolean[112];

	static DataInputStream input;

	static final PixelSprite[] lookupEntries(int gx, ByteText fileName, CacheArchive archive, ByteText cat) {
		try {
			if (gx != 0) {
				return null;
			}
			// Only gx 0 reaches this point. It resolves the group by cat, then the file by
			// fileName within that group; the derived arguments -3908 and 26814 match the
			// constants BlockDecoder.buildSpriteList passes.
			int archiveIndex = archive.readGroupIndex(cat, gx - 3908);
			int val = archive.lookupFileId(26814 + gx, archiveIndex, fileName);
			return GameState.loadSprites((byte) -73, archiveIndex, val, archive);
		} catch (RuntimeException re) {
			throw BlockDecoder.wrapError(re, "oa.E(" + gx + ',' + (fileName != null ? "{...}" : "null") + ',' + (archive != null ? "{...}" : "null") + ',' + (cat != null ? "{...}" : "null") + ')');
		}
	}

	static ByteText keyJ = StringCodec.encodeString(255, "75(U");

	static final void attachKeys(Component comp, int a) {
		try {
			// The reflective call is optional: with no method stored it is skipped, and any
			// Throwable it raises is ignored, so the listeners are still added.
			Method method = EventSource.focusMethod;
			if (method != null) {
				try {
					method.invoke(comp, Boolean.FALSE);
				} catch (Throwable throwable) {
					/* empty */
				}
			}
			comp.addKeyListener(ModelCache.inputListener);
			if (a != 100) {
				lookupEntries(55, null, null, null);
			}
			comp.addFocusListener(ModelCache.inputListener);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "oa.C(" + (comp != null ? "{...}" : "null") + ',' + a + ')');
		}
	}

}
