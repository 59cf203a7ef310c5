/*
 * Holds a byte payload with a flag byte per instance, plus static session data: buffers, icons,
 * the frame used in frame mode, the offscreen view and encoded text keys. clearState drops most
 * statics, keeping armoryKey when b is below 70, and releaseUniformPayload frees a payload whose
 * leading 4096 bytes share one value, keeping that value in flagByte.
 */
import java.awt.Frame;

final class SessionState {
    byte flagByte;
    byte[] payload;
    static byte[] sharedBytes;
    static PixelSprite[] functionIcons;
    static byte[][] largeBuffers = new byte[50][];
    static int sentinel = -1;
    static int counter;
    static int tally;
    static boolean ready = false;
    static ByteText gemUseKey = StringCodec.encodeString(255, "Gem-Useladen");
    static ByteText armoryKey = StringCodec.encodeString(255, "Streitkolbenladen");
    static ByteText kneipeKey = StringCodec.encodeString(255, "Kneipe)4Bar");
    static ByteText overviewKey = StringCodec.encodeString(255, "-5bersicht");
    static Frame frame;

    public static void clearState(byte b) {
        try {
            gemUseKey = null;
            overviewKey = null;
            SessionState.largeBuffers = null;
            frame = null;
            offscreen = null;
            sharedBytes = null;
            functionIcons = null;
            SessionState.kneipeKey = null;
            if (b < 70)
                return;
            armoryKey = null;
        } catch (RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "s.A(" + b + ')');
        }
    }

    // Drops the payload when all of its first 4096 bytes equal the first byte.
    final void releaseUniformPayload(int i) {
        boolean flag = mapview.controlFlag;
        try {
            int isUniform = 1;
            if (i != -27699)
                this.releaseUniformPayload(-24);
            if (null != payload) {
                // flagByte keeps the first byte even when the payload is dropped; 4096 bytes of 7
                // leave flagByte at 7 and payload null.
                this.flagByte = payload[0];
                int index = 0;
                // The payload is expected to hold at least 4096 bytes; the scan stops at the first
                // byte that differs.
                while (index < 4096) {
                    // ~a != ~b is the same test as a != b.
                    if (~flagByte != ~this.payload[index]) {
                        isUniform = 0;
                        if (!flag)
                            break;
                    }
                    index++;
                    if (flag)
                        break;
                }
                if (isUniform != 0)
                    this.payload = null;
            }
        } catch (RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "s.B(" + i + ')');
        }
    }

    static ComponentView offscreen;
}
