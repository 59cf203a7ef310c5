/*
 * Runs the applet from an empty folder, so the archive request fails. The test waits for the crash
 * page, checks that the error report holds the open-failure message, and waits for shutdown before
 * closing the host.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** No archive on the site: the applet reports the error to clienterror.ws and shows error_game_crash. */
class CrashTest {
	@Test
	void missingArchiveIsReported() throws Exception {
		HostRun run = new HostRun(Files.createTempDirectory("empty").toString());
		run.host.launch(new URL(run.host.codeBase, "mapview.html"));
		HostRun.waitFor(() -> run.printed().contains("error_game_crash.ws"), "the crash page");
		String printed = run.printed();
		assertTrue(printed.contains("clienterror.ws request: c=0&u="), printed);
		assertTrue(printed.contains(mapview.ARCHIVE_NAME + " could not be opened"), printed);
		HostRun.waitFor(() -> TileRenderer.closed, "the shutdown");
		run.host.close();
	}
}
