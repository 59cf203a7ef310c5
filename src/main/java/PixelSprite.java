/**
 * An int pixel buffer with its own size and draw offset, copied into the shared Rasterizer target
 * either whole or skipping zero pixels. Both draw paths add the offset, clip the rectangle against
 * the Rasterizer clip bounds while adjusting start positions and row steps, then hand off to a row
 * copier; drawToScreen instead passes this buffer and its size to Rasterizer.bindPixels.
 */
final class PixelSprite extends Rasterizer {
   int[] pixels2;
   int width2;
   int height2;
   int offsetX;
   int offsetY;

   final void drawClipped(int x, int y) {
      x += this.offsetX;
      y += this.offsetY;
      // Both buffers are row-major, so destPos is the first target pixel and destStep the gap from
      // one row's end to the next row's start.
      int destPos = x + y * Rasterizer.width;
      int srcPos = 0;
      int height = this.height2;
      int width = this.width2;
      int destStep = Rasterizer.width - width;
      int srcStep = 0;
      int clipped;
      if(y < Rasterizer.clipTop) {
         clipped = Rasterizer.clipTop - y;
         height -= clipped;
         y = Rasterizer.clipTop;
         srcPos += clipped * width;
         destPos += clipped * Rasterizer.width;
      }

      // clipBottom is an exclusive limit: height becomes clipBottom - y, and rows below are never
      // reached, so neither position moves.
      if(y + height > Rasterizer.clipBottom) {
         height -= y + height - Rasterizer.clipBottom;
      }

      // Left clipping moves both starts right and widens both steps, since each row now copies
      // fewer pixels. Example: a 10-wide sprite at x -3 with clipLeft 0 copies 7 per row from
      // srcPos 3, with srcStep 3 and destStep Rasterizer.width - 7.
      if(x < Rasterizer.clipLeft) {
         clipped = Rasterizer.clipLeft - x;
         width -= clipped;
         x = Rasterizer.clipLeft;
         srcPos += clipped;
         destPos += clipped;
         srcStep += clipped;
         destStep += clipped;
      }

      if(x + width > Rasterizer.clipRight) {
         clipped = x + width - Rasterizer.clipRight;
         width -= clipped;
         srcStep += clipped;
         destStep += clipped;
      }

      // A sprite entirely outside the clip area ends with width or height at or below zero and
      // draws nothing.
      if(width > 0 && height > 0) {
         copyRows(Rasterizer.pixels, this.pixels2, srcPos, destPos, width, height, destStep, srcStep);
      }

   }

   private static final void copyRows(int[] dest, int[] src, int srcPos, int destPos, int width, int height, int destStep, int srcStep) {
      // Copies four pixels per step while at least four remain, then the rest one by one. Example:
      // width 6 gives one block of four and two singles; width 3 gives only singles.
      for(int row = -height; row < 0; ++row) {
         int rowEnd = destPos + width - 3;

         while(destPos < rowEnd) {
            dest[destPos++] = src[srcPos++];
            dest[destPos++] = src[srcPos++];
            dest[destPos++] = src[srcPos++];
            dest[destPos++] = src[srcPos++];
         }

         rowEnd += 3;

         while(destPos < rowEnd) {
            dest[destPos++] = src[srcPos++];
         }

         destPos += destStep;
         srcPos += srcStep;
      }

   }

   final void drawToScreen() {
      Rasterizer.bindPixels(this.pixels2, this.width2, this.height2);
   }

   final void drawClippedTransparent(int x, int y) {
      x += this.offsetX;
      y += this.offsetY;
      int destPos = x + y * Rasterizer.width;
      int srcPos = 0;
      int height = this.height2;
      int width = this.width2;
      int destStep = Rasterizer.width - width;
      int srcStep = 0;
      int clipped;
      if(y < Rasterizer.clipTop) {
         clipped = Rasterizer.clipTop - y;
         height -= clipped;
         y = Rasterizer.clipTop;
         srcPos += clipped * width;
         destPos += clipped * Rasterizer.width;
      }

      if(y + height > Rasterizer.clipBottom) {
         height -= y + height - Rasterizer.clipBottom;
      }

      if(x < Rasterizer.clipLeft) {
         clipped = Rasterizer.clipLeft - x;
         width -= clipped;
         x = Rasterizer.clipLeft;
         srcPos += clipped;
         destPos += clipped;
         srcStep += clipped;
         destStep += clipped;
      }

      if(x + width > Rasterizer.clipRight) {
         clipped = x + width - Rasterizer.clipRight;
         width -= clipped;
         srcStep += clipped;
         destStep += clipped;
      }

      if(width > 0 && height > 0) {
         copyRowsTransparent(Rasterizer.pixels, this.pixels2, 0, srcPos, destPos, width, height, destStep, srcStep);
      }

   }

   // Pixels with value 0 are transparent and leave the destination untouched.
   private static final void copyRowsTransparent(int[] dest, int[] src, int pixel, int srcPos, int destPos, int width, int height, int destStep, int srcStep) {
      // The counters run from minus the count up to zero; width 7 gives blocks -1 and rest -3, so
      // one group of four and three singles.
      int blocks = -(width >> 2);
      int rest = -(width & 3);

      for(int row = -height; row < 0; ++row) {
         int column;
         for(column = blocks; column < 0; ++column) {
            pixel = src[srcPos++];
            if(pixel != 0) {
               dest[destPos++] = pixel;
            } else {
               ++destPos;
            }

            pixel = src[srcPos++];
            if(pixel != 0) {
               dest[destPos++] = pixel;
            } else {
               ++destPos;
            }

            pixel = src[srcPos++];
            if(pixel != 0) {
               dest[destPos++] = pixel;
            } else {
               ++destPos;
            }

            pixel = src[srcPos++];
            if(pixel != 0) {
               dest[destPos++] = pixel;
            } else {
               ++destPos;
            }
         }

         for(column = rest; column < 0; ++column) {
            pixel = src[srcPos++];
            if(pixel != 0) {
               dest[destPos++] = pixel;
            } else {
               ++destPos;
            }
         }

         destPos += destStep;
         srcPos += srcStep;
      }

   }

   PixelSprite() {}

   /**
    * Java zero-fills the new array, so a fresh sprite is fully transparent to
    * drawClippedTransparent.
    */
   PixelSprite(int width, int height) {
      this.pixels2 = new int[width * height];
      this.width2 = width;
      this.height2 = height;
      this.offsetY = 0;
      this.offsetX = 0;
   }
}
