/*
 * Checks that the LED driver maps indexes 1 to 4 onto MaxqManager's indicatorLED entries 0 to 3,
 * writing 1 for on and 0 for off, and that indexes 0 and 5 change nothing.
 */
package com.selderix.sdk.led;

import static org.junit.Assert.assertArrayEquals;

import android.device.MaxqManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LEDDriverImplTest {
    @Test
    public void indexesOneToFourReachIndicatorsZeroToThree() throws Exception {
        Arrays.fill(MaxqManager.indicatorLED, 0);
        LEDDriverImpl led = LEDDriverImpl.getInstance();
        led.turnOn(1);
        led.turnOn(4);
        led.turnOn(3);
        led.turnOff(3);
        assertArrayEquals(new int[] {1, 0, 0, 1}, MaxqManager.indicatorLED);
        // Indexes outside 1..4 must leave the array as it was, so the same {1, 0, 0, 1} is
        // expected afterwards.
        led.turnOn(0);
        led.turnOn(5);
        led.turnOff(0);
        led.turnOff(5);
        assertArrayEquals(new int[] {1, 0, 0, 1}, MaxqManager.indicatorLED);
    }
}
