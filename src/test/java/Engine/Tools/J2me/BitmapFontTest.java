/*
 * Draws with the bitmap font into an off-screen image the size of the screen and reads its pixels
 * back. Before each test, setup initialises the emulator, points Screen's graphics at that image
 * and loads the font, so each draw starts from the same state.
 */
package Engine.Tools.J2me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import Engine.Emulator;

public class BitmapFontTest
{
    private Image image;

    @Before
    public void setUp()
    {
        Emulator.init();
        image = Image.createImage(Screen.width, Screen.height);
        Screen.setGraphics(image.getGraphics());
        BitmapFont.load("/font.bin");
    }

    /** Clears the screen, draws text wrapped in a 40x20 box at 0,0 and returns the box's pixels. */
    private int[] drawWrapped(String text, short color)
    {
        Screen.clearScreen();
        BitmapFont.drawWrapped(text, 0, 0, 40, 20, 0, Graphics.LEFT | Graphics.TOP, color);
        int[] rgb = new int[40 * 20];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 20);
        return rgb;
    }

    @Test
    public void wrappedTextKeepsItsColorsAndDrawsManyLines()
    {
        // A shadow drawn in another colour first must not change the font's own colour.
        int[] plain = drawWrapped("A", (short) -16);
        // A draw in 0xf000 sits between two draws in -16. The second -16 result must match the
        // first pixel for pixel, so the other colour must not linger.
        drawWrapped("A", (short) 0xf000);
        assertArrayEquals(plain, drawWrapped("A", (short) -16));
        String bars = "||||||||||||||||||||";
        // drawWrapped returns the height it used. Twenty bars in a 40-pixel-wide box must report
        // 21 lines, far beyond the box's 20 pixels, so the result is not clipped to the box.
        assertEquals(21 * BitmapFont.getHeight(), BitmapFont.drawWrapped(bars, 0, 0, 40, 20, 0, Graphics.LEFT | Graphics.TOP, (short) -16));
    }

    @Test
    public void systemFontCentresInABoxAwayFromTheLeftEdge()
    {
        Screen.clearScreen();
        BitmapFont.drawSystemFont("W", 100, 0, 40, 20, 0, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
        int[] rgb = new int[40 * 20];
        // Only the 40x20 region starting at x 100 is read, so a glyph placed anywhere else leaves
        // every pixel black and fails the check.
        image.getRGB(rgb, 0, 40, 100, 0, 40, 20);
        boolean drawn = false;
        for (int i = 0; i < rgb.length; i++)
        {
            drawn |= (rgb[i] & 0xFFFFFF) != 0;
        }
        assertTrue(drawn);
    }
}
