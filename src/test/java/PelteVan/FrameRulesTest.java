package PelteVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameRulesTest {

    @BeforeClass
    public static void fillCrcTable() {
        new POS();
    }

    @Test
    public void crcIsAppendedAfterTheAuthorizationFrame() throws Exception {
        assertArrayEquals(new byte[] {0x31, (byte)0xC3}, CRC.calc_crc("123456789".getBytes("US-ASCII")));

        byte[] frame = new Authorization().pack();
        assertEquals(49, frame.length);
        assertArrayEquals(CRC.calc_crc(Arrays.copyOf(frame, 47)), Arrays.copyOfRange(frame, 47, 49));
    }
}
