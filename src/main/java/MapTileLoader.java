/**
 * Holds one decoded map as 64×64-tile chunks and draws it onto PixelCanvas. The 1500-slot arrays
 * hold two fixed-size lists. tileXs, tileYs and tileValues hold location entries. spriteIds,
 * spriteXs and spriteYs hold icon entries. Each list stops growing at 1500 entries. Every method
 * samples mapview.stopFlag once on entry. While it is set, each loop ends after its first pass and
 * several branches take their alternate path.
 * RuntimeExceptions are rethrown through ErrorHandler.wrap with the arguments listed, and arrays
 * are shown only as "{...}" or "null".
 */
final class MapTileLoader {
   /**
    * Created during class initialisation with 255 as the first argument to MapAssets.createLabel.
    * clearStatics sets it to null, and nothing in this class builds it again.
    */
   static MapLabel hunterTraining = MapAssets.createLabel(255, "Hunter Training");
   /**
    * Flipped row of each location entry, written by decodeLocations at index
    * InputBuffer.locationCount. drawMinimapTiles replaces the array with null when keepTileYs is
    * false.
    */
   int[] tileYs = new int[1500];
   /**
    * Code minus 160 for each location entry, so codes 160 to 255 are kept as 0 to 95.
    */
   int[] tileValues = new int[1500];
   /**
    * Icon ids stored one lower than the value read from the tile, used by drawOverlays as indexes
    * into MapAssets.mapIcons.
    */
   private int[] spriteIds = new int[1500];
   /**
    * Centre x of the cell an icon came from, computed from the column offset alone; screenLeft is
    * not added.
    */
   private int[] spriteXs = new int[1500];
   /**
    * Centre y of the icon's cell, computed from the row offset alone; screenTop is not added.
    */
   private int[] spriteYs = new int[1500];
   /**
    * Number of filled slots in the three icon arrays. drawSprites (once past its scale test) and
    * drawMinimapTiles set it to 0 before scanning. drawOverlays sets it to 0 when done and scans
    * for icons itself only when it finds 0 on entry.
    */
   private int spriteCount = 0;
   static String label;
   /**
    * Built in the static block below; clearStatics sets it to null.
    */
   static TileReader loader;
   /**
    * Colour list decoded by parseMapHeader, with slot 0 left at 0 and no read slot ever 0.
    * drawFaces sets it to null when keepSeeds is false.
    */
   static int[] seeds;
   static TileChunk cache;
   int[] tileXs = new int[1500];
   static volatile int pendingCount = 0;
   static int mapIndex;
   static int capacity = 500;
   static volatile int pendingIndex = 0;
   /**
    * Set to -70 by hslToRgb when its mode argument is -91 or more. The calls shown pass -111 and
    * -96, which leave it unchanged.
    */
   static int shade = 0;
   /**
    * 128 slots allocated at class initialisation; clearStatics sets the field to null.
    */
   static int[] palette = new int[128];
   static MapLabel candleShop;

   static {
      // Runs after the field initialisers above it, in source order, so hunterTraining already
      // exists when candleShop is built.
      loader = new TileReader();
      candleShop = MapAssets.createLabel(255, "Candle Shop");
   }

   /**
    * Each instance gets its own six 1500-slot arrays from the field initialisers and starts with
    * spriteCount 0.
    */
   MapTileLoader() {
   }

   /**
    * Sets every static reference field of this class to null, while the static int fields,
    * including the two volatile counters, keep their values. Code that later reads loader, seeds,
    * palette or the labels sees null until something assigns them again.
    */
   public static void clearStatics(int tag) {
      try {
         label = null;
         palette = null;
         candleShop = null;
         seeds = null;
         cache = null;
         // label is already null from the first line of the block, so any tag gives the same end
         // state.
         if(tag <= 78) {
            label = (String)null;
         }

         hunterTraining = null;
         loader = null;
      } catch(RuntimeException ex) {
         // Only RuntimeException is caught and rewrapped; Errors such as OutOfMemoryError pass
         // through unchanged.
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.O(").append(tag).append(')').toString());
      }
   }

   /**
    * Decodes the layer-3 tile stream, which is a run of chunk records. Each record starts with two
    * header bytes, the chunk's 64-tile column and row in archive units, followed by 4096 entries
    * in column order, x outer and y inner. An entry is one shape byte, plus a value byte only when
    * the shape is nonzero. The value goes to TileWriter.setTile on layer 3. The shape goes into
    * the chunk's 4096-byte TileChunk, which is created on first use, so chunks without shapes stay
    * null.
    */
   private final void decodeTiles(int tag, byte[] data) {
      boolean stop = mapview.stopFlag;
      try {
         int pos = 0;

         while(data.length > pos) {
            // Header bytes are chunk numbers; multiplying by 64 and subtracting the map origin
            // gives a tile offset. Example: byte 50 with MapOffsets.baseX 3136 gives 3200 - 3136 =
            // 64.
            int baseX = (data[pos++] & 255) * 64 - MapOffsets.baseX;
            int baseY = (data[pos++] & 255) * 64 - MapStreams.baseY;
            chunk: {
               // The bounds are strict: a chunk at offset 0, or one whose far edge equals the
               // width or height, counts as outside. The first and last chunk column and row of
               // the map are never decoded. Example: width 320 accepts baseX 64, 128 and 192 only.
               if(baseX > 0 && baseY > 0 && baseX + 64 < MapDimensions.width && MapExtent.height > baseY + 64) {
                  // Rows are flipped: archive row baseY maps to row height - 1 - baseY, and the
                  // chunk row is that row shifted down by 6. Example: height 640 and baseY 128
                  // give (639 - 128) >> 6 = 7, and every row of this chunk, 448 to 511, also
                  // shifts to 7.
                  MapArchive.chunkY = MapExtent.height - 1 - baseY >> 6;
                  // chunkX and chunkY are shared statics, so once the method returns they hold the
                  // position of the last in-bounds chunk decoded.
                  TileReader.chunkX = baseX >> 6;

                  for(int x = 0; x < 64; ++x) {
                     for(int y = -64; y < 0; ++y) {
                        int shape = data[pos++] & 255;
                        if(shape != 0) {
                           // The value byte is read only for a nonzero shape, so an entry is one
                           // or two bytes long. The row argument, height - baseY - 65 - y, is the
                           // flipped row of archive row baseY + y + 64.
                           TileWriter.setTile(data[pos++], false, 3, baseX + x, MapExtent.height - baseY - 65 + -y);
                           // The chunk object and its buffer are made on the first nonzero shape.
                           // A chunk whose 4096 shapes are all 0 keeps a null slot and is not
                           // prepared.
                           if(null == MapLayers.tileChunks[MapArchive.chunkY][TileReader.chunkX]) {
                              MapLayers.tileChunks[MapArchive.chunkY][TileReader.chunkX] = new TileChunk();
                              MapLayers.tileChunks[MapArchive.chunkY][TileReader.chunkX].data = new byte[4096];
                           }

                           // Shift counts on int use only their low five bits, so this shift is by
                           // 6. The slot is x + (63 - k) * 64 for archive row k = y + 64 within
                           // the chunk. Example: x 2 and y -64 give 2 + 63 * 64 = 4034.
                           MapLayers.tileChunks[MapArchive.chunkY][TileReader.chunkX].data[x + (-(y + 1) << 1695079430)] = (byte)shape;
                        }

                        if(stop) {
                           break;
                        }
                     }

                     if(stop) {
                        break;
                     }
                  }

                  // An in-bounds chunk with no nonzero shape leaves the labelled block here,
                  // skipping both prepare and the skip loop.
                  if(null == MapLayers.tileChunks[MapArchive.chunkY][TileReader.chunkX]) {
                     break chunk;
                  }

                  // prepare runs once per chunk, after all 4096 entries of that chunk are stored.
                  MapLayers.tileChunks[MapArchive.chunkY][TileReader.chunkX].prepare((byte)3);
                  if(!stop) {
                     break chunk;
                  }
               }

               // chunk lies outside the map: skip its 4096 tile entries
               for(int skipped = -4096; skipped < 0; ++skipped) {
                  // A nonzero shape byte has a value byte after it, so pos steps over that byte
                  // too to stay aligned with the next entry.
                  if(data[pos++] != 0) {
                     ++pos;
                  }

                  if(stop) {
                     break;
                  }
               }
            }

            if(stop) {
               break;
            }
         }

         // The result is unused. With loadMap's tag 108 the divisor is (71 - 108) / 37 = -1. Any
         // tag from 35 to 107 makes the divisor 0, and the ArithmeticException is raised after
         // decoding and wrapped below.
         int check = 108 / ((71 - tag) / 37);
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.J(").append(tag).append(',').append(data != null ? "{...}" : "null").append(')').toString());
      }
   }

   /**
    * Replaces every per-chunk grid with fresh ones sized from the map, which drops anything from
    * an earlier map. Each grid is indexed [chunk row][chunk column], with inner arrays null until
    * a decoder fills that chunk. loadMap passes width as tilesY and height as tilesX, so the first
    * dimension comes from MapExtent.height. Example: width 640 and height 384 give 6 by 10 grids.
    * MapTiles.tileLayers must already have at least five slots.
    */
   private final void allocateArrays(byte tag, int tilesY, int tilesX) {
      try {
         tilesX >>= 6;
         tilesY >>= 6;
         MapTiles.tileLayers[3] = new byte[tilesX][tilesY][];
         MapShading.colourChunks = new int[tilesX][tilesY][];
         MapTiles.tileLayers[1] = new byte[tilesX][tilesY][];
         MapTiles.tileLayers[4] = new byte[tilesX][tilesY][];
         MapLayers.tileChunks = new TileChunk[tilesX][tilesY];
         MapTiles.tileLayers[0] = new byte[tilesX][tilesY][];
         MapTiles.tileLayers[2] = new byte[tilesX][tilesY][];
         UnderlayStore.underlayChunks = new TileChunk[tilesX][tilesY];
         // loadMap passes -127, which fails this test, so spriteCount is left as it was. Any tag
         // of -118 or more sets it to 13.
         if(tag >= -118) {
            spriteCount = 13;
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.E(").append(tag).append(',').append(tilesY).append(',').append(tilesX).append(')').toString());
      }
   }

   /**
    * Decodes a sprite pack whose pixel data comes first and whose index sits at the end. The last
    * two bytes give the sprite count. The index block before them holds canvas width, canvas
    * height, a palette-size byte, then four short arrays of x offsets, y offsets, widths and
    * heights. The palette, three bytes per colour, lies just before that block. Results go into
    * shared statics in SpriteArchive, MapAssets, ErrorHandler, MapArchive, MapDimensions,
    * MapLayers, MapSprites and TileReader, and into seeds.
    */
   static final void parseMapHeader(int tag, byte[] data) {
      boolean stop = mapview.stopFlag;
      try {
         InputBuffer buffer = new InputBuffer(data);
         // The sprite count is read first because it fixes where the index block starts.
         buffer.position = data.length - 2;
         SpriteArchive.count = buffer.readShort((byte)0);
         MapAssets.spriteHeights = new int[SpriteArchive.count];
         ErrorHandler.spriteOffsetsX = new int[SpriteArchive.count];
         MapArchive.spriteOffsetsY = new int[SpriteArchive.count];
         MapDimensions.spriteWidths = new int[SpriteArchive.count];
         // All five arrays are replaced together, so each one has exactly count slots.
         TileReader.spritePixels = new byte[SpriteArchive.count][];
         // The index block starts count * 8 + 7 bytes from the end. That is 2 + 2 + 1 bytes of
         // canvas size and palette size, four shorts per sprite, then the 2-byte count. Example: 3
         // sprites put it 31 bytes before the end.
         buffer.position = data.length - 7 - SpriteArchive.count * 8;
         // The result is unused. tag must make (-21 - tag) / 40 nonzero, that is tag at most -61
         // or at least 19. Otherwise ArithmeticException is thrown here, after the count and
         // arrays are set, and wrapped below.
         int check = 94 % ((-21 - tag) / 40);
         MapLayers.spriteCanvasWidth = buffer.readShort((byte)0);
         MapSprites.spriteCanvasHeight = buffer.readShort((byte)0);
         // Palette size is the stored byte plus one, so it ranges from 1 to 256; slot 0 is not
         // stored in the file.
         int paletteSize = 1 + (buffer.readByte(false) & 255);

         // The four per-sprite arrays are stored one after another, each count shorts long, so
         // these loops must stay in this order: x offsets, y offsets, widths, heights.
         for(int index = 0; index < SpriteArchive.count; ++index) {
            ErrorHandler.spriteOffsetsX[index] = buffer.readShort((byte)0);
            if(stop) {
               break;
            }
         }

         for(int index = 0; index < SpriteArchive.count; ++index) {
            MapArchive.spriteOffsetsY[index] = buffer.readShort((byte)0);
            if(stop) {
               break;
            }
         }

         for(int index = 0; index < SpriteArchive.count; ++index) {
            MapDimensions.spriteWidths[index] = buffer.readShort((byte)0);
            if(stop) {
               break;
            }
         }

         for(int index = 0; index < SpriteArchive.count; ++index) {
            MapAssets.spriteHeights[index] = buffer.readShort((byte)0);
            if(stop) {
               break;
            }
         }

         // the palette sits directly before the sprite index block
         buffer.position = -((paletteSize - 1) * 3) + (data.length - 7 - SpriteArchive.count * 8);
         // seeds holds paletteSize slots; slot 0 is never read from the data and stays 0.
         seeds = new int[paletteSize];

         for(int index = 1; index < paletteSize; ++index) {
            seeds[index] = buffer.readRgb(-5567);
            // A stored colour of 0 becomes 1, which keeps 0 for slot 0 alone.
            if(seeds[index] == 0) {
               seeds[index] = 1;
            }

            if(stop) {
               break;
            }
         }

         // Pixel data starts at byte 0, with one record per sprite in index order.
         buffer.position = 0;

         for(int index = 0; index < SpriteArchive.count; ++index) {
            int width = MapDimensions.spriteWidths[index];
            int height = MapAssets.spriteHeights[index];
            int size = height * width;
            // The array is stored before the format byte is read, so a sprite with an unknown
            // format keeps an all-zero array of width * height bytes.
            byte[] pixels = new byte[size];
            TileReader.spritePixels[index] = pixels;
            // Format 0 is row-major and format 1 is column-major. Any other value reads no pixel
            // bytes, so the next sprite's format byte is the byte right after this one.
            int format = buffer.readByte(false);
            pixelsRead: {
               if(format != 0) {
                  if(format != 1) {
                     break pixelsRead;
                  }

                  // column-major pixel order
                  for(int x = 0; x < width; ++x) {
                     for(int y = 0; y < height; ++y) {
                        // The destination index keeps the row-major layout, so both formats
                        // produce the same array order.
                        pixels[width * y + x] = buffer.readRawByte(63);
                        if(stop) {
                           break;
                        }
                     }

                     if(stop) {
                        break;
                     }
                  }

                  if(!stop) {
                     break pixelsRead;
                  }
               }

               // Format 0 copies size bytes straight in. A sprite with width or height 0 reads
               // only its format byte.
               for(int offset = 0; offset < size; ++offset) {
                  pixels[offset] = buffer.readRawByte(63);
                  if(stop) {
                     break;
                  }
               }
            }

            if(stop) {
               break;
            }
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.I(").append(tag).append(',').append(data != null ? "{...}" : "null").append(')').toString());
      }
   }

   /**
    * Decodes the layer-4 stream into UnderlayStore.underlayChunks, with the same record and entry
    * layout, bounds rule and row flip as decodeTiles. The bounds test is written as its negation,
    * so out-of-map chunks are skipped first and in-bounds chunks go straight to decoding. Each
    * in-bounds chunk that received a nonzero shape is prepared once after its 4096 entries.
    */
   private final void decodeUnderlays(int tag, byte[] data) {
      boolean stop = mapview.stopFlag;
      try {
         int pos = 0;

         while(data.length > pos) {
            int baseX = (data[pos++] & 255) * 64 - MapOffsets.baseX;
            int baseY = (data[pos++] & 255) * 64 - MapStreams.baseY;
            chunk: {
               if(baseX <= 0 || baseY <= 0 || baseX + 64 >= MapDimensions.width || baseY + 64 >= MapExtent.height) {
                  // chunk lies outside the map: skip its 4096 tile entries
                  for(int skipped = -4096; skipped < 0; ++skipped) {
                     if(data[pos++] != 0) {
                        ++pos;
                     }

                     if(stop) {
                        break;
                     }
                  }

                  // Leaving the labelled block here skips decoding for this chunk; the outer while
                  // then reads the next header.
                  if(!stop) {
                     break chunk;
                  }
               }

               // Same flipped chunk row and column as in decodeTiles, shared through the same two
               // statics.
               MapArchive.chunkY = MapExtent.height - 1 - baseY >> 6;
               TileReader.chunkX = baseX >> 6;

               for(int x = 0; x < 64; ++x) {
                  for(int y = -64; y < 0; ++y) {
                     int shape = data[pos++] & 255;
                     if(shape != 0) {
                        // height - baseY - 1 - 64 - y is the same flipped row as decodeTiles'
                        // height - baseY - 65 - y.
                        TileWriter.setTile(data[pos++], false, 4, baseX + x, MapExtent.height - baseY - 1 - 64 + -y);
                        if(UnderlayStore.underlayChunks[MapArchive.chunkY][TileReader.chunkX] == null) {
                           UnderlayStore.underlayChunks[MapArchive.chunkY][TileReader.chunkX] = new TileChunk();
                           UnderlayStore.underlayChunks[MapArchive.chunkY][TileReader.chunkX].data = new byte[4096];
                        }

                        // The shift count reduces to 6 in its low five bits, giving slot x + (63 -
                        // (y + 64)) * 64, as in decodeTiles.
                        UnderlayStore.underlayChunks[MapArchive.chunkY][TileReader.chunkX].data[x + (-(1 + y) << 1954831270)] = (byte)shape;
                     }

                     if(stop) {
                        break;
                     }
                  }

                  if(stop) {
                     break;
                  }
               }

               if(null != UnderlayStore.underlayChunks[MapArchive.chunkY][TileReader.chunkX]) {
                  UnderlayStore.underlayChunks[MapArchive.chunkY][TileReader.chunkX].prepare((byte)3);
               }
            }

            if(stop) {
               break;
            }
         }

         // loadMap passes -18282, so spriteCount is unchanged; any other tag sets it to 21.
         if(tag != -18282) {
            spriteCount = 21;
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.P(").append(tag).append(',').append(data != null ? "{...}" : "null").append(')').toString());
      }
   }

   /**
    * Scans the tile grid from column startCol and row startRow, spreading endCol - startCol
    * columns and endRow - startRow rows over the screen span. For each cell it draws the wall
    * lines of its wall type and collects its icon for drawOverlays. Pixel positions are cell
    * offsets from 0; screenLeft and screenTop only set the span sizes. Nothing happens unless
    * scale is above 18.
    */
   final void drawSprites(int screenLeft, int startCol, int screenBottom, int screenTop, int screenRight, int scale, int endCol, int startRow, int endRow) {
      boolean stop = mapview.stopFlag;
      try {
         // Returns before resetting spriteCount, so icons collected earlier are kept. drawOverlays
         // then rescans only if that count is 0.
         if(scale <= 18) {
            return;
         }

         this.spriteCount = 0;
         int cols = endCol - startCol;
         int rows = endRow - startRow;
         // Steps are 16.16 fixed point, since the shift counts reduce to 16. A range of 0 columns
         // or rows divides by zero, and the ArithmeticException is wrapped. Example: 500 pixels
         // over 32 columns gives 1024000, so column edges fall at 0, 15, 31, 46 and cells are 15
         // or 16 wide.
         int stepX = (screenRight - screenLeft << -1977185840) / cols;
         int stepY = (screenBottom - screenTop << -475411504) / rows;

         for(int col = 0; col < cols; ++col) {
            // Shifting back by 16 floors each edge, so adjacent cells share an edge and their
            // widths differ by at most one pixel.
            int left = col * stepX >> 773503984;
            int right = (col + 1) * stepX >> 788700880;
            int cellWidth = right - left;
            // Columns that round to no width are skipped without seeking, and their rows are not
            // visited.
            if(cellWidth > 0) {
               // The tile cursor is set once per drawn column at row startRow. The row loop then
               // reads the current tile and advances one row at a time.
               TileReader.seek(-120, startRow, startCol + col);

               for(int row = 0; row < rows; ++row) {
                  int bottom = (row + 1) * stepY >> 1370600848;
                  int top = row * stepY >> -1739310928;
                  int cellHeight = bottom - top;
                  if(cellHeight > 0) {
                     // Wall type of the cursor's current tile; 0 means no wall and skips the
                     // drawing block.
                     int wall = MapStreams.readWallType(0) & 255;
                     walls: {
                        if(wall != 0) {
                           int wallX;
                           // wallX is the cell's last pixel column; for a 1-pixel-wide cell, right
                           // - 1 equals left anyway.
                           if(cellWidth != 1) {
                              wallX = right - 1;
                              if(stop) {
                                 wallX = left;
                              }
                           } else {
                              wallX = left;
                           }

                           int wallY;
                           // wallY is the cell's last pixel row, or top for a 1-pixel-high cell,
                           // where bottom - 1 is the same row.
                           if(cellHeight == 1) {
                              wallY = top;
                              if(stop) {
                                 wallY = bottom - 1;
                              }
                           } else {
                              wallY = bottom - 1;
                           }

                           int colour = 13421772;
                           // Types 5 to 8, 13 to 16, 21 to 24, 27 and 28 are drawn as the type
                           // four lower, but in 13369344 instead of 13421772. Example: type 6
                           // becomes 2 and draws a top line in 13369344.
                           if(5 <= wall && wall <= 8 || wall >= 13 && wall <= 16 || wall >= 21 && wall <= 24 || 27 == wall || 28 == wall) {
                              wall -= 4;
                              colour = 13369344;
                           }

                           // Types 1 to 3 draw one full edge: type 1 the left column, type 2 the
                           // top row, type 3 the right column at wallX.
                           if(1 == wall) {
                              PixelCanvas.drawVerticalLine(left, top, cellHeight, colour);
                              if(!stop) {
                                 break walls;
                              }
                           }

                           if(2 == wall) {
                              PixelCanvas.drawHorizontalLine(left, top, cellWidth, colour);
                              if(!stop) {
                                 break walls;
                              }
                           }

                           if(3 == wall) {
                              PixelCanvas.drawVerticalLine(wallX, top, cellHeight, colour);
                              if(!stop) {
                                 break walls;
                              }
                           }

                           // Type 4 draws the bottom row at wallY in the else branch. In the chain
                           // below, each test for a type other than n skips a block, so type n
                           // lands on the drawing code that follows that block.
                           if(wall != 4) {
                              // Type 9 draws a left edge in 16777215 and a top edge in the wall
                              // colour.
                              if(wall == 9) {
                                 PixelCanvas.drawVerticalLine(left, top, cellHeight, 16777215);
                                 PixelCanvas.drawHorizontalLine(left, top, cellWidth, colour);
                                 if(!stop) {
                                    break walls;
                                 }
                              }

                              if(wall != 10) {
                                 if(wall != 11) {
                                    if(wall != 12) {
                                       // Type 17 marks only the top-left pixel.
                                       if(wall == 17) {
                                          PixelCanvas.drawHorizontalLine(left, top, 1, colour);
                                          if(!stop) {
                                             break walls;
                                          }
                                       }

                                       if(wall != 18) {
                                          if(wall != 19) {
                                             // Type 20 marks only the bottom-left pixel.
                                             if(wall == 20) {
                                                PixelCanvas.drawHorizontalLine(left, wallY, 1, colour);
                                                if(!stop) {
                                                   break walls;
                                                }
                                             }

                                             if(25 != wall) {
                                                if(26 != wall) {
                                                   break walls;
                                                }

                                                // Type 26 draws a diagonal from the top-left corner,
                                                // one pixel right per row, cellHeight pixels long
                                                // whatever the width.
                                                for(int step = 0; step < cellHeight; ++step) {
                                                   PixelCanvas.drawHorizontalLine(left + step, step + top, 1, colour);
                                                   if(stop) {
                                                      break;
                                                   }
                                                }

                                                if(!stop) {
                                                   break walls;
                                                }
                                             }

                                             // Type 25 draws a diagonal from the bottom-left
                                             // corner, moving one pixel right and one up per step.
                                             for(int step = 0; step < cellHeight; ++step) {
                                                PixelCanvas.drawHorizontalLine(left + step, -step + wallY, 1, colour);
                                                if(stop) {
                                                   break;
                                                }
                                             }

                                             if(!stop) {
                                                break walls;
                                             }
                                          }

                                          // Type 19 marks only the bottom-right pixel.
                                          PixelCanvas.drawHorizontalLine(wallX, wallY, 1, colour);
                                          if(!stop) {
                                             break walls;
                                          }
                                       }

                                       // Type 18 marks only the top-right pixel.
                                       PixelCanvas.drawHorizontalLine(wallX, top, 1, colour);
                                       if(!stop) {
                                          break walls;
                                       }
                                    }

                                    // Type 12 draws a left edge in 16777215 and a bottom edge in
                                    // the wall colour.
                                    PixelCanvas.drawVerticalLine(left, top, cellHeight, 16777215);
                                    PixelCanvas.drawHorizontalLine(left, wallY, cellWidth, colour);
                                    if(!stop) {
                                       break walls;
                                    }
                                 }

                                 // Type 11 draws a right edge in 16777215 and a bottom edge in the
                                 // wall colour.
                                 PixelCanvas.drawVerticalLine(wallX, top, cellHeight, 16777215);
                                 PixelCanvas.drawHorizontalLine(left, wallY, cellWidth, colour);
                                 if(!stop) {
                                    break walls;
                                 }
                              }

                              // Type 10 draws a right edge in 16777215 and a top edge in the wall
                              // colour.
                              PixelCanvas.drawVerticalLine(wallX, top, cellHeight, 16777215);
                              PixelCanvas.drawHorizontalLine(left, top, cellWidth, colour);
                              if(stop) {
                                 PixelCanvas.drawHorizontalLine(left, wallY, cellWidth, colour);
                              }
                           } else {
                              PixelCanvas.drawHorizontalLine(left, wallY, cellWidth, colour);
                           }
                        }
                     }

                     // The icon is read after the walls, from the same tile, and only for cells
                     // with height; 0 means none.
                     int icon = TileWriter.readIconId(0) & 255;
                     if(icon != 0 && 1500 > this.spriteCount) {
                        // Stored ids are 0-based, because a read value of 0 means there is no
                        // icon. Icons past the 1500 slots are not drawn.
                        this.spriteIds[this.spriteCount] = icon - 1;
                        // Centre of the cell; for example left 31 and width 16 give 39.
                        this.spriteXs[this.spriteCount] = cellWidth / 2 + left;
                        this.spriteYs[this.spriteCount] = cellHeight / 2 + top;
                        ++this.spriteCount;
                     }
                  }

                  // advance runs for every row of a drawn column, including rows of no height, so
                  // the cursor moves one tile per row index.
                  TileScanner.advance(5615);
                  if(stop) {
                     break;
                  }
               }
            }

            if(stop) {
               break;
            }
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.A(").append(screenLeft).append(',').append(startCol).append(',').append(screenBottom)
            .append(',').append(screenTop).append(',').append(screenRight).append(',').append(scale).append(',').append(endCol)
            .append(',').append(startRow).append(',').append(endRow).append(')').toString());
      }
   }

   /**
    * Decodes the location stream. Chunk headers and the bounds rule are as in decodeTiles, and
    * each of a chunk's 4096 tiles carries a list of code bytes ended by 0. Codes 1 to 28 set layer
    * 0 to the code, 29 to 159 set layer 1 to code - 28, and 160 to 255 set layer 2 to code - 159.
    * Codes 160 and up also add a location entry of column, flipped row and code - 160, appended at
    * InputBuffer.locationCount, which loadMap sets to 0 before the call.
    */
   private final void decodeLocations(int tag, byte[] data) {
      boolean stop = mapview.stopFlag;
      try {
         int pos = 0;
         // loadMap passes -14437, which skips this call. Any other tag draws faces with fixed
         // arguments before decoding.
         if(tag != -14437) {
            drawFaces(-47, true, 45, -69, -108, 125, 9, -116, 77);
         }

         do {
            // The normal exit: the method returns once pos reaches the end of data, and this is
            // checked only between chunks.
            if(pos >= data.length) {
               return;
            }

            int baseX = (data[pos++] & 255) * 64 - MapOffsets.baseX;
            int baseY = (data[pos++] & 255) * 64 - MapStreams.baseY;
            if(baseX <= 0 || baseY <= 0 || MapDimensions.width <= baseX + 64 || 64 + baseY >= MapExtent.height) {
               // chunk lies outside the map: skip each tile's zero-terminated list
               for(int x = 0; x < 64; ++x) {
                  for(int y = -64; y < 0; ++y) {
                     // An empty list is a single 0 byte, so a skipped chunk spans at least 4096
                     // bytes.
                     while(data[pos++] != 0) {
                     }

                     if(stop) {
                        break;
                     }
                  }

                  if(stop) {
                     break;
                  }
               }

               if(!stop) {
                  // In a do-while, continue jumps to the while(!stop) test, which with stopFlag
                  // clear starts the next chunk.
                  continue;
               }
            }

            for(int x = 0; 64 > x; ++x) {
               // tileY starts at the flipped row of archive row baseY and drops by one per tile.
               // Each setTile row expression below reduces to the same value, height - baseY - 65
               // - y.
               int tileY = MapExtent.height - baseY - 1;

               for(int y = -64; y < 0; ++y) {
                  while(true) {
                     int value = data[pos++] & 255;
                     // A 0 code ends the current tile's list.
                     if(value == 0 && !stop) {
                        break;
                     }

                     // Codes 1 to 28 go to layer 0 unchanged; continue reads the next code of the
                     // same tile.
                     if(value < 29) {
                        TileWriter.setTile((byte)value, false, 0, baseX + x, -1 + (-y - 64 + (MapExtent.height - baseY)));
                        if(!stop) {
                           continue;
                        }
                     }

                     // Codes 29 to 159 become 1 to 131 on layer 1.
                     if(160 > value) {
                        TileWriter.setTile((byte)(value - 28), false, 1, baseX + x, MapExtent.height - (baseY + 64) - (1 + y));
                        if(!stop) {
                           continue;
                        }
                     }

                     // Codes 160 to 255 become 1 to 96 on layer 2 and are also recorded as
                     // location entries below.
                     TileWriter.setTile((byte)(value - 159), false, 2, baseX + x, -y - (1 - (MapExtent.height - baseY - 64)));
                     // The location list stops growing at the 1500 slots of tileXs, tileYs and
                     // tileValues; the tile's list is still read up to its 0.
                     if(1500 <= InputBuffer.locationCount && !stop) {
                        continue;
                     }

                     this.tileXs[InputBuffer.locationCount] = baseX + x;
                     this.tileYs[InputBuffer.locationCount] = tileY;
                     this.tileValues[InputBuffer.locationCount] = value - 160;
                     ++InputBuffer.locationCount;
                     if(stop) {
                        break;
                     }
                  }

                  --tileY;
                  if(stop) {
                     break;
                  }
               }

               if(stop) {
                  break;
               }
            }
         } while(!stop);
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.L(").append(tag).append(',').append(data != null ? "{...}" : "null").append(')').toString());
      }
   }

   /**
    * Loads one map from the archive group MapArchive.mapGroup in a fixed order. First come the
    * header extents and grid allocation, then the colour tables and the byte grid, then the tile,
    * underlay and location streams, and finally shading. The order matters because each decoder
    * turns chunk headers into offsets using the origins and sizes set here, and writes into grids
    * allocateArrays has just made. computeShading then reads the colour table and the grid filled
    * before it.
    */
   final void loadMap(byte tag, Archive archive) {
      boolean stop = mapview.stopFlag;
      try {
         // The result is unused. A tag from -74 to 8 makes the divisor 0, and the
         // ArithmeticException is wrapped before any file is read.
         int check = -44 % ((tag + 33) / 42);
         InputBuffer header = new InputBuffer(archive.getFile(MapStreams.headerFile, MapArchive.mapGroup, (byte)-128));
         // Six shorts in 64-tile units: the lowest chunk column and row, the highest column and
         // row, then the start chunk. The int after them is read and dropped.
         int minX = header.readShort((byte)0);
         int minY = header.readShort((byte)0);
         int maxX = header.readShort((byte)0);
         int maxY = header.readShort((byte)0);
         int startX = header.readShort((byte)0);
         int startY = header.readShort((byte)0);
         header.readInt((byte)-43);
         // Worked example: minX 48, maxX 52, minY 50, maxY 54, startX 50 and startY 52 give baseY
         // 3200 and height 64 + 4 * 64 = 320. They also give startY 320 + 3200 - 3328 = 192, baseX
         // 3072, startX 3200 - 3072 = 128 and width 64 * 5 = 320.
         MapStreams.baseY = minY * 64;
         MapExtent.height = 64 + (maxY - minY) * 64;
         // The start row is flipped like tile rows: 192 in the example is the height, 320, minus
         // the start's offset of 128 from baseY.
         UnderlayStore.startY = MapExtent.height + MapStreams.baseY - 64 * startY;
         MapOffsets.baseX = minX * 64;
         TileScanner.startX = startX * 64 - MapOffsets.baseX;
         MapDimensions.width = 64 * (1 - minX + maxX);
         // Width goes in as tilesY and height as tilesX, so the grids come out as [chunk
         // row][chunk column].
         allocateArrays((byte)-127, MapDimensions.width, MapExtent.height);
         InputBuffer colours = new InputBuffer(archive.getFile(mapview.coloursFile, MapArchive.mapGroup, (byte)-128));
         int underlayCount = colours.readShort((byte)0);
         // Slot 0 stays 0 and the read colours fill slots from 1. A grid byte of 0 therefore looks
         // up colour 0, and a byte above underlayCount is out of range.
         MapLabel.underlayColours = new int[1 + underlayCount];

         for(int index = 0; index < underlayCount; ++index) {
            MapLabel.underlayColours[1 + index] = colours.readPackedColour(65280);
            if(stop) {
               break;
            }
         }

         int overlayCount = colours.readShort((byte)0);
         // Same layout as the underlay table, with slot 0 left at 0.
         InputBuffer.overlayColours = new int[overlayCount + 1];

         for(int index = 0; overlayCount > index; ++index) {
            InputBuffer.overlayColours[index + 1] = colours.readPackedColour(65280);
            if(stop) {
               break;
            }
         }

         byte[] heightData = archive.getFile(MapStreams.heightFile, MapArchive.mapGroup, (byte)-128);
         // This grid is indexed [column][row], unlike the chunk grids; copyTileData and
         // computeShading both use that order.
         byte[][] heights = new byte[MapDimensions.width][MapExtent.height];
         // Size 64 keeps copyTileData from making its hslToRgb call.
         copyTileData(heightData, 64, heights);
         // The decoders run after allocateArrays so their chunk grids exist, and each reads its
         // own file from start to end.
         decodeTiles(108, archive.getFile(MapArchive.tileFile, MapArchive.mapGroup, (byte)-128));
         decodeUnderlays(-18282, archive.getFile(MapSprites.underlayFile, MapArchive.mapGroup, (byte)-128));
         byte[] locationData = archive.getFile(TileWriter.locationFile, MapArchive.mapGroup, (byte)-128);
         // decodeLocations appends at this index, so it is reset first; otherwise new entries
         // would follow those of an earlier load.
         InputBuffer.locationCount = 0;
         decodeLocations(-14437, locationData);
         // Runs last because it needs the colour table and the filled grid. Tag 11441 stops it
         // from calling loadMap itself.
         computeShading(11441, heights);
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.K(").append(tag).append(',').append(archive != null ? "{...}" : "null").append(')').toString());
      }
   }

   static int xor(int left, int right) {
      return left ^ right;
   }

   /**
    * Fills each drawn cell of the grid on PixelCanvas from its underlay and overlay colours, with
    * positions offset by screenLeft and screenTop. It uses the same 16.16 stepping and
    * seek-and-advance cursor as drawSprites. A cell with neither colour gets TileColours.read.
    * Otherwise the underlay is filled, or split with drawSpan when shaped, and a positive overlay
    * is painted over it the same way. Arguments come in the order startCol, keepSeeds, startRow,
    * endRow, screenRight, screenBottom, screenTop, screenLeft, endCol.
    */
   final void drawFaces(int startCol, boolean keepSeeds, int startRow, int endRow, int screenRight, int screenBottom, int screenTop, int screenLeft, int endCol) {
      boolean stop = mapview.stopFlag;
      try {
         int cols = endCol - startCol;
         int rows = endRow - startRow;
         // The shift counts reduce to 16 here too, and 0 rows or columns throw at these divisions.
         int stepY = (screenBottom - screenTop << -1278865392) / rows;
         if(!keepSeeds) {
            seeds = (int[])null;
         }

         int stepX = (screenRight - screenLeft << 830199344) / cols;

         for(int col = 0; col < cols; ++col) {
            int left = col * stepX >> 2037195856;
            int right = stepX * (1 + col) >> -357121936;
            int cellWidth = right - left;
            if(0 < cellWidth) {
               int x1 = right + screenLeft;
               TileReader.seek(-127, startRow, startCol + col);
               int x0 = left + screenLeft;

               for(int row = 0; row < rows; ++row) {
                  int top = stepY * row >> 2050299280;
                  int bottom = (1 + row) * stepY >> 1231591856;
                  int cellHeight = bottom - top;
                  if(cellHeight > 0) {
                     int y0 = top + screenTop;
                     int y1 = bottom + screenTop;
                     // Both colours come from the cursor's current tile.
                     int underlay = MapAssets.readUnderlayColour((byte)-5);
                     int overlay = MapArchive.readOverlayColour(58);
                     if(0 != underlay || overlay != 0) {
                        byte underlayShape = UnderlayShapes.readShape(26068);
                        // The high six bits of the shape byte pick the drawSpan shape (the shift
                        // reduces to 2), and the low two bits pick the rotation. Example: byte 37
                        // gives shape 36 >> 2 = 9 and rotation 1, which drawSpan turns into shape
                        // 1 with rotation 2.
                        int shape = 252 & underlayShape;
                        // Shaped drawing needs a cell of at least 2 by 2 pixels; smaller or
                        // unshaped cells are filled flat with the underlay.
                        if(shape != 0 && cellWidth > 1 && cellHeight > 1) {
                           // colorA is the underlay and colorB a colour from TileColours.read, and
                           // flag true paints both sides. pos is the cell's top-left index in
                           // PixelCanvas.pixels.
                           drawSpan(shape >> 1524161890, underlayShape & 3, PixelCanvas.width * y0 + x0, cellWidth, TileColours.read(-128), true, PixelCanvas.pixels, underlay, cellHeight, -113);
                           if(stop) {
                              PixelCanvas.fillRect(x0, y0, cellWidth, cellHeight, underlay);
                           }
                        } else {
                           PixelCanvas.fillRect(x0, y0, cellWidth, cellHeight, underlay);
                        }

                        // Only positive overlays are painted here, although any nonzero overlay
                        // made the cell count as coloured above.
                        if(0 < overlay) {
                           byte overlayShape = TileReader.readOverlayShape((byte)126);
                           int overlayBits = overlayShape & 252;
                           // An unshaped overlay or a cell under 2 by 2 is filled flat. drawSpan
                           // is still called after this, and with shape 0 it paints nothing.
                           if(overlayBits == 0 || 1 >= cellWidth || 1 >= cellHeight) {
                              PixelCanvas.fillRect(x0, y0, cellWidth, cellHeight, overlay);
                           }

                           // flag is true only when there is no underlay, so the overlay's other
                           // side is then painted with TileColours.read. Otherwise that side keeps
                           // the underlay drawn above.
                           drawSpan(overlayBits >> -304252094, 3 & overlayShape, PixelCanvas.width * y0 + x0, cellWidth, TileColours.read(-124), 0 == underlay, PixelCanvas.pixels, overlay, cellHeight, -113);
                        }

                        if(stop) {
                           PixelCanvas.fillRect(x0, y0, x1 - x0, y1 - y0, TileColours.read(-94));
                        }
                     } else {
                        // x1 - x0 equals cellWidth and y1 - y0 equals cellHeight, so this fills
                        // exactly the cell.
                        PixelCanvas.fillRect(x0, y0, x1 - x0, y1 - y0, TileColours.read(-94));
                     }
                  }

                  TileScanner.advance(5615);
                  if(stop) {
                     break;
                  }
               }
            }

            if(stop) {
               break;
            }
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.Q(").append(startCol).append(',').append(keepSeeds).append(',').append(startRow)
            .append(',').append(endRow).append(',').append(screenRight).append(',').append(screenBottom).append(',').append(screenTop)
            .append(',').append(screenLeft).append(',').append(endCol).append(')').toString());
      }
   }

   /**
    * Draws the collected map icons. While flashTimer is positive it also redraws and circles each
    * icon whose id equals highlightedIcon. If spriteCount is 0 on entry, it first scans the grid
    * itself to collect icons; otherwise it draws what drawSprites collected. spriteCount is
    * cleared at the end, so each collection is drawn by one call.
    */
   final void drawOverlays(int endCol, int startCol, int flashTimer, byte tag, int highlightedIcon, int screenBottom, int screenTop, int screenRight, int endRow, int screenLeft, int startRow) {
      boolean stop = mapview.stopFlag;
      try {
         // The scan uses the same stepping, cursor and centring as drawSprites but draws no walls.
         if(0 == this.spriteCount) {
            int cols = endCol - startCol;
            int rows = endRow - startRow;
            int stepX = (screenRight - screenLeft << -688274960) / cols;
            int stepY = (screenBottom - screenTop << 2113319664) / rows;

            for(int col = 0; col < cols; ++col) {
               int right = stepX * (col + 1) >> 1316189424;
               int left = stepX * col >> 604591248;
               int cellWidth = right - left;
               if(cellWidth > 0) {
                  TileReader.seek(-76, startRow, col + startCol);

                  for(int row = 0; row < rows; ++row) {
                     int top = stepY * row >> -619023728;
                     int cellHeight = (stepY * (1 + row) >> 2104288880) - top;
                     if(cellHeight > 0) {
                        int icon = 255 & TileWriter.readIconId(0);
                        if(icon != 0 && 1500 > this.spriteCount) {
                           this.spriteIds[this.spriteCount] = -1 + icon;
                           this.spriteXs[this.spriteCount] = left + cellWidth / 2;
                           this.spriteYs[this.spriteCount] = cellHeight / 2 + top;
                           ++this.spriteCount;
                        }
                     }

                     TileScanner.advance(5615);
                     if(stop) {
                        break;
                     }
                  }
               }

               if(stop) {
                  break;
               }
            }
         }

         // Ids with no loaded image are skipped; each image is drawn 7 pixels left of and above
         // the cell centre.
         for(int index = 0; index < this.spriteCount; ++index) {
            if(null != MapAssets.mapIcons[this.spriteIds[index]]) {
               MapAssets.mapIcons[this.spriteIds[index]].draw(this.spriteXs[index] - 7, -7 + this.spriteYs[index]);
            }

            if(stop) {
               break;
            }
         }

         // Tags up to 83 draw faces with fixed arguments between the icon pass and the highlight
         // pass.
         if(tag <= 83) {
            drawFaces(-23, true, -87, 105, 46, -98, -88, 86, 72);
         }

         // Matching icons are drawn again on top of the first pass before their circles.
         if(flashTimer > 0) {
            for(int index = 0; index < this.spriteCount; ++index) {
               if(highlightedIcon == this.spriteIds[index]) {
                  if(null != MapAssets.mapIcons[this.spriteIds[index]]) {
                     MapAssets.mapIcons[this.spriteIds[index]].draw(-7 + this.spriteXs[index], -7 + this.spriteYs[index]);
                  }

                  // Circles show while flashTimer % 10 is under 5, which is five values in every
                  // ten. For example, 23 gives 3 and draws them; 27 gives 7 and does not.
                  if(5 > flashTimer % 10) {
                     PixelCanvas.fillCircle(this.spriteXs[index], this.spriteYs[index], 15, 16776960, 128);
                     PixelCanvas.fillCircle(this.spriteXs[index], this.spriteYs[index], 7, 16777215, 256);
                  }
               }

               if(stop) {
                  break;
               }
            }
         }

         // Cleared so the next call rescans, unless drawSprites or drawMinimapTiles runs first.
         this.spriteCount = 0;
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.D(").append(endCol).append(',').append(startCol).append(',').append(flashTimer)
            .append(',').append(tag).append(',').append(highlightedIcon).append(',').append(screenBottom).append(',').append(screenTop)
            .append(',').append(screenRight).append(',').append(endRow).append(',').append(screenLeft).append(',').append(startRow)
            .append(')').toString());
      }
   }

   /**
    * Paints one w by h block of pixels, starting at index pos and stepping PixelCanvas.width per
    * row, split by a boundary chosen by shape and rotation. Pixels on one side get colorA. The
    * other side gets colorB only when flag is true, and otherwise keeps its existing value. Shapes
    * 1 to 11 paint something for rotations 0 to 3; other shapes paint nothing.
    */
   private final void drawSpan(int shape, int rotation, int pos, int w, int colorB, boolean flag, int[] pixels, int colorA, int h, int tag) {
      boolean stop = mapview.stopFlag;
      try {
         // Shapes 9 and 10 reuse shape 1 with rotation + 1 and rotation + 3 (mod 4), and shape 11
         // reuses shape 8 with rotation + 3. Example: shape 10 with rotation 2 becomes shape 1
         // with rotation 1.
         if(9 == shape) {
            shape = 1;
            rotation = 3 & 1 + rotation;
         }

         if(10 == shape) {
            rotation = 3 & rotation + 3;
            shape = 1;
         }

         // After each row of w pixels, skip moves pos to the same column on the next canvas row.
         // Example: canvas width 512 and w 16 give 496.
         int skip = -w + PixelCanvas.width;
         if(11 == shape) {
            shape = 8;
            rotation = 3 & 3 + rotation;
         }

         if(1 == shape) {
            if(rotation == 0) {
               // Shape 1, rotation 0: colorA on and below the diagonal (col <= row), colorB above
               // it. Example with w = h = 4: row 1 paints columns 0 and 1 colorA and columns 2 and
               // 3 colorB.
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(row < col) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 1) {
               // pos still moves forward one canvas row at a time. Counting row down from h - 1
               // only mirrors the test, so this is rotation 0 flipped top to bottom.
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     if(row >= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 2) {
               // Rotation 2 puts colorA on and above the diagonal (col >= row) and colorB below
               // it.
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(col >= row) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 3) {
               // Rotation 3 is rotation 2 mirrored top to bottom.
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     if(row <= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            }

            // Shape 1 ends here for any rotation, so it never reaches the later shape tests.
            return;
         }

         if(2 == shape) {
            if(rotation == 0) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     // In shapes 2 to 5 every shift count reduces to 1, so row >> n halves row and
                     // row << n doubles it. The boundary therefore moves one column per two rows,
                     // or two columns per row. Example h = 8: the first painted row is row 7,
                     // where columns 0 to 3 are colorA.
                     if(col <= row >> -580608223) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 1) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     // Rotation 1 uses the doubled row, so colorA starts at column 2 * row.
                     // Example: row 2 paints columns 4 and up colorA.
                     if(row << -1036761983 <= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 2) {
               for(int row = 0; row < h; ++row) {
                  // Counting col down mirrors the test left to right while pos still moves right.
                  for(int col = w - 1; col >= 0; --col) {
                     if(col > row >> -1245321407) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 3) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(row << -1035557823 <= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            }

            return;
         }

         // Shape 3 uses the same halved and doubled boundaries as shape 2, but with its own
         // traversal directions and colorA side for each rotation.
         if(3 == shape) {
            if(rotation == 0) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(col > row >> -1046690559) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 1) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     if(col < row << 1669802689) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 2) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(col <= row >> 1620124289) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 3) {
               for(int row = 0; row < h; ++row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(col < row << -1935699647) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            }

            return;
         }

         // Shape 4 again uses slope one half or two, with its own traversal and colorA side per
         // rotation.
         if(4 == shape) {
            if(rotation == 0) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     if(col < row >> 1942801761) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 1) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(row << -57917311 >= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 2) {
               for(int row = 0; row < h; ++row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(row >> -66515935 <= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 3) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(col > row << 1479398977) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            }

            return;
         }

         // Shape 5 follows the same pattern as shapes 2 to 4 with yet another pairing of traversal
         // and side.
         if(5 == shape) {
            if(rotation == 0) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(col < row >> 419976705) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 1) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     if(row << 1464415169 >= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 2) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(col < row >> 593969409) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            } else if(rotation == 3) {
               for(int row = 0; row < h; ++row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(row << 81990945 < col) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }
            }

            return;
         }

         // Shape 6 splits the block in half. Rotation 0 keeps colorA on columns up to w / 2; for
         // example, w = 5 gives columns 0 to 2 colorA and columns 3 and 4 colorB.
         if(6 == shape) {
            if(rotation == 0) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(col > w / 2) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            // Rotation 1 splits by rows: rows up to h / 2 are colorA and later rows colorB.
            if(rotation == 1) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(h / 2 < row) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            // Rotation 2: columns from w / 2 on are colorA, and earlier ones colorB.
            if(rotation == 2) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(col < w / 2) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            // Rotation 3: rows from h / 2 on are colorA, and earlier ones colorB.
            if(rotation == 3) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(h / 2 <= row) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }
         }

         // Shape 7 uses a 45 degree boundary moved down by h / 2, with colorA where col <= row - h
         // / 2. Example h = 8: row 6 paints columns 0 to 2 colorA, and rows 0 to 3 get none.
         if(7 == shape) {
            if(rotation == 0) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(row - h / 2 < col) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            if(rotation == 1) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     if(row + -(h / 2) >= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            if(rotation == 2) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(row + -(h / 2) < col) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            if(rotation == 3) {
               for(int row = 0; row < h; ++row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(col <= row - h / 2) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }
         }

         // Shape 8 paints colorA where col >= row - h / 2, the other side of shape 7's line,
         // including the line itself.
         if(8 == shape) {
            if(rotation == 0) {
               for(int row = 0; row < h; ++row) {
                  for(int col = 0; col < w; ++col) {
                     if(col >= -(h / 2) + row) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            if(rotation == 1) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = 0; col < w; ++col) {
                     if(col < -(h / 2) + row) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            if(rotation == 2) {
               for(int row = h - 1; row >= 0; --row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(-(h / 2) + row <= col) {
                        pixels[pos] = colorA;
                        if(stop) {
                           if(flag) {
                              pixels[pos] = colorB;
                           }
                        }
                     } else if(flag) {
                        pixels[pos] = colorB;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }

            if(rotation == 3) {
               for(int row = 0; row < h; ++row) {
                  for(int col = w - 1; col >= 0; --col) {
                     if(-(h / 2) + row > col) {
                        if(flag) {
                           pixels[pos] = colorB;
                           if(stop) {
                              pixels[pos] = colorA;
                           }
                        }
                     } else {
                        pixels[pos] = colorA;
                     }

                     ++pos;
                     if(stop) {
                        break;
                     }
                  }

                  pos += skip;
                  if(stop) {
                     return;
                  }
               }

               return;
            }
         }

         // Reached only for shapes outside 1 to 8 after the rewrites, or for shapes 6 to 8 with a
         // rotation outside 0 to 3. drawFaces passes -113, so the test fails and nothing changes.
         if(tag > -112) {
            this.spriteXs = (int[])null;
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.G(").append(shape).append(',').append(rotation).append(',').append(pos)
            .append(',').append(w).append(',').append(colorB).append(',').append(flag).append(',')
            .append(pixels != null ? "{...}" : "null").append(',').append(colorA).append(',').append(h).append(',')
            .append(tag).append(')').toString());
      }
   }

   /**
    * Fills grid, indexed [column][row], with one byte per tile from a stream of chunk records.
    * Each record has two header bytes as in decodeTiles, then 4096 bytes, 64 per column, with rows
    * flipped. Bounds use the same strict rule. An out-of-map record is passed over by adding 4096
    * to pos, which works because every entry here is exactly one byte. Tiles in chunks that are
    * skipped or not present keep the values grid already had.
    */
   private final void copyTileData(byte[] data, int size, byte[][] grid) {
      boolean stop = mapview.stopFlag;
      try {
         int pos = 0;

         while(data.length > pos) {
            int localX = (data[pos++] & 255) * 64 - MapOffsets.baseX;
            int localY = (data[pos++] & 255) * 64 - MapStreams.baseY;
            chunk: {
               if(0 >= localX || localY <= 0 || 64 + localX >= MapDimensions.width || MapExtent.height <= 64 + localY) {
                  pos += 4096;
                  if(!stop) {
                     break chunk;
                  }
               }

               for(int x = 0; x < 64; ++x) {
                  byte[] column = grid[localX + x];
                  // Each column starts at the flipped row of archive row localY and moves up the
                  // grid. Example: height 320 and localY 64 fill rows 255 down to 192.
                  int y = MapExtent.height - 1 - localY;

                  for(int count = -64; count < 0; ++count) {
                     column[y--] = data[pos++];
                     if(stop) {
                        break;
                     }
                  }

                  if(stop) {
                     break;
                  }
               }
            }

            if(stop) {
               break;
            }
         }

         // loadMap passes 64, so this call is skipped. Other sizes make one hslToRgb call with
         // fixed arguments and discard its result.
         if(size != 64) {
            hslToRgb(0.7455680953797985D, -96, -0.20692329595346623D, -1.1913536755605199D);
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.H(").append(data != null ? "{...}" : "null").append(',').append(size)
            .append(',').append(grid != null ? "{...}" : "null").append(')').toString());
      }
   }

   /**
    * Builds MapShading.colourChunks from the byte grid. Each tile byte indexes
    * MapLabel.underlayColours, and a non-positive colour becomes 64 where TileScanner.overlayAt is
    * positive. Running sums over columns and then rows accumulate three packed fields of those
    * values. The fields, each divided by 8533, go to hslToRgb as lightness, hue and saturation.
    * Chunk arrays are made lazily, so chunks where the first field never sums above 0 stay null.
    */
   private final void computeShading(int tag, byte[][] heights) {
      boolean stop = mapview.stopFlag;
      try {
         int sizeX = MapDimensions.width;
         int sizeY = MapExtent.height;
         // loadMap passes 11441; any other tag first reruns loadMap with a null archive.
         if(tag != 11441) {
            loadMap((byte)-57, (Archive)null);
         }

         int[] sums = new int[sizeY];

         for(int y = 0; y < sizeY; ++y) {
            sums[y] = 0;
            if(stop) {
               break;
            }
         }

         // Each step over x adds column x + 5 and subtracts column x - 5 into sums[y]. x runs from
         // 5 to sizeX - 6, so both indexes stay inside the grid.
         for(int x = 5; x < sizeX - 5; ++x) {
            byte[] rowNext = heights[x - -5];
            byte[] rowPrev = heights[-5 + x];

            for(int y = 0; y < sizeY; ++y) {
               // Grid bytes index the underlay colour table directly; a byte beyond its length
               // throws, and the exception is wrapped.
               int prevShade = MapLabel.underlayColours[0xff & rowPrev[y]];
               int nextShade = MapLabel.underlayColours[rowNext[y] & 255];
               if(0 >= nextShade && TileScanner.overlayAt(x - -5, false, y) > 0) {
                  nextShade = 64;
               }

               if(prevShade <= 0 && TileScanner.overlayAt(-5 + x, false, y) > 0) {
                  prevShade = 64;
               }

               sums[y] += -prevShade + nextShade;
               if(stop) {
                  break;
               }
            }

            // Colours are produced only for columns with 10 < x < sizeX - 10 and rows 5 to sizeY -
            // 6.
            if(10 < x && x < sizeX - 10) {
               int sumB = 0;
               int sumA = 0;
               int sumC = 0;

               // The same add-and-subtract runs down the rows, over sums[cy + 5] and sums[cy - 5].
               for(int cy = 5; cy < sizeY - 5; ++cy) {
                  int cur = sums[cy - -5];
                  int prev = sums[cy - 5];
                  // The three packed fields are tracked separately. Bits 0 to 9 go into sumA, the
                  // field read with a shift of 10 into sumB, and bits 20 and up into sumC; the
                  // shift counts reduce to 20 and 10.
                  sumA += (cur & 1023) - (prev & 1023);
                  sumC += -(prev >> 1483046036) + (cur >> 1541121364);
                  sumB += ((cur & 0xffe4a) >> -453626806) - (prev >> -749687286 & 1023);
                  colour: {
                     if(0 < sumA) {
                        // The shift counts reduce to 6, so bx and by are the 64-tile chunk column
                        // and row.
                        int bx = x >> 592498630;
                        int by = cy >> 1433489190;
                        if(null == MapShading.colourChunks[by][bx]) {
                           MapShading.colourChunks[by][bx] = new int[4096];
                        }

                        // A tile whose own byte is 0 gets colour 0 instead of a computed one.
                        if((0xff & heights[x][cy]) <= 0) {
                           MapShading.colourChunks[by][bx][TileWriter.mask(63, x) + (TileWriter.mask(63, cy) << 1172562566)] = 0;
                           if(!stop) {
                              break colour;
                           }
                        }

                        // sumA, sumC and sumB, each divided by 8533, become lightness, hue and
                        // saturation. Mode -111 leaves shade alone.
                        MapShading.colourChunks[by][bx][(TileWriter.mask(63, cy) << -1027753210) + TileWriter.mask(x, 63)] = hslToRgb(sumA / 8533.0D, -111, sumC / 8533.0D, sumB / 8533.0D);
                     }
                  }

                  if(stop) {
                     break;
                  }
               }
            }

            if(stop) {
               return;
            }
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.N(").append(tag).append(',').append(heights != null ? "{...}" : "null").append(')').toString());
      }
   }

   /**
    * Sorts the whole labels array, from index 0 to labels.length, through MapAssets.sort. A tag
    * from -94 to -4 makes the divisor 0 and throws ArithmeticException before sorting. A null
    * array throws when its length is read. Both exceptions are wrapped.
    */
   static final void fillSprites(byte tag, MapLabel[] labels) {
      try {
         int check = -68 / ((tag + 49) / 46);
         MapAssets.sort(labels, -21657, 0, labels.length);
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.B(").append(tag).append(',').append(labels != null ? "{...}" : "null").append(')').toString());
      }
   }

   /**
    * Converts lightness, hue and saturation to a packed colour by the standard HSL method. It
    * computes two bounds, high and low, and each channel interpolates between them at hue offsets
    * of +1/3, 0 and -1/3. The hue tests assume values from 0 to 1. The mode argument affects only
    * the shared shade field, never the result.
    */
   private final int hslToRgb(double lightness, int mode, double hue, double saturation) {
      boolean stop = mapview.stopFlag;
      double red;
      double green;
      double blue;
      convert: {
         try {
            red = lightness;
            green = lightness;
            // Only modes of -91 or more set shade.
            if(mode >= -91) {
               shade = -70;
            }

            blue = lightness;
            // Saturation 0 skips the conversion and leaves all three channels equal to lightness.
            if(saturation != 0.0D) {
               double greenHue = hue;
               double high;
               // high is l(1 + s) for lightness under 0.5, and l + s - l s from 0.5 up; low is 2l
               // - high. Example: l 0.25 and s 1 give high 0.5 and low 0.
               if(lightness < 0.5D) {
                  high = (saturation + 1.0D) * lightness;
                  if(stop) {
                     high = lightness + saturation - lightness * saturation;
                  }
               } else {
                  high = lightness + saturation - lightness * saturation;
               }

               // Red uses hue + 1/3, wrapped down by 1 above 1. Green uses hue unwrapped, and blue
               // uses hue - 1/3, wrapped up by 1 below 0.
               double redHue = 0.3333333333333333D + hue;
               double low = lightness * 2.0D - high;
               if(redHue > 1.0D) {
                  redHue -= 1.0D;
               }

               greenChannel: {
                  // Each channel is piecewise in its hue t: it rises from low to high for t under
                  // 1/6, stays high for t under 1/2, falls back for t under 2/3, and is low after
                  // that.
                  if(6.0D * greenHue < 1.0D) {
                     green = low + greenHue * ((high - low) * 6.0D);
                     if(!stop) {
                        break greenChannel;
                     }
                  }

                  if(!(1.0D > 2.0D * greenHue)) {
                     if(2.0D > greenHue * 3.0D) {
                        green = low + 6.0D * ((0.6666666666666666D - greenHue) * (high - low));
                        if(!stop) {
                           break greenChannel;
                        }
                     }

                     green = low;
                     if(stop) {
                        green = high;
                     }
                  } else {
                     green = high;
                  }
               }

               redChannel: {
                  if(1.0D > 6.0D * redHue) {
                     red = low + redHue * (6.0D * (high - low));
                     if(!stop) {
                        break redChannel;
                     }
                  }

                  if(1.0D > 2.0D * redHue) {
                     red = high;
                     if(!stop) {
                        break redChannel;
                     }
                  }

                  if(!(2.0D > 3.0D * redHue)) {
                     red = low;
                     if(stop) {
                        red = (0.6666666666666666D - redHue) * (high - low) * 6.0D + low;
                     }
                  } else {
                     red = (0.6666666666666666D - redHue) * (high - low) * 6.0D + low;
                  }
               }

               double blueHue = -0.3333333333333333D + hue;
               if(0.0D > blueHue) {
                  blueHue += 1.0D;
               }

               if(!(blueHue * 6.0D < 1.0D)) {
                  if(!(1.0D > 2.0D * blueHue)) {
                     if(!(2.0D > blueHue * 3.0D)) {
                        blue = low;
                        if(!stop) {
                           break convert;
                        }
                     }

                     blue = low + 6.0D * ((0.6666666666666666D - blueHue) * (high - low));
                     if(!stop) {
                        break convert;
                     }
                  }

                  blue = high;
                  if(stop) {
                     blue = low + (high - low) * 6.0D * blueHue;
                  }
               } else {
                  blue = low + (high - low) * 6.0D * blueHue;
               }
            }
         } catch(RuntimeException ex) {
            throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.F(").append(lightness).append(',').append(mode).append(',').append(hue)
               .append(',').append(saturation).append(')').toString());
         }
      }

      // Channels are scaled by 256 and packed at bits 16, 8 and 0; the shift counts reduce to 16
      // and 8, and - - adds. Example: l 0.25, s 1 and hue 0 give red 0.5, so 128 << 16 = 8388608,
      // with green and blue 0.
      return ((int)(red * 256.0D) << 327971920) + (((int)(256.0D * green) << 1445396136) - -((int)(256.0D * blue)));
   }

   /**
    * Draws a scenery image for each drawn cell whose scenery id, from MapLayers.readSceneryId, is
    * nonzero. It uses the same 16.16 stepping, per-column seek and per-row advance as the other
    * grid passes. Images are scaled to twice the cell size; the scale argument is not read. The
    * method clears spriteCount, so a following drawOverlays collects icons itself.
    */
   final void drawMinimapTiles(int screenLeft, boolean keepTileYs, int screenTop, int startCol, double scale, int endCol, int endRow, int startRow, int screenRight, int screenBottom) {
      boolean stop = mapview.stopFlag;
      try {
         // keepTileYs false replaces tileYs with null; decodeLocations writes location rows into
         // that array.
         if(!keepTileYs) {
            this.tileYs = (int[])null;
         }

         int cols = endCol - startCol;
         int stepX = (screenRight - screenLeft << 1833937488) / cols;
         int rows = endRow - startRow;
         int stepY = (screenBottom - screenTop << -572933520) / rows;
         // Returns without touching spriteCount when there are fewer pixels than columns, that is,
         // under one pixel per column. The divisions above run first, so an empty column or row
         // range still throws.
         if(screenRight - screenLeft < endCol - startCol) {
            return;
         }

         this.spriteCount = 0;

         for(int col = 0; col < cols; ++col) {
            int left = col * stepX >> -193996912;
            int cellWidth = (stepX * (1 + col) >> 853929360) - left;
            if(cellWidth > 0) {
               TileReader.seek(-60, startRow, startCol + col);

               for(int row = 0; row < rows; ++row) {
                  int top = stepY * row >> 1477909264;
                  int cellHeight = ((1 + row) * stepY >> -1564673904) - top;
                  if(cellHeight > 0) {
                     // A scenery id of 0 means none; MapSprites.sceneryIcons is indexed by id - 1.
                     int scenery = MapLayers.readSceneryId((byte)119) & 255;
                     if(scenery != 0) {
                        // Ids other than 47 and 53 start half a cell up and left and span twice
                        // the cell, which centres the image on the cell. Example: left 32 and
                        // width 16 draw from 24 across 32 pixels, centred at 40. Ids 47 and 53
                        // start at the cell's corner and get one extra pixel each way.
                        if(scenery != 47 && scenery != 53) {
                           MapSprites.sceneryIcons[scenery - 1].drawScaled(left - cellWidth / 2, -(cellHeight / 2) + top, cellWidth * 2, 2 * cellHeight);
                           if(stop) {
                              MapSprites.sceneryIcons[scenery - 1].drawScaled(left, top, 1 + cellWidth * 2, 1 + cellHeight * 2);
                           }
                        } else {
                           MapSprites.sceneryIcons[scenery - 1].drawScaled(left, top, 1 + cellWidth * 2, 1 + cellHeight * 2);
                        }
                     }
                  }

                  TileScanner.advance(5615);
                  if(stop) {
                     break;
                  }
               }
            }

            if(stop) {
               break;
            }
         }
      } catch(RuntimeException ex) {
         throw ErrorHandler.wrap(ex, new StringBuffer().append("pa.C(").append(screenLeft).append(',').append(keepTileYs).append(',').append(screenTop)
            .append(',').append(startCol).append(',').append(scale).append(',').append(endCol).append(',').append(endRow)
            .append(',').append(startRow).append(',').append(screenRight).append(',').append(screenBottom).append(')').toString());
      }
   }
}
