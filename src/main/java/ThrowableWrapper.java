/**
 * Unchecked exception that keeps a message and a cause in its own fields, and a holder of shared
 * statics: scene sprites, an event source, a mouse handler created at class load, a renderer and
 * several encoded strings. resetState clears them all, but only when given -9420.
 */
final class ThrowableWrapper extends RuntimeException {

    static ScaledSprite[] mapScenes;
    static EventSource eventSource;
    static MouseHandler mouseHandler;
    static TileRenderer renderer;
    static ByteText cacheKey = StringCodec.encodeString(255, "Kochutensilienladen");
    static ByteText pixelKey = StringCodec.encodeString(255, "Sandgrube");
    static ByteText altarKey;
    /**
     * The implicit super() gets no arguments, so the inherited getMessage and getCause return
     * null; read these fields instead.
     */
    String message;
    Throwable cause;

    static {
        mouseHandler = new MouseHandler();
        altarKey = StringCodec.encodeString(255, "Find");
    }

    ThrowableWrapper(Throwable cause, String message) {
        this.message = message;
        this.cause = cause;
    }

    static int bitAnd(int a, int b) {
        return a & b;
    }

    /**
     * Clears pixelKey when check is at most 37, and returns 0 while TileRenderer.underlayShapes is
     * null.
     */
    static final byte readUnderlayShape(int check) {
        try {
            if(check <= 37)
                pixelKey = null;
            if(null == TileRenderer.underlayShapes)
                return 0;
            return TileRenderer.underlayShapes[ArchiveLoader.chunkOffset];
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "ka.C(" + check + ')');
        }
    }

    public static void resetState(int check) {
        try {
            if(check != -9420)
                return;
            eventSource = null;
            mouseHandler = null;
            cacheKey = null;
            mapScenes = null;
            renderer = null;
            pixelKey = null;
            altarKey = null;
        } catch(RuntimeException ex) {
            throw ex;
        }
    }
}
