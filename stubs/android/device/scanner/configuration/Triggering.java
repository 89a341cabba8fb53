/*
 * Stand-in for android.device.scanner.configuration.Triggering, the scanner trigger modes of the
 * terminal's platform API (supplied by the device ROM). Only the modes the app uses; the numbers
 * are those the app's scanner options use (0 continuous, 1 host).
 */
package android.device.scanner.configuration;

public enum Triggering {
    CONTINUOUS(0),
    HOST(1);

    private final int value;

    Triggering(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
