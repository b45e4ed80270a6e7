package PelteVan;

/**
 * CRC-16 of a frame: polynomial 0x1021, initial value 0x0000, not reflected, no final XOR. The
 * check value for "123456789" is 0x31C3.
 */
public class CRC {

    private static int[] crc_table = new int[256];

    /**
     * Fills the lookup table that calc_crc reads, so it runs before any frame is built.
     */
    public static void init_crc() {
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            crc_table[i] = crc & 0xFFFF;
        }
    }

    /**
     * Returns the two CRC bytes of data, high byte first.
     */
    public static byte[] calc_crc(byte[] data) {
        int crc = 0x0000;
        for (byte b : data)
            crc = ((crc << 8) ^ crc_table[((crc >> 8) ^ b) & 0xFF]) & 0xFFFF;
        return new byte[] {(byte)(crc >> 8), (byte)crc};
    }
}
