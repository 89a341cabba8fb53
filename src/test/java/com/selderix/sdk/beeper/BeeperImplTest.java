/*
 * Checks that the beeper singleton writes each request into SEManager's static count, volume and
 * time fields. heard compares all three as one joined string, so a failure message shows them
 * together.
 */
package com.selderix.sdk.beeper;

import static org.junit.Assert.assertEquals;

import android.device.SEManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeeperImplTest {
    static void heard(int count, int volume, int time) {
        assertEquals(count + "/" + volume + "/" + time,
                SEManager.beeperCount + "/" + SEManager.beeperVolume + "/" + SEManager.beeperTime);
    }

    @Test
    public void startStopAndSet() {
        // Seeding every field with -1 makes any field a call fails to write show up as a mismatch.
        SEManager.beeperCount = SEManager.beeperVolume = SEManager.beeperTime = -1;
        BeeperImpl beeper = BeeperImpl.getInstance();
        beeper.startBeep(3, 200);
        heard(3, 0xFF, 200);
        beeper.stopBeep();
        heard(0, 0, 0);
        beeper.beeperSet(150);
        heard(1, 0xFF, 150);
    }
}
