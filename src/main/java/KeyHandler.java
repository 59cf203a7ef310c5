/*
 * Turns AWT key and focus events into entries in shared ring buffers. Mapped presses and releases
 * go into ByteBlock.keyQueue, with head CanvasBase.queueHead and tail ComponentView.queueTail.
 * Typed characters and mapped presses go into the parallel GameState.typedKeys and
 * GzipDecoder.typedChars arrays, with head ByteText.typedHead and tail NodeTable.typedTail. Key
 * codes are translated through CanvasBase.keyCodes, and only typed characters are recorded while
 * ModelCache.keyComponent is null. The focus-loss, press and release handlers are synchronized on
 * the instance; keyTyped is not.
 */
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

final class KeyHandler implements KeyListener, FocusListener {

    public final void focusGained(FocusEvent e) { }

    /**
     * Losing focus disables the key queue while ModelCache.keyComponent is set.
     */
    public final synchronized void focusLost(FocusEvent e) {
        try {
            if(null != ModelCache.keyComponent)
                CanvasBase.queueHead = -1;
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "la.focusLost(" + (e != null ? "{...}" : "null") + ')');
        }
    }

    public final void keyTyped(KeyEvent e) {
        try {
            // A negative result means the event has no mapped character and is only consumed.
            int key = KeyInput.mapKeyChar(125, e);
            if(key >= 0) {
                // This is (typedHead + 1) & 127, so 127 wraps to 0. The entry is dropped when
                // the next slot would equal typedTail; one slot always stays empty so a full
                // buffer can be told from an empty one.
                int l = 127 & ByteText.typedHead + 1;
                if(~NodeTable.typedTail != ~l) {
                    GameState.typedKeys[ByteText.typedHead] = -1;
                    // A typed entry holds -1 in typedKeys and the character here, while a pressed
                    // entry is the other way round, so a reader can tell which kind each slot is.
                    GzipDecoder.typedChars[ByteText.typedHead] = key;
                    ByteText.typedHead = l;
                }
            }
            e.consume();
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "la.keyTyped(" + (e != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Table of 1000 null slots, released by clearStatics.
     */
    static byte[][] smallBuffers = new byte[1000][];
    public final synchronized void keyPressed(KeyEvent e) {
        try {
            int event = 0;
            if(ModelCache.keyComponent != null) {
                int keycode = e.getKeyCode();
                // The complement tests mean keycode >= 0 and keycode < keyCodes.length; codes
                // outside the table map to -1.
                if(~keycode <= -1 && ~CanvasBase.keyCodes.length < ~keycode) {
                    event = CanvasBase.keyCodes[keycode];
                    // Codes with bit 128 set are never reported as presses, but keyReleased strips
                    // the bit, so their releases still are.
                    if((event & 128) != 0) {
                        event = -1;
                        if(mapview.debugFlag)
                            event = -1;
                    }
                } else
                    event = -1;
                // queueHead -1 disables this queue. Presses are stored as the code and releases
                // as its complement, so the sign tells them apart.
                if(CanvasBase.queueHead >= 0 && ~event <= -1) {
                    ByteBlock.keyQueue[CanvasBase.queueHead] = event;
                    CanvasBase.queueHead = 127 & CanvasBase.queueHead + 1;
                    // When the advanced head meets the tail the buffer is full, and the queue is
                    // switched off by setting the head to -1 instead of overwriting entries.
                    if(ComponentView.queueTail == CanvasBase.queueHead)
                        CanvasBase.queueHead = -1;
                }
                if(event >= 0) {
                    int l = 1 + ByteText.typedHead & 127;
                    if(~l != ~NodeTable.typedTail) {
                        GameState.typedKeys[ByteText.typedHead] = event;
                        GzipDecoder.typedChars[ByteText.typedHead] = -1;
                        ByteText.typedHead = l;
                    }
                }
                // Modifier mask 10 is Ctrl (2) plus Alt (8); such presses and mapped codes 85 and
                // 10 are consumed, and other presses pass on.
                if(0 != (10 & e.getModifiers()) || -86 == ~event || ~event == -11)
                    e.consume();
            }
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "la.keyPressed(" + (e != null ? "{...}" : "null") + ')');
        }
    }

    static volatile boolean fullRepaint = true;
    static boolean busy;
    public final synchronized void keyReleased(KeyEvent e) {
        try {
            if(null != ModelCache.keyComponent) {
                int keycode = e.getKeyCode();
                int action = 0;
                if(keycode >= 0 && ~keycode > ~CanvasBase.keyCodes.length) {
                    action = CanvasBase.keyCodes[keycode];
                    // Clearing bit 128 lets keys that are never reported as presses still report
                    // releases.
                    action &= ~128;
                    if(mapview.debugFlag)
                        action = -1;
                } else
                    action = -1;
                if(0 <= CanvasBase.queueHead && ~action <= -1) {
                    // releases are queued as the complement of the key code
                    ByteBlock.keyQueue[CanvasBase.queueHead] = ~action;
                    CanvasBase.queueHead = 127 & 1 + CanvasBase.queueHead;
                    if(~ComponentView.queueTail == ~CanvasBase.queueHead)
                        CanvasBase.queueHead = -1;
                }
            }
            // Releases are consumed even while keyComponent is null.
            e.consume();
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "la.keyReleased(" + (e != null ? "{...}" : "null") + ')');
        }
    }

    static ByteText uiError = StringCodec.encodeString(255, "uitext has incorrect number of strings");
    static Image cachedImage;
    /**
     * An interrupt ends the sleep early and is not passed on.
     */
    static final void sleep(long ms, byte check) {
        try {
            try {
                if(check != 36)
                    sleep(-4L, (byte)76);
                Thread.sleep(ms);
            } catch(InterruptedException ex) {
            }
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "la.B(" + ms + ',' + check + ')');
        }
    }

    static ByteText altarName;
    /**
     * Nulls this class's cached statics; with check false it also runs readIconId(false), whose
     * result is dropped.
     */
    public static void clearStatics(boolean check) {
        try {
            schName = null;
            uiError = null;
            cachedImage = null;
            altarName = null;
            smallBuffers = null;
            if(!check)
                readIconId(false);
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "la.C(" + check + ')');
        }
    }

    public KeyHandler() {
    }

    /**
     * Returns 0 while NodeTable.iconIds is null, otherwise its entry at ArchiveLoader.chunkOffset,
     * which must be in range; check false also drops cachedImage.
     */
    static final byte readIconId(boolean check) {
        try {
            if(!check)
                cachedImage = null;
            if(null == NodeTable.iconIds)
                return 0;
            return NodeTable.iconIds[ArchiveLoader.chunkOffset];
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "la.A(" + check + ')');
        }
    }

    static ByteText schName;
    static {
        // These run after every field initializer above, following textual order of static
        // initialization.
        altarName = StringCodec.encodeString(255, "Altar");
        schName = StringCodec.encodeString(255, "Sch-Onheitsmagier");
    }
}
