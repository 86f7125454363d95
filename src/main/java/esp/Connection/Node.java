package esp.Connection;

import esp.SensorsValueMapper.Mapper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;

/**
 * One tile as decoded from a single 22-byte frame: 3 ID bytes, 1 bottom offset, 1 right offset,
 * 8×2 sensor bytes and 1 CRC byte.
 */
public class Node {
    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * The maximal number of Nodes that can be connected together.
     * However, this does not include the Root Node.
     */
    public static final int MAX_NODES = 255;

    /**
     * The expected node size in bytes
     */
    public static final int NODE_BYTE_SIZE = 22;

    /**
     * MCU unique ID byte count
     */
    public static final int ID_BYTE_COUNT = 3;

    /**
     * The byte size to store the index of the Node itself
     */
    public static final int NODE_INDEX_BYTE_COUNT = 1;

    /**
     * How many sensors are supports by the ADC
     */
    public static final int SENSOR_COUNT = 8;

    /**
     * How many bytes are allocated for every sensor
     */
    public static final int SENSOR_BYTE_SIZE = 2;

    /**
     * The bits to store every sensor value
     */
    public static final int SENSOR_BITS = 12;

    /**
     * The maximal sensor value
     */
    public static final int MAX_FORCE = 2669;

    /**
     * Sensor vales mapping
     */
    private static final Mapper sensorMapping = new Mapper();

    /**
     * Y/X translation table converting 8 bits of storage of the sensor position
     * to Y/X position in a box 1 tile with divided into 6 by 2 grid.
     */
    public static final double[][] SENSOR_POSITIONS = {
            {0.167, 0.167}, {0.334, 0.167}, {0.501, 0.167}, {0.668, 0.167},
            {0.167, 0.167 * 5}, {0.334, 0.167 * 5}, {0.501, 0.167 * 5}, {0.668, 0.167 * 5}
    };

    /**
     * MCU unique ID
     */
    public final String id;

    /**
     * Sensor values. The order corresponds to the {@link #SENSOR_POSITIONS}.
     */
    public final short[] sensors;

    /**
     * Sensor forces [kg]. The order corresponds to the {@link #SENSOR_POSITIONS}.
     */
    public final short[] sensorsForce;

    /**
     * This is an index offset reference. The current Node is stored at RootNode[x],
     * and one of its child table Tiles is being referenced.
     * -> TileID = RootNode[x].botNodeIndex
     */
    public final int botNodeIndex;

    /**
     * This is an index offset reference. The current Node is stored at RootNode[x],
     * and one of its child table Tiles is being referenced.
     * -> TileID = RootNode[x].rightNodeIndex
     */
    public final int rightNodeIndex;

    /**
     * An offset (relative index) of this Node to the Root node
     */
    private int tickOffset = 0;

    /**
     * The receive data timestamp
     */
    private long timeStamp = 0L;

    /**
     * Constructs the Node
     *
     * @param id             The uC chip id
     * @param sensors        Sensor reading
     * @param botNodeIndex   Bottom node index
     * @param rightNodeIndex Right node index
     */
    private Node(String id, short[] sensors, int botNodeIndex, int rightNodeIndex) {
        this.id = id;
        this.sensors = sensors;
        this.botNodeIndex = botNodeIndex;
        this.rightNodeIndex = rightNodeIndex;

        sensorsForce = new short[SENSOR_COUNT];
        for (int i = 0; i < SENSOR_COUNT; i++) {
            // Forces are derived once, at construction, from the raw values.
            sensorsForce[i] = sensorMapping.getForce(sensors[i]).force;
        }
    }

    /**
     * A bit weird constructor {@link #Node(String, short[], int, int)},
     * it is used only for digesting the set of values below.
     * This is the only way to properly init array and maintain almost final members.
     */
    public Node(String id, int botNodeIndex, int rightNodeIndex) {
        // Sensor values and forces stay all 0 here, and no mapping is applied.
        this.id = id;
        sensors = new short[SENSOR_COUNT];
        sensorsForce = new short[SENSOR_COUNT];
        this.botNodeIndex = botNodeIndex;
        this.rightNodeIndex = rightNodeIndex;
    }

    /**
     * Traverses the list of Nodes, setting the time stamps.
     * Parent node must already have its timeStamp set.
     * It is important to alter the timeStamps list only after calling this method.
     *
     * @param timeStamps Timestamps of individual updates
     * @param offset     Relative node index to the root node
     * @param nodes      Array of Nodes
     */
    public boolean recurUpdate(LinkedList<Long> timeStamps, int offset, Node[] nodes) {
        // offset is the hop count from the root. timeStamps is newest first, so a node d hops away
        // gets the time of the round received d rounds before the newest.
        tickOffset = offset;
        // With too few stored times the node keeps its current timestamp, which is 0 for a fresh
        // Node.
        if (timeStamps.size() > offset) {
            timeStamp = timeStamps.get(offset);
        }

        // Only this node's own indices decide the result; the child calls' return values are not
        // used.
        if ((rightNodeIndex >= nodes.length) || (botNodeIndex >= nodes.length)) {
            System.err.println("Node " + id + " offset " + offset + " recursion update failed because of the child index is out of bounds.");
            return false; // Death end
        }
        offset++;
        // Index 0 is the root, so 0 means "no child".
        if (rightNodeIndex > 0) {
            nodes[rightNodeIndex].recurUpdate(timeStamps, offset, nodes);
        }
        if (botNodeIndex > 0) {
            nodes[botNodeIndex].recurUpdate(timeStamps, offset, nodes);
        }
        return true;
    }

    /**
     * @return The relative index of this node with respect to the root node
     */
    public int getTickOffset() {
        return tickOffset;
    }

    /**
     * @return Time-stamp string of when this node was updated
     */
    public String getTimeStampStr() {
        Instant instant = Instant.ofEpochMilli(timeStamp);
        LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        return dateTime.format(FORMATTER);
    }

    /**
     * @return The Unix timestamp of this node
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Formats the ID bytes of a byte array into a hex string
     *
     * @param data byte array
     * @return String formatted byte array (e.g. FE-AB-EF)
     */
    public static String getHex(byte[] data) {
        int length = ID_BYTE_COUNT - 1;
        // Needs at least 3 bytes, otherwise returns "".
        if (length >= data.length) return "";

        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // %02X formats a negative byte as its unsigned value, e.g. -2 as "FE".
            ret.append(String.format("%02X-", data[i]));
        }
        ret.append(String.format("%02X", data[length]));
        return ret.toString();
    }

    public static Node getNode(byte[] data, int index, String id) {
        // The checksum is stored in the last byte, so the CRC over all 22 bytes must be 0.
        if (Crc.crc8(data, NODE_BYTE_SIZE) != 0) {
            System.err.println("Node " + id + " cannot be added because of an incorrect CRC.");
            return null;
        }
        int offset = ID_BYTE_COUNT;

        // Relative offsets, unsigned 0–255, where 0 means no neighbour.
        int bot = data[offset] & 0xFF;
        offset++;

        int right = data[offset] & 0xFF;
        offset++;

        int botIndex = 0;
        int rightIndex = 0;

        if (bot != 0) {
            // Converted to an absolute index in this round's array, e.g. node 3 with offset 2
            // points to node 5.
            botIndex = bot + index;
        }
        if (right != 0) {
            rightIndex = right + index;
        }

        short[] sensors = new short[SENSOR_COUNT];
        // Wire sensor i is stored at slot map[i], the order of SENSOR_POSITIONS; e.g. wire sensor
        // 0 goes to slot 6.
        short[] map = {6, 1, 2, 3, 5, 0, 4, 7};
        for (int i = 0; i < sensors.length; i++) {
            // Little-endian, masked to 12 bits, so values are 0–4095. Bytes 0x34, 0x12 give 0x234
            // = 564.
            sensors[map[i]] = (short) (((data[offset + i * SENSOR_BYTE_SIZE] & 0xFF) |
                    (data[offset + i * SENSOR_BYTE_SIZE + 1] & 0xFF) << 8)
                    & ((1 << SENSOR_BITS) - 1));
        }

        return new Node(id, sensors, botIndex, rightIndex);
    }

    public static Node[] getTestNodes() {
        Node[] nodes = {
                new Node("Test_00", 1, 2),
                new Node("Test_01", 8, 5),
                new Node("Test_02", 3, 0),
                new Node("Test_03", 4, 0),
                new Node("Test_04", 0, 0),
                new Node("Test_05", 0, 6),
                new Node("Test_06", 7, 0),
                new Node("Test_07", 0, 0),
                new Node("Test_08", 0, 9),
                new Node("Test_09", 0, 10),
                new Node("Test_10", 11, 12),
                new Node("Test_11", 0, 0),
                new Node("Test_12", 0, 0)
        };
        // With an empty list no timestamps are set; only depths are computed, e.g. Test_04 is at
        // depth 3 via 0→2→3→4.
        nodes[0].recurUpdate(new LinkedList<>(), 0, nodes);
        return nodes;
    }
}
