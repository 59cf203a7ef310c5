/*
 * Loads one map region from a CacheArchive into shared static grids, draws views of it, and draws
 * a loading bar on the AWT canvas. loadRegion reads the header and two int tables, sizes the
 * per-chunk grids, decodes four files of 64-by-64-tile block records with flipped rows, and has
 * computeShading turn underlay bytes into packed RGB colours in ByteText.buffers. The draw methods
 * split a screen rectangle into one cell per tile with 16.16 fixed-point steps. drawOutlinedTiles
 * and collectAndDrawTiles share the icon records and drawCount. Each method copies
 * mapview.flowFlag into altFlow; these notes follow the flow when it is false.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

final class TileRenderer {
   static ByteText tileSprite;
   static ByteText cursorSprite;

   /**
    * Screen y of each recorded icon centre. It is paired by index with tileIds and tileXs, and
    * only entries below drawCount are valid.
    */
   private int[] tileYs;
   /**
    * Set by loadRegion to the anchor block's y in flipped region tiles, counted down from
    * regionHeight rather than up from baseY.
    */
   static int anchorTileY;
   /**
    * Region x of each record written by readTileObjects. StringCodec.depth counts the valid
    * entries, which are shared by index with localYs and tileTypes.
    */
   int[] localXs;
   static ByteText plateSprite;
   static volatile int pointerX;
   static ByteText fillSprite;
   /**
    * Screen x of each recorded icon centre, paired by index with tileIds and tileYs.
    */
   private int[] tileXs;
   /**
    * Type of each readTileObjects record: the stored byte minus 160, so byte 160 gives type 0 and
    * byte 255 gives type 95.
    */
   int[] tileTypes;
   /**
    * Chunk row of the block being decoded, always set together with StringCodec.chunkColumn.
    * decodeTileLayer and decodeUnderlayTiles both overwrite it, so it only describes the block
    * that was decoded last.
    */
   static int chunkRow;
   /**
    * Icon id of each record, the icon byte minus 1, used as the index into
    * SessionState.functionIcons by collectAndDrawTiles.
    */
   private int[] tileIds = new int[1500];
   /**
    * Flipped region y of each readTileObjects record, the same y passed to BlockDecoder.storeByte
    * for that tile.
    */
   int[] localYs;
   /**
    * Region height in tiles; loadRegion always sets it to a multiple of 64. The block decoders
    * flip y against it, so tile y 0 is the last row of the top block in the file.
    */
   static int regionHeight;
   static ByteText abbrevSprite;
   /**
    * Number of valid icon records. 0 means none are held, and then collectAndDrawTiles walks the
    * grid to collect them itself.
    */
   private int drawCount;

   static ByteText spriteCache;
   static volatile int pressY;
   static int typedKey;

   static ByteText spriteGroup;
   /**
    * Absolute tile x of the region's west edge, 64 times the header's minimum block x. Every block
    * decoder subtracts it from a record's block x.
    */
   static int originX;
   static byte[] underlayShapes;
   static int mediumBufferCount;
   static int renderMode;
   static ByteText rockSprite;
   static int typedEnd = 0;
   static boolean closed;

   static {
      cursorSprite = StringCodec.encodeString(255, "Windm-Uhle");
      spriteCache = StringCodec.encodeString(255, "Ladevorgang");
      tileSprite = StringCodec.encodeString(255, "Krumms-=belladen");
      renderMode = 0;
      rockSprite = StringCodec.encodeString(255, "Rockladen");
      closed = false;
      abbrevSprite = StringCodec.encodeString(255, "Abk-Urzung");
      plateSprite = StringCodec.encodeString(255, "Plattenpanzerladen");
      pointerX = -1;
      pressY = 0;
      fillSprite = StringCodec.encodeString(255, "Gerberei");
      spriteGroup = StringCodec.encodeString(255, "sprites");
      typedKey = 1;
   }

   /**
    * Each record array gets 1500 slots, the bound that drawOutlinedTiles, collectAndDrawTiles and
    * readTileObjects check before writing. tileIds gets the same size in its field initializer, so
    * all six arrays share that cap.
    */
   TileRenderer() {
      this.localYs = new int[1500];
      this.localXs = new int[1500];
      this.tileYs = new int[1500];
      this.drawCount = 0;
      this.tileTypes = new int[1500];
      this.tileXs = new int[1500];
   }

   /**
    * The header gives the region bounds in 64-tile blocks; everything below works in tiles
    * relative to originX and RegionState.baseY. Callers pass 64. Then check - 64 and check ^ 64
    * are 0, like the other getFileByName arguments, copyTileBlock keeps tileXs, and check - 182
    * passes decodeTileLayer's divisor.
    */
   final void loadRegion(CacheArchive archive, int check) {
      boolean altFlow = mapview.flowFlag;

      try {
         // The header is six unsigned bytes in 64-tile block units: minimum x and y, maximum x and
         // y, then the anchor block's x and y.
         ByteBlock buf = new ByteBlock(archive.getFileByName(ModelCache.indexId, 0, mapview.cacheMode));
         int minX = buf.readUnsignedByte(false);
         int minY = buf.readUnsignedByte(false);
         int maxX = buf.readUnsignedByte(false);
         int maxY = buf.readUnsignedByte(false);
         int anchorX = buf.readUnsignedByte(false);
         int anchorY = buf.readUnsignedByte(false);
         // Example: minX 10 and maxX 12 give originX 640 and regionWidth 64 * 2 + 64 = 192, three
         // blocks wide. An anchorX of 11 gives anchorTileX 704 - 640 = 64.
         originX = 64 * minX;
         CanvasBase.anchorTileX = -originX + anchorX * 64;
         MouseHandler.regionWidth = 64 * (maxX - minX) + 64;
         RegionState.baseY = minY * 64;
         // maxY - (minY - 1) is the block count, so minY 10 and maxY 12 give 192. The anchor y is
         // flipped: anchorY 11 with baseY 640 gives anchorTileY = 192 + 640 - 704 = 128.
         regionHeight = 64 * (maxY - (minY - 1));
         anchorTileY = regionHeight + (RegionState.baseY - anchorY * 64);
         // Must run after the sizes above are set and before the decode steps. Those steps write
         // into the per-chunk grids allocated here: GameCanvas.sectors, MouseHandler.cellGrid and
         // ByteText.buffers.
         this.allocateTileArrays((byte)25, regionHeight, MouseHandler.regionWidth);
         // The colour file starts with a count byte followed by that many 4-byte ints. Slot 0 of
         // tileColors is never written and stays 0, so underlay byte 0 looks up 0 in
         // computeShading, and an underlay byte above colorCount would index past the array and
         // throw.
         ByteBlock colorBuf = new ByteBlock(archive.getFileByName(GameState.floorColorData, 0, mapview.cacheMode));
         int colorCount = colorBuf.readUnsignedByte(false);
         Codec.tileColors = new int[1 + colorCount];

         int index = 0;
         // ~index > ~colorCount is the same test as index < colorCount, so exactly colorCount ints
         // are read into slots 1 to colorCount.
         while(~index > ~colorCount) {
            Codec.tileColors[index + 1] = colorBuf.readInt(true);
            ++index;
            if(altFlow) {
               break;
            }
         }

         // A second count byte and int list follow in the same file. They are laid out the same
         // way and again stored from slot 1, with slot 0 left at 0.
         int indexCount = colorBuf.readUnsignedByte(false);
         ArchiveLoader.indexTable = new int[indexCount + 1];

         int slot = 0;
         while(slot < indexCount) {
            ArchiveLoader.indexTable[1 + slot] = colorBuf.readInt(true);
            ++slot;
            if(altFlow) {
               break;
            }
         }

         // The underlay file is a list of block records, which copyTileBlock copies byte for byte
         // into regionBytes.
         byte[] underlay = archive.getFileByName(MouseHandler.underlayLabel, 0, mapview.cacheMode);
         // Indexed [x][y], with x below MouseHandler.regionWidth and y below regionHeight.
         // copyTileBlock fills it and computeShading reads it.
         byte[][] regionBytes = new byte[MouseHandler.regionWidth][regionHeight];
         this.copyTileBlock(underlay, check, regionBytes);
         // The layer files are decoded in a fixed order: first the overlay data into layer 3 and
         // GameCanvas.sectors, then the file named by ByteText.blank into layer 4 and
         // MouseHandler.cellGrid. Both calls need the grids allocated above.
         this.decodeTileLayer(check - 182, archive.getFileByName(GameCanvas.overlayKey, check - 64, mapview.cacheMode));
         this.decodeUnderlayTiles((byte)41, archive.getFileByName(ByteText.blank, check ^ 64, mapview.cacheMode));
         byte[] locations = archive.getFileByName(GameCanvas.locKey, 0, mapview.cacheMode);
         // depth is the record count that readTileObjects appends to. Setting it to 0 here makes
         // each region's records start at slot 0 instead of following the previous region's.
         StringCodec.depth = 0;
         this.readTileObjects((byte)124, locations);
         // Shading runs last because it reads regionBytes and tileColors, which are filled above,
         // and writes into ByteText.buffers, which allocateTileArrays has just replaced.
         this.computeShading(regionBytes, (byte)39);
      } catch (RuntimeException ex) {
         // Any RuntimeException is rethrown through BlockDecoder.wrapError with a tag and the
         // arguments; an array or archive argument appears only as null or {...}. The other
         // methods end the same way.
         throw BlockDecoder.wrapError(ex, "ta.C(" + (archive != null?"{...}":"null") + ',' + check + ')');
      }
   }

   /**
    * Paints tiles startX to endX - 1 by startY to endY - 1 into the screen rectangle from the
    * start to the end coordinates. Each tile becomes a cell filled with its underlay colour,
    * optionally cut to a shape, then covered by its overlay colour in its own shape. The per-tile
    * values come from readers called after GameState.setCursor for each column, with
    * MapLabels.nextRow after each row.
    */
   final void drawTileGrid(int startY, int startX, int screenEndX, int screenEndY, int check, int endX, int screenStartX, int endY, int screenStartY) {
      boolean altFlow = mapview.flowFlag;

      try {
         // A columns or rows value of 0 makes the step division below throw ArithmeticException,
         // which is then wrapped like any other RuntimeException.
         int columns = endX - startX;
         int rows = endY - startY;
         // The steps are 16.16 fixed point. Java keeps only the low five bits of an int shift
         // count, so this shift and the >> shifts of the cell edges all move by 16. For 256 pixels
         // over 64 columns, stepX is 4 << 16 and column c spans pixels 4c to 4c + 4.
         int stepX = (screenEndX - screenStartX << 1104070608) / columns;
         int stepY = (screenEndY - screenStartY << 376280432) / rows;
         if(check < 85) {
            this.hslToRgb(0.5008025901892948D, -65, -0.6789344743945047D, -0.9629659856993023D);
         }

         int column = 0;

         do {
            if(~column <= ~columns) {
               return;
            }

            // Both edges come from scaling the cell's boundaries, so a cell's right edge is the
            // next cell's left edge and no pixel is skipped between them. With 50 pixels over 100
            // columns stepX is 32768: column 0 spans 0 to 0 and column 1 spans 0 to 1, so every
            // other column has zero width.
            int left = stepX * column >> 522812144;
            int right = (1 + column) * stepX >> -1280691088;
            int cellWidth = right - left;
            // Zero-width columns, which occur when there are more columns than pixels, skip
            // setCursor and the whole row loop.
            if(~cellWidth < -1) {
               int screenLeft = left + screenStartX;
               GameState.setCursor(true, startX + column, startY);
               int screenRight = right + screenStartX;
               int row = 0;

               do {
                  if(~row <= ~rows) {
                     break;
                  }

                  int top = row * stepY >> -2087397136;
                  int bottom = stepY * (row + 1) >> 815396144;
                  int cellHeight = bottom - top;
                  l2: {
                     if(0 < cellHeight) {
                        int screenBottom = bottom + screenStartY;
                        int screenTop = top + screenStartY;
                        // Both colours are read for every non-empty cell. The shape bytes are read
                        // further down: the underlay shape unless both colours are 0, and the
                        // overlay shape only when overlay is positive.
                        int underlay = GameClock.getTileColor(-7560);
                        int overlay = ComponentView.getOverlayColor(-126);
                        // ~overlay == -1 is overlay == 0. A tile with neither colour gets the
                        // background colour and nothing else, and no shape byte is read for it.
                        if(underlay == 0 && ~overlay == -1) {
                           Rasterizer.fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop, mapview.backgroundColor((byte)70));
                           if(!altFlow) {
                              break l2;
                           }
                        }

                        // The shape byte holds the shape number in bits 2 to 7 and the rotation in
                        // bits 0 to 1; the >> below also reduces to a shift by 2. A byte of 13,
                        // for instance, gives shape 12 >> 2 = 3 with rotation 1.
                        byte underlayShape = ThrowableWrapper.readUnderlayShape(116);
                        int underlayType = 0xfc & underlayShape;
                        // -1 != ~underlayType is underlayType != 0, and -2 > ~cellHeight is
                        // cellHeight > 1. So shapes are cut only in cells of at least 2 by 2
                        // pixels; smaller cells and shape 0 get a plain fill.
                        if(-1 != ~underlayType && 1 < cellWidth && -2 > ~cellHeight) {
                           // The last argument is the index of the cell's first pixel in the
                           // row-major Rasterizer.pixels buffer. drawBack is true, so the pixels
                           // outside the shape get the background colour.
                           this.fillPixelRows(Rasterizer.pixels, cellHeight, cellWidth, 3 & underlayShape, underlayType >> 620097314, underlay, (byte)117, mapview.backgroundColor((byte)58), true, Rasterizer.width * screenTop + screenLeft);
                           if(altFlow) {
                              Rasterizer.fillRect(screenLeft, screenTop, cellWidth, cellHeight, underlay);
                           }
                        } else {
                           Rasterizer.fillRect(screenLeft, screenTop, cellWidth, cellHeight, underlay);
                        }

                        // Only a positive overlay is drawn; an overlay of 0 or below leaves the
                        // underlay as it is.
                        if(0 < overlay) {
                           byte overlayShape = NodeTable.readOverlayShape(-80);
                           int overlayType = overlayShape & 0xfc;
                           // -2 <= ~cellWidth is cellWidth <= 1. Shape 0 or a one-pixel-wide or
                           // one-pixel-tall cell gets a full fill. fillPixelRows is still called
                           // afterwards, but it draws nothing for shape 0.
                           if(0 == overlayType || -2 <= ~cellWidth || -2 <= ~cellHeight) {
                              Rasterizer.fillRect(screenLeft, screenTop, cellWidth, cellHeight, overlay);
                           }

                           // drawBack is ~underlay == -1, that is underlay == 0. Where the tile
                           // has an underlay, the part outside the overlay shape keeps the
                           // underlay colour just drawn. Otherwise it gets the background colour.
                           this.fillPixelRows(Rasterizer.pixels, cellHeight, cellWidth, 3 & overlayShape, overlayType >> 1575156898, overlay, (byte)117, mapview.backgroundColor((byte)45), ~underlay == -1, screenLeft + screenTop * Rasterizer.width);
                        }
                     }
                  }

                  // nextRow runs for every row, zero-height rows included, even though nothing is
                  // read for those rows.
                  MapLabels.nextRow((byte)-114);
                  ++row;
               } while(!altFlow);
            }

            ++column;
         } while(!altFlow);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.L(" + startY + ',' + startX + ',' + screenEndX + ',' + screenEndY + ',' + check + ',' + endX + ',' + screenStartX + ',' + endY + ',' + screenStartY + ')');
      }
   }

   /**
    * Walks the same tile grid as drawTileGrid, but draws wall lines and collects map icons. For
    * each non-empty cell it reads a wall byte and then an icon byte, draws the wall into the
    * Rasterizer, and records the icon for collectAndDrawTiles.
    */
   final void drawOutlinedTiles(int endX, int screenEndY, int endY, int screenEndX, int startX, int check, int startY, int screenStartX, int screenStartY) {
      boolean altFlow = mapview.flowFlag;

      try {
         // Clearing drawCount first means the records hold only this call's icons. If at least one
         // is recorded, the next collectAndDrawTiles uses them instead of walking the grid again.
         this.drawCount = 0;
         int rows = endY - startY;
         // These use the same 16.16 fixed-point steps as drawTileGrid; the shift counts here also
         // reduce to 16.
         int stepY = (screenEndY - screenStartY << -2104745968) / rows;
         int columns = endX - startX;
         if(check <= 17) {
            this.drawOutlinedTiles(-23, -83, -13, 118, -24, 10, 59, 59, 35);
         }

         int stepX = (screenEndX - screenStartX << -1897584368) / columns;
         int column = 0;

         do {
            if(columns <= column) {
               return;
            }

            int left = column * stepX >> -1345213904;
            int right = stepX * (column + 1) >> 1917642064;
            int cellWidth = right - left;
            if(-1 > ~cellWidth) {
               // setCursor is called once per column that has a non-zero width, with that column's
               // tile x and startY. The wall and icon readers below then run once per non-empty
               // cell.
               GameState.setCursor(true, column + startX, startY);
               int row = 0;

               do {
                  if(~rows >= ~row) {
                     break;
                  }

                  int top = row * stepY >> -1396758352;
                  int bottom = stepY * (1 + row) >> -2111461488;
                  int cellHeight = bottom - top;
                  if(-1 > ~cellHeight) {
                     // The wall byte is read as unsigned, and 0 means no wall.
                     int wallType = FrameTimer.readWallType((byte)110) & 0xff;
                     l2: {
                        if(wallType != 0) {
                           int rightEdge;
                           // rightEdge and bottomEdge are the last pixel column and row of the
                           // cell. -2 == ~cellWidth is cellWidth == 1; there right - 1 already
                           // equals left, so both branches give the same value.
                           if(-2 == ~cellWidth) {
                              rightEdge = left;
                              if(altFlow) {
                                 rightEdge = right - 1;
                              }
                           } else {
                              rightEdge = right - 1;
                           }

                           int bottomEdge;
                           if(cellHeight == 1) {
                              bottomEdge = top;
                              if(altFlow) {
                                 bottomEdge = bottom - 1;
                              }
                           } else {
                              bottomEdge = bottom - 1;
                           }

                           int lineColor = 13421772;
                           // the red variants share the shapes of the types four below them
                           if(-6 >= ~wallType && 8 >= wallType || 13 <= wallType && wallType <= 16 || 21 <= wallType && -25 <= ~wallType || wallType == 27 || wallType == 28) {
                              lineColor = 13369344;
                              wallType -= 4;
                           }

                           // After the shift, types map to lines as follows: 1 left edge, 2 top
                           // edge, 3 right edge, 4 bottom edge. Types 9 to 12 pair a white
                           // vertical edge with a horizontal one: 9 left and top, 10 right and
                           // top, 11 right and bottom, 12 left and bottom. Types 17 to 20 draw a
                           // one-pixel line at the top-left, top-right, bottom-right and
                           // bottom-left corner. Types 25 and 26 draw diagonals, and any other
                           // value draws nothing.
                           if(1 != wallType) {
                              if(2 != wallType) {
                                 if(-4 != ~wallType) {
                                    if(4 == wallType) {
                                       Rasterizer.drawHorizontalLine(left, bottomEdge, cellWidth, lineColor);
                                       if(!altFlow) {
                                          break l2;
                                       }
                                    }

                                    // The nesting reads inside out. Each != block holds the tests
                                    // for later types, and the code just after a block handles the
                                    // one type that block excluded. So type 9 lands after the
                                    // block opened here.
                                    if(-10 != ~wallType) {
                                       if(~wallType != -11) {
                                          if(-12 == ~wallType) {
                                             Rasterizer.drawVerticalLine(rightEdge, top, cellHeight, 16777215);
                                             Rasterizer.drawHorizontalLine(left, bottomEdge, cellWidth, lineColor);
                                             if(!altFlow) {
                                                break l2;
                                             }
                                          }

                                          if(12 != wallType) {
                                             if(~wallType == -18) {
                                                Rasterizer.drawHorizontalLine(left, top, 1, lineColor);
                                                if(!altFlow) {
                                                   break l2;
                                                }
                                             }

                                             if(-19 == ~wallType) {
                                                Rasterizer.drawHorizontalLine(rightEdge, top, 1, lineColor);
                                                if(!altFlow) {
                                                   break l2;
                                                }
                                             }

                                             if(-20 != ~wallType) {
                                                if(wallType != 20) {
                                                   if(wallType != 25) {
                                                      if(-27 != ~wallType) {
                                                         break l2;
                                                      }

                                                      // Type 26 draws one pixel per step from the top-left
                                                      // corner, down and to the right. Its length follows
                                                      // cellHeight, not cellWidth, so it only reaches the
                                                      // opposite corner of a square cell.
                                                      int step = 0;
                                                      while(~step > ~cellHeight) {
                                                         Rasterizer.drawHorizontalLine(step + left, top + step, 1, lineColor);
                                                         ++step;
                                                         if(altFlow) {
                                                            break;
                                                         }
                                                      }

                                                      if(!altFlow) {
                                                         break l2;
                                                      }
                                                   }

                                                   // Type 25 draws the other diagonal, from the
                                                   // bottom-left corner up and to the right, again
                                                   // cellHeight pixels long.
                                                   int step = 0;
                                                   while(cellHeight > step) {
                                                      Rasterizer.drawHorizontalLine(left + step, -step + bottomEdge, 1, lineColor);
                                                      ++step;
                                                      if(altFlow) {
                                                         break;
                                                      }
                                                   }

                                                   if(!altFlow) {
                                                      break l2;
                                                   }
                                                }

                                                Rasterizer.drawHorizontalLine(left, bottomEdge, 1, lineColor);
                                                if(!altFlow) {
                                                   break l2;
                                                }
                                             }

                                             Rasterizer.drawHorizontalLine(rightEdge, bottomEdge, 1, lineColor);
                                             if(!altFlow) {
                                                break l2;
                                             }
                                          }

                                          Rasterizer.drawVerticalLine(left, top, cellHeight, 16777215);
                                          Rasterizer.drawHorizontalLine(left, bottomEdge, cellWidth, lineColor);
                                          if(!altFlow) {
                                             break l2;
                                          }
                                       }

                                       Rasterizer.drawVerticalLine(rightEdge, top, cellHeight, 16777215);
                                       Rasterizer.drawHorizontalLine(left, top, cellWidth, lineColor);
                                       if(!altFlow) {
                                          break l2;
                                       }
                                    }

                                    Rasterizer.drawVerticalLine(left, top, cellHeight, 16777215);
                                    Rasterizer.drawHorizontalLine(left, top, cellWidth, lineColor);
                                    if(!altFlow) {
                                       break l2;
                                    }
                                 }

                                 Rasterizer.drawVerticalLine(rightEdge, top, cellHeight, lineColor);
                                 if(!altFlow) {
                                    break l2;
                                 }
                              }

                              Rasterizer.drawHorizontalLine(left, top, cellWidth, lineColor);
                              if(altFlow) {
                                 Rasterizer.drawVerticalLine(left, top, cellHeight, lineColor);
                              }
                           } else {
                              Rasterizer.drawVerticalLine(left, top, cellHeight, lineColor);
                           }
                        }
                     }

                     // The icon byte is read for every non-empty cell, after the wall byte,
                     // whether or not a wall was drawn.
                     int iconId = KeyHandler.readIconId(true) & 0xff;
                     // Icon byte 0 means none; other values are stored minus 1 with the cell
                     // centre. tileIds holds 1500 entries, so icons past the first 1500 of a call
                     // are not drawn.
                     if(~iconId != -1 && 1500 > this.drawCount) {
                        this.tileIds[this.drawCount] = -1 + iconId;
                        // Centres use integer halves, so a 5-pixel-wide cell with left 20 records
                        // x 22.
                        this.tileXs[this.drawCount] = cellWidth / 2 + left;
                        this.tileYs[this.drawCount] = cellHeight / 2 + top;
                        ++this.drawCount;
                     }
                  }

                  MapLabels.nextRow((byte)-39);
                  ++row;
               } while(!altFlow);
            }

            ++column;
         } while(!altFlow);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.P(" + endX + ',' + screenEndY + ',' + endY + ',' + screenEndX + ',' + startX + ',' + check + ',' + startY + ',' + screenStartX + ',' + screenStartY + ')');
      }
   }

   // Fills one cell with a tile shape; rotation turns the shape in quarter steps.
   private final void fillPixelRows(int[] pixels, int height, int width, int rotation, int shape, int color, byte check, int backColor, boolean drawBack, int offset) {
      // Writes height rows of width pixels starting at pixels[offset]. After each row, offset
      // moves on by rowStep to the next row's first pixel, so the cell must lie inside the buffer.
      // Rotations run the row counter down, which flips the shape vertically, or the column
      // counter down, which flips it horizontally. Each labeled block acts as an if/else: a pixel
      // inside the shape gets color, and one outside gets backColor only when drawBack is set.
      boolean altFlow = mapview.flowFlag;

      try {
         int rowStep = Rasterizer.width - width;
         // Shapes 9, 10 and 11 reuse other shapes: 9 is shape 1 turned one step further, 10 is
         // shape 1 turned three steps further, and 11 is shape 8 turned three steps further.
         // rotation + 1 & 3 means (rotation + 1) & 3, because + binds first, so shape 9 with
         // rotation 3 becomes shape 1 with rotation 0.
         if(-10 == ~shape) {
            shape = 1;
            rotation = 3 & rotation + 1;
         }

         if(shape == 10) {
            shape = 1;
            rotation = 3 + rotation & 3;
         }

         if(11 == shape) {
            rotation = rotation + 3 & 3;
            shape = 8;
         }

         // Shape 1 is a triangle with its edge on the cell's diagonal. For rotation 0 a pixel is
         // inside when row >= col, so a 3 by 3 cell gets 1, 2 and 3 pixels on its rows from the
         // top, 6 of 9 in all.
         if(~shape == -2) {
            if(~rotation == -1) {
               int row = 0;
               while(row < height) {
                  int col = 0;
                  while(~width < ~col) {
                     l2: {
                        if(row >= col) {
                           pixels[offset] = color;
                           if(!altFlow) {
                              break l2;
                           }
                        }

                        if(drawBack) {
                           pixels[offset] = backColor;
                        }
                     }

                     ++offset;
                     ++col;
                     if(altFlow) {
                        break;
                     }
                  }

                  offset += rowStep;
                  ++row;
                  if(altFlow) {
                     return;
                  }
               }

               return;
            }

            // ~rotation != -2 is rotation != 1. Rotations 3, 2 and 1 follow in that order, each
            // with its own row direction and test.
            if(~rotation != -2) {
               if(2 != rotation) {
                  if(3 != rotation) {
                     return;
                  }

                  int row = height - 1;
                  while(0 <= row) {
                     int col = 0;
                     while(width > col) {
                        l4: {
                           if(~row >= ~col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l4;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     --row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               int row = 0;
               while(~row > ~height) {
                  int col = 0;
                  while(col < width) {
                     if(~col > ~row) {
                        if(drawBack) {
                           pixels[offset] = backColor;
                           if(altFlow) {
                              pixels[offset] = color;
                           }
                        }
                     } else {
                        pixels[offset] = color;
                     }

                     ++offset;
                     ++col;
                     if(altFlow) {
                        break;
                     }
                  }

                  offset += rowStep;
                  ++row;
                  if(altFlow) {
                     return;
                  }
               }

               return;
            }

            int row = height - 1;
            while(-1 >= ~row) {
               int col = 0;
               while(~col > ~width) {
                  if(col > row) {
                     if(drawBack) {
                        pixels[offset] = backColor;
                        if(altFlow) {
                           pixels[offset] = color;
                        }
                     }
                  } else {
                     pixels[offset] = color;
                  }

                  ++offset;
                  ++col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               --row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         // Shapes 2 to 5 are wedges whose edge moves two columns per row or one column per two
         // rows. The large shift counts here reduce to 1, so row << ... doubles row and row >> ...
         // halves it. For shape 2 with rotation 0 in a 4 by 4 cell, the screen rows are row 3 down
         // to 0, row >> 1 gives 1, 1, 0 and 0, and the rows get 2, 2, 1 and 1 pixels from the
         // left.
         if(shape == 2) {
            if(~rotation != -1) {
               if(1 != rotation) {
                  if(~rotation != -3) {
                     if(rotation == 3) {
                        int row = height - 1;
                        while(~row <= -1) {
                           int col = width - 1;
                           while(-1 >= ~col) {
                              if(col < row << 2083391713) {
                                 if(drawBack) {
                                    pixels[offset] = backColor;
                                    if(altFlow) {
                                       pixels[offset] = color;
                                    }
                                 }
                              } else {
                                 pixels[offset] = color;
                              }

                              ++offset;
                              --col;
                              if(altFlow) {
                                 break;
                              }
                           }

                           offset += rowStep;
                           --row;
                           if(altFlow) {
                              return;
                           }
                        }

                        return;
                     }

                     return;
                  }

                  int row = 0;
                  while(row < height) {
                     int col = width - 1;
                     while(0 <= col) {
                        l9: {
                           if(row >> 1519437697 >= col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l9;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        --col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               int row = 0;
               while(~row > ~height) {
                  int col = 0;
                  while(width > col) {
                     if(~col > ~(row << 1835950625)) {
                        if(drawBack) {
                           pixels[offset] = backColor;
                           if(altFlow) {
                              pixels[offset] = color;
                           }
                        }
                     } else {
                        pixels[offset] = color;
                     }

                     ++offset;
                     ++col;
                     if(altFlow) {
                        break;
                     }
                  }

                  offset += rowStep;
                  ++row;
                  if(altFlow) {
                     return;
                  }
               }

               return;
            }

            int row = height - 1;
            while(~row <= -1) {
               int col = 0;
               while(width > col) {
                  l12: {
                     if(~(row >> -212487711) <= ~col) {
                        pixels[offset] = color;
                        if(!altFlow) {
                           break l12;
                        }
                     }

                     if(drawBack) {
                        pixels[offset] = backColor;
                     }
                  }

                  ++offset;
                  ++col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               --row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         // Shape 3 with rotation 0 is handled at the end of this block. Both counters run down
         // there, and a pixel is filled when col <= row >> 1. In a 4 by 4 cell, the top two screen
         // rows get their two rightmost pixels and the bottom two rows only the rightmost one.
         if(3 == shape) {
            if(0 != rotation) {
               if(~rotation == -2) {
                  int row = height - 1;
                  while(~row <= -1) {
                     int col = 0;
                     while(~col > ~width) {
                        l14: {
                           if(~(row << -1413978207) >= ~col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l14;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     --row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(2 != rotation) {
                  if(~rotation != -4) {
                     return;
                  }

                  int row = 0;
                  while(~row > ~height) {
                     int col = width - 1;
                     while(col >= 0) {
                        l16: {
                           if(row << 2046178881 <= col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l16;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        --col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               int row = 0;
               while(~height < ~row) {
                  int col = 0;
                  while(width > col) {
                     if(~(row >> -874699903) > ~col) {
                        if(drawBack) {
                           pixels[offset] = backColor;
                           if(altFlow) {
                              pixels[offset] = color;
                           }
                        }
                     } else {
                        pixels[offset] = color;
                     }

                     ++offset;
                     ++col;
                     if(altFlow) {
                        break;
                     }
                  }

                  offset += rowStep;
                  ++row;
                  if(altFlow) {
                     return;
                  }
               }

               return;
            }

            int row = height - 1;
            while(row >= 0) {
               int col = width - 1;
               while(col >= 0) {
                  if(~(row >> -303157599) > ~col) {
                     if(drawBack) {
                        pixels[offset] = backColor;
                        if(altFlow) {
                           pixels[offset] = color;
                        }
                     }
                  } else {
                     pixels[offset] = color;
                  }

                  ++offset;
                  --col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               --row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         // Shape 4 with rotation 0, at the end of this block, counts rows down and columns up and
         // fills where col >= row >> 1. In a 4 by 4 cell the screen rows get 3, 3, 4 and 4 pixels,
         // counted from the right.
         if(4 == shape) {
            if(rotation != 0) {
               if(~rotation == -2) {
                  int row = 0;
                  while(~height < ~row) {
                     int col = 0;
                     while(~col > ~width) {
                        l20: {
                           if(~(row << 1185651649) <= ~col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l20;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(-3 != ~rotation) {
                  if(-4 != ~rotation) {
                     return;
                  }

                  int row = height - 1;
                  while(-1 >= ~row) {
                     int col = width - 1;
                     while(-1 >= ~col) {
                        if(col > row << 1311345153) {
                           if(drawBack) {
                              pixels[offset] = backColor;
                              if(altFlow) {
                                 pixels[offset] = color;
                              }
                           }
                        } else {
                           pixels[offset] = color;
                        }

                        ++offset;
                        --col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     --row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               int row = 0;
               while(row < height) {
                  int col = width - 1;
                  while(col >= 0) {
                     if(~col > ~(row >> -1470026463)) {
                        if(drawBack) {
                           pixels[offset] = backColor;
                           if(altFlow) {
                              pixels[offset] = color;
                           }
                        }
                     } else {
                        pixels[offset] = color;
                     }

                     ++offset;
                     --col;
                     if(altFlow) {
                        break;
                     }
                  }

                  offset += rowStep;
                  ++row;
                  if(altFlow) {
                     return;
                  }
               }

               return;
            }

            int row = height - 1;
            while(0 <= row) {
               int col = 0;
               while(width > col) {
                  if(~(row >> -1578964863) < ~col) {
                     if(drawBack) {
                        pixels[offset] = backColor;
                        if(altFlow) {
                           pixels[offset] = color;
                        }
                     }
                  } else {
                     pixels[offset] = color;
                  }

                  ++offset;
                  ++col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               --row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         // Shapes 6, 7 and 8 are handled inside this block, and every path through it returns.
         // Only shape 5 reaches the code after it; any other number, 0 included, returns without
         // drawing.
         if(shape != 5) {
            // Shape 6 fills half the cell. Rotation 0 fills the columns up to width / 2, 1 the
            // rows up to height / 2, 2 the columns from width / 2, and 3 the rows from height / 2.
            // Both halves include the middle line, so with width 5, rotation 0 fills columns 0 to
            // 2 and rotation 2 fills columns 2 to 4.
            if(~shape == -7) {
               if(rotation == 0) {
                  int row = 0;
                  while(row < height) {
                     int col = 0;
                     while(width > col) {
                        l25: {
                           if(col <= width / 2) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l25;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(-2 == ~rotation) {
                  int row = 0;
                  while(row < height) {
                     int col = 0;
                     while(width > col) {
                        l27: {
                           if(~(height / 2) <= ~row) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l27;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(-3 == ~rotation) {
                  int row = 0;
                  while(~height < ~row) {
                     int col = 0;
                     while(~col > ~width) {
                        l29: {
                           if(~(width / 2) >= ~col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l29;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(3 == rotation) {
                  int row = 0;
                  while(~row > ~height) {
                     int col = 0;
                     while(~col > ~width) {
                        if(~(height / 2) < ~row) {
                           if(drawBack) {
                              pixels[offset] = backColor;
                              if(altFlow) {
                                 pixels[offset] = color;
                              }
                           }
                        } else {
                           pixels[offset] = color;
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }
            }

            // drawTileGrid passes 117 in both of its calls, which keeps tileTypes.
            if(check != 117) {
               this.tileTypes = null;
            }

            // Shape 7 is a triangle whose edge starts half the height down. For rotation 0 in a 4
            // by 4 cell a pixel is inside when col <= row - 2, so rows 0 and 1 stay empty and rows
            // 2 and 3 get 1 and 2 pixels.
            if(shape == 7) {
               if(0 == rotation) {
                  int row = 0;
                  while(~row > ~height) {
                     int col = 0;
                     while(col < width) {
                        l32: {
                           if(~col >= ~(-(height / 2) + row)) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l32;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(1 == rotation) {
                  int row = height - 1;
                  while(0 <= row) {
                     int col = 0;
                     while(~width < ~col) {
                        l34: {
                           if(~(-(height / 2) + row) <= ~col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l34;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        ++col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     --row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(-3 == ~rotation) {
                  int row = height - 1;
                  while(~row <= -1) {
                     int col = width - 1;
                     while(-1 >= ~col) {
                        if(~col < ~(row - height / 2)) {
                           if(drawBack) {
                              pixels[offset] = backColor;
                              if(altFlow) {
                                 pixels[offset] = color;
                              }
                           }
                        } else {
                           pixels[offset] = color;
                        }

                        ++offset;
                        --col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     --row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(~rotation == -4) {
                  int row = 0;
                  while(row < height) {
                     int col = width - 1;
                     while(0 <= col) {
                        l37: {
                           if(~(row - height / 2) <= ~col) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l37;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        --col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     ++row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }
            }

            // -9 != ~shape is shape != 8.
            if(-9 != ~shape) {
               return;
            }

            // Shape 8 with rotation 0 fills where col >= row - height / 2. In a 4 by 4 cell that
            // gives 4, 4, 4 and 3 pixels per row, and the last row lacks its leftmost pixel.
            if(rotation == 0) {
               int row = 0;
               while(height > row) {
                  int col = 0;
                  while(~col > ~width) {
                     if(~(row - height / 2) < ~col) {
                        if(drawBack) {
                           pixels[offset] = backColor;
                           if(altFlow) {
                              pixels[offset] = color;
                           }
                        }
                     } else {
                        pixels[offset] = color;
                     }

                     ++offset;
                     ++col;
                     if(altFlow) {
                        break;
                     }
                  }

                  offset += rowStep;
                  ++row;
                  if(altFlow) {
                     return;
                  }
               }

               return;
            }

            if(rotation != 1) {
               if(-3 == ~rotation) {
                  int row = height - 1;
                  while(row >= 0) {
                     int col = width - 1;
                     while(~col <= -1) {
                        l40: {
                           if(~col <= ~(-(height / 2) + row)) {
                              pixels[offset] = color;
                              if(!altFlow) {
                                 break l40;
                              }
                           }

                           if(drawBack) {
                              pixels[offset] = backColor;
                           }
                        }

                        ++offset;
                        --col;
                        if(altFlow) {
                           break;
                        }
                     }

                     offset += rowStep;
                     --row;
                     if(altFlow) {
                        return;
                     }
                  }

                  return;
               }

               if(~rotation != -4) {
                  return;
               }

               int row = 0;
               while(row < height) {
                  int col = width - 1;
                  while(col >= 0) {
                     l42: {
                        if(col >= row + -(height / 2)) {
                           pixels[offset] = color;
                           if(!altFlow) {
                              break l42;
                           }
                        }

                        if(drawBack) {
                           pixels[offset] = backColor;
                        }
                     }

                     ++offset;
                     --col;
                     if(altFlow) {
                        break;
                     }
                  }

                  offset += rowStep;
                  ++row;
                  if(altFlow) {
                     return;
                  }
               }

               return;
            }

            int row = height - 1;
            while(~row <= -1) {
               int col = 0;
               while(~width < ~col) {
                  l44: {
                     if(row + -(height / 2) <= col) {
                        pixels[offset] = color;
                        if(!altFlow) {
                           break l44;
                        }
                     }

                     if(drawBack) {
                        pixels[offset] = backColor;
                     }
                  }

                  ++offset;
                  ++col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               --row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         // Shape 5 with rotation 0 counts both rows and columns down and fills where col >= row >>
         // 1. In a 4 by 4 cell the screen rows get 3, 3, 4 and 4 pixels, counted from the left.
         if(0 == rotation) {
            int row = height - 1;
            while(row >= 0) {
               int col = width - 1;
               while(-1 >= ~col) {
                  if(~(row >> 1253861665) < ~col) {
                     if(drawBack) {
                        pixels[offset] = backColor;
                        if(altFlow) {
                           pixels[offset] = color;
                        }
                     }
                  } else {
                     pixels[offset] = color;
                  }

                  ++offset;
                  --col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               --row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         if(1 == rotation) {
            int row = height - 1;
            while(-1 >= ~row) {
               int col = 0;
               while(col < width) {
                  l47: {
                     if(col <= row << -1673277279) {
                        pixels[offset] = color;
                        if(!altFlow) {
                           break l47;
                        }
                     }

                     if(drawBack) {
                        pixels[offset] = backColor;
                     }
                  }

                  ++offset;
                  ++col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               --row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         if(-3 == ~rotation) {
            int row = 0;
            while(~height < ~row) {
               int col = 0;
               while(col < width) {
                  if(col < row >> 1128350657) {
                     if(drawBack) {
                        pixels[offset] = backColor;
                        if(altFlow) {
                           pixels[offset] = color;
                        }
                     }
                  } else {
                     pixels[offset] = color;
                  }

                  ++offset;
                  ++col;
                  if(altFlow) {
                     break;
                  }
               }

               offset += rowStep;
               ++row;
               if(altFlow) {
                  return;
               }
            }

            return;
         }

         // ~rotation != -4 is rotation != 3.
         if(~rotation != -4) {
            return;
         }

         int row = 0;
         while(row < height) {
            int col = width - 1;
            while(col >= 0) {
               l50: {
                  if(col <= row << -90894015) {
                     pixels[offset] = color;
                     if(!altFlow) {
                        break l50;
                     }
                  }

                  if(drawBack) {
                     pixels[offset] = backColor;
                  }
               }

               ++offset;
               --col;
               if(altFlow) {
                  break;
               }
            }

            offset += rowStep;
            ++row;
            if(altFlow) {
               return;
            }
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.F(" + (pixels != null?"{...}":"null") + ',' + height + ',' + width + ',' + rotation + ',' + shape + ',' + color + ',' + check + ',' + backColor + ',' + drawBack + ',' + offset + ')');
      }
   }

   /**
    * Draws each cell's sprite from ThrowableWrapper.mapScenes at double the cell size.
    */
   final void drawGradientRows(byte check, int endY, int startY, int screenEndY, int screenEndX, int screenStartY, int screenStartX, int endX, int startX, double zoom) {
      boolean altFlow = mapview.flowFlag;

      try {
         int columns = endX - startX;
         if(check > -17) {
            loadSprite(75, -45);
         }

         int rows = endY - startY;
         // These use the same 16.16 fixed-point steps as drawTileGrid; the shift counts here also
         // reduce to 16.
         int stepX = (screenEndX - screenStartX << 1335168944) / columns;
         int stepY = (screenEndY - screenStartY << -56962416) / rows;
         // ~a < ~b is a > b. When there are more tile columns than screen pixels, the method
         // returns without drawing, and before drawCount is cleared.
         if(~(endX - startX) < ~(screenEndX - screenStartX)) {
            return;
         }

         // Clearing drawCount makes the next collectAndDrawTiles walk the grid for icons itself
         // rather than reuse records from drawOutlinedTiles.
         this.drawCount = 0;
         int column = 0;

         do {
            if(~columns >= ~column) {
               return;
            }

            int left = stepX * column >> 1026273264;
            int cellWidth = -left + ((1 + column) * stepX >> 981575952);
            if(0 < cellWidth) {
               GameState.setCursor(true, column + startX, startY);
               int row = 0;

               do {
                  if(~row <= ~rows) {
                     break;
                  }

                  int top = row * stepY >> 1402005648;
                  int cellHeight = ((1 + row) * stepY >> -226854384) - top;
                  if(0 < cellHeight) {
                     // The sprite byte is read as unsigned. 0 means no sprite, and any other value
                     // v draws ThrowableWrapper.mapScenes[v - 1].
                     int spriteId = RegionState.readSceneryId(15) & 0xff;
                     if(~spriteId != -1) {
                        // -48 != ~spriteId is spriteId != 47, and -54 != ~spriteId is spriteId !=
                        // 53. Sprites 47 and 53 start at the cell's top-left corner and are drawn
                        // at twice the cell size plus one pixel. The others are drawn at twice the
                        // size, shifted up and left by half a cell. For a 4 by 4 cell at (8, 8),
                        // sprite 47 is drawn 9 pixels wide from x 8, and the others 8 pixels wide
                        // from x 6.
                        if(-48 != ~spriteId && -54 != ~spriteId) {
                           ThrowableWrapper.mapScenes[spriteId - 1].drawScaled(left + -(cellWidth / 2), top + -(cellHeight / 2), cellWidth * 2, cellHeight * 2);
                           if(altFlow) {
                              ThrowableWrapper.mapScenes[spriteId - 1].drawScaled(left, top, 2 * cellWidth + 1, cellHeight * 2 + 1);
                           }
                        } else {
                           ThrowableWrapper.mapScenes[spriteId - 1].drawScaled(left, top, 2 * cellWidth + 1, cellHeight * 2 + 1);
                        }
                     }
                  }

                  MapLabels.nextRow((byte)-121);
                  ++row;
               } while(!altFlow);
            }

            ++column;
         } while(!altFlow);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.O(" + check + ',' + endY + ',' + startY + ',' + screenEndY + ',' + screenEndX + ',' + screenStartY + ',' + screenStartX + ',' + endX + ',' + startX + ',' + zoom + ')');
      }
   }

   /**
    * Converts hue, saturation and lightness to a packed RGB int with the usual HSL formula; hue
    * wraps on 0 to 1. check must be 11, or the method returns -11 instead of a colour.
    */
   private final int hslToRgb(double lightness, int check, double hue, double saturation) {
      boolean altFlow = mapview.flowFlag;
      double green;
      double blue;
      int redValue;

      try {
         double red = lightness;
         green = lightness;
         blue = lightness;
         l1: {
            // With saturation 0 all three channels keep the lightness, which gives grey. Lightness
            // 0.5 packs to 128 in each channel, 8421504.
            if(saturation != 0.0D) {
               // upper is l * (1 + s) when lightness is below 0.5 and l + s - l * s from 0.5 up,
               // and lower is 2l - upper. Each channel then follows its hue: it rises from lower
               // over the first sixth, stays at upper until one half, falls until two thirds, and
               // stays at lower after that.
               double upper;
               if(!(lightness < 0.5D)) {
                  upper = -(saturation * lightness) + (lightness + saturation);
                  if(altFlow) {
                     upper = lightness * (saturation + 1.0D);
                  }
               } else {
                  upper = lightness * (saturation + 1.0D);
               }

               double greenHue = hue;
               // Red samples the hue a third ahead and blue a third behind, each wrapped back into
               // 0 to 1.
               double redHue = hue + 0.3333333333333333D;
               if(redHue > 1.0D) {
                  redHue -= 1.0D;
               }

               double blueHue = hue - 0.3333333333333333D;
               if(blueHue < 0.0D) {
                  blueHue += 1.0D;
               }

               double lower = -upper + 2.0D * lightness;
               l2: {
                  if(6.0D * blueHue < 1.0D) {
                     blue = lower + blueHue * ((-lower + upper) * 6.0D);
                     if(!altFlow) {
                        break l2;
                     }
                  }

                  if(blueHue * 2.0D < 1.0D) {
                     blue = upper;
                     if(!altFlow) {
                        break l2;
                     }
                  }

                  if(blueHue * 3.0D < 2.0D) {
                     blue = lower + 6.0D * ((-lower + upper) * (-blueHue + 0.6666666666666666D));
                     if(altFlow) {
                        blue = lower;
                     }
                  } else {
                     blue = lower;
                  }
               }

               l3: {
                  if(1.0D > 6.0D * greenHue) {
                     green = 6.0D * (-lower + upper) * greenHue + lower;
                     if(!altFlow) {
                        break l3;
                     }
                  }

                  if(1.0D > 2.0D * greenHue) {
                     green = upper;
                     if(!altFlow) {
                        break l3;
                     }
                  }

                  if(!(2.0D > greenHue * 3.0D)) {
                     green = lower;
                     if(altFlow) {
                        green = (-lower + upper) * (-greenHue + 0.6666666666666666D) * 6.0D + lower;
                     }
                  } else {
                     green = (-lower + upper) * (-greenHue + 0.6666666666666666D) * 6.0D + lower;
                  }
               }

               if(!(6.0D * redHue < 1.0D)) {
                  if(!(redHue * 2.0D < 1.0D)) {
                     if(2.0D > 3.0D * redHue) {
                        red = lower + 6.0D * ((-redHue + 0.6666666666666666D) * (-lower + upper));
                        if(!altFlow) {
                           break l1;
                        }
                     }

                     red = lower;
                     if(!altFlow) {
                        break l1;
                     }
                  }

                  red = upper;
                  if(altFlow) {
                     red = lower + redHue * ((upper - lower) * 6.0D);
                  }
               } else {
                  red = lower + redHue * ((upper - lower) * 6.0D);
               }
            }
         }

         // Example: hue 0, saturation 1 and lightness 0.25 give upper 0.5 and lower 0. Red's hue
         // of 1/3 is below one half, so red is 0.5; green's hue 0 gives lower; blue's hue of about
         // 2/3 gives 0. The result is 128 << 16.
         redValue = (int)(red * 256.0D);
         if(check != 11) {
            return -11;
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.K(" + lightness + ',' + check + ',' + hue + ',' + saturation + ')');
      }

      // The channels are scaled by 256 and placed at bits 16, 8 and 0; these shift counts reduce
      // to 16 and 8.
      return ((int)(256.0D * green) << 775863464) + ((redValue << 2082348720) + (int)(256.0D * blue));
   }

   /**
    * With all false, only spriteGroup, plateSprite, cursorSprite and fillSprite are cleared;
    * true also clears the other sprites and underlayShapes.
    */
   public static void resetSprites(boolean all) {
      try {
         spriteGroup = null;
         plateSprite = null;
         cursorSprite = null;
         fillSprite = null;

         if(!all)
            return;

         spriteCache = null;
         tileSprite = null;
         underlayShapes = null;
         rockSprite = null;
         abbrevSprite = null;
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.D(" + all + ')');
      }
   }

   /**
    * Copies underlay block records into tiles. Each record is a block x byte, a block y byte and
    * 4096 values, 64 values for each of 64 columns.
    */
   private final void copyTileBlock(byte[] data, int check, byte[][] tiles) {
      boolean altFlow = mapview.flowFlag;

      try {
         int offset = 0;
         if(check != 64) {
            this.tileXs = null;
         }

         do {
            // Copying stops at the end of data; a record cut short throws
            // ArrayIndexOutOfBoundsException.
            if(~offset <= ~data.length) {
               return;
            }

            // The block bytes are absolute block numbers; subtracting originX and baseY turns them
            // into region tile coordinates.
            int blockX = (data[offset++] & 255) * 64 - originX;
            int blockY = 64 * (data[offset++] & 255) - RegionState.baseY;
            // Only blocks strictly inside the region are kept, leaving a full block of margin on
            // each side; -1 <= ~blockY is blockY <= 0. In a 192-tile-wide region, blockX 0 and
            // blockX 128 are skipped and only 64 is copied. A skipped record still moves offset
            // past its 4096 bytes.
            if(0 >= blockX || -1 <= ~blockY || ~MouseHandler.regionWidth >= ~(64 + blockX) || ~(64 + blockY) <= ~regionHeight) {
               offset += 4096;
               if(!altFlow) {
                  continue;
               }
            }

            int dx = 0;
            while(-65 < ~dx) {
               byte[] column = tiles[blockX + dx];
               // Each column is written downward from regionHeight - blockY - 1, 64 times, so y is
               // flipped. With regionHeight 192 and blockY 64, a column fills y 127 down to 64.
               int destY = regionHeight - blockY - 1;
               int count = -64;
               while(-1 < ~count) {
                  column[destY--] = data[offset++];
                  ++count;
                  if(altFlow) {
                     break;
                  }
               }

               ++dx;
               if(altFlow) {
                  break;
               }
            }
         } while(!altFlow);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.B(" + (data != null?"{...}":"null") + ',' + check + ',' + (tiles != null?"{...}":"null") + ')');
      }
   }

   /**
    * Turns the underlay bytes into shaded colours. It keeps running sums of the packed tileColors
    * values around each tile, splits them into three fields, converts them with hslToRgb, and
    * stores the result per 64-tile chunk in ByteText.buffers.
    */
   private final void computeShading(byte[][] tiles, byte check) {
      boolean altFlow = mapview.flowFlag;

      try {
         // This division throws ArithmeticException when check lies strictly between -124 and 0.
         // loadRegion passes 39, which gives 106 / -1.
         int guard = 106 / ((-62 - check) / 62);
         int height = regionHeight;
         int width = MouseHandler.regionWidth;
         int[] columnSums = new int[height];
         int index = 0;
         while(index < height) {
            columnSums[index] = 0;
            ++index;
            if(altFlow) {
               break;
            }
         }

         int x = 5;
         // ~(width - 5) < ~x is x < width - 5. So x runs from 5 to width - 6, and both x - 5 and x
         // + 5 stay inside tiles.
         while(~(width - 5) < ~x) {
            byte[] ahead = tiles[5 + x];
            byte[] behind = tiles[x - 5];
            int y = 0;
            while(y < height) {
               // The 0xff mask reads each byte as 0 to 255. A value above the colour count read in
               // loadRegion would index past tileColors.
               int aheadValue = Codec.tileColors[0xff & ahead[y]];
               int behindValue = Codec.tileColors[0xff & behind[y]];
               // A colour of 0 or less counts as 64 wherever RegionState.shadeAt is positive for
               // that tile.
               if(aheadValue <= 0 && ~RegionState.shadeAt(x + 5, (byte)126, y) < -1) {
                  aheadValue = 64;
               }

               if(-1 <= ~behindValue && RegionState.shadeAt(-5 + x, (byte)107, y) > 0) {
                  behindValue = 64;
               }

               // columnSums[y] gains the value entering at x + 5 and loses the one leaving at x -
               // 5, so it is a running sum along x.
               columnSums[y] += -behindValue + aheadValue;
               ++y;
               if(altFlow) {
                  break;
               }
            }

            // -11 > ~x is x > 10, so colours are produced only for x from 11 to width - 11.
            if(-11 > ~x && -10 + width > x) {
               int saturationSum = 0;
               int hueSum = 0;
               int lightnessSum = 0;
               int row = 5;

               do {
                  if(~(-5 + height) >= ~row) {
                     break;
                  }

                  int aheadSum = columnSums[row + 5];
                  int behindSum = columnSums[-5 + row];
                  // Each packed value holds three fields: bits 0 to 9 feed lightnessSum, bits 10
                  // to 19 feed saturationSum, and the bits from 20 up feed hueSum; the shift
                  // counts reduce to 20 and 10. The same enter-and-leave step along row makes
                  // these running sums along y as well.
                  lightnessSum += -(0x3ff & behindSum) + (0x3ff & aheadSum);
                  hueSum += -(behindSum >> 1769615252) + (aheadSum >> -569527756);
                  saturationSum += (0x3ff & aheadSum >> -1909322198) + -(behindSum >> -384738006 & 0x3ff);
                  // Nothing is written where lightnessSum is 0 or less, so those entries keep
                  // whatever value they already had.
                  if(-1 > ~lightnessSum) {
                     // These shift counts reduce to 6, so the chunk is x / 64 by row / 64. For
                     // example, x 70 and row 130 fall in ByteText.buffers[2][1].
                     int chunkX = x >> 491319558;
                     int chunkY = row >> 1053022118;
                     // A chunk is allocated on first use, so a chunk with no positive lightness
                     // sum stays null.
                     if(ByteText.buffers[chunkY][chunkX] == null) {
                        ByteText.buffers[chunkY][chunkX] = new int[4096];
                     }

                     // A tile whose underlay byte is 0 gets colour 0, even when the sums around it
                     // are positive.
                     if(0 < (tiles[x][row] & 0xff)) {
                        // The three sums are each divided by 8533.0 before conversion, and 11 is
                        // the check value that hslToRgb needs in order to return a colour.
                        ByteText.buffers[chunkY][chunkX][ThrowableWrapper.bitAnd(4032, row << 510207110) + ThrowableWrapper.bitAnd(63, x)] = this.hslToRgb(lightnessSum / 8533.0D, 11, hueSum / 8533.0D, saturationSum / 8533.0D);
                        if(altFlow) {
                           ByteText.buffers[chunkY][chunkX][ThrowableWrapper.bitAnd(63, x) + ThrowableWrapper.bitAnd(4032, row << -133837466)] = 0;
                        }
                     } else {
                        ByteText.buffers[chunkY][chunkX][ThrowableWrapper.bitAnd(63, x) + ThrowableWrapper.bitAnd(4032, row << -133837466)] = 0;
                     }
                  }

                  ++row;
               } while(!altFlow);
            }

            ++x;
            if(altFlow) {
               return;
            }
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.I(" + (tiles != null?"{...}":"null") + ',' + check + ')');
      }
   }

   /**
    * Decodes the location file. After each block header, each of the 4096 tiles holds a run of
    * nonzero bytes ended by 0. Bytes below 29 go to layer 0 unchanged, bytes 29 to 159 go to layer
    * 1 minus 28, and bytes from 160 go to layer 2 minus 159, where they are also recorded with a
    * type of value minus 160.
    */
   private final void readTileObjects(byte check, byte[] data) {
      boolean altFlow = mapview.flowFlag;

      try {
         // The method returns at once for check 123 or less. loadRegion passes 124.
         // decodeUnderlayTiles passes 65, so that call never reads its null data.
         if(check <= 123) {
            return;
         }

         int offset = 0;

         do {
            if(offset >= data.length) {
               return;
            }

            int blockX = -originX + (data[offset++] & 255) * 64;
            int blockY = -RegionState.baseY + 64 * (255 & data[offset++]);
            // Blocks are kept under the same interior-only rule as in copyTileBlock. A skipped
            // block is stepped over by reading each of its 4096 runs up to their 0.
            if(~blockX >= -1 || -1 <= ~blockY || ~(blockX + 64) <= ~MouseHandler.regionWidth || blockY + 64 >= regionHeight) {
               int dx = 0;
               while(dx < 64) {
                  int count = -64;
                  while(~count > -1) {
                     while(0 != data[offset++]) {
                     }

                     ++count;
                     if(altFlow) {
                        break;
                     }
                  }

                  ++dx;
                  if(altFlow) {
                     break;
                  }
               }

               if(!altFlow) {
                  continue;
               }
            }

            int dx = 0;
            while(64 > dx) {
               // destY is reset for each column and stepped down once per tile, in step with
               // count.
               int destY = -1 + (-blockY + regionHeight);
               int count = -64;
               while(0 > count) {
                  while(true) {
                     // Example: the run 12, 200, 0 stores 12 in layer 0, then stores 41 in layer 2
                     // and records type 40, and then ends the tile.
                     int value = 255 & data[offset++];
                     if(-1 == ~value && !altFlow) {
                        break;
                     }

                     if(~value > -30) {
                        // Each y expression here reduces to regionHeight - blockY - 65 - count,
                        // which is the same flipped y as destY: count -64 gives regionHeight -
                        // blockY - 1.
                        BlockDecoder.storeByte(5573, dx + blockX, -count - (65 - -blockY) + regionHeight, (byte)value, 0);
                        if(!altFlow) {
                           continue;
                        }
                     }

                     if(160 > value) {
                        BlockDecoder.storeByte(5573, dx + blockX, -count - (65 - (regionHeight + -blockY)), (byte)(-28 + value), 1);
                        if(!altFlow) {
                           continue;
                        }
                     }

                     BlockDecoder.storeByte(5573, dx + blockX, -blockY + regionHeight - (64 + count + 1), (byte)(-159 + value), 2);
                     // The record arrays hold 1500 entries; past that count the tile's values are
                     // still read up to its 0 but no longer recorded.
                     if(1500 <= StringCodec.depth && !altFlow) {
                        continue;
                     }

                     this.localXs[StringCodec.depth] = blockX + dx;
                     this.localYs[StringCodec.depth] = destY;
                     this.tileTypes[StringCodec.depth] = -160 + value;
                     ++StringCodec.depth;
                     if(altFlow) {
                        break;
                     }
                  }

                  --destY;
                  ++count;
                  if(altFlow) {
                     break;
                  }
               }

               ++dx;
               if(altFlow) {
                  break;
               }
            }
         } while(!altFlow);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.E(" + check + ',' + (data != null?"{...}":"null") + ')');
      }
   }

   /**
    * Sizes the per-chunk grids from the region size in tiles; >>= 6 turns tiles into 64-tile
    * chunks. A region 192 tiles wide and 128 tall gets grids of 2 rows by 3 columns, indexed
    * [chunk row][chunk column]. The innermost entries start null, and the decoders allocate them
    * when needed.
    */
   private final void allocateTileArrays(byte check, int height, int width) {
      try {
         width >>= 6;
         height >>= 6;
         FrameTimer.regionData[2] = new byte[height][width][];
         FrameTimer.regionData[3] = new byte[height][width][];
         MouseHandler.cellGrid = new SessionState[height][width];
         FrameTimer.regionData[4] = new byte[height][width][];
         // loadRegion passes 25, which keeps spriteGroup.
         if(check != 25)
            spriteGroup = null;

         ByteText.buffers = new int[height][width][];
         FrameTimer.regionData[1] = new byte[height][width][];
         FrameTimer.regionData[0] = new byte[height][width][];
         GameCanvas.sectors = new SessionState[height][width];
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.G(" + check + ',' + height + ',' + width + ')');
      }
   }

   /**
    * Decodes a layer file of block records: two block bytes, then 4096 tiles, each a value byte
    * followed by an attribute byte only when the value is not 0. Values go into the chunk's
    * GameCanvas.sectors payload, and attributes go into layer 3 through BlockDecoder.storeByte.
    */
   private final void decodeTileLayer(int check, byte[] data) {
      boolean altFlow = mapview.flowFlag;

      try {
         // This throws ArithmeticException when (-6 - check) / 63 is 0, that is for check from -68
         // to 56. loadRegion passes -118, which gives 52 % 1.
         int guard = 52 % ((-6 - check) / 63);
         int offset = 0;

         do {
            if(~data.length >= ~offset) {
               return;
            }

            int blockX = -originX + (0xff & data[offset++]) * 64;
            int blockY = 64 * (data[offset++] & 0xff) - RegionState.baseY;
            if(-1 > ~blockX && blockY > 0 && MouseHandler.regionWidth > 64 + blockX && 64 + blockY < regionHeight) {
               // This shift count reduces to 6, so chunkColumn is blockX / 64.
               StringCodec.chunkColumn = blockX >> 744938854;
               // chunkRow is (regionHeight - 1 - blockY) >> 6 here; + binds
               // tighter than >>. With regionHeight 192 and blockY 64 the result is 1.
               chunkRow = -1 + regionHeight + -blockY >> 823226054;
               int dx = 0;
               while(-65 < ~dx) {
                  int dy = -64;
                  while(dy < 0) {
                     int value = data[offset++] & 0xff;
                     if(value != 0) {
                        byte attribute = data[offset++];
                        BlockDecoder.storeByte(5573, dx + blockX, regionHeight + (-blockY - 64 - 1) + -dy, attribute, 3);
                        // A sector is created with a 4096-byte payload only when its block has a
                        // nonzero value, so an all-zero block leaves the grid entry null.
                        if(null == GameCanvas.sectors[chunkRow][StringCodec.chunkColumn]) {
                           GameCanvas.sectors[chunkRow][StringCodec.chunkColumn] = new SessionState();
                           GameCanvas.sectors[chunkRow][StringCodec.chunkColumn].payload = new byte[4096];
                        }

                        // (-(dy + 1) << 6) + dx is (y & 63) * 64 + dx, where y is the one given to
                        // storeByte. dy -64 gives payload row 63 and dy -1 gives row 0.
                        GameCanvas.sectors[chunkRow][StringCodec.chunkColumn].payload[(-(dy + 1) << -1151431802) + dx] = (byte)value;
                     }

                     ++dy;
                     if(altFlow) {
                        break;
                     }
                  }

                  ++dx;
                  if(altFlow) {
                     break;
                  }
               }

               // Blocks that produced no sector skip releaseUniformPayload and go straight to the
               // next record.
               if(GameCanvas.sectors[chunkRow][StringCodec.chunkColumn] == null) {
                  continue;
               }

               GameCanvas.sectors[chunkRow][StringCodec.chunkColumn].releaseUniformPayload(-27699);
               if(!altFlow) {
                  continue;
               }
            }

            // A skipped block is stepped over tile by tile, taking one extra byte after each
            // nonzero value. This matches the framing of the decode loop, so the next record
            // header is read from the right offset.
            int count = -4096;
            while(0 > count) {
               if(-1 != ~data[offset++])
                  ++offset;

               ++count;
               if(altFlow) {
                  break;
               }
            }
         } while(!altFlow);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.A(" + check + ',' + (data != null?"{...}":"null") + ')');
      }
   }

   static final ByteText loadSprite(int id, int check) {
      try {
         return check != 0?null:MapLabels.formatInt(id, (byte)60, false, 10);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.N(" + id + ',' + check + ')');
      }
   }

   /**
    * Same format, keep rule and flipped rows as decodeTileLayer, but it stores into layer 4 and
    * MouseHandler.cellGrid.
    */
   private final void decodeUnderlayTiles(byte check, byte[] data) {
      boolean altFlow = mapview.flowFlag;

      try {
         int offset = 0;

         // ~offset > ~data.length is offset < data.length.
         while(~offset > ~data.length) {
            int blockX = 64 * (data[offset++] & 255) - originX;
            int blockY = (data[offset++] & 255) * 64 - RegionState.baseY;
            l2: {
               if(0 < blockX && ~blockY < -1 && ~MouseHandler.regionWidth < ~(64 + blockX) && 64 + blockY < regionHeight) {
                  StringCodec.chunkColumn = blockX >> 84642310;
                  chunkRow = regionHeight - blockY - 1 >> -1532355610;
                  int dx = 0;
                  while(-65 < ~dx) {
                     int dy = -64;
                     while(-1 < ~dy) {
                        int value = 255 & data[offset++];
                        if(value != 0) {
                           byte attribute = data[offset++];
                           BlockDecoder.storeByte(5573, blockX + dx, -1 + -dy + (-64 + (-blockY + regionHeight)), attribute, 4);
                           if(MouseHandler.cellGrid[chunkRow][StringCodec.chunkColumn] == null) {
                              MouseHandler.cellGrid[chunkRow][StringCodec.chunkColumn] = new SessionState();
                              MouseHandler.cellGrid[chunkRow][StringCodec.chunkColumn].payload = new byte[4096];
                           }

                           MouseHandler.cellGrid[chunkRow][StringCodec.chunkColumn].payload[(-(dy + 1) << -1037783930) + dx] = (byte)value;
                        }

                        ++dy;
                        if(altFlow) {
                           break;
                        }
                     }

                     ++dx;
                     if(altFlow) {
                        break;
                     }
                  }

                  if(null == MouseHandler.cellGrid[chunkRow][StringCodec.chunkColumn]) {
                     break l2;
                  }

                  MouseHandler.cellGrid[chunkRow][StringCodec.chunkColumn].releaseUniformPayload(-27699);
                  if(!altFlow) {
                     break l2;
                  }
               }

               int count = -4096;
               while(~count > -1) {
                  if(-1 != ~data[offset++])
                     ++offset;

                  ++count;
                  if(altFlow) {
                     break;
                  }
               }
            }

            if(altFlow) {
               break;
            }
         }

         // loadRegion passes 41, which skips the readTileObjects call.
         if(check != 41)
            this.readTileObjects((byte)65, null);
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.H(" + check + ',' + (data != null?"{...}":"null") + ')');
      }
   }

   /**
    * Draws the map icons for a tile range. If drawCount is not 0 it uses the records left by
    * drawOutlinedTiles; otherwise it collects them with the same grid walk. It then draws every
    * icon, optionally flashes those matching highlightId, and clears drawCount.
    */
   final void collectAndDrawTiles(byte check, int screenEndX, int flashTick, int endY, int highlightId, int screenEndY, int startY, int screenStartX, int screenStartY, int startX, int endX) {
      boolean altFlow = mapview.flowFlag;

      try {
         // -1 == ~this.drawCount is drawCount == 0.
         if(-1 == ~this.drawCount) {
            int columns = endX - startX;
            int rows = endY - startY;
            // This walk repeats drawOutlinedTiles' icon collection without drawing walls: the same
            // cell edges, the same 1500 cap and the same centre rule. Unlike that method, no wall
            // byte is read before each icon byte.
            int stepX = (screenEndX - screenStartX << -84753136) / columns;
            int stepY = (screenEndY - screenStartY << -257613840) / rows;
            int column = 0;

            do {
               if(~column <= ~columns) {
                  break;
               }

               int right = (column + 1) * stepX >> -14946480;
               int left = stepX * column >> 276148752;
               int cellWidth = right - left;
               if(-1 > ~cellWidth) {
                  GameState.setCursor(true, startX + column, startY);
                  int row = 0;

                  do {
                     if(~row <= ~rows) {
                        break;
                     }

                     int top = row * stepY >> -1141730928;
                     int cellHeight = (stepY * (row + 1) >> 887362992) - top;
                     if(cellHeight > 0) {
                        int iconId = KeyHandler.readIconId(true) & 0xff;
                        if(iconId != 0 && 1500 > this.drawCount) {
                           this.tileIds[this.drawCount] = -1 + iconId;
                           this.tileXs[this.drawCount] = left + cellWidth / 2;
                           this.tileYs[this.drawCount] = cellHeight / 2 + top;
                           ++this.drawCount;
                        }
                     }

                     MapLabels.nextRow((byte)-78);
                     ++row;
                  } while(!altFlow);
               }

               ++column;
            } while(!altFlow);
         }

         // This throws ArithmeticException when (check - 35) / 63 is 0, that is for check from -27
         // to 97. The throw comes after collection and before any icon is drawn.
         int guard = 90 % ((check - 35) / 63);
         int index = 0;
         while(~this.drawCount < ~index) {
            if(null != SessionState.functionIcons[this.tileIds[index]]) {
               // Each icon is placed 7 pixels up and to the left of its recorded centre. An id
               // whose slot in functionIcons is null is skipped.
               SessionState.functionIcons[this.tileIds[index]].drawClippedTransparent(-7 + this.tileXs[index], -7 + this.tileYs[index]);
            }

            ++index;
            if(altFlow) {
               break;
            }
         }

         // Flashing runs only for a positive flashTick. Matching icons are drawn again on top, and
         // when the tick's last digit is 0 to 4, two filled circles with third arguments 15 and
         // then 7 are drawn on the centre. So tick 23 draws the circles and tick 27 does not.
         if(0 < flashTick) {
            int highlight = 0;

            do {
               if(highlight >= this.drawCount) {
                  break;
               }

               if(this.tileIds[highlight] == highlightId) {
                  if(null != SessionState.functionIcons[this.tileIds[highlight]]) {
                     SessionState.functionIcons[this.tileIds[highlight]].drawClippedTransparent(-7 + this.tileXs[highlight], -7 + this.tileYs[highlight]);
                  }

                  if(-6 < ~(flashTick % 10)) {
                     Rasterizer.fillCircleAlpha(this.tileXs[highlight], this.tileYs[highlight], 15, 16776960, 128);
                     Rasterizer.fillCircleAlpha(this.tileXs[highlight], this.tileYs[highlight], 7, 16777215, 256);
                  }
               }

               ++highlight;
            } while(!altFlow);
         }

         // Clearing drawCount makes each recorded set serve a single call. The next call walks the
         // grid again unless drawOutlinedTiles records new icons first.
         this.drawCount = 0;
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.J(" + check + ',' + screenEndX + ',' + flashTick + ',' + endY + ',' + highlightId + ',' + screenEndY + ',' + startY + ',' + screenStartX + ',' + screenStartY + ',' + startX + ',' + endX + ')');
      }
   }

   /**
    * Draws a 304 by 34 loading bar with a label, centred on NodeTable.canvas. The bar is painted
    * into a cached offscreen image and copied over. If that fails, it is painted straight onto the
    * canvas, and any failure outside that only asks the canvas to repaint.
    */
   static final void drawProgressBar(int check, int percent, ByteText label, Color color) {
      try {
         try {
            Graphics graphics = NodeTable.canvas.getGraphics();
            if(CacheNode.font == null) {
               // Font style 1 is Font.BOLD. The font and its metrics are created on the first call
               // and reused after that.
               CacheNode.font = new Font("Helvetica", 1, 13);
               OffscreenImage.fontMetrics = NodeTable.canvas.getFontMetrics(CacheNode.font);
            }

            // Clears the whole canvas to black only on the first call after fullRepaint is set.
            if(KeyHandler.fullRepaint) {
               KeyHandler.fullRepaint = false;
               graphics.setColor(Color.black);
               graphics.fillRect(0, 0, FrameTimer.canvasWidth, Codec.canvasHeight);
            }

            if(null == color) {
               color = new Color(140, 17, 17);
            }

            try {
               if(null == KeyHandler.cachedImage) {
                  KeyHandler.cachedImage = NodeTable.canvas.createImage(304, 34);
               }

               Graphics imageGraphics = KeyHandler.cachedImage.getGraphics();
               imageGraphics.setColor(color);
               imageGraphics.drawRect(0, 0, 303, 33);
               // percent is drawn at 3 pixels per point, so 0 to 100 fills 0 to 300 pixels. At 40,
               // the coloured part is 120 pixels wide from x 2, and the black rest is 180 pixels
               // wide from x 122.
               imageGraphics.fillRect(2, 2, percent * 3, 30);
               imageGraphics.setColor(Color.black);
               // Callers pass -32670, which keeps tileSprite.
               if(check != -32670) {
                  tileSprite = null;
               }

               imageGraphics.drawRect(1, 1, 301, 31);
               imageGraphics.fillRect(3 * percent + 2, 2, -(percent * 3) + 300, 30);
               imageGraphics.setFont(CacheNode.font);
               imageGraphics.setColor(Color.white);
               // The label's x is (304 - measured text width) / 2, which centres it in the image.
               label.drawText(imageGraphics, 22, (byte)-12, (-label.measureWidth(check ^ 0x7ff6, OffscreenImage.fontMetrics) + 304) / 2);
               // 152 and 18 are about half the image size.
               graphics.drawImage(KeyHandler.cachedImage, -152 + FrameTimer.canvasWidth / 2, -18 + Codec.canvasHeight / 2, null);
            } catch (Exception drawError) {
               // The fallback draws the same bar at the same centred spot directly on the canvas,
               // offsetting each coordinate by left and top.
               int top = -18 + Codec.canvasHeight / 2;
               int left = -152 + FrameTimer.canvasWidth / 2;
               graphics.setColor(color);
               graphics.drawRect(left, top, 303, 33);
               graphics.fillRect(left + 2, top + 2, percent * 3, 30);
               graphics.setColor(Color.black);
               graphics.drawRect(1 + left, 1 + top, 301, 31);
               graphics.fillRect(percent * 3 + 2 + left, top + 2, -(3 * percent) + 300, 30);
               graphics.setFont(CacheNode.font);
               graphics.setColor(Color.white);
               label.drawText(graphics, 22 + top, (byte)-122, left + (304 + -label.measureWidth(-121, OffscreenImage.fontMetrics)) / 2);
            }
         } catch (Exception error) {
            NodeTable.canvas.repaint();
         }
      } catch (RuntimeException ex) {
         throw BlockDecoder.wrapError(ex, "ta.M(" + check + ',' + percent + ',' + (label != null?"{...}":"null") + ',' + (color != null?"{...}":"null") + ')');
      }
   }
}
