package PelteVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import winepts.ClientServiceStandIn;

/**
 * Goes through WinEPTS_Wrapper as a calling program does, against the stand-in on the port that
 * KNET_API_Config.xml names.
 */
public class WinEPTS_WrapperTest {

    private WinEPTS_Wrapper wrapper;
    private ClientServiceStandIn service;

    @Before
    public void startService() throws Exception {
        wrapper = new WinEPTS_Wrapper();
        service = new ClientServiceStandIn(WinEPTS_Wrapper.POSClient.getPort());
        service.start();
    }

    @After
    public void stopService() throws InterruptedException {
        service.close();
    }

    @Test
    public void configurationIsReadFromTheConfigFile() {
        assertEquals("127.0.0.1", WinEPTS_Wrapper.POSClient.getIPAddress());
        assertEquals(6001, WinEPTS_Wrapper.POSClient.getPort());
        assertEquals(1, WinEPTS_Wrapper.POSClient.getNodeID());
    }

    @Test(timeout = 10000)
    public void paymentIsDeclinedUnlessApproved() throws Exception {
        WinEPTS_Wrapper.Payment(150, "7", "42");
        Receipt declined = wrapper.getReceipt();
        assertEquals(0xff, declined.msgCode);
        assertEquals("000000150", declined.amount);
        assertEquals(0x05, declined.errorCode);
        assertEquals("Declined: unpaid", declined.errorDescription);

        service.approvePayments();
        WinEPTS_Wrapper.Payment(150, "7", "42");
        Receipt approved = wrapper.getReceipt();
        assertEquals(0xb0, approved.msgCode);
        assertTrue(approved.authorizationCode.startsWith("AUTH"));
        assertEquals("************0002", approved.pan);
        assertTrue(approved.receiptData.contains("CASHIER 00000007"));
        assertTrue(approved.receiptData.contains("RECEIPT 00000042"));
        // Byte 23 is the message code, which follows the 21-byte header and two length bytes. 0xac
        // marks the wrapper's acknowledgement of the receipt.
        assertEquals(0xac, service.receiptAcks.poll(2, TimeUnit.SECONDS)[23] & 0xFF);
        assertEquals("WinEPTS Ready...", POS.lastMsg);
    }

    @Test(timeout = 10000)
    public void voidGivesAVoidReceipt() throws Exception {
        WinEPTS_Wrapper.Void();
        // The reply echoes the void operation code as its message code.
        assertEquals(0xb2, wrapper.getReceipt().msgCode);
    }

    @Test(timeout = 10000)
    public void pinpadInitGivesAPinpadInitReceipt() throws Exception {
        WinEPTS_Wrapper.PinpadInit();
        assertEquals(0xb8, wrapper.getReceipt().msgCode);
    }

    @Test(timeout = 10000)
    public void paymentWithoutTheServiceGivesNoReceipt() throws Exception {
        service.close();
        // A failed ping leaves the previous exchange's receipt in place, so none is kept from
        // another test.
        WinEPTS_Wrapper.POSClient.receipt = null;
        WinEPTS_Wrapper.Payment(150, "7", "42");
        assertNull(wrapper.getReceipt());
        assertEquals("WinEPTS Client Service is not started!", POS.lastMsg);
    }

    /**
     * The log files are resolved against the working directory, and the payment must still produce
     * a declined receipt when they cannot be written.
     */
    @Test(timeout = 10000)
    public void paymentGoesOnWhenTheLogsCannotBeWritten() throws Exception {
        // A folder in place of each log file makes every write to it fail.
        File[] logs = {new File("KNET_WinEPTS_DEBUGMODE.txt"), new File("KNET_WinEPTS_DLL_ERRORS.txt")};
        try {
            for (File log : logs) {
                log.delete();
                assertTrue(log.mkdir());
            }
            WinEPTS_Wrapper.Payment(150, "7", "42");
            assertEquals(0xff, wrapper.getReceipt().msgCode);
        } finally {
            for (File log : logs) log.delete();
        }
    }
}
