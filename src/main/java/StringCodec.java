/**
 * Turns Java strings into ByteText values, folding two-byte escapes into single bytes, and
 * converts a byte[] or ByteStore into a byte array. Its static fields hold encoded labels, a
 * shared GzipDecoder, and chunkColumn, the region column that GameState.setCursor sets and
 * loadChunkData reads.
 */
final class StringCodec extends CacheNode {
   static int offset;
   static ByteText loomLabel;
   static ByteText searchLabel;
   static GzipDecoder sharedStream;
   static int clickX;
   static int chunkColumn;
   ByteText backing;
   static int depth = 0;
   static ByteText defaultLabel;
   static ByteText stoveLabel;

   static {
      sharedStream = new GzipDecoder();
      clickX = 0;
      defaultLabel = encodeString(255, "50(U");
      searchLabel = encodeString(255, "Suche");
      stoveLabel = encodeString(255, "K-Uchenherd");
      loomLabel = encodeString(255, "Webstuhl");
   }

   public static void clearRefs(boolean resetDepth) {
      try {
         sharedStream = null;
         searchLabel = null;
         if(resetDepth) {
            depth = -110;
         }

         stoveLabel = null;
         loomLabel = null;
         defaultLabel = null;
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "g.A(" + resetDepth + ')');
      }
   }

   static final ByteText encodeString(int check, String text) {
      try {
         if(check != 255) {
            clickX = 26;
         }

         // getBytes uses the platform default charset.
         byte[] source = text.getBytes();
         int sourceLength = source.length;
         ByteText result = new ByteText();
         // Sized for the source length, the most it can need, since each source byte yields at
         // most one output byte.
         result.bytes = new byte[sourceLength];
         int pos = 0;

         while(~pos > ~sourceLength) {
            int current = source[pos++] & 255;
            // Bytes 40 to 45 start a two-byte escape that encodes a single byte.
            if(-46 > ~current || 40 > current) {
               if(current == 0) {
                  continue;
               }

               result.bytes[result.length++] = (byte)current;
               continue;
            }

            if(pos >= sourceLength) {
               break;
            }

            int next = 255 & source[pos++];
            result.bytes[result.length++] = (byte)(next - 1768 + 43 * current);
         }

         result.trimToLength(true);
         return result.intern(true);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "g.B(" + check + ',' + (text != null?"{...}":"null") + ')');
      }
   }

   static final byte[] toBytes(int check, boolean copy, Object source) {
      try {
         if(check > -29) {
            clearRefs(true);
         }

         // null gives null; a byte[] is returned as is unless copy asks for
         // MouseHandler.copyBytes; any other type throws IllegalArgumentException, which the catch
         // wraps like any RuntimeException.
         if(null == source) {
            return null;
         } else if(source instanceof byte[]) {
            byte[] bytes = (byte[])source;
            if(!copy) {
               return bytes;
            } else {
               return MouseHandler.copyBytes(119, bytes);
            }
         } else if(source instanceof ByteStore) {
            return ((ByteStore)source).readBytes(61);
         } else {
            throw new IllegalArgumentException();
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "g.C(" + check + ',' + copy + ',' + (source != null?"{...}":"null") + ')');
      }
   }

   public StringCodec() {}
}
