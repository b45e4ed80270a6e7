/*
 * Builds the fixed-layout request that POS sends for a payment, void or pinpad initialisation.
 * Callers set the message and operation codes and, if needed, the amount, cashier and receipt
 * numbers. pack() then lays the fields out as 47 bytes and appends the bytes CRC.calc_crc returns
 * for them. The setters pad text fields to exact widths so pack() can index every byte it copies.
 * Fields left unset are sent with their initial values.
 */
package PelteVan;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class Authorization {

    /**
     * Two-byte big-endian length, set by the constructor to 0x002F = 47, which is the number of
     * bytes pack() places before the checksum.
     */
    private byte[] msgLength = new byte[2];
    private byte msgCode;
    private byte operationCode;
    private byte currencyType = 87;
    private String purchaseAmount = "000000000";
    private byte manualTrans = 0x00;
    private String cashierNumber = "        ";
    private String receiptNumber = "        ";
    private byte plugin = 0x00;
    private byte RFU = 0x00;
    private String totalAmount = "000000000";
    private byte track1 = 0x00;
    private byte track2 = 0x00;
    private byte track3 = 0x00;
    private byte[] extraData = new byte[2];

    public Authorization() {
        msgLength[0] = 0x00;
        msgLength[1] = 0x2f;
        extraData[0] = 0x00;
        extraData[1] = 0x00;
    }

    public class OperationCode {
        public static final int NEW_STATUS          = 0x01;
        public static final int PAYMENT             = 0xb0;
        public static final int VOID                = 0xb2;
        public static final int PINPAD_INIT         = 0xb8;
        public static final int ERROR_OR_DECLINE    = 0xff;
    }

    public class MsgCode {
        public static final int INIT_AUTH           = 0xa1;
        public static final int ERROR               = 0xa4;
        public static final int EXTENDED_ERROR      = 0xa5;
        public static final int STATUS_NOTIFY       = 0xa8;
        public static final int RECEIPT             = 0xb0;
    }

    public byte[] pack() throws UnsupportedEncodingException {

        byte[] purchase = purchaseAmount.getBytes("US-ASCII");
        byte[] cashier = cashierNumber.getBytes("US-ASCII");
        byte[] receipt = receiptNumber.getBytes("US-ASCII");
        // Layout is length 2, codes and currency 3, amount 9, manual flag 1, cashier 8, receipt 8,
        // plugin and reserved 2, amount again 9, tracks 3 and extra 2, for 47 in total. The fixed
        // indexes depend on the 9- and 8-character padded strings.
        byte[] data = new byte[] {msgLength[0], msgLength[1], msgCode, operationCode, currencyType,
                                  purchase[0], purchase[1], purchase[2], purchase[3], purchase[4], purchase[5], purchase[6], purchase[7], purchase[8],
                                  manualTrans,
                                  cashier[0], cashier[1], cashier[2], cashier[3], cashier[4], cashier[5], cashier[6], cashier[7],
                                  receipt[0], receipt[1], receipt[2], receipt[3], receipt[4], receipt[5], receipt[6], receipt[7],
                                  plugin,
                                  RFU,
                                  purchase[0], purchase[1], purchase[2], purchase[3], purchase[4], purchase[5], purchase[6], purchase[7], purchase[8],
                                  track1, track2, track3,
                                  extraData[0], extraData[1]
                                 };

        byte[] crc_buffer = CRC.calc_crc(data);
        byte[] finaldata = new byte[data.length + crc_buffer.length];
        ByteBuffer copier = ByteBuffer.wrap(finaldata);
        copier.put(data);
        copier.put(crc_buffer);
        return finaldata;
    }

    public void setMsgCode(int msgCode) {
        // The cast keeps the low eight bits, so 0xA1 is stored as the signed byte -95 and is still
        // sent as 0xA1.
        this.msgCode = (byte) msgCode;
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = (byte) operationCode;
    }

    public void setPurchaseAmount(int number) {
        // For example, 1500 becomes "000001500". Values longer than nine digits keep only their
        // last nine, so 1234567890 becomes "234567890".
        purchaseAmount = Helper.zeroPad(number + "", 9);
        totalAmount = purchaseAmount;
    }

    public void setCashierNumber(String number) {
        // Pads on the left with '0' characters to eight, or keeps the last eight characters of a
        // longer string.
        cashierNumber = Helper.zeroPad(number, 8);
    }

    public void setReceiptNumber(String number) {
        receiptNumber = Helper.zeroPad(number, 8);
    }

    public int getPurchaseAmount() {
        return Integer.parseInt(purchaseAmount);
    }

    /**
     * Works only after a numeric string has been stored; the eight-space default makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getCashierNumber() {
        return Integer.parseInt(cashierNumber);
    }

    public int getReceiptNumber() {
        return Integer.parseInt(receiptNumber);
    }
}
