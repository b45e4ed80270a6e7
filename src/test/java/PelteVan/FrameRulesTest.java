package PelteVan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void packLaysOutTheLastDigitsOfAmountCashierAndReceipt() throws Exception {
        Authorization auth = new Authorization();
        auth.setPurchaseAmount(1234567890);
        auth.setCashierNumber("123456789");
        auth.setReceiptNumber("42");
        String frame = new String(auth.pack(), "US-ASCII");
        assertEquals("234567890", frame.substring(5, 14));
        assertEquals("23456789", frame.substring(15, 23));
        assertEquals("00000042", frame.substring(23, 31));
        assertEquals("234567890", frame.substring(33, 42));
    }

    @Test
    public void receiptKeepsDefaultsWhereTheFrameRunsOut() {
        byte[] tooShort = new byte[93];
        tooShort[23] = (byte)0xb0;
        assertEquals(0, new Receipt(tooShort).msgCode);

        // 21 header bytes and 73 fixed bytes announcing a 16-byte PAN of which 3 arrived
        byte[] cutInPan = new byte[97];
        cutInPan[23] = (byte)0xb0;
        cutInPan[21 + 72] = 16;
        Receipt receipt = new Receipt(cutInPan);
        assertEquals(0xb0, receipt.msgCode);
        assertEquals(16, receipt.panLength);
        assertEquals("", receipt.pan);
        assertEquals(0, receipt.receiptLength);
        assertEquals(0, receipt.CRC[0]);

        receipt.errorCode = 0x1a;
        assertTrue(receipt.toString().contains("Error Code    : 1A\n"));
    }

    @Test
    public void textIsTakenFromAStatusNotifyOnly() throws Exception {
        String header = "200000010000100000002";
        byte[] notify = (header + "..\u00a8.\u0005Ready!!").getBytes("ISO-8859-1");
        assertEquals("Ready", Helper.GetTextFromArray(notify));

        byte[] error = (header + "..\u00a4.\u0005Ready!!").getBytes("ISO-8859-1");
        assertEquals(new String(error, "US-ASCII"), Helper.GetTextFromArray(error));
    }
}
