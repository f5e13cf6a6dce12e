/*
 * Loads a bitmap font from a resource into static tables and draws strings with it, or with the
 * current system font, onto `Screen.graphics`. `load` reads glyph widths and character codes, then
 * unpacks one shared bit strip into per-glyph pixel arrays. Those arrays are stored in `glyphs` at
 * the slot `insertKey` assigns in the open-addressed `keys` table. Every bitmap drawing method
 * then looks characters up with `findKey`, so `load` must run first. The wrapping methods treat
 * '|' as a forced line break and break automatically when a line exceeds the given width.
 */
package Engine.Tools.J2me;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import Engine.Tools.StreamReader;

public final class BitmapFont {
    /**
     * Hash table of character codes plus `KEY_OFFSET`; -1 marks an empty slot, and the offset
     * keeps stored keys clear of that marker.
     */
    static int[] keys = new int[BitmapFont.FONT_AMOUNT];
    static final int FONT_AMOUNT = 2000;
    static final int KEY_OFFSET = 32768; //保持非负
    /**
     * Probe step for collisions; 133 and 2000 share no factor, so probing visits every slot before
     * repeating.
     */
    static final int HASH_OFFSET = 133;
    /**
     * Parallel to `keys`: slot 0 of a glyph holds its width, followed by width*height pixel values
     * row by row.
     */
    static short[][] glyphs = new short[FONT_AMOUNT][];
    /**
     * Character codes in file order; the second pass of `load` uses this order to find each
     * glyph's columns in the strip.
     */
    static char[] chars;
    private static int height = 0;
    private static int offsetX = 2;
    private static int offsetY = -2;
    static short[] bitmapBits;

    /**
     * Probes from (c + 32768) % 2000 and returns the slot already holding c, or claims the first
     * empty one; e.g. 'A' (65) starts at 32833 % 2000 = 833.
     */
    private static int insertKey(int c) {
        int i = (c + KEY_OFFSET) % FONT_AMOUNT;
        while (keys[i] != -1) {
            if (keys[i] == c + KEY_OFFSET) {
                return i;
            }
            i += HASH_OFFSET;
            i %= FONT_AMOUNT;
        }
        keys[i] = c + KEY_OFFSET;
        return i;
    }

    /**
     * Same probe sequence as `insertKey`, returning -1 if no slot holds c. Callers index `glyphs`
     * with the result directly, so a character absent from the font throws
     * `ArrayIndexOutOfBoundsException`.
     */
    private static int findKey(int c) {
        int i = (c + KEY_OFFSET) % FONT_AMOUNT;
        while (keys[i] != -1) {
            if (keys[i] == c + KEY_OFFSET) {
                return i;
            }
            i += HASH_OFFSET;
            i %= FONT_AMOUNT;
        }
        return -1;
    }

    /**
     * Expects int strip width, int height and int record count, then the records, then the strip
     * bits packed into bytes.
     */
    public static void load(String path) {
        // On a reload the tables are replaced so glyphs from the previous font cannot remain.
        if (glyphs[0] != null) {
            keys = new int[FONT_AMOUNT];
            glyphs = new short[FONT_AMOUNT][];
        }
        try {
            DataInputStream di = StreamReader.openResource(path);
            int w = StreamReader.readInt(di);
            int h = StreamReader.readInt(di);
            height = h;
            // The stored count is one more than the number of width/code records that follow.
            int count = StreamReader.readInt(di) - 1;
            chars = new char[count];

            // The table must be filled with the empty marker before any insert, because a zero
            // would look like an occupied slot.
            for (int i = 0; i < keys.length; i++) {
                keys[i] = -1;
            }

			/*
			 * 每个字符依次为：宽度（byte）与字符编码
			 */
            for (int i = 0; i < count; i++) {
                int width = di.readByte();
                int key = StreamReader.readUnsignedShort(di) & 0xFFFF;
                int cindex = insertKey(key);
                // One extra short ahead of the pixels carries the width, which the drawing code
                // reads back.
                glyphs[cindex] = new short[width * h + 1];
                glyphs[cindex][0] = (short) width;
                chars[i] = (char) key;
            }
            // Bits are rounded up to whole bytes; e.g. a strip 100 wide and 12 high needs (1200 +
            // 7) / 8 = 150 bytes.
            byte packedBits[] = new byte[(w * h + 7) / 8];
            for (int i = 0; i < (w * h + 7) / 8; i++) {
                packedBits[i] = di.readByte();
            }
            int byteIndex = 0;
            int offset = 7;
            bitmapBits = new short[w * h];
            for (int i = 0; i < h; i++) {
                for (int k = 0; k < w; k++) {
                    // Bits are read most significant first and run on across row ends without
                    // per-row padding.
                    bitmapBits[i * w + k] = (short) ((packedBits[byteIndex] & (1 << offset)) != 0 ? 1 : 0);
                    offset--;
                    if (offset < 0) {
                        byteIndex++;
                        offset = 7;
                    }
                }
            }
            // The offset is reused as the glyph's starting column in the strip. Glyphs sit side by
            // side in file order, so widths 5 then 6 give columns 0–4 and then 5–10.
            offset = 0;
            for (int segmentIndex = 0; segmentIndex < count; segmentIndex++) {
                int k = 0;
                int j = findKey(chars[segmentIndex]);
                for (int i = 0; i < h; i++) {
                    for (int z = offset; z < offset + glyphs[j][0]; z++) {
                        // A set bit becomes 0x0000, which has a zero alpha nibble in ARGB 4444 and
                        // is therefore transparent. Every other pixel is stored as -16.
                        glyphs[j][1 + k] = (bitmapBits[i * w + z] == 1 ? (short) 0x0000 : (short) -16);
                        k++;
                    }
                }
                offset += glyphs[j][0];
            }
            bitmapBits = null;
            di.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getCharWidth(char c) {
        return glyphs[findKey(c)][0];
    }

    public static int getHeight() {
        return height;
    }

    /**
     * First sums glyph widths to shift x for RIGHT or HCENTER, then shifts y for BOTTOM or
     * VCENTER. LEFT or TOP in the anchor suppresses the shift on that axis. Each glyph is then
     * drawn and x advances by its width.
     */
    private static void drawAligned(Graphics g, String string, int x, int y, int alignment, short color) {
        g.setColor(color);
        int totalWidth = 0;
        int lineHeight = 0;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < string.length(); i++) {
            int glyph = findKey(string.charAt(i));
            totalWidth += glyphs[glyph][0];
            // The glyph array length minus the width slot, divided by the width, gives the font
            // height.
            lineHeight = (glyphs[glyph].length - 1) / glyphs[glyph][0];
        }
        if ((alignment & Graphics.LEFT) == 0) {
            if ((alignment & Graphics.RIGHT) != 0) {
                x -= totalWidth;
            } else if ((alignment & Graphics.HCENTER) != 0) {
                x -= totalWidth / 2;
            }
        }
        if ((alignment & Graphics.TOP) == 0) {
            if ((alignment & Graphics.BOTTOM) != 0) {
                y -= lineHeight;
            } else if ((alignment & Graphics.VCENTER) != 0) {
                y -= lineHeight / 2;
            }
        }
        for (int i = 0; i < string.length(); i++) {
            int glyph = findKey(string.charAt(i));
            short glyphWidth = glyphs[glyph][0];
            int glyphHeight = (glyphs[glyph].length - 1) / glyphs[glyph][0];
            // -16 means draw the stored pixels unchanged. Any other value replaces every nonzero
            // pixel with that color and leaves zero pixels transparent.
            if (color != -16) {
                short[] pixels = new short[glyphWidth * glyphHeight + 1];
                for (int k = 0; k < glyphWidth * glyphHeight; k++) {
                    pixels[k + 1] = glyphs[glyph][1 + k] != 0x0000 ? color : 0x0000;
                }
                // The pixel array is read from offset 1 with scan length glyphWidth, which skips
                // the width entry in slot 0.
                dg.drawPixels(pixels, true, 1, glyphWidth, x, y, glyphWidth, glyphHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                dg.drawPixels(glyphs[glyph], true, 1, glyphWidth, x, y, glyphWidth, glyphHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            x += glyphWidth;
        }

    }

    /**
     * Draws onto `Screen.graphics`, so `Screen.setGraphics` must have been called.
     */
    public static void drawString(String text, int x, int y, int alignment, short color) {
        drawAligned(Screen.graphics, text, x, y, alignment, color);
    }

    /**
     * Draws text wrapped inside the given box, clipped to it, offset vertically by `scrollY`. It
     * returns the line count times the font height, or -1 on any exception.
     */
    public static int drawWrapped(String text, int x, int y, int width, int height, int scrollY, int alignment, short color) {
        try {
            DirectGraphics dg = DirectUtils.getDirectGraphics(Screen.graphics);
            // The first character fixes the line height for every line. Empty text throws here,
            // before the clip is set, and the method returns -1.
            int index = findKey(text.charAt(0));
            int lineHeight = (glyphs[index].length - 1) / glyphs[index][0];
            int maxLength = 0;
            Screen.graphics.setClip(x, y, width, height);
            // One length a line: each break takes a '|' or starts a line with the char that
            // overflowed, so there are at most as many lines as chars plus one.
            int[] lineLength = new int[text.length() + 1];
            int lineBreakIndex = 1;
            int length = text.length();
            // '|'为换行符，超出宽度时自动换行
            for (int i = 0; i < length; i++) {
                int k = findKey(text.charAt(i));
                maxLength += glyphs[k][0];
                // The '|' glyph's width is added and then taken back, so '|' must be present in
                // the font even though it is never drawn.
                if (text.charAt(i) == '|') {
                    lineLength[lineBreakIndex - 1] = maxLength - glyphs[k][0];
                    maxLength = 0;
                    lineBreakIndex++;
                } else if (maxLength > width) {
                    lineLength[lineBreakIndex - 1] = maxLength - glyphs[k][0];
                    maxLength = 0;
                    lineBreakIndex++;
                    i--;
                }
            }
            // What remains after the last break is the final line, whose width stays in
            // `maxLength` for alignment below.
            lineLength[lineBreakIndex - 1] = maxLength;
            int rawX = x;
            int rawY = y;
            // Vertical alignment only applies when every line fits in the box; taller text starts
            // at the top.
            if (lineBreakIndex * lineHeight < height) {
                if ((alignment & Graphics.TOP) == 0) {
                    if ((alignment & Graphics.BOTTOM) != 0) {
                        y += height - lineHeight * (lineBreakIndex);
                    } else if ((alignment & Graphics.VCENTER) != 0) {
                        y += height / 2 - lineHeight * (lineBreakIndex) / 2;
                    }
                }
            }
            y += scrollY;
            int charIndex = 0;
            int glyphWidth = 0;
            int lineIndex;
            // Lays out every line except the last, which is drawn by the loop further down.
            for (lineIndex = 0; lineIndex < lineBreakIndex - 1; lineIndex++) {
                if ((alignment & Graphics.LEFT) == 0) {
                    if ((alignment & Graphics.RIGHT) != 0) {
                        x = rawX + width - lineLength[lineIndex];
                    } else if ((alignment & Graphics.HCENTER) != 0) {
                        x = rawX + width / 2 - lineLength[lineIndex] / 2;
                    }
                }
                while (x < rawX + width && charIndex < text.length()) {
                    int k = findKey(text.charAt(charIndex));
                    glyphWidth = glyphs[k][0];
                    // A right-aligned line ends exactly at the right edge, so the loop exits
                    // before reaching the '|' that follows it. The '|' is then met at the start of
                    // the next pass, and these steps cancel that pass's line and y advance.
                    if (text.charAt(charIndex) == '|') {
                        if ((alignment & Graphics.RIGHT) != 0) {
                            lineIndex--;
                            y -= lineHeight;
                        }
                        charIndex++;
                        break;
                    }
                    // The same overflow test as the measuring pass, so the characters drawn on
                    // each line match the line lengths computed above.
                    if (x + glyphWidth > rawX + width) {
                        break;
                    }
                    // Glyphs on lines wholly above or below the box are skipped rather than drawn
                    // into the clip.
                    if (y >= rawY - lineHeight && y <= rawY + height) {
                        //glyph:[0]:width
                        short[] pixels = glyphs[k];
                        if (color != -16) {
                            // As in drawAligned, a recolored copy leaves the shared glyph unchanged.
                            pixels = new short[glyphs[k].length];
                            for (int k1 = 0; k1 < glyphWidth * lineHeight; k1++) {
                                if (glyphs[k][1 + k1] != 0x0000) {
                                    pixels[1 + k1] = color;
                                }
                            }
                        }
                        dg.drawPixels(pixels, true, 1, glyphWidth, x, y, glyphWidth, lineHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    x += glyphWidth;
                    charIndex++;
                }
                x = rawX;
                y += lineHeight;
            }
            // The last line is aligned with its own width, kept in `maxLength` from the measuring
            // pass.
            if ((alignment & Graphics.LEFT) == 0) {
                if ((alignment & Graphics.RIGHT) != 0) {
                    x = rawX + width - maxLength;
                } else if ((alignment & Graphics.HCENTER) != 0) {
                    x = rawX + width / 2 - maxLength / 2;
                }
            }
            while (charIndex < length) {
                int k = findKey(text.charAt(charIndex));
                glyphWidth = glyphs[k][0];
                if (y >= rawY - lineHeight && y <= rawY + height) {
                    k = findKey(text.charAt(charIndex));
                    short[] pixels = glyphs[k];
                    if (color != -16) {
                        pixels = new short[glyphs[k].length];
                        for (int k1 = 0; k1 < glyphWidth * lineHeight; k1++) {
                            if (glyphs[k][1 + k1] != 0x0000) {
                                pixels[1 + k1] = color;
                            }
                        }
                    }
                    dg.drawPixels(pixels, true, 1, glyphWidth, x, y, glyphWidth, lineHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                x += glyphWidth;
                charIndex++;
            }
            // The clip is reset to the full screen, not to whatever clip was in effect before the
            // call.
            Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
            return lineBreakIndex * BitmapFont.height;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("绘制字符串：“" + text + "”时出错");
            return -1;
        }

    }

    /**
     * Draws one line in `Screen.font` with a horizontal shift of `dx`, clipped to the box. It
     * returns the full text width, or -1 on any exception.
     */
    public static int drawSystemFont(String text, int x, int y, int width, int height, int dx, int alignment, int color) {
        try {
            int fontHeight = Screen.font.getHeight();
            int maxLength = 0;
            Screen.graphics.setClip(x, y, width, height);
            Screen.graphics.setColor(color);
            int rawX = x;
            int length = text.length();
            for (int i = 0; i < length; i++) {
                int cw = Screen.font.charWidth(text.charAt(i));
                maxLength += cw;
            }

            if ((alignment & Graphics.TOP) == 0) {
                if ((alignment & Graphics.BOTTOM) != 0) {
                    y += height - fontHeight;
                } else if ((alignment & Graphics.VCENTER) != 0) {
                    y += height / 2 - fontHeight / 2;
                }
            }
            // Horizontal alignment only applies when the whole text fits; wider text starts at the
            // left edge and relies on `dx` to scroll.
            if (maxLength < width) {
                if ((alignment & Graphics.LEFT) == 0) {
                    if ((alignment & Graphics.RIGHT) != 0) {
                        x += width - maxLength;
                    } else if ((alignment & Graphics.HCENTER) != 0) {
                        x += width / 2 - maxLength / 2;
                    }
                }
            }
            x += dx;
            for (int i = 0; i < length; i++) {
                int cw = Screen.font.charWidth(text.charAt(i));
                // Characters wholly outside the box are skipped, and each visible character is
                // drawn separately with anchor 0, which MIDP treats as TOP|LEFT.
                if (x >= rawX - cw && x <= rawX + width) {
                    Screen.graphics.drawString(text.charAt(i) + "", x, y, 0);
                }
                x += cw;
            }

            Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
            return maxLength;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Applies the same wrapping rule as `drawWrapped` to `Screen.font` widths. It returns the line
     * count times the font height.
     */
    public static int measureHeight(String text, int width) {
        int maxLength = 0;
        int lineBreakIndex = 1;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            maxLength += (Screen.font.charWidth(text.charAt(i)));
            if (text.charAt(i) == '|') {
                maxLength = 0;
                lineBreakIndex++;
            } else if (maxLength > width) {
                maxLength = 0;
                lineBreakIndex++;
                i--;
            }
        }
        return lineBreakIndex * Screen.font.getHeight();
    }

    /**
     * The system-font counterpart of `drawWrapped`, with the same line measuring, '|' handling,
     * vertical alignment and culling. Each character is drawn shifted by `offsetX` and `offsetY`.
     */
    public static int drawSystemWrapped(String text, int x, int y, int width, int height, int scrollY, int alignment, int color) {
        try {
            Screen.graphics.setFont(Screen.font);
            int fontHeight = Screen.font.getHeight();
            int charWidth;
            int maxLength = 0;
            Screen.graphics.setClip(x, y, width, height);
            // The array is sized by the pixel height from `measureHeight`, which is the line count
            // times a positive font height, so it has room for every line the loop fills.
            int[] stringLength = new int[measureHeight(text, width)];
            int lineBreakIndex = 1;
            int length = text.length();
            for (int i = 0; i < length; i++) {
                charWidth = Screen.font.charWidth(text.charAt(i));
                maxLength += charWidth;
                if (text.charAt(i) == '|') {
                    stringLength[lineBreakIndex - 1] = maxLength - (Screen.font.charWidth(text.charAt(i)));
                    maxLength = 0;
                    lineBreakIndex++;
                } else if (maxLength > width) {
                    stringLength[lineBreakIndex - 1] = maxLength - (Screen.font.charWidth(text.charAt(i)));
                    maxLength = 0;
                    lineBreakIndex++;
                    i--;
                }
            }
            stringLength[lineBreakIndex - 1] = maxLength;

            int rawX = x;
            int rawY = y;
            if (lineBreakIndex * fontHeight < height) {
                if ((alignment & Graphics.TOP) == 0) {
                    if ((alignment & Graphics.BOTTOM) != 0) {
                        y += height - fontHeight * (lineBreakIndex);
                    } else if ((alignment & Graphics.VCENTER) != 0) {
                        y += height / 2 - fontHeight * (lineBreakIndex) / 2;
                    }
                }
            }
            y += scrollY;
            int charIndex = 0;
            int lineIndex;
            for (lineIndex = 0; lineIndex < lineBreakIndex - 1; lineIndex++) {
                // Unlike `drawWrapped`, LEFT explicitly resets x for each line.
                if ((alignment & Graphics.LEFT) != 0) {
                    x = rawX;
                } else if ((alignment & Graphics.RIGHT) != 0) {
                    x = rawX + width - stringLength[lineIndex];
                } else if ((alignment & Graphics.HCENTER) != 0) {
                    x = rawX + width / 2 - stringLength[lineIndex] / 2;
                }
                while (x < rawX + width && charIndex < text.length()) {
                    charWidth = (Screen.font.charWidth(text.charAt(charIndex)));
                    if (text.charAt(charIndex) == '|') {
                        if ((alignment & Graphics.RIGHT) != 0) {
                            lineIndex--;
                            y -= fontHeight;
                        }
                        charIndex++;
                        break;
                    }
                    if (x + charWidth > rawX + width) {
                        break;
                    }
                    if (y >= rawY - fontHeight && y <= rawY + height) {
                        Screen.graphics.setFont(Screen.font);
                        Screen.graphics.setColor(color);
                        Screen.graphics.drawString(text.charAt(charIndex) + "", x + offsetX, y + offsetY, 0);
                    }
                    x += charWidth;
                    charIndex++;
                }
                x = rawX;
                y += fontHeight;
            }
            // The last line is aligned by its own width in `maxLength`, as in `drawWrapped`.
            if ((alignment & Graphics.LEFT) != 0) {
                x = rawX;
            } else if ((alignment & Graphics.RIGHT) != 0) {
                x = rawX + width - maxLength;
            } else if ((alignment & Graphics.HCENTER) != 0) {
                x = rawX + width / 2 - maxLength / 2;
            }
            while (charIndex < length) {
                charWidth = (Screen.font.charWidth(text.charAt(charIndex)));
                if (y >= rawY - fontHeight && y <= rawY + height) {
                    Screen.graphics.setColor(color);
                    Screen.graphics.drawString(text.charAt(charIndex) + "", x + offsetX, y + offsetY, 0);
                }
                x += charWidth;
                charIndex++;
            }
            Screen.graphics.setClip(0, 0, Screen.width, Screen.height);
            return lineBreakIndex * fontHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
