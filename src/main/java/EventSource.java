import java.applet.Applet;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

/**
 * The applet's link to its environment: the runtime's name and optional features, the AWT event
 * queue, the thread that runs the applet, and a thread of its own that opens the URLs asked of it.
 */
final class EventSource implements Runnable {
	static String javaVendor;
	static String javaVersion;
	static String version1;
	static String version2;
	/** Component.setFocusCycleRoot, called on the applet where the runtime has it. */
	static Method appletSetter;
	/** Component.setFocusTraversalKeysEnabled, so that Tab reaches the key listener. */
	static Method focusMethod;
	/** KeyEvent.getExtendedKeyCode, present on runtimes with extended key codes. */
	static Method extension;
	Applet applet;
	EventQueue queue;
	private Node firstRequest;
	private Node lastRequest;
	private boolean released = false;
	private Thread thread;

	EventSource(boolean flag, Applet applet, int id, String name, int check) {
		javaVendor = version1 = System.getProperty("java.vendor");
		javaVersion = version2 = System.getProperty("java.version");
		this.applet = applet;
		try {
			queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		} catch (Throwable throwable) {
		}
		try {
			appletSetter = Component.class.getMethod("setFocusCycleRoot", new Class[] { Boolean.TYPE });
		} catch (Exception exception) {
		}
		try {
			focusMethod = Component.class.getMethod("setFocusTraversalKeysEnabled", new Class[] { Boolean.TYPE });
		} catch (Exception exception) {
		}
		try {
			extension = KeyEvent.class.getMethod("getExtendedKeyCode", new Class[0]);
		} catch (Exception exception) {
		}
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Starts the applet's own thread, which enters GameApplet.run, at the given priority.
	 */
	final void attach(Runnable runnable, int priority, byte check) {
		Thread runner = new Thread(runnable);
		runner.start();
		runner.setPriority(priority);
	}

	/**
	 * Queues a request for the URL. Its flags turn 1, with a DataInputStream in value and the
	 * content length in size, once the URL is open, or 2 if it cannot be opened.
	 */
	final synchronized Node openUrl(int check, URL url) {
		Node request = new Node();
		request.payload = url;
		if (lastRequest == null)
			firstRequest = lastRequest = request;
		else
			lastRequest = lastRequest.next = request;
		notify();
		return request;
	}

	/**
	 * Ends the request thread once it has finished the request in hand.
	 */
	final void release(int check) {
		synchronized (this) {
			released = true;
			notifyAll();
		}
		try {
			thread.join();
		} catch (InterruptedException interruptedexception) {
		}
	}

	public final void run() {
		while (true) {
			Node request;
			synchronized (this) {
				while (!released && firstRequest == null) {
					try {
						wait();
					} catch (InterruptedException interruptedexception) {
					}
				}
				if (released)
					return;
				request = firstRequest;
				firstRequest = request.next;
				if (firstRequest == null)
					lastRequest = null;
			}
			try {
				URLConnection connection = ((URL) request.payload).openConnection();
				request.value = new DataInputStream(connection.getInputStream());
				request.size = connection.getContentLength();
				request.flags = 1;
			} catch (Exception exception) {
				request.flags = 2;
			}
		}
	}
}
