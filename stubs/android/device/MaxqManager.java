/*
 * Stand-in for the payment terminal's security processor API android.device.MaxqManager
 * (supplied by the device ROM). Only the member LEDDriverImpl calls: the indicator LEDs.
 * The state sent is kept in the public field indicatorLED so a run can read it back.
 */
package android.device;

public class MaxqManager {

    /** State of the four indicator LEDs (index 0..3): 1 on, 0 off. */
    public static final int[] indicatorLED = new int[4];

    /** Sets LED index (0..3) to state; -1 for an index the device does not have. */
    public int setIndicatorLED(int index, int state) {
        if (index < 0 || index >= indicatorLED.length) {
            return -1;
        }
        indicatorLED[index] = state;
        return 0;
    }
}
