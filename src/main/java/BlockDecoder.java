/**
 * Pairs per-instance decoding state, whose fixed-size arrays are allocated when the object is
 * built (six rows of 258 ints in codeLengths, tables and tables2, two 18002-byte buffers, several
 * 256-entry arrays), with static helpers used across the program. wrapError is what the catch
 * blocks in ArchiveLoader and OffscreenImage call to turn a RuntimeException into a
 * ThrowableWrapper whose message gains one call description per level as the exception unwinds.
 * The other helpers gather static labels into one array, resolve groups in a CacheArchive, pick a
 * ModelCache implementation at run time and store bytes into region blocks allocated on first
 * write.
 */
final class BlockDecoder {

	int selectorCount;
	private static ByteText nameTableA = StringCodec.encodeString(255, "Immobilienmakler");
    int[] cftab;
    int nInUse;
    int groupPos;

	
	/**
	 * Each label field is read at call time, so a field already cleared by a resetStatics method
	 * lands in the array as null. A false reset clears berserkerKey first, so its slot is null
	 * too, and OffscreenImage.keyW fills several slots.
	 */
	static final ByteText[] buildTable(boolean reset) {
		boolean saved = mapview.toggleFlag;
		try {
			boolean swap = !reset;
			if (swap) {
				berserkerKey = null;
			}
			ByteText[] arrayOfW = {ComponentView.caption, ArchiveLoader.keyI, mapview.mapLabel, CacheNode.label,
					CanvasBase.captionText, KeyInput.bankLabel, ResourceArchive.adventureLabel, ByteBlock.label,
					MapLabels.miningLabel, GzipDecoder.tableName, MouseHandler.anvilLabel,
					CacheArchive.nameKeyA, MouseHandler.dungeonLabel, MouseHandler.staffShopLabel,
					TileRenderer.plateSprite, CanvasBase.titleText, TileRenderer.tileSprite,
					GzipDecoder.decodeName, GameState.signShop, KeyHandler.altarName,
					ComponentView.title, mapview.areaLabel, MouseHandler.gemShopLabel, nameTableC,
					MapLabels.candleLabel, ByteStore.angelKey, NodeTable.angelLabel, GameState.clothesShop,
					GameApplet.apothekerKey, IntHashMap.silkTraderLabel, Codec.label, SessionState.kneipeKey,
					SessionState.armoryKey, TileRenderer.fillSprite, FrameTimer.rareTreesLabel, ByteBlock.caption,
					MouseHandler.foodShopLabel, ThrowableWrapper.cacheKey, IntHashMap.minigameLabel, mapview.placeLabel,
					StringCodec.stoveLabel, TileRenderer.rockSprite, OffscreenImage.keyX, TileRenderer.cursorSprite,
					ModelCache.label, MouseHandler.chainArmorShopLabel, CanvasBase.labelText, ResourceArchive.fieldTraderLabel,
					ResourceArchive.spiceShopLabel, ComponentView.heading, SessionState.gemUseKey, berserkerKey,
					GameClock.hairdresserShop, OffscreenImage.keyY, KeyHandler.schName, ComponentView.label,
					CacheArchive.nameKeyB, MouseHandler.portalLabel, MapLabels.farmLabel, StringCodec.loomLabel,
					MapLabels.breweryLabel, ByteStore.butterKey, OffscreenImage.keyW, OffscreenImage.keyD,
					OffscreenImage.keyW, GameClock.huntingShop, OffscreenImage.keyW, nameTableA,
					ByteStore.gemKey, OffscreenImage.keyW, TileRenderer.abbrevSprite, ArchiveLoader.keyE,
					OffscreenImage.keyW, ThrowableWrapper.pixelKey, CanvasBase.nameText, OffscreenImage.keyW,
					OffscreenImage.keyW
			};
			// Once GameApplet.startTime is nonzero, each call sets mapview.toggleFlag to the
			// opposite of its value on entry.
			if (GameApplet.startTime != 0L) {
				mapview.toggleFlag = !saved;
			}
			return arrayOfW;
		} catch (RuntimeException localRuntimeException) {
			throw wrapError(localRuntimeException, "n.C(" + reset + ')');
		}
	}

	byte[] selectorBuffer = new byte[18002];

	byte[][] codeSymbols = new byte[6][258];

	int alphaSize;

	int[] groupSizes;

	int[][] codeLengths;

	int runCount;

	byte[] mtfBuffer = new byte[4096];

	boolean[] inUse;

	int blockCount;

	static int typedChar;

	int origPtr;

	byte[] scratchBuffer = new byte[18002];

	int bytePos;

	int bitPos;

	static final ScaledSprite[] buildSpriteList(ByteText fileName, ByteText groupName, int check, CacheArchive archive) {
		try {
			// This is the same group-then-file lookup as ArchiveLoader.lookupEntries, but the
			// result goes to GameState.loadModels; a check other than 18002 also clears
			// nameTableC.
			int i = archive.readGroupIndex(groupName, -3908);
			int j = archive.lookupFileId(26814, i, fileName);
			if (check != 18002) {
				nameTableC = null;
			}
			return GameState.loadModels(i, j, false, archive);
		} catch (RuntimeException e) {
			throw wrapError(e, "n.A(" + (fileName != null ? "{...}" : "null") + ',' + (groupName != null ? "{...}" : "null") + ',' + check + ',' + (archive != null ? "{...}" : "null") + ')');

		}
	}

	int endPos;

	byte[] outputBuffer;

    int outputPos;

    int[] codeCounts;

	int[] tables[] = new int[6][258];

	/**
	 * Returns rather than throws, so callers write throw wrapError(...). A cause that is already a
	 * ThrowableWrapper is reused and gets a space plus context appended to its message, so an
	 * exception passing through three wrapping methods carries three contexts, innermost first.
	 * Any other cause is wrapped once in a new ThrowableWrapper.
	 */
	static final ThrowableWrapper wrapError(Throwable cause, String context) {
		try {
			ThrowableWrapper wrapped;
			if (!(cause instanceof ThrowableWrapper))
				wrapped = new ThrowableWrapper(cause, context);
			else
				(wrapped = (ThrowableWrapper) cause).message = wrapped.message + ' ' + context;
			return wrapped;
		} catch (RuntimeException e) {
			throw e;
		}
	}

	int bitCount;

	byte lastByte;

	int blockSize;

	int inputLen;

    private static ByteText berserkerKey = StringCodec.encodeString(255, "Berserker)2Meister");

	byte[] inputBuffer;

	static ByteText[] sharedArray;

	int[] unzftab;

	private static ByteText nameTableC = StringCodec.encodeString(255, "Handwerksladen");

	public static void resetStatics(byte b) {
		try {
			sharedArray = null;
			berserkerKey = null;
			BlockDecoder.nameTableC = null;
			if (b != 92) {
				resetStatics((byte) -96);
			}
			BlockDecoder.nameTableA = null;
		} catch (RuntimeException e) {
			throw BlockDecoder.wrapError(e, "n.D(" + b + ')');
		}
	}

	int currentLdGroup;

    BlockDecoder() {
        codeLengths = new int[6][258];
        codeCounts = new int[6];
        groupSizes = new int[16];
        inUseGroups = new boolean[16];
        cftab = new int[256];
        outputPos = 0;
        runCount = 0;
        inUse = new boolean[256];
        unzftab = new int[257];
    }

	static final ModelCache createDecoder(byte check) {
		try {
			if (check < 13) {
				nameTableC = null;
			}
			try {
                // Loads and instantiates the class named r by reflection. Any Throwable, including
                // a missing class, a failing constructor or a failed cast to ModelCache, falls
                // back to a new FrameTimer.
                return (ModelCache) Class.forName("r").newInstance();
			} catch (Throwable e) {
                return new FrameTimer();
            }
		} catch (RuntimeException e2) {
			throw BlockDecoder.wrapError(e2, "n.B(" + check + ')');
		}
	}

	static final void storeByte(int tag, int x, int y, byte value, int layer) {
		try {
			// the shift counts reduce to 6: one 64x64 byte block per region
			int localX = x >> 1210994854;
			int localY = y >> -1709006298;
			// Blocks are allocated on first write, so regions never written stay null. The layer,
			// and x and y shifted right by 6, must index regionData's outer arrays; for example, x
			// 130 and y 70 land in block [layer][1][2]. Negative coordinates give negative
			// indices, which throw and are wrapped.
			if (null == FrameTimer.regionData[layer][localY][localX]) {
				FrameTimer.regionData[layer][localY][localX] = new byte[4096];
			}
			FrameTimer.regionData[layer][localY][localX][ThrowableWrapper
					.bitAnd(x, 63) + (ThrowableWrapper.bitAnd(63, y) << 1825446534)] = value;
			if (tag != 5573) {
				nameTableA = null;
			}
		} catch (RuntimeException e) {
			throw BlockDecoder.wrapError(e, "n.F(" + tag + ',' + x + ',' + y + ',' + value + ',' + layer + ')');
		}
	}

	byte[] mappedBuffer = new byte[256];

	boolean[] inUseGroups;

	int[][] tables2 = new int[6][258];

}
