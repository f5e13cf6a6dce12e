/*
 * Holds shared drawing state used across the engine: the target `Graphics`, a fixed 240×320 screen
 * size, the current font, a fill color and a logical clip rectangle. `setClipRect` and `resetClip`
 * only update that rectangle. `drawText` and `drawImage` apply it to the `Graphics` for a single
 * call and then restore the full-screen clip. `setGraphics` must be called before any drawing,
 * since every method reads `graphics`.
 */
package Engine.Tools.J2me;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import Engine.J2me.SpriteSheet;

public final class Screen {

    public final static Font defaultFont = Font.getFont(
            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public static Font font = defaultFont;

    public static short width = 240;

    public static short height = 320;

    public static Graphics currentGraphics = null;

    public static Graphics graphics = null;

    /**
     * Initialised from `width` and `height`, which are declared above it and so are already set
     * when this runs. The values are stored as shorts, so they must fit that range.
     */
    private static short[] clip = {0, 0, width, height};

    public static int color = 0x000000;

    public static void setClipRect(int x, int y, int width, int height) {
        clip[0] = (short) x;
        clip[1] = (short) y;
        clip[2] = (short) width;
        clip[3] = (short) height;
    }

    public static void resetClip() {
        clip[0] = 0;
        clip[1] = 0;
        clip[2] = width;
        clip[3] = height;
    }

    /**
     * Both `Graphics` fields refer to the same object, and the drawing methods here all use
     * `graphics`.
     */
    public static void setGraphics(Graphics g) {
        currentGraphics = g;
        DirectUtils.getDirectGraphics(currentGraphics);
        graphics = g;
    }

    /**
     * Fills the whole screen with `color` after removing any clip.
     */
    public static void clearScreen() {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Drawn through `DirectGraphics.fillPolygon`, which takes the color as ARGB, so its top byte
     * acts as alpha.
     */
    public static void fillRect(int color, int x, int y, int width,
            int height) {
        DirectGraphics gdirect = DirectUtils.getDirectGraphics(graphics);
        gdirect.fillPolygon(new int[]{x, x + width, x + width, x}, 0,
                new int[]{y, y, y + height, y + height}, 0, 4, color);

    }

    /**
     * The logical clip applies only during this draw; the full screen clip is restored afterwards.
     */
    public static void drawText(String text, int color, int x, int y,
            int anchor) {
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Exceptions, such as a bad image index, are only printed.
     */
    public static void drawImage(SpriteSheet spriteSheet, int imageIndex,
            int srcX, int srcY, int frameWidth, int frameHeight, int transform, int x, int y,
            int anchor) {
        try {
            // Untransformed frames are cut from a full frame image by shifting it by (-srcX, -srcY) and
            // clipping to the frame size within the clip rect.
            if (transform == 0) {
                // 将绘制区域限制在当前裁剪矩形内
                int clipX = x < clip[0] ? clip[0] : x;
                int clipY = y < clip[1] ? clip[1] : y;
                int clipWidth = frameWidth;
                // Clips the frame width to the clip rectangle; e.g. with clip x 0 and width 240, x
                // = -10 and frameWidth 32 give clipX 0 and width 32 - 10 = 22.
                if (x + frameWidth > clip[0] + clip[2]) {
                    clipWidth = clip[0] + clip[2] - clipX;
                } else if (x < clipX) {
                    clipWidth = frameWidth - (clip[0] - x);
                }
                int clipHeight = frameHeight;
                if (y + frameHeight > clip[1] + clip[3]) {
                    clipHeight = clip[1] + clip[3] - clipY;
                } else if (y < clipY) {
                    clipHeight = frameHeight - (clip[1] - y);
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.drawImage(spriteSheet.images[imageIndex], x - srcX, y - srcY, anchor);
                graphics.setClip(0, 0, width, height);
            } else {
                // Transformed frames go through `drawRegion`, which cuts the frame itself, so only
                // the logical clip is applied.
                graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                graphics.drawRegion(spriteSheet.images[imageIndex], srcX, srcY, frameWidth,
                        frameHeight, transform, x, y, anchor);
                graphics.setClip(0, 0, width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
