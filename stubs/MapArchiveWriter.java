import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * STAND-IN: writes the stand-in map archive that the stand-in host serves as worldmap.dat. The
 * maker's archive is not to be had, so this one is made from the small map written out below.
 * Its groups and files carry the names the program looks them up by, taken from the program's own
 * constants. The index is stored, the sprite group is bzip2 and split into two chunks, and the map
 * group is gzip. The sprites are plain placeholders; the font is drawn from an AWT font.
 */
public final class MapArchiveWriter {
	/** Region bounds and anchor in 64-tile blocks: minX, minY, maxX, maxY, anchorX, anchorY. */
	static final int[] HEADER = { 48, 48, 52, 51, 50, 50 };
	static final int WIDTH = 64 * (HEADER[2] - HEADER[0] + 1);
	static final int HEIGHT = 64 * (HEADER[3] - HEADER[1] + 1);
	/** Floor colours as hue, saturation and lightness, each 0 to 85 (85 stands for 1). */
	static final int[][] FLOOR_COLOURS = { { 21, 40, 32 }, { 12, 45, 52 }, { 6, 30, 26 } };
	/** Overlay colours, RGB. */
	static final int[] OVERLAY_COLOURS = { 0x2e4c8c, 0x8c6e46, 0x8a8a8a };
	/**
	 * Floor colour per block, one string per block row from the north, one digit per block
	 * column. The outer ring of blocks lies on the region's edge, where the program keeps nothing.
	 */
	static final String[] FLOORS = { "22222", "21213", "23123", "22222" };
	/**
	 * Overlay rectangles: x, row, width, height, overlay, shape, rotation (rows from the north): a
	 * lake, a road, a stone square, a sea filling a block, and a row of tiles of every shape.
	 */
	static final int[][] OVERLAYS = { { 150, 80, 30, 20, 1, 0, 0 }, { 64, 140, 128, 2, 2, 0, 0 },
			{ 100, 150, 10, 10, 3, 0, 0 }, { 192, 128, 64, 64, 1, 0, 0 }, { 10, 200, 20, 20, 1, 0, 0 },
			{ 140, 110, 1, 1, 3, 1, 0 }, { 141, 110, 1, 1, 3, 1, 1 }, { 142, 110, 1, 1, 3, 1, 2 },
			{ 143, 110, 1, 1, 3, 1, 3 }, { 144, 110, 1, 1, 3, 2, 0 }, { 145, 110, 1, 1, 3, 3, 1 },
			{ 146, 110, 1, 1, 3, 4, 2 }, { 147, 110, 1, 1, 3, 5, 3 }, { 148, 110, 1, 1, 3, 6, 0 },
			{ 149, 110, 1, 1, 3, 7, 1 }, { 150, 110, 1, 1, 3, 8, 2 }, { 151, 110, 1, 1, 3, 9, 3 },
			{ 152, 110, 1, 1, 3, 10, 0 }, { 153, 110, 1, 1, 3, 11, 1 } };
	/** Overlay2 rectangles, as OVERLAYS: a bridge over the lake and a stone square. */
	static final int[][] OVERLAYS2 = { { 164, 78, 2, 24, 2, 0, 0 }, { 120, 150, 4, 4, 3, 0, 0 },
			{ 20, 210, 4, 4, 3, 0, 0 } };
	/** Walls: x, row, type. Types 5 to 8, 13 to 16, 21 to 24, 27 and 28 are the red variants. */
	static final int[][] WALLS = { { 100, 70, 9 }, { 101, 70, 2 }, { 102, 70, 2 }, { 103, 70, 10 },
			{ 100, 71, 1 }, { 103, 71, 3 }, { 100, 72, 12 }, { 101, 72, 4 }, { 102, 72, 4 },
			{ 103, 72, 11 }, { 110, 70, 13 }, { 111, 70, 14 }, { 110, 71, 16 }, { 111, 71, 15 },
			{ 114, 70, 17 }, { 115, 70, 18 }, { 116, 70, 19 }, { 117, 70, 20 }, { 118, 70, 25 },
			{ 119, 70, 26 }, { 120, 70, 5 }, { 121, 70, 6 }, { 122, 70, 7 }, { 123, 70, 8 } };
	/** Map scenes: x, row, scene (1 to SCENE_COLOURS.length). */
	static final int[][] SCENES = { { 80, 90, 1 }, { 84, 94, 1 }, { 200, 70, 2 }, { 230, 100, 3 },
			{ 120, 180, 4 } };
	/** Map-function icons: x, row, icon id (0 to 74). Id 3 stands twice. */
	static final int[][] ICONS = { { 128, 128, 0 }, { 110, 100, 1 }, { 140, 90, 2 }, { 90, 120, 3 },
			{ 170, 120, 3 }, { 200, 150, 4 }, { 75, 170, 5 }, { 240, 80, 6 }, { 30, 220, 7 } };
	static final int[] SCENE_COLOURS = { 0x1f5f1f, 0x5f3f1f, 0x7f7f7f, 0xbfbf3f };
	static final int ICON_COUNT = 75;
	/** File ids of the map group: the header, floor colours, underlay, overlay, overlay2, locs. */
	static final int[] MAP_FILE_IDS = { 0, 1, 2, 4, 5, 7 };

	public static void main(String[] args) throws IOException {
		File file = new File(args.length > 0 ? args[0] : "target/www/" + mapview.ARCHIVE_NAME);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		out.write(build());
		out.close();
		System.out.println("wrote " + file);
	}

	/**
	 * The archive as ResourceArchive reads it: the index record, then one record per group.
	 */
	static byte[] build() throws IOException {
		ByteText[] spriteNames = { OffscreenImage.mapSceneKey, GameClock.mapFunctionLabel, GameCanvas.b12Key };
		byte[][] spriteFiles = { mapScenes(), icons(), font() };
		ByteText[] mapNames = { ModelCache.indexId, GameState.floorColorData, MouseHandler.underlayLabel,
				GameCanvas.overlayKey, ByteText.blank, GameCanvas.locKey };
		byte[][] mapFiles = { header(), floorColours(), underlay(), overlay(OVERLAYS), overlay(OVERLAYS2), locs() };
		byte[][] groups = { container(1, group(spriteFiles, 2)), container(2, group(mapFiles, 1)) };

		ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(indexBytes);
		index.writeByte(5);
		index.writeByte(1);
		index.writeShort(2);
		index.writeShort(0);
		index.writeShort(3);
		index.writeInt(hash(TileRenderer.spriteGroup));
		index.writeInt(hash(mapview.cacheMode));
		for (byte[] group : groups) {
			CRC32 crc = new CRC32();
			crc.update(group);
			index.writeInt((int) crc.getValue());
		}
		index.writeInt(1);
		index.writeInt(1);
		index.writeShort(spriteFiles.length);
		index.writeShort(mapFiles.length);
		for (int file = 0; file < spriteFiles.length; file++)
			index.writeShort(file == 0 ? 0 : 1);
		for (int file = 0; file < mapFiles.length; file++)
			index.writeShort(MAP_FILE_IDS[file] - (file == 0 ? 0 : MAP_FILE_IDS[file - 1]));
		for (ByteText name : spriteNames)
			index.writeInt(hash(name));
		for (ByteText name : mapNames)
			index.writeInt(hash(name));

		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		archive.write(container(0, indexBytes.toByteArray()));
		for (byte[] group : groups)
			archive.write(group);
		return archive.toByteArray();
	}

	static int hash(ByteText name) {
		return name.toLowerCase(32).computeHash(255);
	}

	/**
	 * A container: type, packed length, the unpacked length for types 1 (bzip2 without its
	 * "BZh" header) and 2 (gzip), then the payload.
	 */
	static byte[] container(int type, byte[] data) throws IOException {
		byte[] payload = data;
		if (type != 0) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			OutputStream stream = type == 1 ? new BZip2CompressorOutputStream(packed, 1) : new GZIPOutputStream(packed);
			stream.write(data);
			stream.close();
			payload = packed.toByteArray();
			if (type == 1)
				payload = java.util.Arrays.copyOfRange(payload, 4, payload.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream block = new DataOutputStream(out);
		block.writeByte(type);
		block.writeInt(payload.length);
		if (type != 0)
			block.writeInt(data.length);
		block.write(payload);
		return out.toByteArray();
	}

	/**
	 * A group of several files split into chunks: every file's piece of chunk 0, then of chunk 1,
	 * and so on, then the delta-coded piece lengths and the chunk count.
	 */
	static byte[] group(byte[][] files, int chunks) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[][] lengths = new int[chunks][files.length];
		for (int chunk = 0; chunk < chunks; chunk++) {
			for (int file = 0; file < files.length; file++) {
				int from = files[file].length * chunk / chunks;
				int to = files[file].length * (chunk + 1) / chunks;
				out.write(files[file], from, to - from);
				lengths[chunk][file] = to - from;
			}
		}
		DataOutputStream tail = new DataOutputStream(out);
		for (int chunk = 0; chunk < chunks; chunk++)
			for (int file = 0; file < files.length; file++)
				tail.writeInt(lengths[chunk][file] - (file == 0 ? 0 : lengths[chunk][file - 1]));
		tail.writeByte(chunks);
		return out.toByteArray();
	}

	/**
	 * A sprite file as ArchiveLoader.parseArchive reads it. Each sprite is {offsetX, offsetY,
	 * width, height}; pixels are palette indices, 0 transparent.
	 */
	static byte[] sprites(int frameWidth, int frameHeight, int[] palette, int[][] boxes, byte[][] pixels) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (byte[] sprite : pixels) {
			data.writeByte(0);
			data.write(sprite);
		}
		for (int colour = 1; colour < palette.length; colour++) {
			data.writeByte(palette[colour] >> 16);
			data.writeShort(palette[colour]);
		}
		data.writeShort(frameWidth);
		data.writeShort(frameHeight);
		data.writeByte(palette.length - 1);
		for (int field = 0; field < 4; field++)
			for (int[] box : boxes)
				data.writeShort(box[field]);
		data.writeShort(boxes.length);
		return out.toByteArray();
	}

	/** Placeholder map scenes: a square of one colour each, 6 by 6 inside an 8 by 8 frame. */
	static byte[] mapScenes() throws IOException {
		int[] palette = new int[SCENE_COLOURS.length + 1];
		int[][] boxes = new int[SCENE_COLOURS.length][];
		byte[][] pixels = new byte[SCENE_COLOURS.length][36];
		for (int scene = 0; scene < SCENE_COLOURS.length; scene++) {
			palette[scene + 1] = SCENE_COLOURS[scene];
			boxes[scene] = new int[] { 1, 1, 6, 6 };
			java.util.Arrays.fill(pixels[scene], (byte) (scene + 1));
		}
		return sprites(8, 8, palette, boxes, pixels);
	}

	/** The colour of icon id's placeholder. */
	static int iconColour(int id) {
		return Color.HSBtoRGB(id * 0.618f % 1f, 0.8f, 0.95f) & 0xffffff;
	}

	/** Placeholder map-function icons: 15 by 15, a black border round a colour of their own. */
	static byte[] icons() throws IOException {
		int[] palette = new int[ICON_COUNT + 2];
		palette[1] = 0;
		int[][] boxes = new int[ICON_COUNT][];
		byte[][] pixels = new byte[ICON_COUNT][225];
		for (int id = 0; id < ICON_COUNT; id++) {
			palette[id + 2] = iconColour(id);
			boxes[id] = new int[] { 0, 0, 15, 15 };
			for (int pixel = 0; pixel < 225; pixel++) {
				int x = pixel % 15;
				int y = pixel / 15;
				boolean border = x == 0 || y == 0 || x == 14 || y == 14;
				pixels[id][pixel] = (byte) (border ? 1 : id + 2);
			}
		}
		return sprites(15, 15, palette, boxes, pixels);
	}

	/**
	 * The b12_full font: glyph c is character c of ISO-8859-1 in bold 12-point sans serif, as wide
	 * as its advance and cropped to its ink rows; blank where the font has no such character.
	 */
	static byte[] font() throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setFont(font);
		FontMetrics metrics = graphics.getFontMetrics();
		int lineHeight = metrics.getAscent() + metrics.getDescent();
		int[][] boxes = new int[256][];
		byte[][] pixels = new byte[256][];
		int maxWidth = 0;
		for (int c = 0; c < 256; c++) {
			boolean drawn = c >= 32 && !Character.isISOControl(c) && font.canDisplay((char) c);
			int width = drawn ? metrics.charWidth((char) c) : 0;
			maxWidth = Math.max(maxWidth, width);
			graphics.setColor(Color.black);
			graphics.fillRect(0, 0, 32, 32);
			graphics.setColor(Color.white);
			if (drawn)
				graphics.drawString(String.valueOf((char) c), 0, metrics.getAscent());
			int top = lineHeight;
			int bottom = -1;
			for (int y = 0; y < lineHeight; y++)
				for (int x = 0; x < width; x++)
					if ((image.getRGB(x, y) & 0xff) > 128) {
						top = Math.min(top, y);
						bottom = y;
					}
			if (c == 32) {
				top = 0;
				bottom = lineHeight - 1;
			}
			if (bottom < 0) {
				top = 0;
				bottom = -1;
			}
			boxes[c] = new int[] { 0, top, width, bottom - top + 1 };
			pixels[c] = new byte[width * (bottom - top + 1)];
			for (int y = top; y <= bottom; y++)
				for (int x = 0; x < width; x++)
					if (c != 32 && (image.getRGB(x, y) & 0xff) > 128)
						pixels[c][(y - top) * width + x] = 1;
		}
		graphics.dispose();
		return sprites(maxWidth, lineHeight, new int[] { 0, 0xffffff }, boxes, pixels);
	}

	static byte[] header() {
		byte[] header = new byte[HEADER.length];
		for (int field = 0; field < HEADER.length; field++)
			header[field] = (byte) HEADER[field];
		return header;
	}

	/** The floor colours packed hue << 20 | saturation << 10 | lightness, then the overlay RGBs. */
	static byte[] floorColours() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeByte(FLOOR_COLOURS.length);
		for (int[] hsl : FLOOR_COLOURS)
			data.writeInt(hsl[0] << 20 | hsl[1] << 10 | hsl[2]);
		data.writeByte(OVERLAY_COLOURS.length);
		for (int rgb : OVERLAY_COLOURS)
			data.writeInt(rgb);
		return out.toByteArray();
	}

	/**
	 * Walks every block of the region: its two block bytes, then per column (west to east) its
	 * tiles from the south, handing each tile's x and row (rows counted from the north).
	 */
	interface TileWriter {
		void write(DataOutputStream out, int x, int row) throws IOException;
	}

	static byte[] blocks(TileWriter writer) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (int blockX = 0; blockX < WIDTH / 64; blockX++) {
			for (int blockY = 0; blockY < HEIGHT / 64; blockY++) {
				data.writeByte(HEADER[0] + blockX);
				data.writeByte(HEADER[1] + blockY);
				for (int dx = 0; dx < 64; dx++)
					for (int dy = 0; dy < 64; dy++)
						writer.write(data, blockX * 64 + dx, HEIGHT - 1 - (blockY * 64 + dy));
			}
		}
		return out.toByteArray();
	}

	static byte[] underlay() throws IOException {
		return blocks((out, x, row) -> out.writeByte(FLOORS[row / 64].charAt(x / 64) - '0'));
	}

	/** An overlay file: overlay id then shape << 2 | rotation for a covered tile, 0 elsewhere. */
	static byte[] overlay(int[][] rectangles) throws IOException {
		return blocks((out, x, row) -> {
			int[] found = null;
			for (int[] rectangle : rectangles)
				if (x >= rectangle[0] && row >= rectangle[1] && x < rectangle[0] + rectangle[2] && row < rectangle[1] + rectangle[3])
					found = rectangle;
			if (found == null) {
				out.writeByte(0);
				return;
			}
			out.writeByte(found[4]);
			out.writeByte(found[5] << 2 | found[6]);
		});
	}

	/** Each tile's wall, scene and icon values, ended by 0. */
	static byte[] locs() throws IOException {
		return blocks((out, x, row) -> {
			for (int[] wall : WALLS)
				if (wall[0] == x && wall[1] == row)
					out.writeByte(wall[2]);
			for (int[] scene : SCENES)
				if (scene[0] == x && scene[1] == row)
					out.writeByte(28 + scene[2]);
			for (int[] icon : ICONS)
				if (icon[0] == x && icon[1] == row)
					out.writeByte(160 + icon[2]);
			out.writeByte(0);
		});
	}
}
