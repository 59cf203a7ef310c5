/**
 * Draws an indexed-color sprite at any size into the Rasterizer pixel buffer, inside the clip
 * bounds. The stored sourceWidth x sourceHeight pixels sit at offsetX, offsetY in a targetWidth x
 * targetHeight frame, and the whole frame maps onto w x h destination pixels; drawScaled works out
 * the steps and clipping, and blitRows copies the pixels.
 */
final class ScaledSprite extends Rasterizer {
	int offsetX;
	byte[] indices;
	int offsetY;
	int targetWidth;
	int targetHeight;
	int sourceWidth;
	int sourceHeight;
	int[] palette;

	private static final void blitRows(int[] dest, byte[] source, int[] colors, int srcX, int srcY, int destPos, int destSkip, int cols, int rows, int stepX, int stepY, int srcWidth) {
		int startX = srcX;
		// Palette index 0 leaves the destination pixel unchanged, and & 255 turns the signed byte
		// into 0..255. If rows or cols is 0 or less the loops never run, so a fully clipped draw
		// writes nothing.
		for (int c = -rows; c < 0; c++) {
			int rowOffset = (srcY >> 16) * srcWidth;
			for (int r = -cols; r < 0; r++) {
				byte index = source[(srcX >> 16) + rowOffset];
				if (index != 0) {
					dest[destPos++] = colors[index & 255];
				} else {
					destPos++;
				}
				srcX += stepX;
			}
			srcY += stepY;
			srcX = startX;
			destPos += destSkip;
		}
	}

	// draws the sprite scaled to w x h, stepping through the source in 16.16 fixed point
	final void drawScaled(int x, int y, int w, int h) {
		int srcX = 0;
		int srcY = 0;
		// w and h must be nonzero. A frame 32 wide drawn 64 wide gives a stepX of 0x8000, half a
		// source pixel per destination pixel.
		int stepX = (targetWidth << 16) / w;
		int stepY = (targetHeight << 16) / h;
		if (offsetX > 0) {
			// Ceiling division gives the count of destination pixels covering the clipped offset.
			// For offsetX=3 and stepX=2<<16: skip=2, and srcX starts 1 source pixel in.
			int skip = ((offsetX << 16) + stepX - 1) / stepX;
			x += skip;
			srcX += skip * stepX - (offsetX << 16);
		}

		if (offsetY > 0) {
			int skip = ((offsetY << 16) + stepY - 1) / stepY;
			y += skip;
			srcY += skip * stepY - (offsetY << 16);
		}

		if (sourceWidth < targetWidth) {
			// Narrows w to the destination pixels that still land on stored columns; with
			// sourceWidth 20, srcX 0 and stepX 0x8000 it becomes 40.
			w = ((sourceWidth << 16) - srcX + stepX - 1) / stepX;
		}

		if (sourceHeight < targetHeight) {
			h = ((sourceHeight << 16) - srcY + stepY - 1) / stepY;
		}

		int destPos = x + y * width;
		int destSkip = width - w;
		if (y + h > clipBottom) {
			h -= y + h - clipBottom;
		}

		if (y < clipTop) {
			int clipped = clipTop - y;
			h -= clipped;
			destPos += clipped * width;
			srcY += stepY * clipped;
		}

		if (x + w > clipRight) {
			int clipped = x + w - clipRight;
			w -= clipped;
			// destSkip grows by the pixels cut off, so each row still advances a full buffer
			// width.
			destSkip += clipped;
		}

		if (x < clipLeft) {
			int clipped = clipLeft - x;
			w -= clipped;
			destPos += clipped;
			srcX += stepX * clipped;
			destSkip += clipped;
		}

		blitRows(pixels, indices, palette, srcX, srcY, destPos, destSkip, w, h, stepX, stepY, sourceWidth);
	}
}
