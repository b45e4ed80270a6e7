/*
 * Exchanges UDP datagrams with the WinEPTS client. InitConnection opens the socket and resolves
 * the address, and SendAndACKPing checks for any reply within 500 ms. SendAuthorization sends a
 * packed Authorization and waits for the answer, and SendACKReceipt acknowledges a receipt. Every
 * datagram starts with the 21-character ASCII header from ByteHeader, and TransID grows by one
 * after each send. The last receipt is kept in the receipt field, and the static lastMsg holds the
 * latest status text written through Helper.
 */
package PelteVan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class POS {

    public static class HeaderCode {
        public static final String MSG_FROM_WINEPTS = "200";
        public static final String MSG_TO_WINEPTS = "201";
        public static final String PING_WINEPTS = "205";
        public static final String ACK_FROM_WINEPTS = "210";
        public static final String POS_ERROR_MSG = "2FF";
     }

    public int TransID = 1;
    public Receipt receipt;
    public static String lastMsg = "WinEPTS Ready...";
    String currHeaderCode = HeaderCode.PING_WINEPTS;
    int nodeID;
    int portID = 1;
    int groupID = 0;
    String str_ipaddress;
    int port = 6001;
    DatagramSocket Client;
    InetAddress IPAddress;

    public POS(){ CRC.init_crc(); }

    /**
     * The header is 3 + 5 + 5 + 3 + 5 = 21 characters, which is the offset Receipt and
     * Helper.GetTextFromArray skip. Numbers keep only their last digits, so TransID 123456 is
     * written as "23456".
     */
    private byte[] ByteHeader(String headerCode) throws UnsupportedEncodingException {
        String output =
                headerCode +
                Helper.zeroPad(nodeID + "", 5) +
                Helper.zeroPad(portID + "", 5) +
                Helper.zeroPad(groupID + "", 3) +
                Helper.zeroPad(TransID + "", 5);
            return output.getBytes("US-ASCII");
    }

    private boolean ACKPing() throws UnsupportedEncodingException, SocketException {
                        Helper.debug("Waiting to receive ACK.....");
                        byte[] buffer = new byte[256];
                        DatagramPacket recPacket = new DatagramPacket(buffer, buffer.length);
                        try {
                            Client.setSoTimeout(500);
                            // Any datagram that arrives within the 500 ms timeout counts as the
                            // acknowledgement; its content is not inspected.
                            Client.receive(recPacket);
                            // Turns the timeout off again, so the later receives in
                            // SendAuthorization block until a datagram arrives.
                            Client.setSoTimeout(0);
                            Helper.debug("ACK Received.");
                            return true;
                        }
                        catch (SocketTimeoutException e) {
                            currHeaderCode = HeaderCode.PING_WINEPTS;
                            Helper.debug("No ACK Received, aborting...");
                        }
                        catch (Exception e){
                            Helper.error(
                                "\n\n\n***********************************************\n" +
                                "Unhandled exception: \n\n" + 
                                e.getMessage() + 
                                "\n***********************************************\n\n\n"
                            );
                        }
            // Reached after either catch, so the timeout is also cleared on every failing path.
            Client.setSoTimeout(0);
            return false;
    }

    public void InitConnection() {
        try {
            // Binds an ephemeral local port. A failure here or in the address lookup is only
            // logged, and the affected field stays unset.
            Client = new DatagramSocket();
            IPAddress = InetAddress.getByName(str_ipaddress);
        } catch (Exception e) { Helper.debug(e.getMessage()); }
    }

    public void CloseConnection() {
        Client.close();
    }

    public boolean SendAndACKPing() throws UnsupportedEncodingException, IOException {
        Helper.debug("Pinging WinEpts Client...");
            byte[] data = ByteHeader(HeaderCode.PING_WINEPTS);
            DatagramPacket packet = new DatagramPacket(data, data.length, IPAddress, port);
            Client.send(packet);
            boolean res = ACKPing();
            // Counts the ping whether or not an acknowledgement came back.
            TransID++;
        return res;
    }

    public void SendAuthorization(Authorization auth) throws UnsupportedEncodingException, IOException {
        // Cleared first, so getReceipt returns null unless this exchange produces a receipt.
        receipt = null;
        byte[] header = ByteHeader(HeaderCode.MSG_TO_WINEPTS);
        byte[] data = auth.pack();
        byte[] finaldata = new byte[header.length + data.length];
        ByteBuffer copier = ByteBuffer.wrap(finaldata);
        copier.put(header);
        copier.put(data);
        Helper.debug("Sending Authorization to WinEpts Client...");
            DatagramPacket packet = new DatagramPacket(finaldata, finaldata.length, IPAddress, port);
            Client.send(packet);
            TransID++;

            // A datagram longer than 4096 bytes is cut to the buffer size.
            byte[] buffer2 = new byte[4096];
            packet = new DatagramPacket(buffer2, buffer2.length);
            // No timeout is set, so this waits until a datagram arrives; a zero-length datagram
            // ends the loop below without a receipt.
            Client.receive(packet);
                
                //Looping in case we first receive an ACK
                while (packet.getLength() > 0) {
                    buffer2 = Helper.SubArray(packet.getData(), 0, packet.getLength());

                    // Index 23 is the 21-byte header plus offset 2, where the message code sits.
                    // The (byte) casts are needed because Java bytes are signed: 0xB0 is 176 as an
                    // int but -80 as a byte.
                    if (buffer2.length > 23 &&
                        (buffer2[23] == (byte)Authorization.OperationCode.PAYMENT ||
                         buffer2[23] == (byte)Authorization.OperationCode.PINPAD_INIT ||
                         buffer2[23] == (byte)Authorization.OperationCode.VOID ||
                         buffer2[23] == (byte)Authorization.OperationCode.ERROR_OR_DECLINE)) {
                        receipt = new Receipt(buffer2);
                        SendACKReceipt();
                        break;
                    }
                    else if(buffer2.length > 23 &&
                        (buffer2[23] == (byte)Authorization.MsgCode.EXTENDED_ERROR ||
                        buffer2[23] == (byte)Authorization.MsgCode.ERROR )) {
                            String msg = Helper.GetTextFromArray(buffer2);
                            Helper.debug("Error Found::: " + msg);
                            break;
                        }
                    else{
                        // Anything else, such as a status notification or the acknowledgement, is
                        // logged, and the loop then waits for the next datagram.
                        String msg = Helper.GetTextFromArray(buffer2);
                        Helper.debug(msg);
                        buffer2 = new byte[4096];
                        packet = new DatagramPacket(buffer2, buffer2.length);
                        Client.receive(packet);
                    }
                }
    }

    public void SendACKReceipt() throws UnsupportedEncodingException, IOException {
            byte[] header = ByteHeader(HeaderCode.MSG_TO_WINEPTS);
            // The first two bytes hold 3, the number of these data bytes, in the same way
            // Authorization.pack stores its length.
            byte[] data = new byte[] {0x00, 0x03, (byte)0xac};
            byte[] crc = CRC.calc_crc(data);
            byte[] finaldata = new byte[header.length + data.length + crc.length];
            ByteBuffer copier = ByteBuffer.wrap(finaldata);
            copier.put(header);
            copier.put(data);
            copier.put(crc);
            DatagramPacket packet = new DatagramPacket(finaldata, finaldata.length, IPAddress, port);
            Client.send(packet);
            TransID++;
    }

    public void setIPAddress(String ipaddress) {
        str_ipaddress = ipaddress;
    }

    public String getIPAddress() {
        return str_ipaddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public void setPortID(int portID) {
        this.portID = portID;
    }

    public int getPortID() {
        return this.portID;
    }

    public void setNodeID(int nodeID) {
        this.nodeID = nodeID;
    }

    public int getNodeID() {
        return this.nodeID;
    }
}
