/*
 * Keeps a decoded archive index and unpacks its groups into per-file data on demand. decodeIndex
 * must run first: it reads the compressed index and sizes every per-group table by the highest
 * group id. Name lookups hash lowercased text into ids through IntHashMap tables. getFile and
 * loadFileData bounds-check a group and file id, then call loadGroup, which decrypts (for non-zero
 * keys), decompresses and splits the group data held in packedGroups into the fileData slots. The
 * class also holds static helpers: one sends an error report to the applet's code base, and one
 * takes one entry from a 128-slot typed-key queue.
 */
import java.io.DataInputStream;
import java.net.URL;

abstract class CacheArchive {
    static int lastGroupId;
    static int scratchInt;
    int groupCount;
    /**
     * Group ids in index order, as decoded from the deltas in decodeIndex; the other per-group
     * arrays are indexed by these ids, not by position.
     */
    int[] groupIds;
    /**
     * Indexed by group id; loadGroup reads a group's still-compressed bytes from here, and clears
     * the slot when discardAfterRead is set.
     */
    Object[] packedGroups;
    /**
     * Checksum of the index bytes before decompression, kept only to be shown in loadGroup's
     * decode-failure message.
     */
    private int rawChecksum;
    private IntHashMap[] fileNameMaps;
    /**
     * Per group, the file ids in index order; fileData slots are addressed through these ids.
     */
    private int[][] fileIds;
    private IntHashMap groupNameMap;
    private int[] groupVersions;
    /**
     * Per group, one slot per file id up to the highest id, so ids missing from fileIds stay null.
     */
    private Object[][] fileData;
    private int[] fileCounts;
    private int[] groupCrcs;
    private int[] groupNameHashes;
    /**
     * When true, loadGroup stores raw byte arrays and loadFileData clears a slot after returning
     * it; when false, the slots get GameCanvas.loadResource results.
     */
    private boolean keepFiles;
    private int[][] fileNameHashes;
    boolean discardAfterRead;

    /**
     * Clears both static name keys; the second assignment under i <= 87 repeats the first.
     */
    public static void release(int i) {
        try {
            nameKeyB = null;
            nameKeyA = null;
            if (i <= 87) {
                nameKeyB = null;
            }
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.O(").append(i).append(')').toString());
        }
    }

    static {
        counter = 0;
        lastGroupId = -1;
        // Both keys are built by StringCodec.encodeString with 255 as its first argument.
        nameKeyA = StringCodec.encodeString(255, "Kampf)2Training");
        nameKeyB = StringCodec.encodeString(255, "Reisem-Oglichkeiten");
    }

    private final void probe(int dummy, int value) {
        try {
            // With dummy -77, (65 + 77) / 59 is 2, so the division does not fault.
            int unused = 97 / ((65 - dummy) / 59);
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.E(").append(dummy).append(',').append(value).append(')').toString());
        }
    }

    private final byte[] loadFileData(int fileIndex, int groupId, int[] xteaKeys, int unused) {
        try {
            // The checks require 0 <= groupId < fileData.length, a table for that group, and 0 <=
            // fileIndex < its length; any failure returns null.
            if (unused <= groupId && ~fileData.length < ~groupId && fileData[groupId] != null && -1 >= ~fileIndex && ~fileData[groupId].length < ~fileIndex) {
                // The group is unpacked only when this file's slot is empty, and one retry follows
                // a failed first load.
                if (fileData[groupId][fileIndex] == null && !loadGroup(groupId, (byte) -61, xteaKeys)) {
                    probe(-77, groupId);
                    if (!loadGroup(groupId, (byte) -61, xteaKeys))
                        return null;
                }
                // Slot contents are turned back into bytes, so a slot holding a loadResource
                // result still comes back as a byte array.
                byte data[] = StringCodec.toBytes(-75, false, fileData[groupId][fileIndex]);
                if (keepFiles)
                    fileData[groupId][fileIndex] = null;
                return data;
            }
            return null;
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.G(").append(fileIndex).append(',').append(groupId).append(',').append(xteaKeys != null ? "{...}" : "null").append(',').append(unused).append(')').toString());
        }
    }

    final int readGroupIndex(ByteText descriptor, int dummy) {
        try {
            // Only dummy -3908 passes 32 to toLowerCase; any other value returns 40 without a
            // lookup.
            descriptor = descriptor.toLowerCase(3940 + dummy);
            if (dummy != -3908)
                return 40;
            // groupNameMap exists only when the index carried name hashes, so this needs a named
            // index.
            return groupNameMap.lookup(descriptor.computeHash(255), 121);
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.K(").append(descriptor != null ? "{...}" : "null").append(',').append(dummy).append(')').toString());
        }
    }

    /**
     * The third argument names the group and the first names the file inside it; both are
     * lowercased before hashing.
     */
    final byte[] getFileByName(ByteText descriptor, int dummy, ByteText name) {
        try {
            name = name.toLowerCase(32);
            descriptor = descriptor.toLowerCase(32);
            if (dummy != 0)
                return null;
            int groupId = groupNameMap.lookup(name.computeHash(255), 118);
            // With dummy 0, 115 ^ dummy stays 115.
            return getFile(fileNameMaps[groupId].lookup(descriptor.computeHash(255), 115 ^ dummy), 1, groupId);
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.F(").append(descriptor != null ? "{...}" : "null").append(',').append(dummy).append(',').append(name != null ? "{...}" : "null").append(')').toString());
        }
    }

    static final void reportError(Throwable t, byte dummy, String message) {
        try {
            // The report joins the trace summary and the message with " | " when both are present.
            String s = "";
            if (null != t)
                s = MapLabels.summarizeTrace(t, 1);
            if (message != null) {
                if (null != t)
                    s += " | ";
                s += message;
            }
            System.out.println("Error: " + s);
            // These four characters are swapped before the text goes into the query string of the
            // report URL.
            s = s.replace(':', '.').replace('@', '_').replace('&', '_').replace('#', '_');
            if (null != ByteText.eventSource.applet) {
                Node request = ByteText.eventSource.openUrl(0, (new URL(ByteText.eventSource.applet.getCodeBase(), ("clienterror.ws?c=" + ByteText.scratch + "&u=" + GameClock.savedTime + "&v1=" + EventSource.version1 + "&v2=" + EventSource.version2) + "&e=" + s)));
                if (dummy >= -88)
                    release(-71);
                // wait until the request has finished
                while (-1 == ~request.flags)
                    KeyHandler.sleep(1L, (byte) 36);
                // Only flag 1 has a stream; one byte is read and the stream closed in every case.
                if (1 == request.flags) {
                    DataInputStream stream = (DataInputStream) request.value;
                    try {
                        stream.read();
                    } finally {
                        stream.close();
                    }
                }
            }
        } catch (Exception ignored) {
            // failures while reporting are ignored
        }
    }

    /**
     * Any dummy other than 1 clears groupCrcs before reading; the file is fetched without
     * decryption keys.
     */
    final byte[] getFile(int fileId, int dummy, int groupId) {
        try {
            if (dummy != 1)
                groupCrcs = null;
            return loadFileData(fileId, groupId, null, 0);
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.H(").append(fileId).append(',').append(dummy).append(',').append(groupId).append(')').toString());
        }
    }

    /**
     * Returns false only when no packed data exists for the group; true means every file slot of
     * the group is filled.
     */
    private final boolean loadGroup(int groupId, byte dummy, int[] xteaKeys) {
        try {
            if (packedGroups[groupId] == null)
                return false;
            int fileCount = fileCounts[groupId];
            Object fileDataHolder[] = fileData[groupId];
            int fileIndex[] = fileIds[groupId];
            if (dummy != -61)
                getFileByName(null, -20, null);
            boolean allLoaded = true;
            // A single empty slot forces the whole group to be unpacked again.
            for (int i = 0; fileCount > i; i++) {
                if (fileDataHolder[fileIndex[i]] == null) {
                    allLoaded = false;
                    break;
                }
            }
            if (allLoaded)
                return true;
            byte data[];
            // Decryption runs only when keys are given and at least one of the four is non-zero;
            // an all-zero key set is treated like none.
            if (xteaKeys != null && (~xteaKeys[0] != -1 || xteaKeys[1] != 0 || -1 != ~xteaKeys[2] || ~xteaKeys[3] != -1)) {
                data = StringCodec.toBytes(-99, true, packedGroups[groupId]);
                ByteBlock buffer = new ByteBlock(data);
                // The key table is passed with 5 and the full buffer length as the range
                // arguments.
                buffer.decryptXtea(862110056, xteaKeys, 5, buffer.bytes.length);
            } else
                data = StringCodec.toBytes(-104, false, packedGroups[groupId]);
            try {
                data = CanvasBase.decompress(-100, data);
            } catch (RuntimeException decodeError) {
                // The failure message carries checksums of the whole data and of all but its last
                // two bytes, beside the index CRC and raw index checksum.
                throw BlockDecoder.wrapError(decodeError, new StringBuffer().append("T3 - ").append(null != xteaKeys).append(",").append(groupId).append(",").append(data.length).append(",").append(Codec.checksum(data.length, 124, data)).append(",").append(Codec.checksum(-2 + data.length, 126, data)).append(",").append(groupCrcs[groupId]).append(",").append(rawChecksum).toString());
            }
            if (discardAfterRead)
                packedGroups[groupId] = null;
            // The test is true only for a file count above 1; a single file takes the whole
            // decompressed group.
            if (-2 > ~fileCount) {
                // the group is split into chunks; the size table sits at the end
                int offset = data.length;
                // The last byte gives the number of chunks, and each chunk has one 4-byte delta
                // per file before it, so the table takes chunkCount * fileCount * 4 bytes.
                int chunkCount = data[--offset] & 0xff;
                offset -= chunkCount * (4 * fileCount);
                int[] fileSizes = new int[fileCount];
                ByteBlock buffer = new ByteBlock(data);
                buffer.position = offset;
                // First pass sums each file's total size; within a chunk the length is a running
                // sum of deltas, e.g. deltas 10 then -4 give file 0 a length of 10 and file 1 a
                // length of 6.
                for (int chunk = 0; ~chunkCount < ~chunk; chunk++) {
                    int curlen = 0;
                    for (int file = 0; ~fileCount < ~file; file++) {
                        int delta = buffer.readInt(true);
                        curlen += delta;
                        fileSizes[file] += curlen;
                    }
                }
                byte files[][] = new byte[fileCount][];
                for (int file = 0; file < fileCount; file++) {
                    files[file] = new byte[fileSizes[file]];
                    // Sizes are reset so they can serve as write cursors in the second pass.
                    fileSizes[file] = 0;
                }
                // The same table is read again, now to copy each chunk's bytes in order from the
                // start of the data.
                buffer.position = offset;
                int sourceOffset = 0;
                for (int piece = 0; piece < chunkCount; piece++) {
                    int curlen = 0;
                    for (int file = 0; file < fileCount; file++) {
                        int delta = buffer.readInt(true);
                        curlen += delta;
                        ArrayUtil.copyBytes(data, sourceOffset, files[file], fileSizes[file], curlen);
                        fileSizes[file] += curlen;
                        sourceOffset += curlen;
                    }
                }
                // Files are stored under their ids from fileIds, not under their position in the
                // group.
                for (int fileno = 0; ~fileno > ~fileCount; fileno++) {
                    if (!keepFiles)
                        fileDataHolder[fileIndex[fileno]] = GameCanvas.loadResource(-123, false, files[fileno]);
                    else
                        fileDataHolder[fileIndex[fileno]] = files[fileno];
                }
            } else if (keepFiles)
                fileDataHolder[fileIndex[0]] = data;
            else
                fileDataHolder[fileIndex[0]] = GameCanvas.loadResource(dummy + 171, false, data);
            return true;
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.M(").append(groupId).append(',').append(dummy).append(',').append(xteaKeys != null ? "{...}" : "null").append(')').toString());
        }
    }

    final int lookupFileId(int dummy, int groupId, ByteText name) {
        try {
            // Only dummy 26814 gives 32 to toLowerCase and skips the loadGroup call on group 107.
            name = name.toLowerCase(dummy - 26782);
            if (dummy != 26814)
                loadGroup(107, (byte) -120, null);
            // Needs a named index, since fileNameMaps is built only when the name flag is
            // non-zero.
            return fileNameMaps[groupId].lookup(name.computeHash(255), 123);
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.L(").append(dummy).append(',').append(groupId).append(',').append(name != null ? "{...}" : "null").append(')').toString());
        }
    }

    final void decodeIndex(byte data[], int dummy) {
        try {
            // The checksum is taken over the compressed bytes, before decompress replaces data.
            rawChecksum = Codec.checksum(data.length, 117, data);
            data = CanvasBase.decompress(75, data);
            ByteBlock buffer = new ByteBlock(data);
            int protocol = buffer.readUnsignedByte(false);
            // Only protocol 5 or 6 is accepted; 6 or above also carries one extra int, skipped
            // below.
            if (~protocol != -6 && ~protocol != -7)
                throw new RuntimeException(("Incorrect JS5 protocol number: " + protocol));
            if (-7 >= ~protocol)
                buffer.readInt(true);
            int nameFlag = buffer.readUnsignedByte(false);
            groupCount = buffer.readUnsignedShort(dummy - 124);
            groupIds = new int[groupCount];
            int maxgrpid = -1;
            int id = 0;
            for (int i = 0; ~i > ~groupCount; i++) {
                // Ids are delta-coded: deltas 0, 3, 2 give ids 0, 3, 5, so maxgrpid is 5 and the
                // tables get 6 slots.
                groupIds[i] = id += buffer.readUnsignedShort(-104);
                if (groupIds[i] > maxgrpid)
                    maxgrpid = groupIds[i];
            }
            groupCrcs = new int[1 + maxgrpid];
            fileData = new Object[maxgrpid + 1][];
            // This table has maxgrpid - dummy slots, which matches the others only when dummy is
            // -1.
            packedGroups = new Object[maxgrpid - dummy];
            groupVersions = new int[maxgrpid - -1];
            fileIds = new int[1 + maxgrpid][];
            fileCounts = new int[maxgrpid - -1];
            // The rest of the index must be read in this order: name hashes, CRCs, versions, file
            // counts, file ids, then file name hashes.
            if (-1 != ~nameFlag) {
                groupNameHashes = new int[1 + maxgrpid];
                for (int groupno = 0; ~groupno > ~groupCount; groupno++)
                    groupNameHashes[groupIds[groupno]] = buffer.readInt(true);
                groupNameMap = new IntHashMap(groupNameHashes);
            }
            for (int groupno = 0; ~groupno > ~groupCount; groupno++)
                groupCrcs[groupIds[groupno]] = buffer.readInt(true);
            for (int groupno = 0; ~groupno > ~groupCount; groupno++)
                groupVersions[groupIds[groupno]] = buffer.readInt(true);
            for (int groupno = 0; groupno < groupCount; groupno++)
                fileCounts[groupIds[groupno]] = buffer.readUnsignedShort(-124);
            for (int groupno = 0; groupCount > groupno; groupno++) {
                int fileno = 0;
                int groupid = groupIds[groupno];
                int maxfileno = -1;
                int filecount = fileCounts[groupid];
                fileIds[groupid] = new int[filecount];
                int[] curfiles = fileIds[groupid];
                for (int fileindex = 0; ~filecount < ~fileindex; fileindex++) {
                    // File ids are delta-coded within each group the same way as group ids.
                    curfiles[fileindex] = fileno += buffer.readUnsignedShort(-105);
                    if (maxfileno < curfiles[fileindex])
                        maxfileno = curfiles[fileindex];
                }
                fileData[groupid] = new Object[1 + maxfileno];
            }
            if (0 != nameFlag) {
                fileNameMaps = new IntHashMap[maxgrpid - -1];
                fileNameHashes = new int[1 + maxgrpid][];
                for (int groupno = 0; ~groupno > ~groupCount; groupno++) {
                    int groupid = groupIds[groupno];
                    int filecount = fileCounts[groupid];
                    // Hashes are placed by file id, so ids absent from the group keep 0 in this
                    // table.
                    fileNameHashes[groupid] = new int[fileData[groupid].length];
                    int[] groupFileIds = fileIds[groupid];
                    for (int fileno = 0; ~fileno > ~filecount; fileno++)
                        fileNameHashes[groupid][groupFileIds[fileno]] = buffer.readInt(true);
                    fileNameMaps[groupid] = new IntHashMap(fileNameHashes[groupid]);
                }
            }
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.J(").append(data != null ? "{...}" : "null").append(',').append(dummy).append(')').toString());
        }
    }

    static int counter;
    static ByteText nameKeyA;
    static ByteText nameKeyB;

    static final boolean advanceQueue(int i) {
        try {
            synchronized (ModelCache.lock) {
                // Equal typedTail and typedEnd means nothing is queued.
                if (~NodeTable.typedTail == ~TileRenderer.typedEnd)
                    return false;
                TileRenderer.typedKey = GameState.typedKeys[NodeTable.typedTail];
                BlockDecoder.typedChar = GzipDecoder.typedChars[NodeTable.typedTail];
                // The mask wraps the tail from 127 back to 0.
                NodeTable.typedTail = (1 + NodeTable.typedTail) & 0x7f;
                // Both paths return true once an entry has been taken.
                if (i >= -24)
                    return true;
            }
            return true;
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.I(").append(i).append(')').toString());
        }
    }

    /**
     * Index tables stay null until decodeIndex runs, so this constructor only records the two
     * storage flags.
     */
    CacheArchive(boolean discardAfterRead, boolean keepFiles) {
        try {
            this.keepFiles = keepFiles;
            this.discardAfterRead = discardAfterRead;
        } catch (RuntimeException e) {
            throw BlockDecoder.wrapError(e, new StringBuffer().append("v.<init>(").append(discardAfterRead).append(',').append(keepFiles).append(')').toString());
        }
    }
}
