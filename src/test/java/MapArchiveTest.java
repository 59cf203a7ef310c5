/*
 * Builds the archive once with MapArchiveWriter.build and reads it through ResourceArchive,
 * checking that groups and files resolve by name and that scene, icon and font files decode and
 * draw. The target raster is shared static state, so each test that draws binds its own array
 * first. The region tests set the static scene and icon lists before TileRenderer.loadRegion, then
 * read single pixels: at 4 pixels a tile, x / 4 and y / 4 give the tile's x and its row counted
 * from the north.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stand-in archive read and drawn through the program's own loaders and TileRenderer. */
class MapArchiveTest {
	static ResourceArchive archive;

	@BeforeAll
	static void open() throws IOException {
		archive = new ResourceArchive(MapArchiveWriter.build(), false, false);
	}

	@Test
	void groupsAndFilesAreFoundByNameInEveryContainer() throws IOException {
		// The index lists two groups; the test expects id 0 for the sprite group and id 3 for the
		// map group.
		assertEquals(0, archive.readGroupIndex(TileRenderer.spriteGroup, -3908));
		assertEquals(3, archive.readGroupIndex(mapview.cacheMode, -3908));
		// MAP_FILE_IDS puts locs, the sixth map file, at id 7, written as a delta of 2 after 5.
		assertEquals(7, archive.lookupFileId(26814, 3, GameCanvas.locKey));
		// bzip2, two chunks, three files; gzip, one chunk, six files.
		assertArrayEquals(MapArchiveWriter.font(), archive.getFileByName(GameCanvas.b12Key, 0, TileRenderer.spriteGroup));
		assertArrayEquals(MapArchiveWriter.icons(), archive.getFileByName(GameClock.mapFunctionLabel, 0, TileRenderer.spriteGroup));
		assertArrayEquals(MapArchiveWriter.locs(), archive.getFileByName(GameCanvas.locKey, 0, mapview.cacheMode));
		assertArrayEquals(MapArchiveWriter.header(), archive.getFileByName(ModelCache.indexId, 0, mapview.cacheMode));
	}

	@Test
	void scenesIconsAndFontDraw() {
		int[] pixels = new int[64 * 64];
		Rasterizer.bindPixels(pixels, 64, 64);
		ScaledSprite[] scenes = BlockDecoder.buildSpriteList(OffscreenImage.mapSceneKey, TileRenderer.spriteGroup, 18002, archive);
		// The 8 by 8 frame is drawn at 16 by 16, so the 6 by 6 box at 1, 1 covers pixels 2 to 13:
		// 7, 7 gets the colour and 1, 1 stays in the transparent margin.
		scenes[1].drawScaled(0, 0, 16, 16);
		assertEquals(MapArchiveWriter.SCENE_COLOURS[1], pixels[64 * 7 + 7]);
		assertEquals(0, pixels[64 * 1 + 1]);
		PixelSprite[] icons = ArchiveLoader.lookupEntries(0, GameClock.mapFunctionLabel, archive, TileRenderer.spriteGroup);
		assertEquals(MapArchiveWriter.ICON_COUNT, icons.length);
		icons[5].drawClippedTransparent(20, 20);
		assertEquals(MapArchiveWriter.iconColour(5), pixels[64 * 27 + 27]);
		// The 15-pixel icon drawn at 20, 20 has its centre at 27, 27; its corner is border, which
		// the test expects as 1 rather than the palette's 0.
		assertEquals(1, pixels[64 * 20 + 20]);

		int group = archive.readGroupIndex(TileRenderer.spriteGroup, -3908);
		BitmapFont font = KeyInput.loadFont(archive.lookupFileId(26814, group, GameCanvas.b12Key), group, archive, -2070);
		Rasterizer.clearPixels();
		ByteText text = StringCodec.encodeString(255, "HH");
		int width = font.measureWidth(text);
		font.drawText(text, 10, 50, 0xffffff);
		int inked = 0;
		for (int pixel = 0; pixel < pixels.length; pixel++) {
			if (pixels[pixel] != 0) {
				inked++;
				// Every inked pixel must lie within the measured width right of x 10 and above row
				// 50, the y that drawText was given.
				assertTrue(pixel % 64 >= 10 && pixel % 64 < 10 + width && pixel / 64 < 50, "ink at " + pixel);
			}
		}
		assertTrue(inked > 20);
	}

	/** Expected RGB of a floor of packed hue, saturation, lightness (0 to 85) on a uniform area. */
	static int floor(int[] hsl) {
		// Multiplying by 100 before the double division maps 0 to 85 onto 0 to about 0.996;
		// FLOOR_COLOURS[0], 21, 40, 32, becomes h 0.246, s 0.469, l 0.375.
		double h = hsl[0] * 100 / 8533.0, s = hsl[1] * 100 / 8533.0, l = hsl[2] * 100 / 8533.0;
		double q = l < 0.5 ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
		int rgb = 0;
		for (double t : new double[] { h + 1 / 3.0, h, h - 1 / 3.0 }) {
			t = t < 0 ? t + 1 : t > 1 ? t - 1 : t;
			double c = 6 * t < 1 ? p + (q - p) * 6 * t : 2 * t < 1 ? q : 3 * t < 2 ? p + (q - p) * (2 / 3.0 - t) * 6 : p;
			// Channels go red, green, blue, each truncated from c * 256; FLOOR_COLOURS[0] gives q
			// 0.551 and p 0.199, about 98, 141, 51, which is why the caller allows one step either
			// way.
			rgb = rgb << 8 | (int) (c * 256);
		}
		return rgb;
	}

	@Test
	void regionDrawsFloorsOverlaysWallsScenesAndIcons() {
		ThrowableWrapper.mapScenes = BlockDecoder.buildSpriteList(OffscreenImage.mapSceneKey, TileRenderer.spriteGroup, 18002, archive);
		SessionState.functionIcons = ArchiveLoader.lookupEntries(0, GameClock.mapFunctionLabel, archive, TileRenderer.spriteGroup);
		TileRenderer renderer = new TileRenderer();
		renderer.loadRegion(archive, 64);
		// Anchor block 50 less minimum block 48 is 2 blocks of 64 tiles, tile 128 on both axes.
		assertEquals(128, CanvasBase.anchorTileX);
		assertEquals(128, TileRenderer.anchorTileY);
		// The whole region, 320 by 256 tiles, at 4 pixels a tile.
		int[] pixels = new int[1280 * 1024];
		Rasterizer.bindPixels(pixels, 1280, 1024);
		renderer.drawTileGrid(0, 0, 1280, 1024, 100, 320, 0, 256, 0);
		renderer.drawGradientRows((byte) -20, 256, 0, 1024, 1280, 0, 0, 320, 0, 4.0);
		renderer.drawOutlinedTiles(320, 1024, 256, 1280, 0, 100, 0, 0, 0);
		renderer.collectAndDrawTiles((byte) 100, 1280, 1, 256, 3, 1024, 0, 0, 0, 0, 320);

		// Pixel 384, 384 is tile 96, 96, in block row 1, column 1, whose FLOORS digit 1 is
		// expected to show the first floor colour.
		int grass = pixels[1280 * 384 + 384];
		int expected = floor(MapArchiveWriter.FLOOR_COLOURS[0]);
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Math.abs((grass >> shift & 0xff) - (expected >> shift & 0xff)) <= 1, Integer.toHexString(grass));
		// Tile 160, 90 lies in the lake, overlay 1, in the first overlay RGB; tile 164, 90 lies on
		// the overlay2 bridge, overlay 2, drawn over the lake in the second RGB.
		assertEquals(0x2e4c8c, pixels[1280 * 362 + 642]);
		assertEquals(0x8c6e46, pixels[1280 * 362 + 657]);
		// Overlay shape 1, rotation 0 at tile 140, 110: its lower-left half.
		assertEquals(0x8a8a8a, pixels[1280 * 443 + 560]);
		GameState.setCursor(true, 140, 110);
		// Pixel 563, 440 is the upper-right corner of tile 140, 110, outside the drawn half, so
		// the background colour is expected there.
		assertEquals(mapview.backgroundColor((byte) 0), pixels[1280 * 440 + 563]);
		assertNotEquals(0x8a8a8a, pixels[1280 * 440 + 563]);
		// Wall type 2 at 101, 70 is a grey top line; 14 at 111, 70 a red top line and a white right one.
		assertEquals(0xcccccc, pixels[1280 * 280 + 405]);
		assertEquals(0xcc0000, pixels[1280 * 280 + 445]);
		assertEquals(0xffffff, pixels[1280 * 282 + 447]);
		assertEquals(MapArchiveWriter.SCENE_COLOURS[0], pixels[1280 * 361 + 321]);
		assertEquals(MapArchiveWriter.iconColour(0), pixels[1280 * 514 + 516]);
		// Icon 3 is highlighted: a white dot on its centre, a yellow tint around it.
		assertEquals(0xffffff, pixels[1280 * 482 + 362]);
		assertEquals(0xffffff, pixels[1280 * 482 + 682]);
		int tinted = pixels[1280 * 482 + 362 + 12];
		assertTrue((tinted & 0xff) < (tinted >> 16 & 0xff), Integer.toHexString(tinted));
		// Nothing of the blocks on the region's edge is drawn.
		assertEquals(0, pixels[1280 * 882 + 122]);
		assertEquals(0, pixels[1280 * 840 + 80]);
	}

	@Test
	void highlightedIconWithoutASpriteStillFlashes() {
		SessionState.functionIcons = ArchiveLoader.lookupEntries(0, GameClock.mapFunctionLabel, archive, TileRenderer.spriteGroup);
		// With icon 3's sprite removed, its highlight dot and the other icons must still be drawn.
		SessionState.functionIcons[3] = null;
		TileRenderer renderer = new TileRenderer();
		renderer.loadRegion(archive, 64);
		int[] pixels = new int[1280 * 1024];
		Rasterizer.bindPixels(pixels, 1280, 1024);
		renderer.collectAndDrawTiles((byte) 100, 1280, 1, 256, 3, 1024, 0, 0, 0, 0, 320);
		assertEquals(0xffffff, pixels[1280 * 482 + 362]);
		assertEquals(MapArchiveWriter.iconColour(0), pixels[1280 * 514 + 516]);
	}

	/** Block 49, 49 of the region: its first 1501 tiles hold an icon each, the next a map scene. */
	@Test
	void iconsPastTheRecordLimitLeaveTheRestOfTheBlockInPlace() throws Exception {
		SessionState.functionIcons = ArchiveLoader.lookupEntries(0, GameClock.mapFunctionLabel, archive, TileRenderer.spriteGroup);
		TileRenderer renderer = new TileRenderer();
		renderer.loadRegion(archive, 64);
		// Tiles 0 to 1500 take two bytes each, 160 (icon 0) and a 0 end; tile 1501 takes 30 (scene
		// 2) and 0; the other 2594 tiles take a single 0: 2 + 3002 + 2 + 2594 bytes.
		byte[] locs = new byte[2 + 4096 + 1502];
		locs[0] = 49;
		locs[1] = 49;
		for (int tile = 0; tile < 1501; tile++)
			locs[2 + 2 * tile] = (byte) 160;
		locs[2 + 2 * 1501] = 30;
		Method read = TileRenderer.class.getDeclaredMethod("readTileObjects", byte.class, byte[].class);
		read.setAccessible(true);
		StringCodec.depth = 0;
		read.invoke(renderer, (byte) 124, locs);
		// depth is reset before the read and expected to stop at 1500, though 1501 icons were read
		// and the scene after them still lands.
		assertEquals(1500, StringCodec.depth);
		// Tile 1501 is column 23, the 30th tile from the block's south edge: x 87, row 162.
		assertEquals(2, FrameTimer.regionData[1][2][1][23 + 64 * 34]);

		// These select the slot read above, and loadChunkData must hand over that very array,
		// because assertEquals on arrays compares references.
		TileRenderer.chunkRow = 2;
		StringCodec.chunkColumn = 1;
		ResourceArchive.loadChunkData(9);
		assertEquals(FrameTimer.regionData[1][2][1], MapLabels.sceneryIds);

		// The whole region, with more icons than the draw list holds.
		int[] pixels = new int[1280 * 1024];
		Rasterizer.bindPixels(pixels, 1280, 1024);
		renderer.collectAndDrawTiles((byte) 100, 1280, 1, 256, 3, 1024, 0, 0, 0, 0, 320);
		// Pixel 258, 766 is tile 64, 191, the block's first tile (column 0 of its southmost row),
		// and its icon must still be drawn.
		assertEquals(MapArchiveWriter.iconColour(0), pixels[1280 * 766 + 258]);
	}
}
