/*
 * Checks Mapper's forces at mid-scale and outside the reading range.
 */
package esp.SensorsValueMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MapperTest {
    @Test
    void mapsReadingsThroughTheShippedTable() {
        Mapper mapper = new Mapper();
        assertEquals(1334, mapper.getForce((short) 2047).force);
        // A negative reading gives 0, and 5000 gives 2669, the same force as 4095.
        assertEquals(0, mapper.getForce((short) -5).force);
        assertEquals(2669, mapper.getForce((short) 5000).force);
    }
}
