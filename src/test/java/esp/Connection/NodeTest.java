package esp.Connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

class NodeTest {
    @Test
    void testNodesGetTheDepthOfTheirLinks() {
        int[] depths = Arrays.stream(Node.getTestNodes()).mapToInt(Node::getTickOffset).toArray();
        assertArrayEquals(new int[]{0, 1, 1, 2, 3, 2, 3, 4, 2, 3, 4, 5, 5}, depths);
    }
}
