/*
 * Computes a CRC-8 over the first length bytes, high bit first, with polynomial 0x07, starting
 * value zero and no final XOR; Node.getNode accepts a 22-byte frame only when this returns zero
 * over it.
 */
package esp.Connection;

public class Crc {
    // CRC configuration
    private static final int CRC8_POLYNOMIAL = 0x07;   // Polynomial for CRC8
    private static final int CRC8_BIT_COUNT = 8;       // Number of bits to process

    private static final int CRC8_LAST_BIT = (0x01 << (CRC8_BIT_COUNT - 1));

    public static byte crc8(byte[] data, int length) {
        int crc = 0;

        for (int i = 0; i < length; i++) {
            // A negative byte sign-extends here, setting bits above bit 7, but only bit 7 is
            // tested and the mask on return drops the rest.
            crc ^= data[i];

            for (int bit = CRC8_BIT_COUNT; bit > 0; bit--) {
                if ((crc & CRC8_LAST_BIT) != 0) {
                    crc = (crc << 1) ^ CRC8_POLYNOMIAL;
                } else {
                    crc = crc << 1;
                }
            }
        }
        return (byte) (crc & 0xFF);
    }
}
