package Engine.J2me;

import Engine.Tools.J2me.Screen;
import Engine.Tools.StreamReader;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// Sprite sheet container with image loading (PNG/non-PNG) and frame-based blitting.
public final class SpriteSheet
{
    /** Loaded images, with per-frame metadata in frames[]. */
    public Image[] images;
    public short[][] frames; // Frame data array (6 values per frame)
    private short frameCount = 0;

    /** Default constructor leaves images and frames unset. */
    public SpriteSheet()
    {
    }

    /**
     * Load a sprite sheet from a resource path.
     * Mode 0 loads a plain image; otherwise a packed resource is read whose first byte
     * selects PNG data with extra images (8) or a single raw image, followed by frame data.
     */
    public SpriteSheet(String spriteSheetPath, int mode)
    {
        try
        {
            if (mode == 0)
            {
                images = new Image[1];
                images[0] = Image.createImage(spriteSheetPath);
                return;
            }

            byte signatureLength = 8;
            DataInputStream dataInputStream = StreamReader.openResource(spriteSheetPath);
            // The first byte picks the layout: 8 means a headerless PNG plus replacement chunks,
            // and any other value means one length-prefixed image.
            switch (StreamReader.readUnsignedByte(dataInputStream))
            {
                case 8:
                {
                    int imageLength = StreamReader.readInt(dataInputStream);
                    // The stored offset is relative to the data after the signature, so the 8
                    // signature bytes are added to index the rebuilt array.
                    int chunkOffset = StreamReader.readInt(dataInputStream) + signatureLength;
                    byte[] pngData = new byte[imageLength + signatureLength];
                    // The data is read in whole after an 8-byte gap, and the PNG signature is then
                    // written into that gap.
                    dataInputStream.readFully(pngData, signatureLength, imageLength);
                    pngData[0] = (byte)0x89;
                    pngData[1] = (byte)0x50;
                    pngData[2] = (byte)0x4E;
                    pngData[3] = (byte)0x47;
                    pngData[4] = (byte)0x0D;
                    pngData[5] = (byte)0x0A;
                    pngData[6] = (byte)0x1A;
                    pngData[7] = (byte)0x0A;
                    // This is a signed byte, so a count above 127 comes out negative and makes the
                    // array allocation fail.
                    byte extraImageCount = dataInputStream.readByte();
                    images = new Image[extraImageCount + 1];
                    images[0] = Image.createImage(pngData, 0, pngData.length);
                    // The length field of the chunk that is replaced for each additional image is the
                    // big-endian chunk length, each byte taken unsigned.
                    int chunkLength = ((pngData[chunkOffset] & 0xFF) << 24) + ((pngData[chunkOffset + 1] & 0xFF) << 16) + ((pngData[chunkOffset + 2] & 0xFF) << 8) + (pngData[chunkOffset + 3] & 0xFF);
                    int image = 0;
                    while (image < extraImageCount)
                    {
                        // Each extra image overwrites length plus 12 bytes (length, type, CRC) in
                        // place, reusing every other byte of the first PNG.
                        for (int i = 0; i < chunkLength + 12; i++)
                        {
                            pngData[chunkOffset + i] = dataInputStream.readByte();
                        }
                        images[image + 1] = Image.createImage(pngData, 0, pngData.length);
                        image++;
                    }
                    // Each frame record holds six little-endian unsigned shorts; values above
                    // 32767 turn negative in the short cast.
                    frameCount = (short)StreamReader.readUnsignedShort(dataInputStream);
                    frames = new short[frameCount][6];
                    for (int frame = 0; frame < frameCount; frame++)
                    {
                        for (int field = 0; field < 6; field++)
                        {
                            frames[frame][field] = (short)StreamReader.readUnsignedShort(dataInputStream);
                        }
                    }
                    dataInputStream.close();
                    break;
                }
                default:
                {
                    int dataLength = StreamReader.readInt(dataInputStream);
                    byte[] imageData = new byte[dataLength];
                    dataInputStream.readFully(imageData, 0, dataLength);
                    images = new Image[1];
                    images[0] = Image.createImage(imageData, 0, imageData.length);
                    frameCount = (short)StreamReader.readUnsignedShort(dataInputStream);
                    frames = new short[frameCount][6];
                    for (int frame = 0; frame < frameCount; frame++)
                    {
                        for (int field = 0; field < 6; field++)
                        {
                            frames[frame][field] = (short)StreamReader.readUnsignedShort(dataInputStream);
                        }
                    }
                    dataInputStream.close();
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Scale the first image frame by integer factors and rewrite the backing image. */
    public final void scaleImage(SpriteSheet image, int scaleX, int scaleY)
    {
        try
        {
            images = new Image[1];
            int imageWidth = image.images[0].getWidth();
            int imageHeight = image.images[0].getHeight();
            int[] originalRGB = new int[imageWidth * imageHeight];
            image.images[0].getRGB(originalRGB, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            // Each source pixel fills a scaleX by scaleY cell of the scaled image.
            int[] scaledRGB = new int[scaleX * scaleY * imageWidth * imageHeight];
            for (int j = 0; j < imageHeight; j++)
            {
                for (int x = 0; x < imageWidth; x++)
                {
                    // Opaque white (-1) becomes fully transparent black in the scaled copy.
                    int color = originalRGB[(j * imageWidth) + x] == -1 ? 0 : originalRGB[(j * imageWidth) + x];
                    for (int dy = 0; dy < scaleY; dy++)
                    {
                        for (int dx = 0; dx < scaleX; dx++)
                        {
                            scaledRGB[((((j * scaleY) + dy) * scaleX) * imageWidth) + (x * scaleX) + dx] = color;
                        }
                    }
                }
            }
            images[0] = Image.createRGBImage(scaledRGB, imageWidth * scaleX, imageHeight * scaleY, true);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Draw a frame looked up by index in frames[] from the given image via Screen.drawImage.
     */
    public final void drawFrame(int imageIndex, int frameId, int x, int y, int transform, int anchor)
    {
        try
        {
            // Frame fields 0 to 3 give the source rectangle.
            Screen.drawImage(this, imageIndex, frames[frameId][0], frames[frameId][1], frames[frameId][2], frames[frameId][3], transform, x, y, anchor);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Return the width of the first image frame in the sheet. */
    public final int getWidth()
    {
        return this.images[0].getWidth();
    }

    /** Return the height of the first image frame in the sheet. */
    public final int getHeight()
    {
        return this.images[0].getHeight();
    }

    /**
     * Create a new sprite sheet from a region of an existing image.
     * Uses Image.createImage with the given transform.
     */
    public static SpriteSheet cropFrame(SpriteSheet image, int imageIndex, int x, int y, int width, int height, int transform)
    {
        try
        {
            SpriteSheet spriteSheet = new SpriteSheet();
            spriteSheet.images = new Image[1];
            spriteSheet.images[0] = Image.createImage(image.images[imageIndex], x, y, width, height, transform);
            return spriteSheet;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // On failure this returns an empty sheet whose images are null, not null itself.
        return new SpriteSheet();
    }
}
