/**
 * Copies len bytes between arrays, eight per loop pass with a byte-by-byte tail. When source and
 * destination are the same array and the target starts inside the source range after it, the copy
 * runs backwards so no byte is overwritten before it is read.
 */
final class ArrayUtil {

    static final void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        if(src == dst) {
            if(srcOff == dstOff)
                return;
            // overlapping forward move: copy from the end
            if(dstOff > srcOff && dstOff < srcOff + len) {
                len--;
                srcOff += len;
                dstOff += len;
                // i is the first index plus 7, so the eight-byte loop runs only while at least
                // eight bytes remain; e.g. srcOff 2, len 10 gives last index 11 and i 9, eight
                // bytes 11..4 are copied, then the tail copies 3 and 2.
                int i = srcOff - len + 7;
                for(; srcOff >= i; ) {
                    dst[dstOff--] = src[srcOff--];
                    dst[dstOff--] = src[srcOff--];
                    dst[dstOff--] = src[srcOff--];
                    dst[dstOff--] = src[srcOff--];
                    dst[dstOff--] = src[srcOff--];
                    dst[dstOff--] = src[srcOff--];
                    dst[dstOff--] = src[srcOff--];
                    dst[dstOff--] = src[srcOff--];
                }
                for(i -= 7; srcOff >= i; )
                    dst[dstOff--] = src[srcOff--];

                return;
            }
        }
        len += srcOff;
        // len becomes the end index minus 7, so a pass of the unrolled loop only starts while
        // eight bytes remain; the tail loop adds the 7 back.
        len -= 7;
        for(; srcOff < len; ) {
            dst[dstOff++] = src[srcOff++];
            dst[dstOff++] = src[srcOff++];
            dst[dstOff++] = src[srcOff++];
            dst[dstOff++] = src[srcOff++];
            dst[dstOff++] = src[srcOff++];
            dst[dstOff++] = src[srcOff++];
            dst[dstOff++] = src[srcOff++];
            dst[dstOff++] = src[srcOff++];
        }

        for(len += 7; srcOff < len; )
            dst[dstOff++] = src[srcOff++];

    }
}
