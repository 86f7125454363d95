/*
 * Before each test, socat links a pseudo-terminal into a temp directory and its path goes into
 * Serial's port dropdown on the event thread. Serial then runs on a daemon thread, and the test
 * waits for it to send frequency 30. Rounds that Serial delivers reach the test through a queue.
 * After each test an empty port entry is selected and socat is stopped.
 */
package esp.Connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Runs Serial against a pseudo-terminal made by socat, whose other end is this test.
 */
class SerialTest {
    private final LinkedBlockingQueue<Node[]> rounds = new LinkedBlockingQueue<>();
    private final Serial serial = new Serial() {
        @Override
        public void getData(Node[] nodes) {
            rounds.add(nodes);
        }
    };
    private Process device;

    @BeforeEach
    void openPort(@TempDir Path dir) throws Exception {
        Path tty = dir.resolve("tty");
        // socat's STDIO is this process's pipe, so bytes written to device reach Serial and
        // Serial's writes come back on device's input.
        device = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "STDIO").start();
        // The link appears only once socat has made the terminal.
        while (!Files.exists(tty)) {
            Thread.sleep(10);
        }
        SwingUtilities.invokeAndWait(() -> serial.getPortSelectionDropDown().addItem(tty.toString()));
        Thread thread = new Thread(serial::run);
        thread.setDaemon(true);
        thread.start();
        expectFrequency(30);
    }

    @AfterEach
    void closePort() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // An empty entry is selected in place of the terminal before socat is stopped.
            serial.getPortSelectionDropDown().addItem("");
            serial.getPortSelectionDropDown().setSelectedItem("");
        });
        device.destroy();
    }

    @Test
    void receivesRoundsAndSendsTheFrequency() throws Exception {
        Node[] round = receiveRound();
        assertEquals(4, round.length);
        assertEquals("0A-00-01", round[0].id);
        // Tile 1 at index 0 has bottom offset 2 and right offset 1, giving indices 2 and 1. Tile 2
        // at index 1 with bottom offset 2 gives index 3.
        assertEquals(2, round[0].botNodeIndex);
        assertEquals(1, round[0].rightNodeIndex);
        assertEquals(3, round[1].botNodeIndex);
        assertEquals("0A-00-04", round[3].id);
        // Tile 4's one reading, 4095, lands in slot 6 as the first reading does in NodeTest, and
        // it maps to force 2669.
        assertArrayEquals(new short[]{0, 0, 0, 0, 0, 0, 2669, 0}, round[3].sensorsForce);

        SwingUtilities.invokeAndWait(() -> serial.getFrequencySelectionDropDown().setSelectedItem("60"));
        expectFrequency(60);
    }

    @Test
    void aSilentPortGivesNoRound() throws Exception {
        // Nothing is written yet, so no round may arrive within 1.2 seconds. receiveRound then
        // checks that the port still works.
        assertNull(rounds.poll(1200, TimeUnit.MILLISECONDS));
        receiveRound();
    }

    /**
     * Sends a round of four tiles until the program delivers one.
     */
    private Node[] receiveRound() throws Exception {
        ByteArrayOutputStream round = new ByteArrayOutputStream();
        round.write(Frames.frame(1, 2, 1));
        round.write(Frames.frame(2, 2, 0));
        round.write(Frames.frame(3, 0, 0));
        round.write(Frames.frame(4, 0, 0, 4095));
        // Writes the round again before each 50 ms wait, up to 100 times.
        for (int i = 0; i < 100; i++) {
            device.getOutputStream().write(round.toByteArray());
            device.getOutputStream().flush();
            Node[] nodes = rounds.poll(50, TimeUnit.MILLISECONDS);
            if (nodes != null) {
                return nodes;
            }
        }
        return fail("no round received");
    }

    /**
     * Reads 2-byte frequencies from the program until the expected one arrives.
     */
    private void expectFrequency(int frequency) throws Exception {
        InputStream in = device.getInputStream();
        for (int i = 0; i < 500; i++) {
            // The frequency comes low byte first, and the left read runs first, so 30 arrives as
            // 0x1E then 0x00. Pairs that do not match are dropped.
            if (in.available() >= 2 && (in.read() | in.read() << 8) == frequency) {
                return;
            }
            Thread.sleep(10);
        }
        fail("frequency " + frequency + " not received");
    }
}
