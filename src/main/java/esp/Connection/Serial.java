package esp.Connection;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.Timer;

/**
 * Handle the Serial port communication.
 */
public class Serial {
    /**
     * All possible frequencies for much faster response if needed
     */
    private static final int[] POSSIBLE_FREQUENCIES = {
            30, 60, 100, 120, 200, 300, 500, 600, 700, 800, 1000, 2000, 4000,
    };

    /**
     * Baud rate of the serial port
     */
    private static final int BAUD_RATE = 4_000_000;

    /**
     * Wait on exceptions before retrying
     */
    private static final int WAIT_ON_EXCEPTION = 100;

    /**
     * Monitor received data
     */
    private static final int WAIT_FOR_DATA = 500;

    /**
     * Size of a valid receive package
     */
    private final byte[] receivedData = new byte[Node.NODE_BYTE_SIZE];

    /**
     * Holding data to be transmitted
     */
    private final byte[] transmittedData = new byte[2];

    /**
     * Current selected port
     */
    private String selectedPortName = "";

    /**
     * USE 30 Hz as default
     */
    private short frequency = 30;

    /**
     * Synchronize sensors
     */
    private volatile boolean forceSynchronization = true;

    /**
     * Port selection drop-down list
     */
    private final JComboBox<String> portList = new JComboBox<>();

    /**
     * Frequency drop-down list
     */
    private final JComboBox<String> frequencyDropDown = new JComboBox<>();

    /**
     * List holding timestamps of individual updates
     */
    private final LinkedList<Long> timeStamps = new LinkedList<>();

    /**
     * Reads 22-byte frames and groups them into rounds that start at the root node's ID. getData
     * receives each complete round.
     */
    public Serial() {
        // Frequency selection
        for (int frequency : POSSIBLE_FREQUENCIES) {
            frequencyDropDown.addItem(String.valueOf(frequency));
        }
        frequencyDropDown.addActionListener(_ -> {
            this.frequency = Short.parseShort((String) Objects.requireNonNull(frequencyDropDown.getSelectedItem()));
            // Makes the receive loop resend the frequency and restart grouping.
            forceSynchronization = true;
        });

        // Port selection
        portList.addActionListener(_ -> selectedPortName = (String) portList.getSelectedItem());
        // Polls the port list every 100 ms on the Swing event thread. Entries are only ever added.
        // The first item added to the empty list becomes selected, which sets selectedPortName.
        new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                for (SerialPort port : SerialPort.getCommPorts()) {
                    addPortToList(port.getSystemPortName());
                }
            }
        }).start();
    }

    /**
     * Adds a port to the port selection dropdown list if it's not already present.
     *
     * @param portName the name of the port to be added.
     */
    private void addPortToList(String portName) {
        for (int i = 0; i < portList.getItemCount(); i++) {
            if (portList.getItemAt(i).equals(portName)) {
                return; // Port already exists, exit the function
            }
        }

        // If the port is not found, add it to the list
        portList.addItem(portName);
    }

    /**
     * @return COM port selection drop-down list
     */
    public final JComboBox<String> getPortSelectionDropDown() {
        return portList;
    }

    /**
     * @return Frequency selection drop-down list
     */
    public final JComboBox<String> getFrequencySelectionDropDown() {
        return frequencyDropDown;
    }

    /**
     * Never returns. After any failure or port change it waits 100 ms and reopens the currently
     * selected port.
     */
    public final void run() {
        SerialPort comPort;

        while (true) { // Infinite loop
            comPort = null;
            try {
                // Wait for the user to select a port
                if (Objects.equals(selectedPortName, "")) {
                    waitIfException();
                    continue; // Try again later
                }

                // Attempt to open the port
                comPort = SerialPort.getCommPort(selectedPortName);
                comPort.setBaudRate(BAUD_RATE);
                // A read blocks for at most 500 ms.
                comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, WAIT_FOR_DATA, 0);
                if (!comPort.openPort()) {
                    System.out.println("Failed to open the port.");
                    waitIfException();
                    continue;
                }
                System.out.println("Port " + selectedPortName + " opened successfully.");

                // Successfully open, start polling data
                receiveSendLoop(comPort);
                comPort.closePort();
            } catch (Exception e) {
                System.out.println("Exception occurred: " + e.getMessage());
            } finally {
                // Ensure the port is closed if it was opened
                if (comPort != null && comPort.isOpen()) {
                    comPort.closePort();
                }
                // Also runs after a normal return, so port switches are paced too.
                waitIfException();
            }
        }
    }

    /**
     * A common handle for receiving and sending data
     */
    private void receiveSendLoop(SerialPort comPort) throws InterruptedException {
        // For per second frequency monitoring
        int functionCallCounter = 0;
        long lastTime = System.currentTimeMillis();

        // Every newly opened port starts with a synchronization.
        forceSynchronization = true;
        String lastPort = selectedPortName;
        List<Node> currentNodes = new LinkedList<>();
        String rootId = "";

        while (true) {
            // Read once and cleared before sending, so a change made during the send is handled on
            // the next pass.
            boolean forceSynchronizationLocal = forceSynchronization;
            if (forceSynchronizationLocal) {
                forceSynchronization = false;
                currentNodes.clear();
                rootId = "";

                // Two bytes, little-endian: 1000 goes out as 0xE8, 0x03.
                transmittedData[0] = (byte) frequency;
                transmittedData[1] = (byte) (frequency >> 8);
                comPort.writeBytes(transmittedData, transmittedData.length);
                Thread.sleep(20);
                // Drops whatever is already buffered so parsing restarts on fresh frames.
                byte[] discardBuffer = new byte[comPort.bytesAvailable()];
                // Read and discard all available bytes
                comPort.readBytes(discardBuffer, discardBuffer.length);
            }

            // Handle port change
            if (!Objects.equals(lastPort, selectedPortName)) {
                System.out.println("Changing port.");
                return;
            }

            // Check for errors; a read that times out short of a whole frame counts as one
            if (!comPort.isOpen() || comPort.readBytes(receivedData, receivedData.length) < receivedData.length) {
                System.out.println("Port is not open or closed unexpectedly.");
                return;
            }

            // Handle port change
            if (!Objects.equals(lastPort, selectedPortName)) {
                System.out.println("Changing port.");
                return;
            }

            // Convert raw data to Node object. Null if wrong CRC
            Node[] nodes = null;
            String nodeId = Node.getHex(receivedData);
            // The first frame after synchronization defines the root. The root ID appearing again
            // closes the round; the root frame is then added after the clear, so each round starts
            // with the root at index 0.
            if (forceSynchronizationLocal) {
                rootId = nodeId;
            } else if (Objects.equals(nodeId, rootId)) {
                // Convert list of Nodes to an Array of Nodes
                nodes = new Node[currentNodes.size()];
                for (int i = 0; i < currentNodes.size(); i++) {
                    nodes[i] = currentNodes.get(i);
                }
                currentNodes.clear();

                // Update individual Node time-stamps [Important, keep this before adding timestamp into {@link timeStamps}}
                if (!nodes[0].recurUpdate(timeStamps, 0, nodes)) {
                    nodes = null; // Wrong index
                }

                // Handle time-stamps
                timeStamps.addFirst(System.currentTimeMillis());
                // Keeps at most 255 round times.
                if (timeStamps.size() > Node.MAX_NODES) {
                    timeStamps.removeLast();
                }
            }

            // Attempt to get a node from receivedData
            Node newNode = Node.getNode(receivedData, currentNodes.size(), nodeId);
            if (newNode == null) {
                // A bad CRC ends the loop; run then reopens the port, which resynchronizes.
                return;
            }
            currentNodes.add(newNode);

            // Render only if a full set of Node update was received
            if (nodes != null) {
                // Runs on the reading thread, so a slow override delays reading.
                getData(nodes);

                // Log the received data per second
                functionCallCounter++;
                // Counts delivered rounds per second.
                if (System.currentTimeMillis() - lastTime >= 1000) {
                    System.out.println("Serial updates per second: " + functionCallCounter);
                    functionCallCounter = 0;
                    lastTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * A simple wait function
     */
    private void waitIfException() {
        try {
            Thread.sleep(WAIT_ON_EXCEPTION);
        } catch (InterruptedException _) {
        }
    }

    /**
     * This method is used to read set of Nodes, do something with them in an overriding implementation.
     *
     * @param nodes Set of Node read on a com port
     */
    public void getData(Node[] nodes) {
    }
}
