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
        int c = 0;

        DataInputStream dataInputStream;
        try
        {
            if (mode == 0)
            {
                images = new Image[1];
                images[0] = Image.createImage(spriteSheetPath);
                return;
            }

            byte headerPayloadOffset = 8;
            // The first byte picks the layout: 8 means a headerless PNG plus replacement chunks,
            // and any other value means one length-prefixed image.
            switch (c = StreamReader.readUnsignedByte(dataInputStream = StreamReader.openResource(spriteSheetPath)))
            {
                case 8:
                {
                    int imageLength = StreamReader.readInt(dataInputStream);
                    // The stored offset is relative to the data after the signature, so the 8
                    // signature bytes are added to index the rebuilt array.
                    int fullIHDROffset = StreamReader.readInt(dataInputStream) + headerPayloadOffset;
                    byte[] pngData = new byte[imageLength + headerPayloadOffset];
                    // The data is read in whole after an 8-byte gap, and the PNG signature is then
                    // written into that gap.
                    dataInputStream.readFully(pngData, headerPayloadOffset, imageLength);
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
                    byte numFrames = dataInputStream.readByte();
                    images = new Image[numFrames + 1];
                    images[0] = Image.createImage(pngData, 0, pngData.length);
                    // Length field of the chunk that is replaced for each additional image
                    c = fullIHDROffset;
                    // This is the big-endian chunk length, each byte taken unsigned.
                    int ihdrLength = ((pngData[c] & 0xFF) << 24) + ((pngData[c + 1] & 0xFF) << 16) + ((pngData[c + 2] & 0xFF) << 8) + (pngData[c + 3] & 0xFF);
                    int i2 = 0;
                    while (i2 < numFrames)
                    {
                        // Each extra image overwrites length plus 12 bytes (length, type, CRC) in
                        // place, reusing every other byte of the first PNG.
                        for (int i3 = 0; i3 < ihdrLength + 12; i3++)
                        {
                            pngData[fullIHDROffset + i3] = dataInputStream.readByte();
                        }
                        images[i2 + 1] = Image.createImage(pngData, 0, pngData.length);
                        i2++;
                    }
                    // Each frame record holds six little-endian unsigned shorts; values above
                    // 32767 turn negative in the short cast.
                    frameCount = (short)StreamReader.readUnsignedShort(dataInputStream);
                    frames = new short[frameCount][6];
                    for (c = 0; c < frameCount; c++)
                    {
                        for (int imageCount = 0; imageCount < 6; imageCount++)
                        {
                            frames[c][imageCount] = (short)StreamReader.readUnsignedShort(dataInputStream);
                        }
                    }
                    dataInputStream.close();
                    break;
                }
                default:
                {
                    int dataLength;
                    byte[] imageData = new byte[dataLength = StreamReader.readInt(dataInputStream)];
                    dataInputStream.readFully(imageData, 0, dataLength);
                    images = new Image[1];
                    images[0] = Image.createImage(imageData, 0, imageData.length);
                    frameCount = (short)StreamReader.readUnsignedShort(dataInputStream);
                    frames = new short[frameCount][6];
                    for (c = 0; c < frameCount; c++)
                    {
                        for (int imageCount = 0; imageCount < 6; imageCount++)
                        {
                            frames[c][imageCount] = (short)StreamReader.readUnsignedShort(dataInputStream);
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
    public final void drawFrame(int drawImage, int frameId, int posX, int posY, int x, int y)
    {
        try
        {
            // Frame fields 0 to 3 give the source rectangle; the argument order differs from this
            // method's parameter order.
            Screen.drawImage(this, drawImage, frames[frameId][0], frames[frameId][1], frames[frameId][2], frames[frameId][3], x, posX, posY, y);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Return the width of the first image frame in the sheet. */
    public final int getWidth2()
    {
        return this.images[0].getWidth();
    }

    /** Return the height of the first image frame in the sheet. */
    public final int getHeight2()
    {
        return this.images[0].getHeight();
    }

    /**
     * Create a new sprite sheet from a region of an existing image.
     * Uses Image.createImage with the given transform.
     */
    public static SpriteSheet cropFrame(SpriteSheet image, int frameId, int x, int y, int width, int height, int transform)
    {
        try
        {
            SpriteSheet spriteSheet = new SpriteSheet();
            spriteSheet.images = new Image[1];
            Image rgbImage = Image.createImage(image.images[frameId], x, y, width, height, transform);
            spriteSheet.images[0] = rgbImage;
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
