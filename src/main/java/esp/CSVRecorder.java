package esp;

import esp.Connection.Node;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * Keeps a rolling buffer of received node sets, newest first. A recording starts from the button
 * or from the force trigger. On stop, the sets inside the window are copied and written to a CSV
 * file on a separate thread.
 */
public class CSVRecorder {
    /**
     * The maximum number of nodes to store in a time lapse buffer
     */
    private final int NODES_TIME_LAPSE_BUFFER_SIZE = 10000;

    /**
     * If a sensor value (force) exceeds this threshold, a record will be triggered
     */
    private short trigger = Short.MAX_VALUE;

    /**
     * Capture this many milliseconds before the trigger has fired
     */
    private final int START_OFFSET = 1000;

    /**
     * Capture this many milliseconds after the trigger has fired
     */
    private final int END_OFFSET = 6000;

    /**
     * The start/stop button
     */
    private final JButton recordButton = new JButton("Start Recording");

    /**
     * Possible trigger levels
     */
    private static final String[] TRIGGER_LEVELS = {"Off", "100", "500", "1000", "1500", "2000", "2500"};

    /**
     * Trigger selection drop-down list
     */
    private final JComboBox<String> triggerDropDown = new JComboBox<>();

    /**
     * The list holding all recorded nodes
     */
    private final List<Node[]> nodesTimeLapse = new ArrayList<>();

    /**
     * Guards start and offset so that a start and a stop cannot interleave; the button and the
     * data thread both reach them.
     */
    private final Object recordLock = new Object();

    /**
     * The start of the recording
     */
    private long start = -1;

    /**
     * Relative time offset from the trigger
     */
    private long offset = -1;

    public CSVRecorder() {
        recordButton.addActionListener(e -> {
            // start is -1 while idle and holds the wall-clock start time while recording.
            if (start < 0) { // Start the recording
                // A manual start keeps no history from before the press.
                startRecording(0);
            } else { // Stop the recording
                stopRecording();
            }
        });

        for (String level : TRIGGER_LEVELS) {
            triggerDropDown.addItem(level);
        }
        triggerDropDown.addActionListener(e -> {
            try {
                // "Off" fails parseShort, and so does a null selection through requireNonNull.
                // Both fall back to Short.MAX_VALUE, which a short maximum can never exceed with
                // ">", so the trigger is disabled.
                trigger = Short.parseShort((String) Objects.requireNonNull(triggerDropDown.getSelectedItem()));
            } catch (Exception _) {
                trigger = Short.MAX_VALUE;
            }
        });
    }

    public final JComboBox<String> getTriggerSelectionDropDown() {
        return triggerDropDown;
    }

    public JButton getRecordButton() {
        return recordButton;
    }

    public void addNodes(Node[] nodes) {
        synchronized (nodesTimeLapse) {
            // Newest set goes to index 0, so the scan in stopRecording can stop at the first set
            // that is too old.
            nodesTimeLapse.addFirst(nodes);

            // Caps the buffer at 10000 sets by dropping the oldest.
            if (nodesTimeLapse.size() > NODES_TIME_LAPSE_BUFFER_SIZE) {
                nodesTimeLapse.removeLast();
            }
        }
        // Runs after the buffer lock is released, as stopRecording takes it last; a stop caused
        // here still sees the set just added.
        trigger(nodes);
    }

    /**
     * Checks whether the force of any of the Nodes has exceeded the triggering force.
     * If so it will trigger a record.
     */
    private void trigger(Node[] nodes) {
        // Starting at 0 means negative forces never count toward the trigger.
        short max = 0;
        for (Node node : nodes) {
            for (short force : node.sensorsForce) {
                if (force > max) {
                    max = force;
                }
            }
        }

        // Strictly greater: at level 1000 a force of exactly 1000 does not fire. While a recording
        // runs, further triggers do not move its start.
        if (max > trigger) {
            startRecording(START_OFFSET);
        }

        // If we have recorded END_OFFSET milliseconds, stop
        if (System.currentTimeMillis() > start + END_OFFSET) {
            // When idle, start is -1, so this condition holds on every call and stopRecording
            // returns at once. Manual recordings also end here, 6000 ms after start, on the next
            // data arrival.
            stopRecording();
        }
    }

    /**
     * Starts the recording if one is not currently running.
     *
     * @param timeOffset The relative time offset from the trigger
     */
    private void startRecording(long timeOffset) {
        synchronized (recordLock) {
            // Repeated starts are ignored, so the window stays anchored to the first start.
            if (start >= 0) {
                return;
            }
            recordButton.setText("Stop Recording");
            recordButton.setBackground(Color.GREEN);
            // Same clock as the node timestamps set in Serial, so the two can be compared in
            // stopRecording.
            start = System.currentTimeMillis();
            offset = timeOffset;

            System.out.println("CSV recording has started.");
        }
    }

    /**
     * Stops the recording, persisting it if recording is currently running.
     */
    private synchronized void stopRecording() {
        synchronized (recordLock) {
            if (start < 0) { // Nothing to do here
                return;
            }
            recordButton.setText("Start Recording");
            recordButton.setBackground(Color.WHITE);

            // Must be computed before start is cleared. Example: start 10000, offset 1000 keeps
            // sets stamped at or after 9000.
            long startOffset = start - offset;
            start = -1; // The order is important

            // The writer thread gets its own list rather than iterating the live buffer.
            List<Node[]> recordedNodes = new ArrayList<>();
            synchronized (nodesTimeLapse) {
                for (Node[] nodes : nodesTimeLapse) {
                    // The last node of each set decides. Because the buffer is newest first,
                    // everything after the first older set is older too.
                    if (nodes[nodes.length - 1].getTimeStamp() < startOffset) {
                        break;
                    }
                    // Rows are written newest set first.
                    recordedNodes.add(nodes);
                }
            }

            // Save CSV async
            new Thread(() -> saveRecording(recordedNodes)).start();
        }
    }

    /**
     * Names have one-second resolution, so two saves in the same second target the same file in
     * the working directory.
     */
    private void saveRecording(List<Node[]> recordedNodes) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        String fileName = "test_" + LocalDateTime.now().format(formatter) + ".csv";

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
            // Header
            writer.write("Timestamp,NodeID");
            // 2 + 8 + 8 = 18 columns. This matches the rows only because both arrays are
            // SENSOR_COUNT long.
            for (int i = 0; i < Node.SENSOR_COUNT; i++) {
                writer.write(",Sensor" + i);
            }
            for (int i = 0; i < Node.SENSOR_COUNT; i++) {
                writer.write(",Force" + i);
            }
            writer.newLine();

            // Values
            for (Node[] nodes : recordedNodes) {
                for (Node node : nodes) {
                    writer.write(node.getTimeStampStr() + "," + node.id);
                    for (int v : node.sensors) {
                        writer.write("," + v);
                    }
                    // Forces are shorts widened to double, so they appear as e.g. "12.0".
                    for (double v : node.sensorsForce) {
                        writer.write("," + v);
                    }
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            System.out.println("CSV recording failed.");
            System.err.println(e);
        }

        System.out.println("CSV recording saved.");
    }
}
