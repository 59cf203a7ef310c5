/*
 * Builds an archive from an in-memory image: the index record and then one record per group, each
 * framed as a compression byte and a big-endian length, is rebuilt into a ByteBlock that keeps
 * that prefix ahead of the payload. The static part moves queued key events into
 * ArchiveLoader.keysHeld under ModelCache.lock, and loadChunkData points shared region fields at
 * the chunk GameState.setCursor selected, which GameClock.getTileColor then reads through
 * GameState.currentTile.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class ResourceArchive extends CacheArchive {
   static ByteText fieldTraderLabel = StringCodec.encodeString(255, "Fellh-=ndler");
   static int noIndex = -1;
   /**
    * Column inside the current region, 0 to 63, set by GameState.setCursor.
    */
   static int localX;
   // The mouse button held at the last OffscreenImage.snapshotMouse, 0 for none.
   static int mouseButton = 0;
   static int counter = 0;
   static ByteText adventureLabel = StringCodec.encodeString(255, "Abenteuer)2Anfang");
   static int[] spriteHeights;
   static ByteText searchingLabel;
   static ByteText spiceShopLabel;

   static {
      searchingLabel = StringCodec.encodeString(255, "Wird gesucht");
      spiceShopLabel = StringCodec.encodeString(255, "Gew-Urzladen");
   }

   ResourceArchive(byte[] data, boolean firstSetting, boolean secondSetting) throws IOException {
      this(data, firstSetting, secondSetting, false);
   }

   private ResourceArchive(byte[] data, boolean firstSetting, boolean secondSetting, boolean readFlag) throws IOException {
      super(firstSetting, secondSetting);
      try {
         // A stream that ends early makes readFully throw EOFException, which passes out unwrapped
         // since only RuntimeException is caught.
         this.readEntries((byte)13, readFlag, new DataInputStream(new ByteArrayInputStream(data)));
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "fa.<init>(" + (data != null?"{...}":"null") + ',' + firstSetting + ',' + secondSetting + ',' + readFlag + ')');
      }
   }

   public static void clearStatics(int check) {
      try {
         fieldTraderLabel = null;
         searchingLabel = null;
         adventureLabel = null;
         spriteHeights = null;
         spiceShopLabel = null;
         // A non-zero check also reloads the chunk fields for the current chunkRow and
         // chunkColumn.
         if(check != 0) {
            loadChunkData(9);
         }

      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "fa.B(" + check + ')');
      }
   }

   private final void readEntries(byte check, boolean readFlag, DataInputStream stream) throws IOException {
      boolean abort = mapview.abortLoops;
      try {
         // A non-zero compression byte means four more bytes follow the stated size and are read
         // too; rawSize keeps the stated value.
         int compression = stream.read();
         int size = stream.readInt();
         int rawSize = size;
         if(0 != compression) {
            size += 4;
         }

         // The 5 extra bytes hold the compression value and rawSize, put in front of the payload
         // by writeHeader and writeInt.
         ByteBlock indexBlock = new ByteBlock(size + 5);
         indexBlock.writeHeader(-128, compression);
         if(check != 13) {
            spriteHeights = null;
         }

         indexBlock.writeInt(rawSize, -84);
         stream.readFully(indexBlock.bytes, indexBlock.position, size);
         this.decodeIndex(indexBlock.bytes, -1);

         // Group records follow the index back to back, one per group; each lands in packedGroups
         // at its group id from groupIds, not at its position in the loop.
         for(int group = 0; ~group > ~this.groupCount; ++group) {
            int groupCompression = stream.read();
            int remaining = stream.readInt();
            int groupRawSize = remaining;
            if(groupCompression != 0) {
               remaining += 4;
            }

            ByteBlock groupBlock = new ByteBlock(remaining + 5);
            groupBlock.writeHeader(-128, groupCompression);
            groupBlock.writeInt(groupRawSize, check - 39);

            // Large groups are read in chunks of 32 MiB.
            while(33554432 < remaining) {
               remaining -= 33554432;
               stream.readFully(groupBlock.bytes, groupBlock.position, 33554432);
               groupBlock.position += 33554432;
               if(abort) {
                  break;
               }
            }

            stream.readFully(groupBlock.bytes, groupBlock.position, remaining);
            // Unless discardAfterRead is set, the block goes through GameCanvas.loadResource and
            // that result is stored; otherwise the raw block bytes are kept.
            if(!this.discardAfterRead) {
               this.packedGroups[this.groupIds[group]] = GameCanvas.loadResource(Codec.computeKey(check, -116), false, groupBlock.bytes);
               if(abort) {
                  this.packedGroups[this.groupIds[group]] = groupBlock.bytes;
               }
            } else {
               this.packedGroups[this.groupIds[group]] = groupBlock.bytes;
            }

            if(abort) {
               return;
            }
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "fa.C(" + check + ',' + readFlag + ',' + (stream != null?"{...}":"null") + ')');
      }
   }

   /**
    * Applies queued key events from the 128-entry ring ByteBlock.keyQueue to
    * ArchiveLoader.keysHeld, consuming from queueTail up to queueHead.
    */
   static final void updateKeyStates(int check) {
      boolean abort = mapview.abortLoops;
      try {
         if(check > -3) {
            loadChunkData(70);
         }

         // The previous typedEnd becomes NodeTable.typedTail before ByteText.typedHead replaces
         // it, both under ModelCache.lock.
         synchronized(ModelCache.lock) {
            NodeTable.typedTail = TileRenderer.typedEnd;
            drain: {
               // A negative queueHead skips draining: keysHeld 0 to 111 are cleared and pending
               // entries are dropped by moving queueHead to queueTail.
               if(~CanvasBase.queueHead <= -1) {
                  do {
                     // Reaching the head leaves the whole drain block, skipping the clear loop and
                     // the queueHead update below.
                     if(~CanvasBase.queueHead == ~ComponentView.queueTail) {
                        break drain;
                     }

                     // Non-negative entries set a flag, negative entries clear the flag at their complement.
                     int entry = ByteBlock.keyQueue[ComponentView.queueTail];
                     // The ring has 128 entries, so the tail wraps with & 127: 127 becomes 0.
                     ComponentView.queueTail = 127 & ComponentView.queueTail - -1;
                     if(~entry <= -1) {
                        ArchiveLoader.keysHeld[entry] = true;
                        if(!abort) {
                           continue;
                        }
                     }

                     // Example: entry -6 clears keysHeld[5].
                     ArchiveLoader.keysHeld[~entry] = false;
                  } while(!abort);
               }

               for(int i = 0; ~i > -113; ++i) {
                  ArchiveLoader.keysHeld[i] = false;
                  if(abort) {
                     break;
                  }
               }

               CanvasBase.queueHead = ComponentView.queueTail;
            }

            TileRenderer.typedEnd = ByteText.typedHead;
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "fa.D(" + check + ')');
      }
   }

   /**
    * Points the shared region fields at the slices for the current chunkRow and chunkColumn, or
    * null where a slice is missing, so both must be set first.
    */
   static final void loadChunkData(int layer) {
      boolean abort = mapview.abortLoops;
      try {
         // Each of the eight fields is set to null when its slice is missing, so none keeps the
         // previous chunk's data. Slices 0 to 4 of FrameTimer.regionData feed five fields;
         // sectors, cellGrid and buffers feed the other three.
         if(null != FrameTimer.regionData[0][TileRenderer.chunkRow][StringCodec.chunkColumn]) {
            OffscreenImage.wallTypes = FrameTimer.regionData[0][TileRenderer.chunkRow][StringCodec.chunkColumn];
            if(abort) {
               OffscreenImage.wallTypes = null;
            }
         } else {
            OffscreenImage.wallTypes = null;
         }

         if(FrameTimer.regionData[1][TileRenderer.chunkRow][StringCodec.chunkColumn] == null) {
            MapLabels.sceneryIds = null;
            if(abort) {
               MapLabels.sceneryIds = FrameTimer.regionData[1][TileRenderer.chunkRow][StringCodec.chunkColumn];
            }
         } else {
            MapLabels.sceneryIds = FrameTimer.regionData[1][TileRenderer.chunkRow][StringCodec.chunkColumn];
         }

         if(FrameTimer.regionData[2][TileRenderer.chunkRow][StringCodec.chunkColumn] != null) {
            NodeTable.iconIds = FrameTimer.regionData[2][TileRenderer.chunkRow][StringCodec.chunkColumn];
            if(abort) {
               NodeTable.iconIds = null;
            }
         } else {
            NodeTable.iconIds = null;
         }

         if(null != FrameTimer.regionData[3][TileRenderer.chunkRow][StringCodec.chunkColumn]) {
            TileRenderer.underlayShapes = FrameTimer.regionData[3][TileRenderer.chunkRow][StringCodec.chunkColumn];
            if(abort) {
               TileRenderer.underlayShapes = null;
            }
         } else {
            TileRenderer.underlayShapes = null;
         }

         if(FrameTimer.regionData[4][TileRenderer.chunkRow][StringCodec.chunkColumn] != null) {
            ArchiveLoader.overlayShapes = FrameTimer.regionData[4][TileRenderer.chunkRow][StringCodec.chunkColumn];
            if(abort) {
               ArchiveLoader.overlayShapes = null;
            }
         } else {
            ArchiveLoader.overlayShapes = null;
         }

         if(null != GameCanvas.sectors[TileRenderer.chunkRow][StringCodec.chunkColumn]) {
            // currentTile is what GameClock.getTileColor reads, together with
            // ArchiveLoader.chunkOffset from setCursor.
            GameState.currentTile = GameCanvas.sectors[TileRenderer.chunkRow][StringCodec.chunkColumn];
            if(abort) {
               GameState.currentTile = null;
            }
         } else {
            GameState.currentTile = null;
         }

         if(MouseHandler.cellGrid[TileRenderer.chunkRow][StringCodec.chunkColumn] != null) {
            ModelCache.cellData = MouseHandler.cellGrid[TileRenderer.chunkRow][StringCodec.chunkColumn];
            if(abort) {
               ModelCache.cellData = null;
            }
         } else {
            ModelCache.cellData = null;
         }

         if(null != ByteText.buffers[TileRenderer.chunkRow][StringCodec.chunkColumn]) {
            MouseHandler.shadedColors = ByteText.buffers[TileRenderer.chunkRow][StringCodec.chunkColumn];
            if(abort) {
               MouseHandler.shadedColors = null;
            }
         } else {
            MouseHandler.shadedColors = null;
         }

      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "fa.A(" + layer + ')');
      }
   }
}
