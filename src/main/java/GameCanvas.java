/*
 * An AWT canvas that passes paint and update to the component it was built with, plus static
 * helpers. loadResource wraps large byte arrays in a ByteStore subclass or returns them,
 * createFont builds a BitmapFont from five static sprite arrays and then clears them, and the
 * clear methods null static keys and the mouse handler. createFont and clearStatics chain into
 * GameApplet.clearStatics and clearCanvasRef, so one call can clear more fields than it names.
 */
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics;

final class GameCanvas extends Canvas {
    private Component canvas;

    GameCanvas(Component component) {
        try {
            // This component receives every paint and update; GameApplet.createCanvas passes the
            // applet.
            canvas = component;
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "t.<init>(" + (component != null ? "{...}" : "null") + ')');
        }
    }

    public final void paint(Graphics g) {
        try {
            canvas.paint(g);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "t.paint(" + (g != null ? "{...}" : "null") + ')');
        }
    }

    // Wraps larger arrays in the class "c" when available, else returns the bytes or a copy.
    static final Object loadResource(int i, boolean flag, byte[] data) {
        try {
            if (null == data)
                return null;
            int j = -36 / ((-57 - i) / 41);
            // -137 > ~len means len > 136, so only arrays of 137 bytes or more are wrapped, and
            // only while no earlier attempt has failed.
            if (-137 > ~data.length && !KeyInput.keyHeld) {
                try {
                    ByteStore buffer = (ByteStore) Class.forName("c").newInstance();
                    buffer.writeBytes(28, data);
                    return buffer;
                } catch (Throwable ignored) {
                    // One failed load or write sets keyHeld, so every later call skips the attempt
                    // and returns plain bytes.
                    KeyInput.keyHeld = true;
                }
            }
            if (!flag)
                return data;
            return MouseHandler.copyBytes(119, data);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "t.B(" + i + ',' + flag + ',' + (data != null ? "{...}" : "null") + ')');
        }
    }

    public final void update(Graphics g) {
        try {
            canvas.update(g);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception,
                    "t.update(" + (g != null ? "{...}" : "null") + ')');
        }
    }

    static final BitmapFont createFont(byte b) {
        try {
            // The five sprite arrays are read as they stand and nulled just after, so a second
            // call passes nulls unless they were set again.
            BitmapFont font = new BitmapFont(KeyInput.spriteOffsetsY, IntHashMap.spriteWidths, ResourceArchive.spriteHeights,
                    ComponentView.palette, CanvasBase.spritePixels);
            // The fields are nulled only after the constructor has received them. With b = 115,
            // 115 ^ 0x19bc = 6607, so mediumBuffers is kept.
            GameApplet.clearStatics(b ^ 0x19bc);
            // Any b other than 115 also drops mapKey and the mouse handler through
            // clearCanvasRef(-116).
            if (b != 115)
                clearCanvasRef(-116);
            return font;
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "t.C(" + b + ')');
        }
    }

    static final void clearCanvasRef(int i) {
        try {
            // Only -137 keeps mapKey; -116 from createFont clears it.
            if (i != -137)
                mapKey = null;
            if (ThrowableWrapper.mouseHandler != null) {
                // Taking the handler's lock first waits for any block holding it to finish before
                // the reference is dropped.
                synchronized (ThrowableWrapper.mouseHandler) {
                    ThrowableWrapper.mouseHandler = null;
                }
            }
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "t.A(" + i + ')');
        }
    }

    public static void clearStatics(byte b) {
        try {
            b12Key = null;
            locKey = null;
            overviewKey = null;
            sectors = null;
            mapKey = null;
            overlayKey = null;
            // Any other b also runs createFont(64), which nulls mediumBuffers and mapKey and drops
            // the mouse handler.
            if (b != -87)
                createFont((byte) 64);
        } catch (RuntimeException runtimeexception) {
            throw BlockDecoder.wrapError(runtimeexception, "t.D(" + b + ')');
        }
    }

    static ByteText b12Key = StringCodec.encodeString(255, "b12_full");
    static ByteText mapKey = StringCodec.encodeString(255, "map");
    static ByteText overviewKey = StringCodec.encodeString(255, "Overview");
    static ByteText overlayKey = StringCodec.encodeString(255, "overlay)3dat");
    static ByteText locKey = StringCodec.encodeString(255, "loc)3dat");
    static SessionState[][] sectors;
    static boolean initialised = false;
    static int mouseY = 0;
}
