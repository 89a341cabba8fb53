/*
 * Stand-in for the terminal platform's hidden AIDL interface android.os.IInputActionListener,
 * through which the secure element (android.device.SEManager.getPinBlockEx) reports PIN entry.
 * Written from its caller, com.selderix.sdk.pinpad.PinPadProviderImpl.
 */
package android.os;

public interface IInputActionListener extends IInterface {

    /** event and retCode tell what happened; param carries "pinBlock" (and "ksn" for DUKPT). */
    void onInputChanged(int event, int retCode, Bundle param) throws RemoteException;

    abstract class Stub extends Binder implements IInputActionListener {
        public static final String DESCRIPTOR = "android.os.IInputActionListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
