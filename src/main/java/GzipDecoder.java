/*
 * Decompresses a gzip member held in a ByteBlock into a caller-sized output array with a raw
 * Inflater that is created on first use and reset after every call, and offers a table-driven
 * CRC-32 over a byte range. The rest is static text and label data with a release helper. Each
 * method rethrows a RuntimeException through BlockDecoder.wrapError with a string naming the call
 * and whether each array argument was null.
 */
import java.util.zip.Inflater;

final class GzipDecoder {

    private Inflater inflater;

    public GzipDecoder() {
        this(-1, 1000000, 1000000);
    }

    final void inflateGzip(byte check, byte[] output, ByteBlock input) {
        try {
            // ~b is -32 only when b is 31, so together with -117 (0x8B) this tests for the gzip
            // magic bytes 1F 8B at position.
            if(~input.bytes[input.position] != -32 || input.bytes[1 + input.position] != -117)
                throw new RuntimeException("Invalid GZIP header!");
            if(null == inflater)
                inflater = new Inflater(true);
            try {
                // skip the 10-byte header and leave out the 8-byte trailer
                inflater.setInput(input.bytes, input.position + 10, -10 - (input.position + (8 - input.bytes.length)));
                if(check > -97)
                    computeCrc(120, (byte) -51, 17, null);
                inflater.inflate(output);
            } catch(Exception ex) {
                // Resetting before rethrowing lets the same inflater serve the next call.
                inflater.reset();
                throw new RuntimeException("Invalid GZIP compressed data!");
            }
            inflater.reset();
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "l.B(" + check + ',' + (output != null ? "{...}" : "null") + ',' + (input != null ? "{...}" : "null") + ')');
        }
    }

    // CRC-32 over data[start..end)
    static final int computeCrc(int end, byte check, int start, byte[] data) {
        boolean debug = mapview.debugFlag;
        int crc = -1;
        try {
            for(int i = start; end > i; i++) {
                // Java takes a shift count mod 32, so this is crc >>> 8, the usual table step of a
                // reflected CRC-32.
                crc = crc >>> 1607695560 ^ mapview.crcTable[(crc ^ data[i]) & 255];
                if(debug)
                    break;
            }
            // Unless check is -84 the caller gets -23 instead of the checksum.
            if(check != -84)
                return -23;
        } catch(RuntimeException ex) {
            String str = "l.C(" + end + ',' + check + ',' + start + ',';
            if(data != null)
                str += "{...}";
            else
                str += "null";
            throw BlockDecoder.wrapError(ex, str + ')');
        }

        // The final complement completes the standard CRC-32 value.
        return ~crc;
    }

    static final ByteText[] buildTables(int check) {
        try {
            // Returns null unless check is 9063; otherwise a new array of thirteen labels, read
            // from the other classes at call time.
            if(check != 9063)
                return null;
            ByteText[] labels = { SessionState.overviewKey, StringCodec.searchLabel, CanvasBase.menuLabel, IntHashMap.backLabel, FrameTimer.forwardLabel, IntHashMap.mapLoadingLabel, GameClock.waitMessageLabel, ArchiveLoader.hintText, ResourceArchive.searchingLabel, MapLabels.graphicsLabel, GameState.worldMapLabel, GameState.downloadLabel, TileRenderer.spriteCache };
            return labels;
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "l.A(" + check + ')');
        }
    }

    public static void releaseCaches(byte check) {
        try {
            // KeyHandler writes typedChars for typed and mapped pressed keys, so this belongs
            // after key input has stopped.
            typedChars = null;
            if(check != -57)
                extraInstances = 57;
            cacheName = null;
            decodeName = null;
            tableName = null;
        } catch(RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "l.D(" + check + ')');
        }
    }

    static int extraInstances = 0;
    static boolean ready = true;
    /**
     * 128 slots match the typed-key ring indices, which wrap with & 127.
     */
    static int[] typedChars = new int[128];
    static ByteText cacheName = StringCodec.encodeString(255, "Loading )3)3)3");
    static ByteText decodeName;
    static ByteText tableName;
    static {
        decodeName = StringCodec.encodeString(255, "Bognereiladen");
        tableName = StringCodec.encodeString(255, "Schmelzofen");
    }

    private GzipDecoder(int unusedA, int unusedB, int unusedC) {
    }
}
