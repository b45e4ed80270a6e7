/*
 * Shared utilities for the message classes. debug() and error() append text to two size-capped log
 * files in the working directory and copy the latest text into POS.lastMsg. zeroPad, SubArray and
 * GetTextFromArray shape the fixed-width fields and byte slices. The debug file is written only
 * while DebugLog is true, and WinEPTS_Wrapper sets that flag from its config.
 */
package PelteVan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {

    public static boolean DebugLog = true;

    public static void debug(String msg) {
        POS.lastMsg = msg;
        if (DebugLog) {
            String fileName = "KNET_WinEPTS_DEBUGMODE.txt";

            File file = new File(fileName);
            // A file larger than one million bytes is deleted so that appending starts a fresh
            // one; error() follows the same rule.
            if (file.exists() && file.length() > 1000000)
                file.delete();

            try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true))) {
                out.write(msg + "\r\n");
                out.flush();

            } catch (IOException ex) {
                // Off while error() runs, so its own debug() call does not try this file again.
                DebugLog = false;
                error(msg + "\r\n" + ex.getMessage() + "\r\n");
                DebugLog = true;
            }

        }
    }

    public  static void error(String msg)
    {
        // This runs first, so the status text it sets is replaced by msg on the next line.
        debug("error occured, check KNET_WinEPTS_DLL_ERRORS.txt");
        POS.lastMsg = msg;

        String fileName = "KNET_WinEPTS_DLL_ERRORS.txt";

        File file = new File(fileName);
        if (file.exists() && file.length() > 1000000)
            file.delete();

        try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName, true))) {
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
            Date date = new Date();
            String linesplit = "*****************************";
            out.write(dateFormat.format(date) + ": " + "\r\n" + msg + "\r\n" + linesplit + "\r\n");
            out.flush();

        }
        // The error file can't be written either, so the status text is the only record left.
        catch (IOException ex) {POS.lastMsg = msg + "\n\n" + ex.getMessage();}
    }

    public static String zeroPad(String value, int size) {
        // Ten leading zeros are enough for any size up to ten plus the value's length. For
        // example, ("123", 9) gives "0000000000123", whose last nine characters are "000000123".
        String s = "0000000000" + value;
        return s.substring(s.length() - size);
    }

    public static byte[] SubArray(byte[] data, int index, int length) {
        byte[] result = new byte[length];
        // A zero length skips arraycopy and returns an empty array; a slice out of range makes
        // arraycopy throw.
        if(length != 0){
            System.arraycopy(data, index, result, 0, length);
        }
        return result;
    }

    public static String GetTextFromArray(byte[] buffer) throws UnsupportedEncodingException{
        String msg;
        byte[] temp = new byte[] {};
        if(buffer.length > 21){
            // Skips the 21-byte header that POS.ByteHeader builds and leaves out the datagram's
            // last byte.
            temp = Helper.SubArray(buffer, 21, buffer.length - 22);
        }

        if((temp.length>=5) && ((temp[2] & 0xFF) == Authorization.MsgCode.STATUS_NOTIFY)){
            // temp[2] is the message code and temp[4] the text length, capped at the bytes present
            // after index 5; for example, 40 claimed with 30 present reads 30.
            int lengthOfText = Math.min(temp[4] & 0xFF, temp.length - 5);
            msg = new String(Helper.SubArray(temp, 5, lengthOfText), "US-ASCII");
        }else{
            msg = new String(buffer, "US-ASCII");
        }
        return msg;
    }
}
