/*
 * Builds sprite-sheet bytes in memory and checks how SpriteSheet decodes and scales them. png
 * makes a 1x1 indexed PNG whose palette has 64 entries, and little writes integers with the lowest
 * byte first. The first test assembles a layout-8 file from these helpers and writes it beside the
 * compiled test class so it loads as a resource. It then checks that a palette replacement yields
 * a second image and that the frame table after it is read. The second test scales a 2x1 image.
 */
package Engine.J2me;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import Engine.Emulator;

/** Sprite sheets as the art banks load them, and their scaled copies. */
public class SpriteSheetTest
{
    /** A 1x1 PNG whose only pixel takes colour 0 of a 64-colour palette. */
    private static byte[] png(int rgb) throws Exception
    {
        // With 64 entries per channel, the PLTE chunk carries 64*3 = 192 bytes, which is the 192
        // the SCD layout copies.
        byte[] r = new byte[64], g = new byte[64], b = new byte[64];
        r[0] = (byte) (rgb >> 16);
        g[0] = (byte) (rgb >> 8);
        b[0] = (byte) rgb;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8-bit indexed image starts with every pixel at index 0, so its one pixel shows
        // palette entry 0.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 64, r, g, b)), "png", out);
        return out.toByteArray();
    }

    private static void little(ByteArrayOutputStream out, int value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
        {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so shifting by 8*i emits the
            // lowest byte first. For example, 0x0102 written as 2 bytes gives 02 then 01.
            out.write(value >> (8 * i));
        }
    }

    @Test
    public void aSecondPaletteOf64ColoursGivesTheSecondImageAndTheFramesAfterIt() throws Exception
    {
        Emulator.init();
        byte[] red = png(0xFF0000), blue = png(0x0000FF);
        // Layout 8: the PNG without its signature, then one replacement of its 192-byte PLTE chunk,
        // which follows the signature and the 25 bytes of IHDR; then one frame.
        int plte = 8 + 25;
        ByteArrayOutputStream scd = new ByteArrayOutputStream();
        scd.write(8);
        // The length of the PNG without its signature, then PLTE's offset within that shortened
        // data (33 - 8 = 25).
        little(scd, red.length - 8, 4);
        little(scd, plte - 8, 4);
        scd.write(red, 8, red.length - 8);
        scd.write(1);
        // Copies blue's whole PLTE chunk, 4 length + 4 type + 192 data + 4 CRC = 204 bytes. The 1
        // written before it is the count of replacements.
        scd.write(blue, plte, 12 + 192);
        // One frame entry follows, holding the shorts 1 to 6, so frames[0][5] reads back as 6.
        little(scd, 1, 2);
        for (int i = 1; i <= 6; i++)
        {
            little(scd, i, 2);
        }
        // The file is resolved from the directory of the compiled class, so the resource path
        // /Engine/J2me/palette.SCD finds it.
        File file = new File(new File(getClass().getResource("SpriteSheetTest.class").toURI()).getParentFile(), "palette.SCD");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(scd.toByteArray());
        out.close();
        SpriteSheet sheet = new SpriteSheet("/Engine/J2me/palette.SCD", 1);
        int[] pixel = new int[1];
        sheet.images[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFFF0000, pixel[0]);
        sheet.images[1].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF0000FF, pixel[0]);
        assertEquals(6, sheet.frames[0][5]);
    }

    @Test
    public void scalingBy3And2FillsEveryPixelOfEachCell()
    {
        Emulator.init();
        SpriteSheet source = new SpriteSheet();
        source.images = new Image[] { Image.createRGBImage(new int[] { 0xFF112233, 0xFF445566 }, 2, 1, true) };
        SpriteSheet scaled = new SpriteSheet();
        scaled.scaleImage(source, 3, 2);
        int[] rgb = new int[12];
        scaled.images[0].getRGB(rgb, 0, 6, 0, 0, 6, 2);
        for (int i = 0; i < 12; i++)
        {
            // Each source pixel becomes a 3x2 block. In every 6-wide row, indices 0..2 hold the
            // first colour and 3..5 the second.
            assertEquals(i % 6 < 3 ? 0xFF112233 : 0xFF445566, rgb[i]);
        }
    }
}
