/*
 * Stand-in for the tile hardware: a chain of tiles on a serial port, for machines with no tiles.
 * Run as `java stubs/TileChain.java [link] < tiles.txt`. It makes a pseudo-terminal with socat,
 * linked as /dev/ttyTILES (or the given link), and sends the chain on it as 22-byte frames.
 * Tiles are read from standard input, one a line: ID BOTTOM RIGHT V0..V7 (ID as 0A-0B-0C);
 * lines starting with # are skipped, and a line with a known ID replaces that tile.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

public class TileChain {
    /** Tiles by ID in input order; the first is the root. */
    private static final Map<String, byte[]> tiles = new LinkedHashMap<>();

    /** Rounds per second, as last received from the program. */
    private static volatile int frequency = 30;

    public static void main(String[] args) throws Exception {
        String link = args.length > 0 ? args[0] : "/dev/ttyTILES";
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        System.out.println("Tiles on " + link);

        Thread frequencyReader = new Thread(() -> readFrequencies(socat.getInputStream()));
        frequencyReader.setDaemon(true);
        frequencyReader.start();
        Thread tileReader = new Thread(TileChain::readTiles);
        tileReader.setDaemon(true);
        tileReader.start();

        OutputStream out = socat.getOutputStream();
        while (socat.isAlive()) {
            byte[] round;
            synchronized (tiles) {
                round = new byte[22 * tiles.size()];
                int offset = 0;
                for (byte[] frame : tiles.values()) {
                    System.arraycopy(frame, 0, round, offset, 22);
                    offset += 22;
                }
            }
            out.write(round);
            out.flush();
            LockSupport.parkNanos(1_000_000_000L / frequency);
        }
    }

    /** Reads the 2-byte little-endian frequency that the program sends on each synchronisation. */
    private static void readFrequencies(InputStream in) {
        try {
            int low;
            while ((low = in.read()) >= 0) {
                int received = low | in.read() << 8;
                System.out.println("Frequency: " + received);
                if (received > 0) {
                    frequency = received;
                }
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /** Reads tile lines from standard input until its end. */
    private static void readTiles() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                byte[] frame = frame(fields);
                synchronized (tiles) {
                    tiles.put(fields[0], frame);
                }
            }
        } catch (Exception e) {
            System.err.println("Bad tile line: " + e);
        }
    }

    /** Builds one frame: 3 ID bytes, BOTTOM, RIGHT, 8 readings little-endian, CRC-8. */
    private static byte[] frame(String[] fields) {
        byte[] frame = new byte[22];
        String[] id = fields[0].split("-");
        for (int i = 0; i < 3; i++) {
            frame[i] = (byte) Integer.parseInt(id[i], 16);
        }
        frame[3] = (byte) Integer.parseInt(fields[1]);
        frame[4] = (byte) Integer.parseInt(fields[2]);
        for (int i = 0; i < 8; i++) {
            int value = Integer.parseInt(fields[3 + i]);
            frame[5 + 2 * i] = (byte) value;
            frame[6 + 2 * i] = (byte) (value >> 8);
        }
        frame[21] = crc8(frame, 21);
        return frame;
    }

    /** CRC-8, polynomial 0x07, initial value 0, no final XOR. */
    private static byte crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
            }
        }
        return (byte) crc;
    }
}
