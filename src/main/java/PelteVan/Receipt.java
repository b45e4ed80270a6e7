/*
 * Parses a receipt datagram received by POS into public fields. After the 21-byte header it reads
 * a 73-byte fixed block. Three length-prefixed sections follow: the PAN with a one-byte length,
 * then receipt text and extra data with two-byte big-endian lengths. The last two bytes are the
 * CRC. Each read is checked with fits(), and the constructor returns at the first section that
 * does not fit, so later fields keep their defaults.
 */
package PelteVan;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Receipt {

    public int msgLength = 0;
    public short msgCode = 0;
    public short posID = 0;
    public short currencyType = 0;
    public String amount = "";
    public short typeOfPrint = 0;
    public String storeCode = "";
    public String terminalCode = "";
    public String transID = "";
    public String authorizationCode = "";
    public String receiptDate = "";
    public String receiptTime = "";
    public short panLength = 0;
    public String pan = "";
    public int receiptLength = 0;
    public String receiptData = "";
    public int extraDataLength = 0;
    public String extraData = "";
    public short errorCode = 0;
    public String errorDescription = "";
    public short[] CRC = {0, 0};
    
    public Receipt(byte[] rawdata) {
        // US-ASCII is a charset every Java platform must support, so the catch at the end is not
        // expected to run.
        try {
        // Requires the header plus the whole fixed block, which covers offsets 0 to 72 after the
        // header is stripped.
        if (!fits(rawdata, 21, 73))
            return;
        rawdata = Helper.SubArray(rawdata, 21, rawdata.length-21);
        int nextIndex;
        ByteBuffer msgLengthBuffer = ByteBuffer.wrap(Helper.SubArray(rawdata, 0, 2));
        msgLengthBuffer.order(ByteOrder.BIG_ENDIAN);
        msgLength = msgLengthBuffer.getShort();
        msgCode = (short)(rawdata[2] & 0xFF);
        posID = (short)(rawdata[3] & 0xFF);
        currencyType = (short)(rawdata[4] & 0xFF);
        amount = new String(Helper.SubArray(rawdata, 5, 9), "US-ASCII");
        typeOfPrint = (short)(rawdata[14] & 0xFF);
        storeCode = new String(Helper.SubArray(rawdata, 15, 15), "US-ASCII");
        terminalCode = new String(Helper.SubArray(rawdata, 30, 8), "US-ASCII");
        transID = new String(Helper.SubArray(rawdata, 38, 8), "US-ASCII");
        authorizationCode = new String(Helper.SubArray(rawdata, 46, 12), "US-ASCII");
        receiptDate = new String(Helper.SubArray(rawdata, 58, 8), "US-ASCII");
        receiptTime = new String(Helper.SubArray(rawdata, 66, 6), "US-ASCII");
        // A single unsigned byte, so a PAN is at most 255 bytes.
        panLength = (short)(rawdata[72] & 0xFF);
        nextIndex = 73;
        if (panLength != 0) {
            if (!fits(rawdata, nextIndex, panLength))
                return;
            pan = new String(Helper.SubArray(rawdata, nextIndex, panLength), "US-ASCII");
            nextIndex += panLength;
        }
        if (!fits(rawdata, nextIndex, 2))
            return;
        ByteBuffer receiptLengthBuffer = ByteBuffer.wrap(Helper.SubArray(rawdata, nextIndex, 2));
        nextIndex+=2;
        receiptLengthBuffer.order(ByteOrder.BIG_ENDIAN);
        // getShort is signed, so 0x8001 becomes -32767. fits() rejects that value, which stops the
        // parse with receiptData left empty.
        receiptLength = receiptLengthBuffer.getShort();
        if (receiptLength != 0) {
            if (!fits(rawdata, nextIndex, receiptLength))
                return;
            receiptData = new String(Helper.SubArray(rawdata, nextIndex, receiptLength), "US-ASCII");
            nextIndex += receiptLength;
        }
        if (!fits(rawdata, nextIndex, 2))
            return;
        ByteBuffer extraDataLengthBuffer = ByteBuffer.wrap(Helper.SubArray(rawdata, nextIndex, 2));
        nextIndex+=2;
        extraDataLengthBuffer.order(ByteOrder.BIG_ENDIAN);
        extraDataLength = extraDataLengthBuffer.getShort();
        if (extraDataLength != 0) {
            if (!fits(rawdata, nextIndex, extraDataLength))
                return;
            byte[] rawExtraData = Helper.SubArray(rawdata, nextIndex, extraDataLength);
            extraData = new String(rawExtraData, "US-ASCII");
            // The condition i+4 < length keeps index i+4 in range, and a later match overwrites an
            // earlier one.
            for(int i = 0; i+4 < rawExtraData.length; i++)
            {
                // After the 0x1F 0x82 pair, byte i+2 picks the entry. 0x02 takes the single byte
                // at i+4 as errorCode. 0x03 takes byte i+3 as the text length and reads the
                // description from i+4 when it fits.
                if((rawExtraData[i] & 0xFF) == 0x1F && (rawExtraData[i+1] & 0xFF) == 0x82)
                {
                    if((rawExtraData[i+2] & 0xFF) == 0x02)
                        errorCode = (short)(rawExtraData[i+4] & 0xFF);
                    else if((rawExtraData[i+2] & 0xFF) == 0x03 && fits(rawExtraData, i+4, rawExtraData[i+3] & 0xFF))
                        errorDescription = new String(Helper.SubArray(rawExtraData, i+4, rawExtraData[i+3] & 0xFF), "US-ASCII");
                }
            }
            nextIndex += extraDataLength;
        }
        if (!fits(rawdata, nextIndex, 2))
            return;
        // The bytes are stored signed in shorts, and toString masks them with 0xFF. Any bytes
        // after these two are ignored.
        CRC[0] = rawdata[nextIndex++];
        CRC[1] = rawdata[nextIndex];
        } catch (UnsupportedEncodingException ex) { ex.printStackTrace(); }

    }

    private static boolean fits(byte[] data, int index, int length) {
        // Compares length with data.length - index instead of index + length, which can overflow:
        // index 10 with length Integer.MAX_VALUE would wrap negative and pass.
        return index >= 0 && length >= 0 && index <= data.length && length <= data.length - index;
    }

    public void clearAll() {
        msgLength = 0;
        msgCode = 0;
        posID = 0;
        currencyType = 0;
        amount = "";
        typeOfPrint = 0;
        storeCode = "";
        terminalCode = "";
        transID = "";
        authorizationCode = "";
        receiptDate = "";
        receiptTime = "";
        panLength = 0;
        pan = "";
        receiptLength = 0;
        receiptData = "";
        extraDataLength = 0;
        extraData = "";
        errorCode = 0;
        errorDescription = "";
        // Assigns a new array instead of zeroing in place, so an array taken from CRC earlier
        // keeps its values.
        CRC = new short[] {0, 0};
    }

    public String toString() {

        // The error code is shown as upper-case hex, so 26 appears as "1A". The CRC bytes are
        // masked to 0-255 before formatting.
        String str =
            "MsgLength     : " + msgLength + "\n" +
            "MsgCode       : "  + msgCode + "\n" +
            "Pos ID        : " + posID + "\n" +
            "Currency Type : " + currencyType + "\n" +
            "Amount        : " + amount + "\n" +
            "TypeOfPrint   : " + typeOfPrint + "\n" +
            "Store Code    : " + storeCode + "\n" +
            "Terminal Code : " + terminalCode + "\n" +
            "Trans. ID     : " + transID + "\n" +
            "Auth. Code    : " + authorizationCode + "\n" +
            "Receipt Date  : " + receiptDate + "\n" +
            "Receipt Time  : " + receiptTime + "\n" +
            "PAN Length    : " + panLength + "\n" +
            "PAN           : " + pan + "\n" +
            "Receipt Data L: " + receiptLength + "\n" +
            "Receipt Data  :\n" + receiptData + "\n" +
            "Extra Data Len: " + extraDataLength + "\n" +
            "Extra Data    : " + extraData + "\n" +
            "Error Code    : " + Integer.toHexString(this.errorCode).toUpperCase() + "\n" +
            "Error Desc.   : " + errorDescription + "\n" +
            "CRC           : " + Integer.toHexString(CRC[0] & 0xFF).toUpperCase() + " - " + Integer.toHexString(CRC[1] & 0xFF).toUpperCase();
        
            return str;
    }
}
