/*
 * Checks MapLabels.formatInt with an out-of-range radix, GlyphFont drawing tagged text into a
 * raster bound through Rasterizer, and GameClock.reset releasing the static labels.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.awt.Canvas;
import java.awt.Frame;
import java.time.Duration;
import org.junit.jupiter.api.Test;

/** Text the program makes and draws: numbers, the glyph font, and the labels' release. */
class LabelTest {
	static ByteText text(String plain) {
		ByteText text = new ByteText();
		text.bytes = plain.getBytes();
		text.length = text.bytes.length;
		return text;
	}

	@Test
	void radixOutsideTwoTo36FallsBackToTen() {
		// With radix 60 the digits are expected in base ten, "-305"; the timeout fails the test
		// instead of hanging if the conversion never ends.
		ByteText digits = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MapLabels.formatInt(-305, (byte) 60, false, 1));
		assertEquals("-305", new String(digits.bytes, 0, digits.length));
	}

	/** What drawText leaves in a blank 200 by 40 raster. */
	static int[] drawn(GlyphFont font, String plain) {
		int[] pixels = new int[200 * 40];
		Rasterizer.bindPixels(pixels, 200, 40);
		font.drawText(text(plain), 100, 30, 0xffffff, true);
		return pixels;
	}

	@Test
	void glyphFontDrawsNoTagRun() {
		Frame frame = new Frame();
		NodeTable.canvas = new Canvas();
		frame.add(NodeTable.canvas);
		// addNotify gives the frame and canvas native peers without showing the window, before
		// GlyphFont is built on that canvas.
		frame.addNotify();
		GlyphFont font = new GlyphFont(12, false, NodeTable.canvas);
		int[] plain = drawn(font, "ab");
		assertNotEquals(0, java.util.Arrays.stream(plain).sum());
		// Both the @red@ tag and the ~abc~ run must leave exactly the pixels of plain "ab", so
		// neither adds ink nor moves the b.
		assertArrayEquals(plain, drawn(font, "a@red@b"));
		assertArrayEquals(plain, drawn(font, "~abc~ab"));
		frame.dispose();
	}

	@Test
	void resetWithAnyCheckReleasesTheLabels() {
		GameClock.reset((byte) 0);
		assertNull(GameClock.mapFunctionLabel);
		assertNull(GameClock.nextPageLabel);
	}
}
