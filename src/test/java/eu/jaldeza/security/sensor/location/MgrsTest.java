package eu.jaldeza.security.sensor.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MgrsTest {
    @Test
    public void formatsKnownPointsAndRefusesInvalidOnes() {
        assertEquals("18SUJ2347806483", Mgrs.from(38.8895, -77.0353).replace(" ", ""));
        assertEquals("56HLH3490052288", Mgrs.from(-33.8568, 151.2153).replace(" ", ""));
        assertThrows(IllegalArgumentException.class, () -> Mgrs.from(91, 0));
        assertThrows(IllegalArgumentException.class, () -> Mgrs.from(Double.NaN, 0));
    }
}
