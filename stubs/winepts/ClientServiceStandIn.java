package winepts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import PelteVan.Authorization;
import PelteVan.CRC;
import PelteVan.POS;

/**
 * Stand-in for the WinEPTS client service (the payment terminal's program), for the tests and the
 * example. It is not the real service: it answers on loopback UDP, computing each answer from the
 * frame it receives, laid out as POS writes and Receipt reads them. Like a billing device left
 * unpaid, it declines every payment unless a test calls approvePayments().
 */
public class ClientServiceStandIn implements Runnable {

    private final DatagramSocket socket;
    private volatile boolean approving = false;
    private int transactionNumber = 0;
    private Thread thread;
    /** Every receipt acknowledgement (0xac) received, header included. */
    public final BlockingQueue<byte[]> receiptAcks = new LinkedBlockingQueue<>();

    public ClientServiceStandIn(int port) throws IOException {
        CRC.init_crc();
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6001;
        System.out.println("WinEPTS client service stand-in listening on loopback port " + port);
        new ClientServiceStandIn(port).run();
    }

    /** Makes every later payment approved; only a test calls it. */
    public void approvePayments() {
        approving = true;
    }

    public void start() {
        thread = new Thread(this, "WinEPTS stand-in");
        thread.start();
    }

    /** Waits for the receiving thread to end, as the port is only free once its receive returns. */
    public void close() throws InterruptedException {
        socket.close();
        if (thread != null) thread.join();
    }

    public void run() {
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            try {
                socket.receive(packet);
                handle(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
            } catch (IOException e) {
                if (!socket.isClosed())
                    System.out.println("stand-in: " + e.getMessage());
            }
        }
    }

    private void handle(byte[] data, SocketAddress sender) throws IOException {
        if (data.length < 21) {
            System.out.println("ignored a datagram of " + data.length + " bytes");
            return;
        }
        String header = new String(data, 0, 21, StandardCharsets.US_ASCII);
        byte[] frame = Arrays.copyOfRange(data, 21, data.length);
        String code = header.substring(0, 3);
        if (code.equals(POS.HeaderCode.PING_WINEPTS)) {
            System.out.println("ping " + header + ": ACK");
            send(ack(header), sender);
        } else if (code.equals(POS.HeaderCode.MSG_TO_WINEPTS) && frame.length > 2 && (frame[2] & 0xFF) == 0xac) {
            System.out.println("receipt acknowledged " + header);
            receiptAcks.add(data);
        } else if (code.equals(POS.HeaderCode.MSG_TO_WINEPTS) && frame.length > 2
                   && (frame[2] & 0xFF) == Authorization.MsgCode.INIT_AUTH) {
            String reply = POS.HeaderCode.MSG_FROM_WINEPTS + header.substring(3);
            if (frame.length != 49 || !Arrays.equals(CRC.calc_crc(Arrays.copyOf(frame, 47)), Arrays.copyOfRange(frame, 47, 49))) {
                System.out.println("authorization " + header + ": length or CRC check failed");
                send(textFrame(reply, Authorization.MsgCode.ERROR, "Authorization length or CRC check failed"), sender);
                return;
            }
            authorize(header, reply, frame, sender);
        } else {
            System.out.println("ignored frame " + header);
        }
    }

    private void authorize(String header, String reply, byte[] request, SocketAddress sender) throws IOException {
        int operation = request[3] & 0xFF;
        String amount = ascii(request, 5, 9);
        String cashier = ascii(request, 15, 8);
        String receiptNumber = ascii(request, 23, 8);
        String name = operation == Authorization.OperationCode.PAYMENT ? "PAYMENT"
                      : operation == Authorization.OperationCode.VOID ? "VOID"
                      : operation == Authorization.OperationCode.PINPAD_INIT ? "PINPAD INIT" : "OPERATION " + operation;
        boolean approved = operation == Authorization.OperationCode.VOID
                           || operation == Authorization.OperationCode.PINPAD_INIT
                           || (operation == Authorization.OperationCode.PAYMENT && approving);
        boolean paid = approved && operation == Authorization.OperationCode.PAYMENT;
        String transID = String.format("%08d", ++transactionNumber);
        Date now = new Date();

        send(ack(header), sender);
        send(textFrame(reply, Authorization.MsgCode.STATUS_NOTIFY, name + " of " + amount + " in progress"), sender);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(approved ? operation : Authorization.OperationCode.ERROR_OR_DECLINE);
        out.write(Integer.parseInt(header.substring(3, 8)) & 0xFF);
        out.write(request[4]);
        out.write(request, 5, 9);
        out.write(0);
        out.writeBytes(String.format("%-15s%-8s", "STANDIN-STORE", "STANDIN1").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(transID.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(String.format("%-12s", paid ? "AUTH" + transID : "").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new SimpleDateFormat("yyyyMMddHHmmss").format(now).getBytes(StandardCharsets.US_ASCII));
        byte[] pan = (paid ? "************0002" : "").getBytes(StandardCharsets.US_ASCII);
        out.write(pan.length);
        out.writeBytes(pan);
        writeWithLength(out, (name + (approved ? " APPROVED" : " DECLINED") + "\r\nAMOUNT  " + amount
                              + "\r\nCASHIER " + cashier + "\r\nRECEIPT " + receiptNumber + "\r\nTRANS   " + transID)
                              .getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        if (!approved) {
            byte[] description = "Declined: unpaid".getBytes(StandardCharsets.US_ASCII);
            extra.writeBytes(new byte[] {0x1F, (byte)0x82, 0x02, 1, 0x05, 0x1F, (byte)0x82, 0x03, (byte)description.length});
            extra.writeBytes(description);
        }
        writeWithLength(out, extra.toByteArray());
        System.out.println("authorization " + header + ": " + name + " " + amount + (approved ? " approved" : " declined"));
        send(withCrc(reply, out.toByteArray()), sender);
    }

    private static String ascii(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.US_ASCII);
    }

    private static byte[] ack(String header) {
        return (POS.HeaderCode.ACK_FROM_WINEPTS + header.substring(3)).getBytes(StandardCharsets.US_ASCII);
    }

    /** Length 2, msg code, a zero byte, the text's length and the text, as Helper.GetTextFromArray reads it. */
    private static byte[] textFrame(String header, int msgCode, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(new byte[] {0, 0, (byte)msgCode, 0, (byte)bytes.length});
        out.writeBytes(bytes);
        return withCrc(header, out.toByteArray());
    }

    private static void writeWithLength(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.writeBytes(bytes);
    }

    /** Fills in the frame's length (every byte before the CRC), then appends header and CRC. */
    private static byte[] withCrc(String header, byte[] frame) {
        frame[0] = (byte)(frame.length >> 8);
        frame[1] = (byte)frame.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(frame);
        out.writeBytes(CRC.calc_crc(frame));
        return out.toByteArray();
    }

    private void send(byte[] data, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
