package eu.jaldeza.security.sensor.emergency;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HoldToTriggerTest {
    /** U8: on the phone's clock a hold fires after one second, also after a proximity pause; ticks report the time held. */
    @Test public void holdFiresOneSecondAfterItStarts() {
        List<String> seen = new ArrayList<>();
        HoldToTrigger trigger = new HoldToTrigger(new HoldToTrigger.Listener() {
            @Override public void onTick(long heldMs) { seen.add(Long.toString(heldMs)); }
            @Override public void onFire() { seen.add("fire"); }
            @Override public void onCancel() { seen.add("cancel"); }
        });
        long now = 5_000_000L;
        trigger.onTouchDown();
        trigger.onTick(now);
        trigger.onTick(now + 600);
        trigger.onProximityNear();
        trigger.onProximityFar();
        trigger.onTick(now + 700);
        trigger.onTick(now + 1_699);
        trigger.onTick(now + 1_700);
        assertEquals(List.of("0", "600", "0", "999", "1000", "fire"), seen);
    }
}
