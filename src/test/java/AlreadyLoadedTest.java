/*
 * Launches one applet and then three more from the same page in one host. The printed output must
 * hold exactly two reloads of the page and one already-loaded error page, while the first applet
 * still loads its map.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import org.junit.jupiter.api.Test;

/** Further applets in the same runtime reload the page twice, then show error_game_alreadyloaded. */
class AlreadyLoadedTest {
	@Test
	void furtherInstancesReloadThenRefuse() throws Exception {
		HostRun run = new HostRun("target/www");
		URL page = new URL(run.host.codeBase, "mapview.html");
		mapview first = run.host.launch(page);
		for (int instance = 0; instance < 3; instance++)
			run.host.launch(page);
		String printed = run.printed();
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact
		// number of matches.
		assertEquals(2, printed.split("showDocument " + page + " _self", -1).length - 1, printed);
		assertEquals(1, printed.split("error_game_alreadyloaded.ws", -1).length - 1, printed);
		HostRun.waitFor(() -> first.loaded, "the first applet's map");
		run.host.close();
	}
}
