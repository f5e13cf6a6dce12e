package Engine.Tools;

// In-memory stream buffer that supports primitive and byte writes and reads.
public final class StreamBuffer
{
    private boolean readOnly;
    private int size;
    private int position;
    // Internal byte array holding buffer contents.
    private byte[] buffer;

    /** Create an empty writable StreamBuffer. */
    public StreamBuffer()
    {
        buffer = new byte[1024];
        // The position starts at -1 because advance moves it before every access.
        position = -1;
        size = -1;
        readOnly = false;
    }

    /** Wrap an existing byte array in read-only mode. */
    public StreamBuffer(byte[] buffer)
    {
        this.buffer = buffer;
        position = -1;
        size = buffer.length;
        readOnly = true;
    }

    /**
     * Advance read/write position and validate read-only bounds.
     * @return true when position is valid, false on overflow.
     */
    private boolean advance()
    {
        try
        {
            position++;
            // Only read-only buffers are bounds-checked; a writable buffer doubles when a write
            // passes its end.
            if (readOnly && position >= size)
            {
                throw new Exception("Buffer Overflow:" + position + ",and buffer size is" + size);
            }
            if (position >= buffer.length)
            {
                byte[] grown = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, grown, 0, buffer.length);
                buffer = grown;
            }
            // Callers ignore the result, so a read-only overflow is logged and the out-of-range
            // index then throws.
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /** Write an int in big-endian order. */
    public final void writeInt(int value)
    {
        try
        {
            if (readOnly)
            {
                throw new Exception("This StreamBuffer is READ ONLY!");
            }
            advance();
            buffer[position] = (byte)(value >> 24 & 255);
            advance();
            buffer[position] = (byte)(value >> 16 & 255);
            advance();
            buffer[position] = (byte)(value >> 8 & 255);
            advance();
            buffer[position] = (byte)(value & 255);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Write a short in big-endian order. */
    public final void writeShort(short value)
    {
        try
        {
            if (readOnly)
            {
                throw new Exception("This StreamBuffer is READ ONLY!");
            }
            advance();
            buffer[position] = (byte)(value >> 8 & 255);
            advance();
            buffer[position] = (byte)(value & 255);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Write a byte directly into the buffer. */
    public final void writeByte(byte value)
    {
        try
        {
            if (readOnly)
            {
                throw new Exception("This StreamBuffer is READ ONLY!");
            }
            advance();
            buffer[position] = value;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** Read an int in big-endian order. */
    public final int readInt()
    {
        int code = 0;
        advance();
        // Masks drop the sign extension of each byte, making these reads the inverse of the
        // big-endian writes.
        code |= buffer[position] << 24 & 0xFF000000;
        advance();
        code |= buffer[position] << 16 & 0x00FF0000;
        advance();
        code |= buffer[position] << 8 & 0x0000FF00;
        advance();
        code |= buffer[position] & 0x000000FF;
        return code;
    }

    /** Read a short in big-endian order. */
    public final short readShort()
    {
        int code = 0;
        advance();
        code |= buffer[position] << 8 & 0x0000FF00;
        advance();
        code |= buffer[position] & 0x000000FF;
        return (short)code;
    }

    /** Read a single byte from the buffer. */
    public final byte readByte()
    {
        advance();
        return buffer[position];
    }

    /** Return the underlying byte array. */
    public final byte[] getBuffer()
    {
        return buffer;
    }
}
