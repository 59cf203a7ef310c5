/*
 * Runs one applet for the whole class in an AppletHost serving target/www and waits until it
 * reports the map loaded. Tests call the canvas's registered listeners directly, then sleep so the
 * applet has time to tick and redraw. Results are read from the applet's view fields and
 * SessionState.offscreen's pixels. The applet persists between tests, so each test first restores
 * the same view.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pan, zoom and the key, through the running applet's listeners, tick and draw. */
class MapViewTest {
	static HostRun run;
	static mapview applet;

	@BeforeAll
	static void start() throws Exception {
		run = new HostRun("target/www");
		applet = run.host.launch(new URL(run.host.codeBase, "mapview.html"));
		HostRun.waitFor(() -> applet.loaded, "the map");
	}

	@AfterAll
	static void close() {
		run.host.close();
	}

	@BeforeEach
	void homeView() throws InterruptedException {
		// Setting these fields gives every test the home view, 4 pixels a tile around tile 128,
		// 128; the sleep lets a tick apply them.
		applet.zoom = 4.0;
		applet.viewX = 128;
		applet.viewY = 128;
		applet.keyOpen = false;
		applet.keyPage = 0;
		Thread.sleep(100);
	}

	static int pixel(int x, int y) {
		return SessionState.offscreen.imagePixels[y * AppletHost.WIDTH + x];
	}

	static void key(int id, int code, char c) {
		KeyEvent event = new KeyEvent(NodeTable.canvas, id, System.currentTimeMillis(), 0, code, c);
		// Events go straight to each registered listener instead of the AWT queue, so they are
		// handled before this method returns.
		for (KeyListener listener : NodeTable.canvas.getKeyListeners()) {
			if (id == KeyEvent.KEY_PRESSED)
				listener.keyPressed(event);
			else if (id == KeyEvent.KEY_RELEASED)
				listener.keyReleased(event);
			else
				listener.keyTyped(event);
		}
	}

	static void mouse(int id, int x, int y) throws InterruptedException {
		MouseEvent event = new MouseEvent(NodeTable.canvas, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
		for (MouseListener listener : NodeTable.canvas.getMouseListeners()) {
			if (id == MouseEvent.MOUSE_PRESSED)
				listener.mousePressed(event);
			if (id == MouseEvent.MOUSE_RELEASED)
				listener.mouseReleased(event);
		}
		for (MouseMotionListener listener : NodeTable.canvas.getMouseMotionListeners())
			if (id == MouseEvent.MOUSE_DRAGGED)
				listener.mouseDragged(event);
		Thread.sleep(100);
	}

	static void click(int x, int y) throws InterruptedException {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
	}

	/** The lake's tile 160, 90 is drawn where the view's tile range puts it. */
	static void assertLakeDrawn() throws InterruptedException {
		Thread.sleep(100);
		// At 4 pixels a tile, adding 2 hits the tile's middle, measured from the view's first
		// tile.
		assertEquals(0x2e4c8c, pixel(4 * (160 - applet.startX) + 2, 4 * (90 - applet.startY) + 2));
	}

	@Test
	void heldArrowKeyAndMouseDragMoveTheMap() throws InterruptedException {
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		// The home startX is 48, so holding right must scroll at least 10 tiles.
		HostRun.waitFor(() -> applet.startX >= 58, "the view to move right");
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		assertLakeDrawn();
		int startX = applet.startX;
		int startY = applet.startY;
		mouse(MouseEvent.MOUSE_PRESSED, 400, 300);
		// A 40-pixel drag right and down is 10 tiles at 4 pixels a tile, and the view moves 10
		// tiles the other way.
		mouse(MouseEvent.MOUSE_DRAGGED, 440, 340);
		mouse(MouseEvent.MOUSE_RELEASED, 440, 340);
		assertEquals(startX - 10, applet.startX);
		assertEquals(startY - 10, applet.startY);
		assertLakeDrawn();
	}

	@Test
	void viewStaysOverTheRegion() throws InterruptedException {
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		Thread.sleep(1500);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		// Held up and left for 1.5 seconds, the view stops at tile 0, 0 instead of leaving the
		// region.
		assertEquals(0, applet.startX);
		assertEquals(0, applet.startY);
	}

	@Test
	void zoomScalesAboutTheCentreAndStopsAtItsLimits() throws InterruptedException {
		for (int press = 0; press < 3; press++)
			key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '+');
		Thread.sleep(100);
		assertEquals(mapview.NEAREST_ZOOM, applet.zoom);
		// At the nearest zoom 40 tiles fill the 640-pixel width, 16 pixels a tile, centred on tile
		// 128.
		assertEquals(40, applet.endX - applet.startX);
		assertEquals(128, (applet.startX + applet.endX) / 2);
		// The icon at the centre tile 128, 128 is drawn on that tile's centre, 16 pixels a tile.
		HostRun.waitFor(() -> pixel(16 * (128 - applet.startX) + 8, 16 * (128 - applet.startY) + 8) == MapArchiveWriter.iconColour(0), "the icon");
		for (int press = 0; press < 5; press++)
			key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '-');
		Thread.sleep(100);
		assertEquals(mapview.FARTHEST_ZOOM, applet.zoom);
		// At the farthest zoom 320 by 240 tiles fill 640 by 480, 2 pixels a tile; 320 is the
		// region's full width.
		assertEquals(320, applet.endX - applet.startX);
		assertEquals(240, applet.endY - applet.startY);
	}

	@Test
	void keyEntryFlashesItsIcons() throws InterruptedException {
		click(60, 15);
		assertTrue(applet.keyOpen);
		// Key rows are 20 pixels tall starting at y 36, so y 101 falls in row 3.
		click(50, 36 + 20 * 3 + 5);
		assertEquals(3, applet.highlightId);
		// Icon 3 at tile 170, 120: a white dot on its centre while the flash shows.
		HostRun.waitFor(() -> pixel(4 * (170 - 48) + 2, 4 * (120 - 68) + 2) == 0xffffff, "the flash");
		click(60, 15);
		assertTrue(!applet.keyOpen);
	}

	@Test
	void pageButtonsTurnAndStopAtTheEnds() throws InterruptedException {
		click(60, 15);
		// Below the rows, x 50 is the previous-page button and x 180 the next; on page 0, previous
		// stays at 0.
		click(50, 36 + 20 * mapview.KEY_ROWS + 10);
		assertEquals(0, applet.keyPage);
		for (int page = 1; page < 9; page++) {
			click(180, 36 + 20 * mapview.KEY_ROWS + 10);
			// Eight next clicks stop at page 6, and each page shows icon KEY_ROWS times its number
			// first, at pixel 19, 45.
			assertEquals(Math.min(page, 6), applet.keyPage);
			HostRun.waitFor(() -> pixel(19, 45) == MapArchiveWriter.iconColour(mapview.KEY_ROWS * applet.keyPage), "the page's first icon");
		}
		click(50, 36 + 20 * mapview.KEY_ROWS + 10);
		assertEquals(5, applet.keyPage);
	}
}
