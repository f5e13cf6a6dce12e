package Engine.Tools;

import java.io.DataInputStream;

// Minimal stream helpers for reading primitive types and strings from resources.
public final class StreamReader
{
    /** Open a resource stream for the given path. */
    public static DataInputStream openResource(String path)
    {
        // The path is resolved from the root through this class (on Java 9+ the String class sees
        // only its own module); a missing resource gives a stream over null.
        return new DataInputStream(StreamReader.class.getResourceAsStream(path));
    }

    /** Read a little-endian unsigned short (2 bytes). */
    public static int readUnsignedShort(DataInputStream reader)
    {
        try
        {
            return (reader.readByte() & 0xFF) | ((reader.readByte() & 0xFF) << 8);
        }
        catch (Exception ex)
        {
            // -1 marks a read failure but is also possible data, and callers cast it to short or
            // use it as a length.
            return -1;
        }
    }

    /** Read a little-endian 32-bit integer. */
    public static int readInt(DataInputStream reader)
    {
        try
        {
            return ((reader.readByte() & 0xFF) << 0)
                | ((reader.readByte() & 0xFF) << 8)
                | ((reader.readByte() & 0xFF) << 16)
                | ((reader.readByte() & 0xFF) << 24);
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /** Read a single unsigned byte (0..255). */
    public static int readUnsignedByte(DataInputStream reader)
    {
        try
        {
            return (reader.readByte() & 0xFF);
        }
        catch (Exception ex)
        {
            return -1;
        }
    }

    /** Read a length-prefixed UTF-8 string. */
    public static String readString(DataInputStream reader)
    {
        // A failed length read gives -1, and the array allocation then throws outside the try
        // block.
        int length = readUnsignedShort(reader);
        byte[] bytes = new byte[length];
        String output = "";
        try
        {
            reader.readFully(bytes, 0, length);
            output = new String(bytes, "UTF-8");
        }
        catch (Exception ex)
        {
            // Ignore errors and return the default empty string.
        }
        return output;
    }
}
