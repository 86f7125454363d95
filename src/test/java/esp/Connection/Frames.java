package esp.Connection;

/**
 * Builds tile frames for the tests.
 */
public class Frames {
    /**
     * @return A frame with ID 0A-00-id, the given offsets and wire readings, ending in its CRC-8
     */
    public static byte[] frame(int id, int bottom, int right, int... readings) {
        byte[] frame = new byte[Node.NODE_BYTE_SIZE];
        frame[0] = 0x0A;
        frame[2] = (byte) id;
        frame[3] = (byte) bottom;
        frame[4] = (byte) right;
        for (int i = 0; i < readings.length; i++) {
            frame[5 + 2 * i] = (byte) readings[i];
            frame[6 + 2 * i] = (byte) (readings[i] >> 8);
        }
        frame[21] = Crc.crc8(frame, 21);
        return frame;
    }

    /**
     * @return The Node that the frame gives at the index of a round
     */
    public static Node node(int index, int id, int bottom, int right, int... readings) {
        byte[] frame = frame(id, bottom, right, readings);
        return Node.getNode(frame, index, Node.getHex(frame));
    }
}
