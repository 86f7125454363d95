/*
 * Feeds CSVRecorder rounds of two nodes made by round() and checks its record button, its trigger
 * and the CSV it writes. Each recording shows up as a test_*.csv file in the working directory.
 * recording() finds that file by its line count and deletes it, so one test's file is not picked
 * up by another.
 */
package esp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.fail;

import esp.Connection.Frames;
import esp.Connection.Node;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

class CSVRecorderTest {
    private final CSVRecorder recorder = new CSVRecorder();

    @Test
    void theTriggerRecordsTheRoundsInsideItsWindow() throws Exception {
        recorder.getTriggerSelectionDropDown().setSelectedItem("100");
        recorder.addNodes(round(0, System.currentTimeMillis() - 5000));
        recorder.addNodes(round(200, System.currentTimeMillis()));
        // The reading 200 passes the trigger of 100, so recording starts with no click.
        assertEquals("Stop Recording", recorder.getRecordButton().getText());
        recorder.addNodes(round(0, System.currentTimeMillis()));
        recorder.getRecordButton().doClick();
        // Five lines fit a header and two rounds of two nodes, so the round stamped five seconds
        // back is left out.
        List<String> csv = recording(5);
        assertEquals(18, csv.get(0).split(",").length);
        // Rows 2 and 4 are the neighbour of each recorded round, and column 1 holds the node ID.
        assertEquals("0A-00-02", csv.get(2).split(",")[1]);
        assertEquals("0A-00-02", csv.get(4).split(",")[1]);

        recorder.getTriggerSelectionDropDown().setSelectedItem("Off");
        recorder.addNodes(round(4095, System.currentTimeMillis()));
        // With the trigger Off, even the full reading 4095 leaves recording off.
        assertEquals("Start Recording", recorder.getRecordButton().getText());
    }

    @Test
    void theButtonStartsAndStopsARecording() throws Exception {
        recorder.getRecordButton().doClick();
        assertEquals("Stop Recording", recorder.getRecordButton().getText());
        recorder.addNodes(round(0, System.currentTimeMillis()));
        recorder.getRecordButton().doClick();
        assertEquals("Start Recording", recorder.getRecordButton().getText());
        // Three lines are a header plus the one round of two nodes.
        recording(3);
    }

    @Test
    void aStopPressedWhileARoundArrivesDoesNotDeadlock() {
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            Thread data = new Thread(() -> recorder.addNodes(round(0, System.currentTimeMillis())));
            // Holding the recorder's monitor stops the data thread at its idle stop check while
            // the button starts and stops a recording.
            synchronized (recorder) {
                data.start();
                // The clicks wait until the data thread is blocked on the monitor, so the start
                // and the stop both happen while it waits.
                while (data.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(10);
                }
                recorder.getRecordButton().doClick();
                recorder.getRecordButton().doClick();
            }
            data.join();
            // Only the header is written, so the round that waited is not in the recording.
            recording(1);
        });
    }

    /**
     * @return A round of a root and its right neighbour, stamped as Serial stamps them
     */
    private static Node[] round(int reading, long time) {
        Node[] round = {Frames.node(0, 1, 0, 1), Frames.node(1, 2, 0, 0, reading)};
        // recurUpdate walks the round from the root at index 0, with the time listed twice for the
        // two nodes.
        round[0].recurUpdate(new LinkedList<>(List.of(time, time)), 0, round);
        return round;
    }

    /**
     * Waits for the recording with the given number of lines, and removes it.
     */
    private static List<String> recording(int lines) throws Exception {
        // Polls up to 100 times, 50 ms apart, for about five seconds in all.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            for (File file : new File(".").listFiles((_, name) -> name.matches("test_.*\\.csv"))) {
                List<String> csv = Files.readAllLines(file.toPath());
                if (csv.size() == lines) {
                    file.delete();
                    return csv;
                }
            }
        }
        // fail throws, and its generic return type only lets it stand as the return value.
        return fail("no recording of " + lines + " lines");
    }
}
