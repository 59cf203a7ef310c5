final class GameState {
   static SessionState currentTile;
   static ByteText worldMapLabel = StringCodec.encodeString(255, "Weltkarte");
   static ByteText mapSuffix = StringCodec.encodeString(255, " map");
   static int pendingCount = 0;
   static int[] typedKeys = new int[128];
   static ByteText floorColorData = StringCodec.encodeString(255, "floorcol)3dat");
   static ByteText downloadLabel = StringCodec.encodeString(255, "Herunterladen");
   static ByteText worldName;
   static ByteText emptyLabel;
   static ByteText signShop;
   static int[] tileCache;
   static ByteText clothesShop;
   static ByteText loadingLabel;

   static {
      worldName = StringCodec.encodeString(255, "world");
      emptyLabel = StringCodec.encodeString(255, "");
      signShop = StringCodec.encodeString(255, "Schildladen");
      clothesShop = StringCodec.encodeString(255, "Kleiderladen");
      loadingLabel = StringCodec.encodeString(255, "Loading");
   }

   public static void clearAll(int check) {
      try {
         worldName = null;
         tileCache = null;
         mapSuffix = null;
         emptyLabel = null;
         // Only this exact value also clears the remaining fields; any other value clears just the
         // four above.
         if(check == 2084145510) {
            typedKeys = null;
            downloadLabel = null;
            currentTile = null;
            worldMapLabel = null;
            loadingLabel = null;
            clothesShop = null;
            signShop = null;
            floorColorData = null;
         }
      } catch (RuntimeException ex) {
         // Runtime failures are rethrown wrapped with a method tag and the argument values; object
         // arguments show only as {...} or null.
         throw BlockDecoder.wrapError(ex, "e.B(" + check + ')');
      }
   }

   static final void setCursor(boolean skipReload, int coordX, int coordY) {
      try {
         // The low 6 bits of each coordinate give the position inside a region, the rest the region itself.
         MapLabels.localY = coordY & 63;
         ResourceArchive.localX = coordX & 63;
         if(!skipReload) {
            loadSprites((byte)-128, 35, 13, null);
         }

         // Java uses only the low 5 bits of a shift distance, so this shift and the two below all
         // shift by 6, matching the 63 masks. Example: coordX 130 and coordY 70 give localX 2,
         // localY 6, chunkColumn 2, chunkRow 1 and chunkOffset 6 * 64 + 2 = 386.
         StringCodec.chunkColumn = coordX >> -314380474;
         ArchiveLoader.chunkOffset = (MapLabels.localY << -705209594) - -ResourceArchive.localX;
         TileRenderer.chunkRow = coordY >> 2084145510;
         // This runs last because it indexes the region tables by the chunkRow and chunkColumn set
         // just above.
         ResourceArchive.loadChunkData(1);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "e.A(" + skipReload + ',' + coordX + ',' + coordY + ')');
      }
   }

   static final ScaledSprite[] loadModels(int fileId, int groupId, boolean resetCursor, CacheArchive archive) {
      try {
         if(!ByteText.loadBytes(groupId, -127, archive, fileId)) {
            return null;
         }
         if(resetCursor) {
            setCursor(true, -55, 63);
         }
         return ModelCache.getModels((byte)114);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "e.C(" + fileId + ',' + groupId + ',' + resetCursor + ',' + (archive != null?"{...}":"null") + ')');
      }
   }

   static final PixelSprite[] loadSprites(byte check, int fileId, int groupId, CacheArchive archive) {
      try {
         if(check != -73) {
            loadModels(-11, 105, true, null);
         }
         return !ByteText.loadBytes(groupId, -123, archive, fileId)?null:mapview.getSprites((byte)82);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "e.D(" + check + ',' + fileId + ',' + groupId + ',' + (archive != null?"{...}":"null") + ')');
      }
   }
}
