/**
 * Declares byte storage that subclasses fill through writeBytes and read back through readBytes,
 * and holds static ByteText keys built from fixed strings with StringCodec.encodeString(255, ...),
 * which resetFields clears. initLookupTable fills CanvasBase.keyCodes: when EventSource.javaVendor
 * contains the vendor name it checks for (0 != ~indexOf means the name was found), it sets twelve
 * entries between 186 and 223 and, unless mapview.controlFlag is set, stops there. Otherwise it
 * sets entries such as 44 to 47, 59, 61 and 91 to 93, and chooses the values for 222 and 192 by
 * whether EventSource.extension is set.
 */
abstract class ByteStore {
    static ByteText userPassKey = StringCodec.encodeString(255, "u_pass");

    abstract byte[] readBytes(int key);

    public static void resetFields(byte b) {
        try {
            if (b > -73)
                resetFields((byte) 94);
            ByteStore.angelKey = null;
            butterKey = null;
            userPassKey = null;
            ByteStore.gemKey = null;
            placeholderKey = null;
        } catch (RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "ra.A(" + b + ')');
        }
    }

    abstract void writeBytes(int dataSize, byte[] data);

    // Remaps key codes depending on the Java vendor and platform support.
    static final void initLookupTable(int offset) {
        boolean flag = mapview.controlFlag;
        try {
            if (0 != ~EventSource.javaVendor.toLowerCase().indexOf("microsoft")) {
                CanvasBase.keyCodes[191] = 73;
                CanvasBase.keyCodes[219] = 42;
                CanvasBase.keyCodes[192] = 58;
                CanvasBase.keyCodes[190] = 72;
                CanvasBase.keyCodes[186] = 57;
                CanvasBase.keyCodes[223] = 28;
                CanvasBase.keyCodes[187] = 27;
                CanvasBase.keyCodes[222] = 59;
                CanvasBase.keyCodes[220] = 74;
                CanvasBase.keyCodes[189] = 26;
                CanvasBase.keyCodes[221] = 43;
                CanvasBase.keyCodes[188] = 71;
                if (!flag) {
                    int check = -41 % ((12 - offset) / 47);
                    return;
                }
            }
            CanvasBase.keyCodes[46] = 72;
            CanvasBase.keyCodes[92] = 74;
            CanvasBase.keyCodes[45] = 26;
            CanvasBase.keyCodes[44] = 71;
            if (null != EventSource.extension) {
                CanvasBase.keyCodes[222] = 58;
                CanvasBase.keyCodes[192] = 28;
                CanvasBase.keyCodes[520] = 59;
                if (flag) {
                    CanvasBase.keyCodes[222] = 59;
                    CanvasBase.keyCodes[192] = 58;
                }
            } else {
                CanvasBase.keyCodes[222] = 59;
                CanvasBase.keyCodes[192] = 58;
            }
            CanvasBase.keyCodes[47] = 73;
            CanvasBase.keyCodes[91] = 42;
            CanvasBase.keyCodes[93] = 43;
            CanvasBase.keyCodes[59] = 57;
            CanvasBase.keyCodes[61] = 27;
            int check = -41 % ((12 - offset) / 47);
        } catch (RuntimeException ex) {
            throw BlockDecoder.wrapError(ex, "ra.D(" + offset + ')');
        }
    }

    static ByteText butterKey = StringCodec.encodeString(255, "Butterfass");
    static ByteText gemKey = StringCodec.encodeString(255, "S-=gem-Uhle");
    static ByteText angelKey;
    static ByteText placeholderKey = StringCodec.encodeString(255, "???");


    static {
        angelKey = StringCodec.encodeString(255, "Angelladen");
    }
}
