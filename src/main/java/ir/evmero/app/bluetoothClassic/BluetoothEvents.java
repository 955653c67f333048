/*
 * Event names passed to the listeners of BluetoothConnection and BluetoothScanner, plus the REASON
 * payload key.
 */
package ir.evmero.app.bluetoothClassic;

public final class BluetoothEvents {

    private BluetoothEvents() {}

    public static final String DATA = "data";
    public static final String ERROR = "error";

    public static final String CONNECTED = "connected";
    public static final String DISCONNECTED = "disconnected";
    public static final String CONNECTING = "connecting";
    public static final String RECONNECTING = "reconnecting";

    public static final String SCAN_STARTED = "scanStarted";
    public static final String SCAN_FINISHED = "scanFinished";
    public static final String DEVICE_FOUND = "deviceFound";

    /**
     * A key, not an event: in disconnected payloads it holds USER_DISCONNECTED, ADDRESS_LOST or
     * CONNECTION_LOST.
     */
    public static final String REASON = "reason";
}
