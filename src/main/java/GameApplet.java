/*
 * Runs a game as an applet or inside a frame, with one active instance recorded in
 * NodeTable.activeApplet. startGame records the canvas size and an EventSource; run then checks
 * the Java runtime, builds the canvas and offscreen image, and loops calling tick through
 * updateTiming and drawFrame through updateFrame until FrameTimer.lastStamp has passed. start,
 * stop and destroy steer that loop only by setting lastStamp, and shutdown acts once to unhook
 * listeners and call releaseAll. The four applet queries are forwarded to the EventSource's applet
 * when that is another instance, and return null when a frame is in use.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * Only the instance stored in NodeTable.activeApplet acts on lifecycle calls. Once
 * TileRenderer.closed is set by shutdown, they all do nothing.
 */
public abstract class GameApplet extends Applet implements Runnable, FocusListener, WindowListener {
    /**
     * Set by the first showError call on this instance, so later errors cannot replace the first
     * error page.
     */
    private boolean errorShown;
    abstract void removeListeners(int i);

    public final void focusLost(FocusEvent focusevent) {
    }

    static final void clearStatics(int i) {
        try {
            ComponentView.spriteOffsetsX = null;
            ResourceArchive.spriteHeights = null;
            // With i equal to 6607, mediumBuffers is kept; every other value nulls it.
            if (i != 6607)
                mediumBuffers = null;
            CanvasBase.spritePixels = null;
            KeyInput.spriteOffsetsY = null;
            ComponentView.palette = null;
            IntHashMap.spriteWidths = null;
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.L(" + i + ')');
        }
    }

    /**
     * Marks the next frame for a full repaint and may also set ModelCache.fullyPainted; it shares
     * this applet's lock with shutdown and createCanvas.
     */
    public final synchronized void paint(Graphics g) {
        try {
            if (this != NodeTable.activeApplet || TileRenderer.closed)
                return;
            KeyHandler.fullRepaint = true;
            // Since ~x equals -x - 1, the test -1001 > ~d means d > 1000, so the clip is only
            // checked on a 1.5 runtime once more than 1000 ms have passed since createCanvas
            // stored Codec.canvasCreated.
            if (null != EventSource.javaVersion && EventSource.javaVersion.startsWith("1.5")
                    && -1001L > ~(-Codec.canvasCreated + GameClock.elapsedMillis(true))) {
                Rectangle rectangle = g.getClipBounds();
                // A null clip, or one at least canvasWidth wide and canvasHeight tall, counts as a
                // full repaint.
                if (rectangle == null || FrameTimer.canvasWidth <= rectangle.width && rectangle.height >= Codec.canvasHeight)
                    ModelCache.fullyPainted = true;
            }
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "sa.paint(" + (g != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Setting lastStamp to the current time makes run's loop condition false on its next check;
     * KeyHandler.sleep is then called with 5000 ms before shutdown(0) releases the listeners and
     * EventSource.
     */
    public final void destroy() {
        try {
            if (NodeTable.activeApplet != this || TileRenderer.closed)
                return;
            FrameTimer.lastStamp = GameClock.elapsedMillis(true);
            KeyHandler.sleep(5000L, (byte) 36);
            ByteText.eventSource = null;
            shutdown(0);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.destroy()");
        }
    }

    /**
     * Returns null in frame mode, delegates to the EventSource's applet when it is a different
     * instance, and otherwise uses the applet's own value; getAppletContext, getParameter and
     * getCodeBase follow the same order.
     */
    public final URL getDocumentBase() {
        try {
            if (SessionState.frame != null)
                return null;
            if (null != ThrowableWrapper.eventSource && this != ThrowableWrapper.eventSource.applet)
                return ThrowableWrapper.eventSource.applet.getDocumentBase();
            return super.getDocumentBase();
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.getDocumentBase()");
        }
    }

    public final void windowDeiconified(WindowEvent windowevent) {
    }

    public final void windowIconified(WindowEvent windowevent) {
    }

    /**
     * A lastStamp of 0 keeps run's loop going with no end time, cancelling a deadline set by stop.
     */
    public final void start() {
        try {
            if (NodeTable.activeApplet != this || TileRenderer.closed)
                return;
            FrameTimer.lastStamp = 0L;
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.start()");
        }
    }

    public final void windowOpened(WindowEvent windowevent) {
    }

    /**
     * Closing the window goes through destroy, so it only acts on the active instance that is not
     * yet closed.
     */
    public final void windowClosing(WindowEvent windowevent) {
        try {
            destroy();
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "sa.windowClosing(" + (windowevent != null ? "{...}" : "null") + ')');
        }
    }

    public final void windowDeactivated(WindowEvent windowevent) {
    }

    public final AppletContext getAppletContext() {
        try {
            if (null != SessionState.frame)
                return null;
            if (ThrowableWrapper.eventSource != null && this != ThrowableWrapper.eventSource.applet)
                return ThrowableWrapper.eventSource.applet.getAppletContext();
            return super.getAppletContext();
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.getAppletContext()");
        }
    }

    /**
     * Forwarding straight to paint skips the AWT default of clearing the background before
     * painting.
     */
    public final void update(Graphics g) {
        try {
            paint(g);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "sa.update(" + (g != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * nodeid becomes the canvas width (FrameTimer.canvasWidth) and clientip its height
     * (Codec.canvasHeight).
     */
    final void startGame(int nodeid, int keysize, int clientip, int clientudp, int authkey) {
        try {
            try {
                // The first caller becomes the active applet and stores the canvas size,
                // ByteText.scratch and the EventSource; any later instance takes the else branch.
                if (null == NodeTable.activeApplet) {
                    NodeTable.activeApplet = this;
                    Codec.canvasHeight = clientip;
                    ByteText.scratch = authkey;
                    FrameTimer.canvasWidth = nodeid;
                    // An EventSource handed in through providesignlink is reused; otherwise one is
                    // built for this applet and stored in both static fields.
                    if (ThrowableWrapper.eventSource == null)
                        ByteText.eventSource = ThrowableWrapper.eventSource = new EventSource(false, this, clientudp,
                                null, 0);
                    ThrowableWrapper.eventSource.attach(this, keysize, (byte) 91);
                } else {
                    GzipDecoder.extraInstances++;
                    // ~n <= -4 means n >= 3, so the first two extra instances reload the document
                    // base in the same window, and the third and later show the alreadyloaded
                    // error page.
                    if (-4 >= ~GzipDecoder.extraInstances) {
                        showError("alreadyloaded", 50);
                        return;
                    }
                    getAppletContext().showDocument(getDocumentBase(), "_self");
                    return;
                }
            } catch (Exception e) {
                // Any exception during setup is reported and shows the crash page; the outer
                // handler only wraps runtime failures thrown by this handling itself.
                CacheArchive.reportError(e, (byte) -115, null);
                showError("crash", 50);
            }
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.A(" + nodeid + ',' + keysize + ',' + clientip + ','
                    + clientudp + ',' + authkey + ')');
        }
    }

    /**
     * Draws one frame: stores its time in a ring, re-applies the canvas layout every 50 frames,
     * then calls drawFrame.
     */
    private final void updateFrame(int i) {
        try {
            if (i != -1)
                focusGained(null);
            OffscreenImage.bitFlags[CacheNode.timeIndex] = GameClock.elapsedMillis(true);
            // (n + 1) & 0x1f keeps the index in 0..31, so 31 wraps to 0 and
            // OffscreenImage.bitFlags acts as a 32-entry ring of frame times.
            CacheNode.timeIndex = 1 + CacheNode.timeIndex & 0x1f;
            // The post-increment compares the old count, so the block first runs when the counter
            // was 51; it becomes 52, subtracting 50 leaves 2, and the block runs again every 50
            // frames after that.
            if (ComponentView.frameCounter++ > 50) {
                KeyHandler.fullRepaint = true;
                ComponentView.frameCounter -= 50;
                // Size, visibility and position are set again here, so any change the container
                // made to the canvas is undone.
                NodeTable.canvas.setSize(FrameTimer.canvasWidth, Codec.canvasHeight);
                NodeTable.canvas.setVisible(true);
                Insets insets;
                if (SessionState.frame == null) {
                    NodeTable.canvas.setLocation(0, 0);
                    if (mapview.controlFlag) {
                        insets = SessionState.frame.getInsets();
                        NodeTable.canvas.setLocation(insets.left, insets.top);
                    }
                } else {
                    // In a frame the canvas is placed at the frame insets so the title bar and
                    // borders do not cover it.
                    insets = SessionState.frame.getInsets();
                    NodeTable.canvas.setLocation(insets.left, insets.top);
                }
            }
            drawFrame(121);

        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.D(" + i + ')');
        }
    }

    /**
     * Unhooks and releases everything once; a nodeId of 0 keeps apothekerKey.
     */
    private final synchronized void shutdown(int nodeId) {
        try {
            if (nodeId != 0)
                apothekerKey = null;
            if (TileRenderer.closed)
                return;
            // Setting closed first makes every later call to shutdown, and every lifecycle method,
            // return at once.
            TileRenderer.closed = true;

            // Each release step has its own catch, so one failing step does not stop the later
            // ones.
            try {
                NodeTable.canvas.removeFocusListener(this);
            } catch (Exception ignored) {
            }
            try {
                removeListeners(64);
            } catch (Exception ignored) {
            }
            // In frame mode the process exits here; the steps below run in applet mode, or if
            // System.exit throws.
            if (SessionState.frame != null) {
                try {
                    System.exit(0);
                } catch (Throwable ignored) {
                }
            }
            if (null != ThrowableWrapper.eventSource) {
                try {
                    ThrowableWrapper.eventSource.release(0);
                } catch (Exception exception) {
                }
            }
            // The subclass hook runs last, after the listeners and the EventSource have been
            // released.
            releaseAll(true);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.E(" + nodeId + ')');
        }
    }

    abstract void releaseAll(boolean flag);

    static int errorCount = -1;
    static ByteText apothekerKey = StringCodec.encodeString(255, "Apotheker");
    /**
     * Next slot in CanvasBase.frameTimes; updateTiming wraps it at 32.
     */
    private static int timingIndex;
    /**
     * Frame-step source created in run; showError nulls it when its second argument is not 50.
     */
    private static ModelCache loader;

    /**
     * Shows at most one error per instance: prints error_game_ plus the path, then opens that name
     * with .ws, resolved against the code base, in this window; "crash" gives error_game_crash.ws.
     */
    final void showError(String path, int i) {
        try {
            if (errorShown)
                return;
            errorShown = true;
            if (i != 50)
                loader = null;
            System.out.println("error_game_" + path);
            try {
                // In frame mode getCodeBase and getAppletContext return null, so this step fails,
                // the failure is ignored and the error is only printed.
                getAppletContext()
                        .showDocument(new URL(getCodeBase(), "error_game_" + path + ".ws"), "_self");
            } catch (Exception ignored) {
            }
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.I(" + (path != null ? "{...}" : "null") + ',' + i + ')');
        }
    }

    /**
     * A focus gain forces a full repaint; updateFrame also calls this with null when its argument
     * is not -1.
     */
    public final void focusGained(FocusEvent focusevent) {
        try {
            KeyHandler.fullRepaint = true;
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "sa.focusGained(" + (focusevent != null ? "{...}" : "null") + ')');
        }
    }

    public abstract void init();

    // Accepts known hosts, localhost and the local 192.168.1.x network.
    final boolean checkHost(int i) {
        boolean flag = mapview.controlFlag;
        try {
            // The host is lower-cased, so the checks below ignore case, and each suffix match also
            // accepts any subdomain.
            String s = getDocumentBase().getHost().toLowerCase();
            if (!s.equals("gamehost.example") && !s.endsWith(".gamehost.example")) {
                if (!s.equals("gamesite.example") && !s.endsWith(".gamesite.example")) {
                    if (!s.endsWith("127.0.0.1")) {
                        while (0 < s.length() && ~s.charAt(s.length() - 1) <= -49
                                && s.charAt(s.length() - 1) <= '9') {
                            s = s.substring(0, -1 + s.length());
                            if (flag)
                                break;
                        }
                        if (s.endsWith("192.168.1."))
                            return true;
                        showError("invalidhost", i + 14590);
                        // A rejected host gets the invalidhost page; only i = -14540 returns
                        // false, and that value passes 50 to showError so loader is kept.
                        if (i != -14540)
                            return true;
                        return false;
                    }
                    return true;
                }
                return true;
            }
            return true;
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.C(" + i + ')');
        }
    }

    /**
     * Body of the game loop: checks the runtime, builds the canvas and loader, steps and draws
     * until FrameTimer.lastStamp passes, then calls shutdown.
     */
    public final void run() {
        boolean flag = mapview.controlFlag;
        try {
            try {
                // Two vendor names with a 1.1 or 1.2 runtime, or a third with no version or 1.4.2,
                // get the wrongjava page; the first two otherwise set renderMode to 5.
                if (null != EventSource.javaVendor) {
                    String s = EventSource.javaVendor.toLowerCase();
                    if (s.indexOf("sun") != -1 || s.indexOf("apple") != -1) {
                        String s1 = EventSource.javaVersion;
                        if (s1.equals("1.1") || s1.startsWith("1.1.") || s1.equals("1.2") || s1.startsWith("1.2.")) {
                            showError("wrongjava", 50);
                            return;
                        }
                        TileRenderer.renderMode = 5;
                    } else if (s.indexOf("ibm") != -1
                            && (null == EventSource.javaVersion || EventSource.javaVersion.equals("1.4.2"))) {
                        showError("wrongjava", 50);
                        return;
                    }
                }
                // eventSource must be set by now, through startGame or providesignlink.
                if (ThrowableWrapper.eventSource.applet != null) {
                    // When EventSource.appletSetter is present it is invoked reflectively on the
                    // applet with TRUE; any failure there is ignored.
                    Method method = EventSource.appletSetter;
                    if (method != null) {
                        try {
                            method.invoke(ThrowableWrapper.eventSource.applet, new Object[]{Boolean.TRUE});
                        } catch(Throwable ignored) {

                        }
                    }
                }
                // 47 is above 26, so createCanvas keeps mediumBuffers; the offscreen image uses
                // the same width and height as the canvas.
                createCanvas(47);
                SessionState.offscreen = MouseHandler.createOffscreen(NodeTable.canvas,
                        FrameTimer.canvasWidth, Codec.canvasHeight, (byte) 123);
                addListeners((byte) 117);
                loader = BlockDecoder.createDecoder((byte) 29);
                loader.reset(2);
                // Runs while lastStamp is 0 (set by start) or still in the future (stop sets now
                // plus 4000 ms); destroy sets it to the current time, which ends the loop.
                while (0L == FrameTimer.lastStamp
                        || GameClock.elapsedMillis(true) < FrameTimer.lastStamp) {
                    // The step count from loader sets how many tick calls run before this pass
                    // draws once.
                    CacheNode.tickCount = loader.computeFrameSteps(ArchiveLoader.poolLimit, 0,
                            TileRenderer.renderMode);
                    int i;
                    // ~i > ~n is the same as i < n, so updateTiming, and through it tick, runs
                    // tickCount times.
                    for (i = 0; ~i > ~CacheNode.tickCount; i++) {
                        updateTiming(true);
                        if (flag)
                            break;
                    }
                    // An argument of -1 skips focusGained in updateFrame; after drawing,
                    // IntHashMap.flushEvents is given the EventSource and the canvas.
                    updateFrame(-1);
                    IntHashMap.flushEvents(ThrowableWrapper.eventSource, (byte) 105, NodeTable.canvas);
                    if (flag)
                        break;
                }
            } catch (Exception exception) {
                CacheArchive.reportError(exception, (byte) -108, null);
                showError("crash", 50);
            }
            // Reached after the loop ends or after the crash page; shutdown's closed flag makes
            // this a no-op if destroy already ran it.
            shutdown(0);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.run()");
        }
    }

    public final String getParameter(String s) {
        try {
            if (SessionState.frame != null)
                return null;
            if (ThrowableWrapper.eventSource != null && this != ThrowableWrapper.eventSource.applet)
                return ThrowableWrapper.eventSource.applet.getParameter(s);
            return super.getParameter(s);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "sa.getParameter(" + (s != null ? "{...}" : "null") + ')');
        }
    }

    abstract void tick(int i);

    /**
     * Lets run's loop continue for 4000 ms from now before it ends; a later start resets the
     * deadline to 0.
     */
    public final void stop() {
        try {
            if (this != NodeTable.activeApplet || TileRenderer.closed)
                return;
            FrameTimer.lastStamp = 4000L + GameClock.elapsedMillis(true);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.stop()");
        }
    }

    /**
     * Unlike the other delegating getters, a runtime failure here is rethrown without being
     * wrapped.
     */
    public final URL getCodeBase() {
        try {
            if (null != SessionState.frame)
                return null;
            if (null != ThrowableWrapper.eventSource && ThrowableWrapper.eventSource.applet != this)
                return ThrowableWrapper.eventSource.applet.getCodeBase();
            return super.getCodeBase();
        } catch (RuntimeException runtimeexception) {
            throw runtimeexception;
        }
    }

    abstract void addListeners(byte check);

    public GameApplet() {
        errorShown = false;
    }

    public final void windowClosed(WindowEvent windowevent) {
    }

    /**
     * Stores a step time in a 32-entry ring, then runs one tick.
     */
    private final void updateTiming(boolean flag) {
        try {
            CanvasBase.frameTimes[timingIndex] = GameClock.elapsedMillis(flag);
            timingIndex = 0x1f & 1 + timingIndex;
            // The empty synchronized block waits for any paint, shutdown or createCanvas call
            // holding this applet's lock before tick runs.
            synchronized (this) {
            }
            tick(107);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.H(" + flag + ')');
        }
    }

    public static void clearApplet(int i) {
        try {
            apothekerKey = null;
            mediumBuffers = null;
            loader = null;
            // Any nonzero i also clears ThrowableWrapper.eventSource and ByteText.eventSource.
            if (i != 0)
                providesignlink(null);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.F(" + i + ')');
        }
    }

    public final void windowActivated(WindowEvent windowevent) {
    }

    abstract void drawFrame(int i);

    public static int startTime;

    /**
     * Shares one EventSource through both static fields; startGame reuses it instead of building
     * one, and run reads it before creating the canvas.
     */
    public static final void providesignlink(EventSource eventSource) {
        try {
            ThrowableWrapper.eventSource = eventSource;
            ByteText.eventSource = eventSource;
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "sa.providesignlink(" + (eventSource != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Replaces the canvas: removes the old one from the frame or applet, adds a GameCanvas that
     * forwards paint and update to this applet, then sizes, places and focuses it.
     */
    final synchronized void createCanvas(int i) {
        boolean flag = mapview.controlFlag;
        try {
            Container container;
            if (null != SessionState.frame) {
                container = SessionState.frame;
                if (flag)
                    container = ThrowableWrapper.eventSource.applet;
            } else {
                container = ThrowableWrapper.eventSource.applet;
            }
            if (NodeTable.canvas != null) {
                NodeTable.canvas.removeFocusListener(this);
                container.remove(NodeTable.canvas);
            }
            // Callers passing 26 or less also null mediumBuffers; run passes 47.
            if (i <= 26)
                mediumBuffers = null;
            NodeTable.canvas = new GameCanvas(this);
            container.add(NodeTable.canvas);
            NodeTable.canvas.setSize(FrameTimer.canvasWidth, Codec.canvasHeight);
            NodeTable.canvas.setVisible(true);
            if (SessionState.frame != null) {
                Insets insets = SessionState.frame.getInsets();
                NodeTable.canvas.setLocation(insets.left, insets.top);
                if (flag)
                    NodeTable.canvas.setLocation(0, 0);
            } else {
                NodeTable.canvas.setLocation(0, 0);
            }
            NodeTable.canvas.addFocusListener(this);
            NodeTable.canvas.requestFocus();
            KeyHandler.fullRepaint = true;
            ModelCache.fullyPainted = false;
            // Creation time that paint reads, so clip sizes are only judged more than 1000 ms
            // after the canvas exists.
            Codec.canvasCreated = GameClock.elapsedMillis(true);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "sa.M(" + i + ')');
        }
    }

    /**
     * Table of 250 byte arrays; clearStatics, clearApplet and createCanvas can null it.
     */
    static byte[][] mediumBuffers = new byte[250][];
}
