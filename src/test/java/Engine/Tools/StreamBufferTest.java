/*
 * Writes 300 ints, enough to pass a StreamBuffer's first 1024 bytes, then reads them back in order
 * from a new buffer built on its bytes.
 */
package Engine.Tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamBufferTest
{
    @Test
    public void keepsWritesPastTheFirst1024Bytes()
    {
        StreamBuffer out = new StreamBuffer();
        for (int i = 0; i < 300; i++)
        {
            out.writeInt(i);
        }
        StreamBuffer in = new StreamBuffer(out.getBuffer());
        for (int i = 0; i < 300; i++)
        {
            assertEquals(i, in.readInt());
        }
    }
}
