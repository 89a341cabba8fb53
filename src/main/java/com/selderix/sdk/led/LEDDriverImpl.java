/*
 * Drives four indicator LEDs through MaxqManager, together with one shared control written to a
 * brightness file. Turning any LED on writes "1" to that file and starts or resets a countdown
 * thread that writes "0" when it runs out. The control therefore stays on about 600 seconds after
 * the last turn-on. Turning any LED off resets the shared countdown to about 20 seconds.
 */
package com.selderix.sdk.led;

import android.device.MaxqManager;
import android.os.RemoteException;

import java.io.FileOutputStream;

public class LEDDriverImpl {

	private static final String TAG = "SELDERIX_printLogLEDDriverImpl";

	private static final String SYSTEM_LED_CONTROL = "sys/class/leds/ctrl/brightness";

	public static LEDDriverImpl ledDriver = null;
	private static MaxqManager mMaxqManager = null;
	private Thread controlThread = null;
	private int remainingTime = 0;
	private String project;

	/**
	 * 获取单例
	 */
	public static LEDDriverImpl getInstance() {
		if (ledDriver == null) {
			ledDriver = new LEDDriverImpl();
		}
		if (mMaxqManager == null) {
			mMaxqManager = new MaxqManager();
		}
		return ledDriver;
	}


	/**
	 * turnoff led
	 * @param index led index, 1 to 4
	 * @throws RemoteException
	 */
	public void turnOff(int index) throws RemoteException {
		// Indexes outside 1 to 4 are ignored without error.
		if (index >= 1 && 4 >= index) {
			setLight(index, false);
		}
	}


	/**
	 * turnon led
	 * @param index led index, 1 to 4
	 * @throws RemoteException
	 */
	public void turnOn(int index) throws RemoteException {
		if (index >= 1 && 4 >= index) {
			setLight(index, true);
		}
	}


	private void controlLED() {
		setBrightness(SYSTEM_LED_CONTROL, "1".getBytes());
		controlOffLED(600);
	}


	// counts remainingTime down in 2-second steps, then switches the LED power off
	private void controlOffLED(final int time) {
		remainingTime = time;
		// While a countdown thread is running, only remainingTime is reset, so a new time restarts
		// the running countdown instead of starting a second thread; 600 gives 300 two-second
		// sleeps.
		if (controlThread == null) {
			controlThread = new Thread("ledControl") {
				@Override
				public void run() {
					while (remainingTime > 0) {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						remainingTime = remainingTime - 2;
					}
					setBrightness(SYSTEM_LED_CONTROL, "0".getBytes());
					controlThread = null;
				}
			};
			controlThread.start();
		}
	}


	private void setLight(int index, boolean open) {
		if (open) {
			controlLED();
		} else {
			controlOffLED(20);
		}
		// MaxqManager takes zero-based indexes, so LED 1 is index 0.
		mMaxqManager.setIndicatorLED(index - 1, open ? 1 : 0);
	}


	/**
	 * Every exception and Error from opening or writing the file is swallowed.
	 */
	private synchronized static void setBrightness(String path, byte[] buffer) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(buffer);
			fos.close();
		} catch (Exception ex) {
		} catch (Error err) {
		}
	}
}
