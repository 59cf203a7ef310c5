/**
 * Reads of the decoded region: the map scene at the cursor and the overlay at any tile.
 */
final class RegionState {
	/** The region's lowest Y in tiles. */
	static int baseY;

	/**
	 * The map scene byte (layer 1) at the cursor, 0 where its chunk has none.
	 */
	static final byte readSceneryId(int check) {
		if (MapLabels.sceneryIds == null)
			return 0;
		return MapLabels.sceneryIds[ArchiveLoader.chunkOffset];
	}

	/**
	 * The overlay value at region tile x, y (rows flipped like the chunks), 0 where there is none.
	 */
	static final int shadeAt(int x, byte check, int y) {
		try {
			SessionState sector = GameCanvas.sectors[y >> 6][x >> 6];
			if (sector == null)
				return 0;
			return 0xff & (sector.payload != null ? sector.payload[(y & 63) * 64 + (x & 63)] : sector.flagByte);
		} catch (RuntimeException runtimeexception) {
			throw BlockDecoder.wrapError(runtimeexception, "RegionState.shadeAt(" + x + ',' + check + ',' + y + ')');
		}
	}
}
