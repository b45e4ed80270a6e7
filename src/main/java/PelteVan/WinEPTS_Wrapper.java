/*
 * Constructing this class reads KNET_API_Config.xml from the working directory into the shared
 * static POS client and opens its UDP socket. Payment, Void and PinpadInit each ping the WinEPTS
 * client and, if it answers, send one Authorization and wait for the reply. The receipt from the
 * last exchange is read through getReceipt. The static operations depend on an earlier
 * construction, because until then POSClient has no socket or address.
 */
package PelteVan;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class WinEPTS_Wrapper {
    
    /**
     * Shared by all instances, and every construction reconfigures it and runs InitConnection
     * again.
     */
    static POS POSClient = new POS();

    public WinEPTS_Wrapper() {
        try {
            String configFile = "KNET_API_Config.xml";
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // The config file needs no DTD; refusing one keeps external entities out
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document document = builder.parse(new FileInputStream(configFile));
            document.getDocumentElement();
            // A missing element makes item(0) return null, so the call chain throws and the outer
            // catch applies the defaults below.
            POSClient.setIPAddress(document.getElementsByTagName("WE_Client_IPAddress").item(0).getFirstChild().getNodeValue());
            POSClient.setPort(Integer.parseInt(document.getElementsByTagName("WE_Client_Port").item(0).getFirstChild().getNodeValue()));
            POSClient.setNodeID(Integer.parseInt(document.getElementsByTagName("NodeID").item(0).getFirstChild().getNodeValue()));
            try {
                // Boolean.valueOf returns true only for "true" in any letter case; any other text
                // gives false, and a missing element reaches false through the catch.
                Helper.DebugLog = Boolean.valueOf(document.getElementsByTagName("DebugMode").item(0).getFirstChild().getNodeValue());
            } catch (Exception e) {
                Helper.DebugLog = false;
            }
        } catch (Exception ex) {
            // Any failure replaces the IP address, port and node ID with these defaults, even if
            // some values were already set. DebugLog keeps its current value.
            Helper.error("Could not read Config File properly. Fix before continuing.");
            POSClient.setNodeID(0);
            POSClient.setPort(6001);
            POSClient.setIPAddress("127.0.0.1");
        }
        POSClient.setPortID(1);
        POSClient.InitConnection();
        Helper.debug("******************************** Starting Session ********************************");
    }

    public Receipt getReceipt(){ return POSClient.receipt; }

    private static boolean Ping() {
        try { return POSClient.SendAndACKPing();
        } catch (UnsupportedEncodingException ex)
            { Helper.error("Encoding Exception: " + ex.getMessage()); }
        catch (IOException ex) { Helper.error("IOException: " + ex.getMessage()); }
        // Encoding and I/O failures are logged and treated as no answer.
        return false;
    }

    /**
     * A SocketException, whether from a failed ping or from the exchange, is logged as the service
     * not running; other IOExceptions propagate to the caller.
     */
    public static void Payment(int amount, String cashier, String receipt) throws UnsupportedEncodingException, IOException {
        try {
            if (Ping()) {
                Authorization auth = new Authorization();
                auth.setMsgCode(Authorization.MsgCode.INIT_AUTH);
                auth.setPurchaseAmount(amount);
                auth.setOperationCode(Authorization.OperationCode.PAYMENT);
                auth.setCashierNumber(cashier);
                auth.setReceiptNumber(receipt);
                POSClient.SendAuthorization(auth);
                // Overwrites any status text set during the exchange, including the text of a
                // logged error reply.
                POS.lastMsg = "WinEPTS Ready...";
            } else throw new SocketException();
        } catch (SocketException ex) { Helper.error("WinEPTS Client Service is not started!"); }
    }

    public static void Void() throws UnsupportedEncodingException, IOException {
        try {
            if (Ping()) {
                // No amount, cashier or receipt number is set, so the request carries the
                // Authorization defaults: zero amounts and blank cashier and receipt fields.
                Authorization auth = new Authorization();
                auth.setMsgCode(Authorization.MsgCode.INIT_AUTH);
                auth.setOperationCode(Authorization.OperationCode.VOID);
                POSClient.SendAuthorization(auth);
                POS.lastMsg = "WinEPTS Ready...";
            } else throw new SocketException();
            } catch (SocketException ex) { Helper.error("WinEPTS Client Service is not started!"); }
    }

    public static void PinpadInit() throws UnsupportedEncodingException, IOException {
        try {
            if (Ping()) {
                Authorization auth = new Authorization();
                auth.setMsgCode(Authorization.MsgCode.INIT_AUTH);
                auth.setOperationCode(Authorization.OperationCode.PINPAD_INIT);
                POSClient.SendAuthorization(auth);
                POS.lastMsg = "WinEPTS Ready...";
            } else throw new SocketException();
            } catch (SocketException ex) { Helper.error("WinEPTS Client Service is not started!"); }
    }
}
