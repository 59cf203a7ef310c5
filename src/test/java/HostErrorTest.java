/*
 * Launches from a page on another host and checks that the invalid-host page is shown at once.
 * Afterwards the active applet and event source stay null and nothing loads.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import org.junit.jupiter.api.Test;

/** A page on another host: the applet shows error_game_invalidhost and loads nothing. */
class HostErrorTest {
	@Test
	void otherHostIsRefused() throws Exception {
		HostRun run = new HostRun("target/www");
		mapview applet = run.host.launch(new URL("http://example.invalid/mapview.html"));
		assertTrue(run.printed().contains("showDocument " + run.host.codeBase + "error_game_invalidhost.ws _self"));
		// The pause gives any wrongly started thread time to run before the statics are checked.
		Thread.sleep(300);
		assertNull(NodeTable.activeApplet);
		assertNull(ThrowableWrapper.eventSource);
		assertFalse(applet.loaded);
		run.host.close();
	}
}
