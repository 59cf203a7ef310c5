/**
 * Keeps a millisecond clock whose readings do not go backwards when the system clock does, looks
 * up an ArchiveLoader.indexTable entry for the current tile, and holds encoded labels that reset
 * and elapsedMillis release by nulling them.
 */
final class GameClock {
   static int clickButton = 0;
   static long savedTime;
   static ByteText mapFunctionLabel = StringCodec.encodeString(255, "mapfunction");
   static ByteText nextPageLabel = StringCodec.encodeString(255, "Next page");
   static ByteText huntingShop = StringCodec.encodeString(255, "Jagdladen");
   static volatile int pressX = 0;
   static ByteText waitMessageLabel;
   static ByteText hairdresserShop;

   static {
      hairdresserShop = StringCodec.encodeString(255, "Friseur");
      waitMessageLabel = StringCodec.encodeString(255, "Bitte gedulden Sie sich)3)3)3 Karte wird angepasst");
   }

   /**
    * Synchronized because KeyInput.lastInputTime and CacheNode.timeOffset are read and written as
    * a pair. Example: last reading 1000, offset 0 and now 900 give offset 100 and a result of
    * 1000, so the result does not drop below the earlier one.
    */
   static final synchronized long elapsedMillis(boolean keepLabel) {
      try {
         long now = System.currentTimeMillis();
         // If the system clock went backwards, the offset absorbs the difference.
         if(~now > ~KeyInput.lastInputTime) {
            CacheNode.timeOffset += -now + KeyInput.lastInputTime;
         }

         if(!keepLabel) {
            hairdresserShop = null;
         }

         // The raw system reading is stored, not the adjusted one, so the next call compares two
         // system times.
         KeyInput.lastInputTime = now;
         return CacheNode.timeOffset + now;
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ea.A(" + keepLabel + ')');
      }
   }

   static final int getTileColor(int check) {
      try {
         // Any check other than -7560 gives -115, and no loaded tile gives 0. The byte at
         // chunkOffset, or flagByte when there is no payload, is masked to 0..255 before indexing
         // indexTable.
         return check != -7560?-115:(GameState.currentTile == null?0:(null != GameState.currentTile.payload?ArchiveLoader.indexTable[GameState.currentTile.payload[ArchiveLoader.chunkOffset] & 255]:ArchiveLoader.indexTable[255 & GameState.currentTile.flagByte]));
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ea.B(" + check + ')');
      }
   }

   public static void reset(byte check) {
      try {
         // Values below 58 run the body once more with 60, which does not recurse again; either
         // way all five labels end up null.
         if(check < 58) {
            reset((byte)60);
         }

         mapFunctionLabel = null;
         huntingShop = null;
         waitMessageLabel = null;
         nextPageLabel = null;
         hairdresserShop = null;
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ea.C(" + check + ')');
      }
   }
}
