import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * STAND-IN for the browser and web site that host the applet: a small HTTP server on 127.0.0.1
 * that serves the files of one folder (the map archive) and prints each clienterror.ws request,
 * and a window per applet with the AppletStub and AppletContext a browser would give it. The code
 * and document base are http://127.0.0.1:port/; showDocument prints the page the applet is sent
 * to. Closing a window stops and destroys its applet, and the program ends.
 *
 * Usage: AppletHost folder [--port N] [--document-base URL]
 */
public final class AppletHost {
	static final int WIDTH = 640;
	static final int HEIGHT = 480;
	final HttpServer server;
	final URL codeBase;
	final List<Frame> frames = new ArrayList<Frame>();

	AppletHost(File folder, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(folder, exchange));
		server.start();
		codeBase = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		System.out.println("serving " + folder + " at " + codeBase);
	}

	private static void serve(File folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		int status = 200;
		if (path.equals("clienterror.ws")) {
			System.out.println("clienterror.ws request: " + exchange.getRequestURI().getRawQuery());
			body = new byte[] { 'o', 'k' };
		} else if (!path.contains("/") && new File(folder, path).isFile()) {
			body = Files.readAllBytes(new File(folder, path).toPath());
		} else {
			status = 404;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Opens a window with a new applet of the page at documentBase, then inits and starts it.
	 */
	mapview launch(final URL documentBase) {
		final mapview applet = new mapview();
		final Frame frame = new Frame("mapview");
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return documentBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return null;
			}

			public AppletContext getAppletContext() {
				return new Context(applet);
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		applet.setSize(WIDTH, HEIGHT);
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				close();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		frames.add(frame);
		applet.init();
		applet.start();
		return applet;
	}

	/**
	 * Stops and destroys every applet, closes the windows and stops the server.
	 */
	void close() {
		for (Frame frame : frames) {
			Applet applet = (Applet) frame.getComponent(0);
			applet.stop();
			applet.destroy();
			frame.dispose();
		}
		frames.clear();
		server.stop(0);
	}

	/** The browser's side of AppletContext: pages the applet asks for are printed. */
	static final class Context implements AppletContext {
		private final Applet applet;

		Context(Applet applet) {
			this.applet = applet;
		}

		public void showDocument(URL url) {
			showDocument(url, "_self");
		}

		public void showDocument(URL url, String target) {
			System.out.println("showDocument " + url + " " + target);
		}

		public void showStatus(String status) {
			System.out.println("status " + status);
		}

		public Applet getApplet(String name) {
			return null;
		}

		public Enumeration<Applet> getApplets() {
			return Collections.enumeration(Collections.singletonList(applet));
		}

		public AudioClip getAudioClip(URL url) {
			return null;
		}

		public Image getImage(URL url) {
			return Toolkit.getDefaultToolkit().getImage(url);
		}

		public void setStream(String key, InputStream stream) {
		}

		public InputStream getStream(String key) {
			return null;
		}

		public Iterator<String> getStreamKeys() {
			return Collections.<String>emptyList().iterator();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 0;
		String documentBase = null;
		for (int arg = 1; arg < args.length; arg += 2) {
			if (args[arg].equals("--port"))
				port = Integer.parseInt(args[arg + 1]);
			if (args[arg].equals("--document-base"))
				documentBase = args[arg + 1];
		}
		AppletHost host = new AppletHost(new File(args[0]), port);
		host.launch(documentBase != null ? new URL(documentBase) : new URL(host.codeBase, "mapview.html"));
	}
}
