/*
 * Loads a CSV table from the classpath into an array. It then looks up rows by sensor reading,
 * using the reading itself as the row index.
 */
package esp.SensorsValueMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Objects;

public class Mapper {

    private static final String CSV_MAPPER_FILE = "sensorValueMapping.csv";
    private MapperNode[] mapper;

    public Mapper() {
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(Objects.requireNonNull(Mapper.class.getClassLoader().getResourceAsStream(CSV_MAPPER_FILE)))
        )) {
            List<String> lines = reader.lines().toList();
            // skip the header line
            lines = lines.subList(1, lines.size());
            mapper = new MapperNode[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                String[] column = lines.get(i).split(",");
                // Column 0 is never read. The row's position after the header, not its contents,
                // decides which sensor value it answers.
                mapper[i] = new MapperNode(Double.parseDouble(column[1]), Integer.parseInt(column[2]), Short.parseShort(column[3]));
            }
        } catch (Exception e) {
            System.err.println("Error in generating value mapper.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Readings outside the table are clamped: with 1024 rows, -5 returns row 0 and 2000 returns
     * row 1023.
     */
    public MapperNode getForce(short sensorValue) {
        if (sensorValue < 0) {
            return mapper[0];
        } else if (sensorValue >= mapper.length) {
            return mapper[mapper.length - 1];
        } else {
            return mapper[sensorValue];
        }
    }

}
