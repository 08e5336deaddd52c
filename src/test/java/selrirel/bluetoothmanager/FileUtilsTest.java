/*
 * Round-trips one command between hex text and bytes, accepting both spacing and either case on
 * input and producing spaced lower case on output.
 */
package selrirel.bluetoothmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilsTest {
    @Test
    public void hexTextToBytesAndBack() {
        byte[] bytes = {(byte) 0xa5, 0x07, 0x1a, (byte) 0xff, 0x00, 0x00, 0x5a};

        assertArrayEquals(bytes, FileUtils.hexStringToBytes("a5 07 1a FF 00 00 5a"));
        assertArrayEquals(bytes, FileUtils.hexStringToBytes("A5071aff00005a"));
        assertEquals("a5 07 1a ff 00 00 5a", FileUtils.bytesToHexString(bytes));
    }
}
