import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.net.URL;
import org.junit.jupiter.api.Test;

/** The applet in the stand-in host loads the archive, shows the map on screen, and closes. */
class StartTest {
	@Test
	void appletShowsTheMapAndEndsWhenClosed() throws Exception {
		HostRun run = new HostRun("target/www");
		mapview applet = run.host.launch(new URL(run.host.codeBase, "mapview.html"));
		HostRun.waitFor(() -> applet.loaded, "the map");
		Thread.sleep(500);
		Point at = NodeTable.canvas.getLocationOnScreen();
		BufferedImage shot = new Robot().createScreenCapture(new Rectangle(at.x, at.y, AppletHost.WIDTH, AppletHost.HEIGHT));
		// The view is centred on the region's anchor, 4 pixels a tile: the lake at tile 160, 90
		// and the icon at tile 128, 128.
		assertEquals(48, applet.startX);
		assertEquals(68, applet.startY);
		assertEquals(0x2e4c8c, shot.getRGB(4 * (160 - 48) + 2, 4 * (90 - 68) + 2) & 0xffffff);
		assertEquals(MapArchiveWriter.iconColour(0), shot.getRGB(4 * (128 - 48) + 4, 4 * (128 - 68) + 4) & 0xffffff);

		run.host.close();
		assertTrue(TileRenderer.closed);
		assertNull(ThrowableWrapper.eventSource);
		assertNull(GameState.worldName);
		assertNull(NodeTable.canvas);
	}
}
