/*
 * Renders text with a 256-entry bitmap font into the static Rasterizer pixel buffer. The
 * constructor turns each glyph's bytes into a 0/1 mask in place and takes the line height from the
 * space glyph. drawText, drawStyled and the alignment helpers walk a ByteText byte by byte and
 * look up each glyph's mask, width, height and vertical offset. drawGlyphClipped then trims the
 * glyph to the clip rectangle, and blitGlyph writes the color. drawStyled also reads '@xxx@' tags
 * through colorFromTag, which can switch the color or set the static strikethrough flag that
 * drawStyled checks after its loop.
 */
import java.util.Random;

final class BitmapFont extends Rasterizer {
	
	/**
	 * Keeps the passed arrays instead of copying them, and rewrites the byte arrays of glyphData
	 * in place. Every array must have at least 256 entries, and each of the first 256 glyph arrays
	 * must be non-null.
	 */
	BitmapFont(int[] offsets, int[] widths, int[] heights, int[] flags, byte[][] glyphData) {
		new Random();
		glyphOffsets = offsets;
		charWidths = widths;
		glyphHeights = heights;
		// The last index whose flag is 1 becomes the blank byte value, and index 0 is never
		// checked; with no such flag it stays 0. Example: flags {0,1,0,1} gives 3.
		byte blankIndex = 0;
		for (int l = 1; l < flags.length; l++)
			if (flags[l] == 1)
				blankIndex = (byte) l;
		glyphs = glyphData;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int j = 0; j < 256; j++) {
			if (glyphOffsets[j] < min && glyphHeights[j] != 0)
				min = glyphOffsets[j];
			if (glyphOffsets[j] + glyphHeights[j] > max)
				max = glyphOffsets[j] + glyphHeights[j];
			byte[] metric = glyphs[j];
			int length = metric.length;
			// Bytes equal to the blank value become 0 and all others become 1, so blitGlyph only
			// has to test for nonzero.
			for (int k = 0; k < length; k++)
				metric[k] = metric[k] == blankIndex ? (byte) 0 : (byte) 1;
		}

		// Line height is the bottom edge of the space glyph (character 32), its offset plus its
		// height; the draw methods subtract it from the y they are given.
		lineHeight = glyphOffsets[32] + glyphHeights[32];
	}

	/**
	 * Per-glyph horizontal advance, also used as the byte width of each glyph row, so a glyph's
	 * mask holds width × height bytes.
	 */
	private int[] charWidths;
	private byte[][] glyphs = new byte[256][];

	/**
	 * Set by colorFromTag on a strike tag and read once drawStyled finishes its line; being
	 * static, it is shared by every font instance.
	 */
	private static boolean strikethrough;
	private static ByteText strikeTag;
	private static ByteText lightRedTag;
	private static ByteText darkRedTag;
	private static ByteText redTag;
	private static ByteText orange1Tag;
	private static ByteText orange2Tag;
	private static ByteText orange3Tag;
	private static ByteText greenTag;
	private static ByteText green1Tag;
	private static ByteText green2Tag;
	private static ByteText green3Tag;
	private static ByteText blueTag;
	private static ByteText darkBlueTag;
	private static ByteText magentaTag;
	private static ByteText darkMagentaTag;
	private static ByteText cyanTag;
	private static ByteText yellowTag;
	private static ByteText blackTag;
	
	private static ByteText whiteTag;
	/**
	 * Vertical offset of each glyph's top row below the line top that the draw methods compute.
	 */
	private int[] glyphOffsets;
	private int lineHeight;
	private int[] glyphHeights;
	
	
	/**
	 * Compares the tag bytes against each known tag in turn and returns the first matching
	 * 0xRRGGBB color. A strike tag returns -1 like an unknown tag but also sets strikethrough, so
	 * the caller keeps its current color. Example: 'gr2' returns 0x80ff00.
	 */
	private final int colorFromTag(ByteText tag) {
		if (tag.contentEquals((byte) 67, redTag))
			return 0xff0000;
		if (tag.contentEquals((byte) 67, greenTag))
			return 0xff00;
		if (tag.contentEquals((byte) 67, blueTag))
			return 0xff;
		if (tag.contentEquals((byte) 67, yellowTag))
			return 0xffff00;
		if (tag.contentEquals((byte) 67, cyanTag))
			return 0xffff;
		if (tag.contentEquals((byte) 67, magentaTag))
			return 0xff00ff;
		if (tag.contentEquals((byte) 67, whiteTag))
			return 0xffffff;
		if (tag.contentEquals((byte) 67, blackTag))
			return 0;
		if (tag.contentEquals((byte) 67, darkRedTag))
			return 0x800000;
		if (tag.contentEquals((byte) 67, darkBlueTag))
			return 128;
		if (tag.contentEquals((byte) 67, darkMagentaTag))
			return 0x800080;
		if (tag.contentEquals((byte) 67, lightRedTag))
			return 0xff9040;
		if (tag.contentEquals((byte) 67, orange1Tag))
			return 0xffb000;
		if (tag.contentEquals((byte) 67, orange2Tag))
			return 0xff7000;
		if (tag.contentEquals((byte) 67, orange3Tag))
			return 0xff3000;
		if (tag.contentEquals((byte) 67, green1Tag))
			return 0xc0ff00;
		if (tag.contentEquals((byte) 67, green2Tag))
			return 0x80ff00;
		if (tag.contentEquals((byte) 67, green3Tag))
			return 0x40ff00;
		if (tag.contentEquals((byte) 67, strikeTag))
			strikethrough = true;
		return -1;
	}

	/**
	 * Writes the color wherever the mask byte is nonzero and leaves other pixels untouched.
	 * Counters run from negative values up to zero. Each row is done four columns at a time, then
	 * the remaining width & 3 columns, and dstStep and srcStep move both positions to the next
	 * row. Example: width 7 gives one group of four and three single columns.
	 */
	private static final void blitGlyph(int[] pixels, byte[] glyph, int color,
			int srcPos, int dstPos, int width, int height, int dstStep,
			int srcStep) {
		int quads = -(width >> 2);
		int rem = -(width & 0x3);
		for (int row = -height; row < 0; row++) {
			for (int col = quads; col < 0; col++) {
				if (glyph[srcPos++] != 0)
					pixels[dstPos++] = color;
				else
					dstPos++;
				if (glyph[srcPos++] != 0)
					pixels[dstPos++] = color;
				else
					dstPos++;
				if (glyph[srcPos++] != 0)
					pixels[dstPos++] = color;
				else
					dstPos++;
				if (glyph[srcPos++] != 0)
					pixels[dstPos++] = color;
				else
					dstPos++;
			}

			for (int col = rem; col < 0; col++)
				if (glyph[srcPos++] != 0)
					pixels[dstPos++] = color;
				else
					dstPos++;
			dstPos += dstStep;
			srcPos += srcStep;
		}
	}
	/**
	 * Centers on x using the tag-blind width. Integer division rounds the half toward zero, so a
	 * 15-pixel string starts 7 pixels left of x.
	 */
	final void drawCentered(ByteText text, int x, int y, int color) {
		this.drawText(text, x + -(this.measureWidth(text) / 2), y, color);
	}
	/**
	 * The text ends at x, because it starts at x minus its measured width.
	 */
	final void drawRightAligned(ByteText text, int x, int y, int color) {
		this.drawText(text, -this.measureWidth(text) + x, y, color);
	}
	
	/**
	 * Clears all nineteen tag references that the static initializer sets.
	 */
	public static void resetTags() {
		strikeTag = null;
		redTag = null;
		greenTag = null;
		blueTag = null;
		yellowTag = null;
		cyanTag = null;
		magentaTag = null;
		whiteTag = null;
		blackTag = null;
		darkRedTag = null;
		darkBlueTag = null;
		darkMagentaTag = null;
		lightRedTag = null;
		orange1Tag = null;
		orange2Tag = null;
		orange3Tag = null;
		green1Tag = null;
		green2Tag = null;
		green3Tag = null;
	}
	
	/**
	 * Sums advance widths by unsigned byte value. '@' tag bytes count as ordinary glyphs, so the
	 * result matches drawText rather than drawStyled. Null measures 0.
	 */
	final int measureWidth(ByteText str) {
		if (str == null)
			return 0;
		int width = 0;
		for (int i = 0; i < str.length; i++)
			width += charWidths[str.bytes[i] & 0xff];
		return width;
	}

	/**
	 * Trims the glyph rectangle to the clip box, adjusts the start positions and per-row skips to
	 * match, then blits what remains.
	 */
	private static final void drawGlyphClipped(byte[] glyph, int x, int y,
			int width2, int height2, int color) {
		int dstPos = x + y * Rasterizer.width;
		int dstStep = Rasterizer.width - width2;
		int srcStep = 0;
		int srcPos = 0;

		// Rows above clipTop are skipped in both the mask (width2 bytes each) and the pixel
		// buffer.
		if (y < Rasterizer.clipTop) {
			int clipped = Rasterizer.clipTop - y;
			height2 -= clipped;
			y = Rasterizer.clipTop;
			srcPos += clipped * width2;
			dstPos += clipped * Rasterizer.width;
		}

		if (y + height2 > Rasterizer.clipBottom)
			height2 -= y + height2 - Rasterizer.clipBottom;

		// Columns cut on the left are skipped at the start and added to both steps, so every later
		// row also starts past them. Example: width 8 at x = -3 with clipLeft 0 leaves 5 columns,
		// srcPos 3 and srcStep 3.
		if (x < Rasterizer.clipLeft) {
			int clipped = Rasterizer.clipLeft - x;
			width2 -= clipped;
			x = Rasterizer.clipLeft;
			srcPos += clipped;
			dstPos += clipped;
			srcStep += clipped;
			dstStep += clipped;
		}

		// Columns cut on the right only add to the steps, since each row still starts where it
		// did.
		if (x + width2 > Rasterizer.clipRight) {
			int clipped = x + width2 - Rasterizer.clipRight;
			width2 -= clipped;
			srcStep += clipped;
			dstStep += clipped;
		}

		// A glyph wholly outside the clip box ends with a non-positive size and draws nothing.
		if (width2 <= 0 || height2 <= 0)
			return;
		else {
			blitGlyph(Rasterizer.pixels, glyph, color, srcPos, dstPos, width2,
					height2, dstStep, srcStep);
			return;
		}
	}

	/**
	 * Works like drawText but also reads color tags. It can draw a black shadow one pixel right
	 * and down before each glyph, so the colored glyph covers it.
	 */
	final void drawStyled(ByteText text, int dstX, int dstY, int color,
			boolean shadow) {
		// Cleared on every call, even for null text, so a strike tag affects only the line that
		// contains it.
		strikethrough = false;
		int startX = dstX;
		if (text == null)
			return;
		dstY -= lineHeight;

		for (int i = 0; i < text.length; i++) {
			// a three-letter tag between two '@' characters selects the color
			if (text.bytes[i] == 64 && i + 4 < text.length
					&& text.bytes[i + 4] == 64) {
				// The bytes between the two markers are matched. The tag is skipped whether or not
				// it is known: i += 4 plus the loop increment steps past the closing '@'. Example:
				// '@xyz@' draws nothing and keeps the color.
				int color2 = colorFromTag(text.substring(i + 4, -50, i + 1));
				if (color2 != -1)
					color = color2;
				i += 4;
			} else {
				int glyph = text.bytes[i] & 0xff;
				// Space (32) advances by its width without drawing.
				if (glyph != 32) {
					if (shadow)
						 drawGlyphClipped(glyphs[glyph], dstX + 1, dstY
								+ glyphOffsets[glyph] + 1, charWidths[glyph],
								glyphHeights[glyph], 0);
					drawGlyphClipped(glyphs[glyph], dstX, dstY
							+ glyphOffsets[glyph], charWidths[glyph],
							glyphHeights[glyph], color);
				}

				dstX += charWidths[glyph];
			}
		}

		// The strike line spans the full advance from the start x, about 70% of lineHeight below
		// the line top. It is always 0x800000, whatever the text color. Example: lineHeight 10
		// puts it 7 rows down.
		if (strikethrough)
			Rasterizer.drawHorizontalLine(startX, dstY
					+ (int) (lineHeight * 0.7),
					dstX - startX, 0x800000);
	}
	
	/**
	 * Draws every byte as a glyph, including '@', with no tag parsing, shadow or strike line.
	 */
	final void drawText(ByteText text, int dstX, int dstY, int color) {
		if (text == null)
			return;
		dstY -= lineHeight;
		for (int i = 0; i < text.length; i++) {
			int glyph = text.bytes[i] & 0xff;
			if (glyph != 32)
				drawGlyphClipped(glyphs[glyph], dstX, dstY
						+ glyphOffsets[glyph], charWidths[glyph],
						glyphHeights[glyph], color);
			dstX += charWidths[glyph];
		}
	}

	static {
		// Each tag is stored as a ByteText so colorFromTag can compare it with a slice of the
		// drawn text.
		strikeTag = StringCodec.encodeString(255, "str");
		lightRedTag = StringCodec.encodeString(255, "lre");
		darkRedTag = StringCodec.encodeString(255, "dre");
		redTag = StringCodec.encodeString(255, "red");
		orange1Tag = StringCodec.encodeString(255, "or1");
		orange2Tag = StringCodec.encodeString(255, "or2");
		orange3Tag = StringCodec.encodeString(255, "or3");
		greenTag = StringCodec.encodeString(255, "gre");
		green1Tag = StringCodec.encodeString(255, "gr1");
		green2Tag = StringCodec.encodeString(255, "gr2");
		green3Tag = StringCodec.encodeString(255, "gr3");
		blueTag = StringCodec.encodeString(255, "blu");
		darkBlueTag = StringCodec.encodeString(255, "dbl");
		magentaTag = StringCodec.encodeString(255, "mag");
		darkMagentaTag = StringCodec.encodeString(255, "dma");
		cyanTag = StringCodec.encodeString(255, "cya");
		yellowTag = StringCodec.encodeString(255, "yel");
		blackTag = StringCodec.encodeString(255, "bla");
		whiteTag = StringCodec.encodeString(255, "whi");
	}
	
	
}
