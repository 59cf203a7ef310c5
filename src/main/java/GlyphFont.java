/*
 * Builds a bitmap font by drawing each character of a fixed charset with AWT, trimming it to its
 * inked box and packing a 9-byte header per glyph, followed by its pixel levels, into one byte
 * array. It then draws strings from that array into the shared Rasterizer pixel buffer. The
 * constructor fills glyphData through renderGlyph; drawText measures, culls and centres a line,
 * drawTextLine walks its bytes, and drawGlyph clips each glyph and hands it to either a blending
 * or a plain masked copy. offsetTable is built once for all instances and turns a byte into a
 * header offset.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

final class GlyphFont extends Rasterizer {

    /**
     * A character's position in this string is its glyph slot; the octal escapes add characters
     * above 127, and the constructor renders every character in order.
     */
    private static String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\243$%^&*()-_=+[{]};:'@#~,<.>/?\\| " + '\304' + '\313' + '\317' + '\326' + '\334' + '\344' + '\353' + '\357' + '\366' + '\374' + '\377' + '\337';
    /**
     * Holds charCount 9-byte headers first, then each glyph's pixel levels row by row; it is
     * trimmed to its used length at the end of the constructor.
     */
    private byte[] glyphData;
    /**
     * Next free byte for pixel data while glyphs are rendered; each header's offset bytes record
     * its value at that moment.
     */
    private int dataPos = 0;
    /**
     * Set when any stored level lies strictly between 30 and 230; drawing then blends instead of
     * painting every nonzero byte solid.
     */
    private boolean antialiased = false;
    private static int charCount = charset.length();
    private static int[] offsetTable = new int[256];
    
    static {
        // maps a character code to the offset of its 9-byte glyph header
        for(int i = 0; i < 256; i++) {
            // Codes with no character in charset fall back to the glyph at slot 74, so every byte
            // value maps to some header.
            int index = charset.indexOf(i);
            if(index == -1)
                index = 74;
            
            // Each header is 9 bytes, so slot 2 starts at byte 18.
            offsetTable[i] = index * 9;
        }
    }

    /**
     * Both loops count up from minus the size to zero. Levels at or below 30 leave the pixel,
     * levels of 230 and above paint color outright, and levels in between mix alpha/256 of color
     * with the rest of the old pixel. pixelInc and dataInc skip to the start of the next row in
     * each buffer.
     */
    private final void blendPixels(int[] pixels, byte[] data, int color, int dataOff, int pixelOff, int width, int height, int pixelInc, int dataInc) {
        for(int row = -height; row < 0; row++) {
            for(int col = -width; col < 0; col++) {
                int alpha = data[dataOff++] & 255;
                if(alpha > 30) {
                    if(alpha >= 230) {
                        pixels[pixelOff++] = color;
                    } else {
                        int orig = pixels[pixelOff];
                        // Red and blue are scaled in one multiply because the 8-bit gap keeps
                        // their products apart, green separately, and the whole sum is shifted
                        // right by 8; e.g. 0xFFFFFF at level 128 over black gives 0x7F007F00 +
                        // 0x7F0000 = 0x7F7F7F00, shifted to 0x7F7F7F.
                        pixels[pixelOff++] = ((color & 0xff00ff) * alpha + (orig & 0xff00ff) * (256 - alpha) & 0xff00ff00) + ((color & 0xff00) * alpha + (orig & 0xff00) * (256 - alpha) & 0xff0000) >> 8;
                    }
                } else {
                    pixelOff++;
                }
            }

            pixelOff += pixelInc;
            dataOff += dataInc;
        }
    }

    /**
     * Paints color wherever the stored level is nonzero and leaves other pixels alone. Each row is
     * done four bytes per pass, then width mod 4 single bytes; e.g. width 10 gives two passes and
     * a tail of 2.
     */
    private final void copyMaskedPixels(int[] pixels, byte[] data, int color, int dataOff, int pixelOff, int width, int height, int pixelInc, int dataInc) {
        int w4 = -(width >> 2);
        int w44 = -(width & 3);

        for(int i = -height; i < 0; i++) {
            for(int j = w4; j < 0; j++) {
                if(data[dataOff++] != 0)
                    pixels[pixelOff++] = color;
                else
                    pixelOff++;

                if(data[dataOff++] != 0)
                    pixels[pixelOff++] = color;
                else
                    pixelOff++;

                if(data[dataOff++] != 0)
                    pixels[pixelOff++] = color;
                else
                    pixelOff++;

                if(data[dataOff++] != 0)
                    pixels[pixelOff++] = color;
                else
                    pixelOff++;
            }

            for(int k = w44; k < 0; k++)
                if(data[dataOff++] != 0)
                    pixels[pixelOff++] = color;
                else
                    pixelOff++;

            pixelOff += pixelInc;
            dataOff += dataInc;
        }
    }

    /**
     * Sums the advance byte (header offset 7) of each byte's glyph.
     */
    private final int measureWidth(ByteText str) {
        int width = 0;

        for(int i = 0; i < str.getLength(255); i++) {
            // A five-byte run that starts and ends with 64, or with 126, counts for no width;
            // adding 4 here plus the loop step skips all five bytes.
            if(str.byteAt(i, 125) == 64 && i + 4 < str.getLength(255) && str.byteAt(i + 4, 124) == 64) {
                i += 4;
            }
            else if(str.byteAt(i, 125) == 126 && i + 4 < str.getLength(255) && str.byteAt(i + 4, 127) == 126) {
                i += 4;
            }
            else
                width += glyphData[offsetTable[str.byteAt(i, 124)] + 7];
        }

        return width;
    }

    /**
     * Draws c in white on black at the baseline, reads the pixels back, finds the tightest box
     * holding lit pixels, and writes slot pos's header plus the box's levels at dataPos. With bold
     * the character is drawn a second time one pixel to the right.
     */
    private final void renderGlyph(Font font, FontMetrics metrics, char c, int pos, boolean bold) {
        // The unwidened font width is kept as the advance even when bold adds a column to the
        // image.
        int maxCharWidth = metrics.charWidth(c);
        int charWidth = maxCharWidth;
        if(bold) {
            try {
                // A slash is never double drawn, and these letters get one extra image column for
                // the shifted second copy.
                if(c == '/')
                    bold = false;
                if(c == 'f' || c == 't' || c == 'w' || c == 'v' || c == 'k' || c == 'x' || c == 'y' || c == 'A' || c == 'V' || c == 'W')
                    charWidth++;
            }
            catch(Exception ex) { }
        }

        int ascent = metrics.getMaxAscent();
        int height = metrics.getMaxAscent() + metrics.getMaxDescent();
        int lineHeight = metrics.getHeight();
        // The image comes from NodeTable.canvas, not from the component passed to the constructor.
        Image image = NodeTable.canvas.createImage(charWidth, height);
        Graphics g = image.getGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, charWidth, height);
        g.setColor(Color.white);
        g.setFont(font);
        g.drawString(c + "", 0, ascent);
        if(bold)
            g.drawString(c + "", 1, ascent);
        int[] pixels = new int[charWidth * height];
        // With scan width charWidth, pixel (col, row) sits at col + row * charWidth.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, charWidth, height, pixels, 0, charWidth);
        try { grabber.grabPixels(); } catch(Exception ex) { }
        image.flush();
        image = null;
        // If no pixel is lit, as for a space, these defaults make the box the whole cell and every
        // stored level is zero.
        int frontBuffer = 0;
        int topBuffer = 0;
        int btmBuffer = charWidth;
        int leftBuffer = height;

        // Four scans find, in order, the first lit row, first lit column, last lit row plus one
        // and last lit column plus one; a pixel counts as lit when any RGB bit is set.
        outer:
        for(int row = 0; row < height; row++) {
            for(int col = 0; col < charWidth; col++) {
                if((pixels[col + row * charWidth] & 0xffffff) != 0) {
                    topBuffer = row;
                    break outer;
                }
            }
        }

        outer:
        for(int col = 0; col < charWidth; col++) {
            for(int row = 0; row < height; row++) {
                if((pixels[col + row * charWidth] & 0xffffff) != 0) {
                    frontBuffer = col;
                    break outer;
                }
            }
        }

        outer:
        for(int row = height - 1; row >= 0; row--) {
            for(int col = 0; col < charWidth; col++) {
                if((pixels[col + row * charWidth] & 0xffffff) != 0) {
                    leftBuffer = row + 1;
                    break outer;
                }
            }
        }

        outer:
        for(int col = charWidth - 1; col >= 0; col--) {
            for(int row = 0; row < height; row++) {
                if((pixels[col + row * charWidth] & 0xffffff) != 0) {
                    btmBuffer = col + 1;
                    break outer;
                }
            }
        }

        // header: data offset (3 x 7 bits), size, bearing, advance, line height
        glyphData[pos * 9 + 0] = (byte)(dataPos / 16384);
        // Three 7-bit parts keep each offset byte non-negative as a signed byte; e.g. dataPos 1000
        // is stored as 0, 7, 104 and rebuilt as 7 * 128 + 104.
        glyphData[pos * 9 + 1] = (byte)((dataPos / 128) & 127);
        glyphData[pos * 9 + 2] = (byte)(dataPos & 127);
        glyphData[pos * 9 + 3] = (byte)(btmBuffer - frontBuffer);
        glyphData[pos * 9 + 4] = (byte)(leftBuffer - topBuffer);
        glyphData[pos * 9 + 5] = (byte)frontBuffer;
        // Distance from the baseline up to the top lit row, which drawGlyph subtracts from y.
        glyphData[pos * 9 + 6] = (byte)(ascent - topBuffer);
        glyphData[pos * 9 + 7] = (byte)maxCharWidth;
        glyphData[pos * 9 + 8] = (byte)lineHeight;
        for(int row = topBuffer; row < leftBuffer; row++) {
            for(int col = frontBuffer; col < btmBuffer; col++) {
                // Only the blue channel is kept; white text on black gives equal channels, so it
                // serves as the coverage level.
                int val = pixels[col + row * charWidth] & 255;
                if(val > 30 && val < 230)
                    antialiased = true;
                glyphData[dataPos++] = (byte)val;
            }
        }
    }

    /**
     * Drops the shared charset and offsetTable; the constructor and every measure or draw path
     * index them, so this fits only once no GlyphFont will be built or drawn.
     */
    public static void release() {
        charset = null;
        offsetTable = null;
    }

    private final void drawTextLine(ByteText str, int x, int y, int color, boolean shadowed) {
        // Shadows are drawn only for non-blended fonts and nonzero colors.
        if(antialiased || color == 0)
            shadowed = false;
        for(int i = 0; i < str.getLength(255); i++) {
            // The five-byte runs that measureWidth counts as no width are not drawn either.
            if((str.byteAt(i, 125) == 64 || str.byteAt(i, 125) == 126) && i + 4 < str.getLength(255) && str.byteAt(i + 4, 124) == str.byteAt(i, 125)) {
                i += 4;
                continue;
            }
            int pos = offsetTable[str.byteAt(i, 124)];
            // Black copies one pixel right and one pixel down go first so the main glyph lands on
            // top.
            if(shadowed) {
                drawGlyph(pos, x + 1, y, 0, glyphData);
                drawGlyph(pos, x, y + 1, 0, glyphData);
            }
            drawGlyph(pos, x, y, color, glyphData);
            // Advance by the glyph's stored advance, not its trimmed box width.
            x += glyphData[pos + 7];
        }
    }

    /**
     * Places the glyph box at x plus its bearing and y minus its top offset, rebuilds its data
     * offset from the three 7-bit header bytes, then trims rows and columns outside the clip
     * bounds.
     */
    private final void drawGlyph(int pos, int x, int y, int color, byte[] glyphData) {
        int xOff = x + glyphData[pos + 5];
        int yOff = y - glyphData[pos + 6];
        int width = glyphData[pos + 3];
        int height = glyphData[pos + 4];
        int dataOff = glyphData[pos] * 16384 + glyphData[pos + 1] * 128 + glyphData[pos + 2];
        int pixelOff = xOff + yOff * Rasterizer.width;
        int pixelInc = Rasterizer.width - width;
        // Zero until columns are clipped, since stored rows are exactly width bytes long.
        int dataInc = 0;
        // clip the glyph against the raster bounds
        if(yOff < clipTop) {
            // E.g. yOff 5 and clipTop 10 drop five rows; both offsets move down five whole rows,
            // using the unclipped width for the glyph data.
            int yDiff = clipTop - yOff;
            height -= yDiff;
            yOff = clipTop;
            dataOff += yDiff * width;
            pixelOff += yDiff * Rasterizer.width;
        }
        if(yOff + height >= clipBottom)
            height -= yOff + height - clipBottom + 1;
        if(xOff < clipLeft) {
            // Columns cut on the left move the start of the first row and are added to both row
            // skips, so later rows start at the same column.
            int xDiff = clipLeft - xOff;
            width -= xDiff;
            xOff = clipLeft;
            dataOff += xDiff;
            pixelOff += xDiff;
            dataInc += xDiff;
            pixelInc += xDiff;
        }
        if(xOff + width >= clipRight) {
            // Columns cut on the right are only added to the row skips, since each row still
            // starts at the same place.
            int xDiff = xOff + width - clipRight + 1;
            width -= xDiff;
            dataInc += xDiff;
            pixelInc += xDiff;
        }
        // A glyph wholly outside the clip leaves nothing to draw.
        if(width <= 0 || height <= 0)
            return;
        if(this.antialiased)
            blendPixels(Rasterizer.pixels, glyphData, color, dataOff, pixelOff, width, height, pixelInc, dataInc);
        else
            copyMaskedPixels(Rasterizer.pixels, glyphData, color, dataOff, pixelOff, width, height, pixelInc, dataInc);
    }

    final int getAscent() {
        // Header byte 6 of slot 0, the first charset character, serves as the ascent of the whole
        // font.
        return glyphData[6];
    }

    final int getLineHeight() {
        // Line height byte of slot 0, minus one.
        return glyphData[8] - 1;
    }

    /**
     * Centres the string on x by taking half its measured width off the left edge. The line is
     * skipped when it lies wholly beyond the right or left clip, when its top is below clipBottom,
     * or when y is negative.
     */
    final void drawText(ByteText str, int x, int y, int color, boolean shadowed) {
        int width = measureWidth(str) / 2;
        int ascent = getAscent();
        if(x - width > Rasterizer.clipRight)
            return;
        else if(x + width < Rasterizer.clipLeft)
            return;
        else if(y - ascent > Rasterizer.clipBottom)
            return;
        else if(y < 0)
            return;
        drawTextLine(str, x - width, y, color, shadowed);
    }

    /**
     * glyphData starts as a fixed 100000-byte buffer with pixel data placed after all charCount
     * headers. Style 1 is Font.BOLD, so aa selects bold Helvetica for the first pass.
     */
    GlyphFont(int size, boolean aa, Component component) {
        glyphData = new byte[100000];
        dataPos = charCount * 9;
        antialiased = false;
        Font defFont = new Font("Helvetica", aa ? 1 : 0, size);
        FontMetrics defMetrics = component.getFontMetrics(defFont);
        for(int i = 0; i < charCount; i++)
            renderGlyph(defFont, defMetrics, charset.charAt(i), i, false);

        // When the bold pass produced in-between levels, glyphs are redone with style 0; if that
        // pass yields none, it is redone once more with the double-draw flag. Each pass resets
        // dataPos and antialiased, so the last pass decides both.
        if(aa && antialiased) {
            dataPos = charCount * 9;
            antialiased = false;
            Font boldFont = new Font("Helvetica", 0, size);
            FontMetrics boldMetrics = component.getFontMetrics(boldFont);
            for(int i = 0; i < charCount; i++)
                renderGlyph(boldFont, boldMetrics, charset.charAt(i), i, false);

            if(!antialiased) {
                dataPos = charCount * 9;
                antialiased = false;
                for(int i = 0; i < charCount; i++)
                    renderGlyph(boldFont, boldMetrics, charset.charAt(i), i, true);
            }
        }
        // The result is trimmed to the bytes actually written, headers included.
        byte[] glyphTemp = new byte[dataPos];

        for(int i = 0; i < dataPos; i++)
            glyphTemp[i] = glyphData[i];

        glyphData = glyphTemp;
    }
}
