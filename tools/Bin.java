import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Shared by the resource tools: a little-endian writer in the layout that Engine.Tools.StreamReader
 * reads, flat-colour placeholder PNGs, and /Image/NNN.SCD banks (Engine.J2me.SpriteSheet, mode 1).
 */
public class Bin
{
    /** Where the tools write: src/main/resources, run from the project's root. */
    public static final String OUT = "src/main/resources";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Bin u8(int v)
    {
        // Only the low 8 bits are written.
        out.write(v);
        return this;
    }

    public Bin u16(int v)
    {
        // Little-endian, low 16 bits only: -8 goes out as F8 FF and 70000 as 70 11.
        out.write(v);
        out.write(v >> 8);
        return this;
    }

    public Bin i32(int v)
    {
        // Two u16 halves, low half first, make a little-endian 32-bit value.
        return u16(v).u16(v >> 16);
    }

    /** u16 byte length, then the UTF-8 bytes. */
    public Bin str(String s)
    {
        // The length counts UTF-8 bytes, not chars; each CJK char of the tables takes three.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        u16(b.length);
        return bytes(b);
    }

    public Bin bytes(byte[] b)
    {
        out.write(b, 0, b.length);
        return this;
    }

    public byte[] toBytes()
    {
        return out.toByteArray();
    }

    /** Writes the bytes to OUT + path, making its folders. */
    public void save(String path) throws IOException
    {
        write(path, toBytes());
    }

    public static void write(String path, byte[] data) throws IOException
    {
        File f = new File(OUT + path);
        // OUT + path always has a folder part; mkdirs creates any folders that are missing.
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f))
        {
            o.write(data);
        }
    }

    /** A PNG of w x h filled with one ARGB colour. */
    public static byte[] png(int w, int h, int argb) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * An SCD bank in its plain layout (first byte 0): i32 length, the PNG, u16 module count, then
     * per module 6 u16 (x, y, w, h, and two unused words).
     */
    public static byte[] scd(byte[] png, int[][] modules)
    {
        Bin b = new Bin().u8(0).i32(png.length).bytes(png).u16(modules.length);
        for (int[] m : modules)
        {
            for (int k = 0; k < 6; k++)
            {
                // Short modules are padded with 0, and words past the sixth are dropped.
                b.u16(k < m.length ? m[k] : 0);
            }
        }
        return b.toBytes();
    }
}
