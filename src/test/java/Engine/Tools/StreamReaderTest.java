/*
 * Checks StreamReader's little-endian readers twice: on a resource file, ending with -1 at end of
 * stream, and on a stream that delivers a long string in pieces.
 */
package Engine.Tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

public class StreamReaderTest
{
    @Test
    public void readsLittleEndianValuesThenMinusOneAtTheEnd()
    {
        DataInputStream in = StreamReader.openResource("/stream.bin");
        assertEquals(0x1234, StreamReader.readUnsignedShort(in));
        assertEquals(0x12345678, StreamReader.readInt(in));
        assertEquals(0xFF, StreamReader.readUnsignedByte(in));
        // readString takes a two-byte length with the low byte first, which is the prefix the
        // second test builds by hand.
        assertEquals("载入", StreamReader.readString(in));
        // At end of stream, both unsigned readers return -1 instead of throwing.
        assertEquals(-1, StreamReader.readUnsignedShort(in));
        assertEquals(-1, StreamReader.readUnsignedByte(in));
    }

    @Test
    public void readsAStringOver32767BytesDeliveredInPieces()
    {
        byte[] data = new byte[2 + 40000];
        Arrays.fill(data, (byte) 'a');
        // 40000 is 0x9C40, written as 0x40 then 0x9C. Read as a signed short it would be negative,
        // which is why the length must be treated as unsigned.
        data[0] = (byte) (40000 & 0xFF);
        data[1] = (byte) (40000 >> 8);
        // A stream that gives at most 1000 bytes a read, as a resource stream may.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data)
        {
            public synchronized int read(byte[] b, int off, int len)
            {
                // Capping every read at 1000 bytes forces readString to gather the 40000 bytes
                // over many partial reads.
                return super.read(b, off, Math.min(len, 1000));
            }
        });
        char[] expected = new char[40000];
        Arrays.fill(expected, 'a');
        assertEquals(new String(expected), StreamReader.readString(in));
    }
}
