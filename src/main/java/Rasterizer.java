/**
 * Draws into one static int pixel buffer, row-major with index x + y * width, and keeps every
 * write inside a clip box whose left and top bounds are inclusive and whose right and bottom
 * bounds are exclusive. bindPixels must run before any drawing, because it installs the array and
 * its size and resets the clip to the whole buffer. Lines, rectangles and discs are clamped to the
 * clip box first and then filled row by row. fillRectAlpha and fillCircleAlpha mix the new
 * 0xRRGGBB color with what is already there.
 */
class Rasterizer extends CanvasBase {

	/**
	 * Ignores points outside the clip box; the other shapes clamp their extents instead of testing
	 * each pixel.
	 */
	private static final void setPixel(int x, int y, int color) {
		if (x < clipLeft || y < clipTop || x >= clipRight
				|| y >= clipBottom)
			return;
		pixels[x + y * width] = color;
	}
	
	/**
	 * Edges run along the inside of the rectangle, so x = 10, w = 5 puts the right edge at column
	 * 14; corner pixels are written twice.
	 */
	static final void drawRectOutline(int x, int y, int w, int h, int color) {
		drawHorizontalLine(x, y, w, color);
		drawHorizontalLine(x, -1 + (y + h), w, color);
		drawVerticalLine(x, y, h, color);
		drawVerticalLine(x - 1 + w, y, h, color);
	}
	
	static final void fillRect(int x, int y, int w, int h, int color) {
		if (x < clipLeft) {
			w -= (-x) + clipLeft;
			x = clipLeft;
		}
		if (y < clipTop) {
			h -= clipTop + -y;
			y = clipTop;
		}
		if (x + w > clipRight)
			w = -x + clipRight;
		if (y + h > clipBottom)
			h = -y + clipBottom;
		// Number of pixels from the end of one row to the start of the next.
		int skip = -w + width;
		int pos = x + y * width;
		// A rectangle wholly outside the clip box ends with w or h at or below zero, so these
		// loops do nothing.
		for (int row = -h; row < 0; row++) {
			for (int col = -w; col < 0; col++)
				pixels[pos++] = color;
			pos += skip;
		}
	}
	
	static final void fillRectAlpha(int x, int y, int w, int h, int color, int alpha) {
		if (x < clipLeft) {
			w -= clipLeft - x;
			x = clipLeft;
		}
		if (y < clipTop) {
			h -= clipTop - y;
			y = clipTop;
		}
		if (x + w > clipRight)
			w = clipRight - x;
		if (y + h > clipBottom)
			h = clipBottom - y;
		// Scales the color by alpha/256, with red and blue packed in one multiply and green in
		// another; adding the old pixel scaled by 256 - alpha gives the mix. Example: alpha 128
		// turns 0xff0000 into 0x7f0000 before half of the old pixel is added.
		int blended = (((color & 0xFF00FF) * alpha >> 8) & 0xFF00FF) + (((0xFF00 & color) * alpha >> 8) & 0xFF00);
		int inverse = 256 - alpha;
		int step = width - w;
		int pos = x + y * width;
		for (int row = 0; row < h; row++) {
			for (int col = -w; col < 0; col++) {
				int old = pixels[pos];
				pixels[pos++] = blended + (inverse * (old & 0xFF00FF) >> 8 & 0xFF00FF)
						+ (inverse * (old & 0xFF00) >> 8 & 0xFF00);
			}
			pos += step;
		}
	}

	/**
	 * Returns without drawing when the row is outside the clip box; a width clamped to zero or
	 * less draws nothing.
	 */
	static final void drawHorizontalLine(int x, int y, int width2, int color) {
		if (y < clipTop || y >= clipBottom)
			return;
		if (x < clipLeft) {
			width2 -= clipLeft - x;
			x = clipLeft;
		}
		if (x + width2 > clipRight)
			width2 = clipRight - x;
		int pos = x + y * width;
		for (int i = 0; i < width2; i++)
			pixels[pos + i] = color;
	}
	
	/**
	 * Same as drawHorizontalLine turned on its side, stepping one full row per pixel.
	 */
	static final void drawVerticalLine(int x, int y, int height2, int color) {
		if (x < clipLeft || x >= clipRight)
			return;
		if (y < clipTop) {
			height2 -= clipTop - y;
			y = clipTop;
		}
		if (y + height2 > clipBottom)
			height2 = clipBottom - y;
		int pos = x + y * width;
		for (int i = 0; i < height2; i++)
			pixels[pos + i * width] = color;
	}

	/**
	 * Fills a solid disc, not just its edge, because each row is filled across its whole span.
	 * Radius 0 sets one pixel, and a negative radius is treated as its absolute value.
	 */
	private static final void drawCircleOutline(int centerX, int centerY,
			int radius, int color) {
		if (radius == 0) {
			setPixel(centerX, centerY, color);
			return;
		}
		if (radius < 0)
			radius = -radius;
		int top = centerY - radius;
		if (top < clipTop)
			top = clipTop;
		// Bottom is exclusive, so before clamping the rows centerY - radius through centerY +
		// radius are covered.
		int bottom = centerY + radius + 1;
		if (bottom > clipBottom)
			bottom = clipBottom;
		int y = top;
		int r2 = radius * radius;
		int hw = 0;
		int dy = centerY - y;
		int dist = dy * dy;
		int distInner = dist - dy;
		// Moves the center row up to the clamped bottom so the upper loop stops at the clip edge.
		if (centerY > bottom)
			centerY = bottom;
		// upper half: the span widens row by row
		while (y < centerY) {
			// Widens the half-width hw while either squared-distance term is still within r2,
			// updating the terms by additions instead of multiplying.
			for (; distInner <= r2 || dist <= r2; dist += hw + hw, distInner += hw++ + hw) {
			}
			int left = centerX - hw + 1;
			if (left < clipLeft)
				left = clipLeft;
			int right = centerX + hw;
			if (right > clipRight)
				right = clipRight;
			int pos = left + y * width;
			for (int x = left; x < right; x++)
				pixels[pos++] = color;
			y++;
			dist -= dy-- + dy;
			distInner -= dy + dy;
		}
		// lower half: the span narrows row by row
		int span = radius;
		// The lower half starts with the full radius as its span and shrinks it while both terms
		// exceed r2. Its right end is inclusive and clamped to clipRight - 1, unlike the exclusive
		// right end of the upper half.
		int dyLow = y - centerY;
		int base = dyLow * dyLow + r2;
		int inner = base - span;
		int outer = base - dyLow;
		while (y < bottom) {
			for (; outer > r2 && inner > r2; outer -= span-- + span, inner -= span + span) {
			}
			int left = centerX - span;
			if (left < clipLeft)
				left = clipLeft;
			int right = centerX + span;
			if (right > clipRight - 1)
				right = clipRight - 1;
			int pos = left + y * width;
			for (int x = left; x <= right; x++)
				pixels[pos++] = color;
			y++;
			outer += dyLow + dyLow;
			inner += dyLow++ + dyLow;
		}
	}
	
	/**
	 * Blends a disc of the same shape as drawCircleOutline's; alpha 0 draws nothing and alpha 256
	 * hands off to that opaque fill. Each channel becomes (new × alpha + old × (256 - alpha)) >>
	 * 8. Example: alpha 64 with new red 200 over old red 100 gives 125.
	 */
	static final void fillCircleAlpha(int centerX, int centerY, int radius, int rgb, int alpha) {
		if (alpha == 0)
			return;
		if (alpha == 256) {
			drawCircleOutline(centerX, centerY, radius, rgb);
			return;
		}
		if (radius < 0) {
			radius = -radius;
		}
		int invAlpha = 0x100 - alpha;
		// The channel products with alpha are computed once, outside the loops.
		int red = (rgb >> 16 & 0xFF) * alpha;
		int green = (rgb >> 8 & 0xFF) * alpha;
		int blue = (rgb & 0xFF) * alpha;
		int top = centerY - radius;
		if (top < clipTop) {
			top = clipTop;
		}
		int bottom = centerY + radius + 1;
		if (bottom > clipBottom) {
			bottom = clipBottom;
		}
		int y = top;
		int r2 = radius * radius;
		int hw = 0;
		int v = centerY - y;
		int vWidth = v * v;
		int v2 = vWidth - v;
		if (centerY > bottom) {
			centerY = bottom;
		}
		while (y < centerY) {
			for (; v2 <= r2 || vWidth <= r2; vWidth += hw + hw, v2 += hw++ + hw) {
			}
			int left = centerX - hw + 1;
			if (left < clipLeft) {
				left = clipLeft;
			}
			int right = centerX + hw;
			if (right > clipRight) {
				right = clipRight;
			}
			int pos = left + y * width;
			for (int x = left; x < right; x++) {
				int blended = (red + (pixels[pos] >> 16 & 0xff) * invAlpha >> 8 << 16)
						+ (green + (pixels[pos] >> 8 & 0xff) * invAlpha >> 8 << 8)
						+ (blue + (pixels[pos] & 0xff) * invAlpha >> 8);
				pixels[pos++] = blended;
			}
			y++;
			vWidth -= v-- + v;
			v2 -= v + v;
		}
		int span = radius;
		// The lower half picks up the vertical distance where the upper loop stopped.
		int dv = -v;
		int base = dv * dv + r2;
		int inner = base - span;
		int outer = base - dv;
		while (y < bottom) {
			for (; outer > r2 && inner > r2; outer -= span-- + span, inner -= span + span) {
			}
			int left = centerX - span;
			if (left < clipLeft) {
				left = clipLeft;
			}
			int right = centerX + span;
			if (right > clipRight - 1) {
				right = clipRight - 1;
			}
			int pos = left + y * width;
			for (int x = left; x <= right; x++) {
				int blended = (red + (pixels[pos] >> 16 & 0xff) * invAlpha >> 8 << 16)
						+ (green + (pixels[pos] >> 8 & 0xff) * invAlpha >> 8 << 8)
						+ (blue + (pixels[pos] & 0xff) * invAlpha >> 8);
				pixels[pos++] = blended;
			}
			y++;
			outer += dv + dv;
			inner += dv++ + dv;
		}
	}
	
	
	
	/**
	 * Clip bounds, left and top inclusive and right and bottom exclusive, set in this class only
	 * by setClip.
	 */
	static int clipTop = 0;
	/**
	 * Row length of the buffer, used as the stride in every index.
	 */
	static int width;
	private static int height;
	static int clipLeft = 0;
	static int clipRight = 0;
	static int clipBottom = 0;
	/**
	 * Stores the caller's array itself, so drawing writes straight into it, and resets the clip to
	 * the full width × height.
	 */
	static final void bindPixels(int[] pixels2, int width2, int height2) {
		pixels = pixels2;
		width = width2;
		height = height2;
		setClip(0, 0, width, height);
	}
	static int[] pixels;

	/**
	 * Clears eight pixels per pass; stopping the fast loop seven short of the end keeps it inside
	 * the array, and the second loop clears the rest. Example: 20 pixels clears 0–15 in two
	 * passes, then 16–19 singly.
	 */
	static final void clearPixels() {
		int off = 0;
		int len = width * height - 7;
		while (off < len) {
			pixels[off++] = 0;
			pixels[off++] = 0;
			pixels[off++] = 0;
			pixels[off++] = 0;
			pixels[off++] = 0;
			pixels[off++] = 0;
			pixels[off++] = 0;
			pixels[off++] = 0;
		}
		len += 7;
		while (off < len)
			pixels[off++] = 0;
	}

	/**
	 * Clamps the box to the buffer; it does not check that left stays below right.
	 */
	private static final void setClip(int left, int top, int right, int bottom) {
		if (left < 0)
			left = 0;
		if (top < 0)
			top = 0;
		if (right > width)
			right = width;
		if (bottom > height)
			bottom = height;
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
	}

	public Rasterizer() {
	}

	/**
	 * Drops the buffer reference, so drawing needs a new bindPixels call afterwards.
	 */
	public static void releasePixels() {
		pixels = null;
	}

}
