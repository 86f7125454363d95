/*
 * Checks how Node decodes the frames that Frames builds: tree depths, the CRC-8, a frame's fields
 * and a round's bounds.
 */
package esp.Connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

class NodeTest {
    @Test
    void testNodesGetTheDepthOfTheirLinks() {
        int[] depths = Arrays.stream(Node.getTestNodes()).mapToInt(Node::getTickOffset).toArray();
        assertArrayEquals(new int[]{0, 1, 1, 2, 3, 2, 3, 4, 2, 3, 4, 5, 5}, depths);
    }

    @Test
    void crc8() {
        assertEquals((byte) 0xF4, Crc.crc8("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        // Run over a whole frame, its trailing CRC byte included, the CRC comes out 0.
        assertEquals(0, Crc.crc8(Frames.frame(1, 0, 0, 0xFFFF, 0x8000), Node.NODE_BYTE_SIZE));
    }

    @Test
    void getNodeDecodesAFrame() {
        Node node = Frames.node(3, 7, 2, 0, 1, 2, 3, 4, 5, 6, 7, 0xF801);
        assertEquals("0A-00-07", node.id);
        assertEquals(5, node.botNodeIndex);
        assertEquals(0, node.rightNodeIndex);
        // The sensors come out in another order than the readings and keep the low 12 bits, so
        // 0xF801 becomes 2049.
        assertArrayEquals(new short[]{6, 2, 3, 4, 7, 5, 1, 2049}, node.sensors);

        byte[] frame = Frames.frame(7, 0, 0);
        // Byte 10 lies in the readings, so the CRC no longer matches and the frame is refused.
        frame[10]++;
        assertNull(Node.getNode(frame, 0, "0A-00-07"));
    }

    @Test
    void recurUpdateRefusesAChildPastTheRound() {
        Node[] round = {Frames.node(0, 1, 0, 2), Frames.node(1, 2, 0, 0)};
        // The root's right offset of 2 points to index 2, past a round of two.
        assertFalse(round[0].recurUpdate(new LinkedList<>(), 0, round));
    }
}
