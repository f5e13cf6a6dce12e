package Engine.Tools;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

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
        assertEquals("载入", StreamReader.readString(in));
        assertEquals(-1, StreamReader.readUnsignedShort(in));
        assertEquals(-1, StreamReader.readUnsignedByte(in));
    }
}
