/*
 * Integer connection states stored in BluetoothConnection's volatile state field and compared with
 * ==.
 */
package ir.evmero.app.bluetoothClassic;

public final class BluetoothState {

    private BluetoothState() {}

    public static final int IDLE = 0;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int DISCONNECTING = 4;
}
