/*
 * Error codes sent as the code field of error events, also used as the message of the exception
 * write() throws. Each string value equals its constant's name.
 */
package ir.evmero.app.bluetoothClassic;

public final class BluetoothErrors {

    private BluetoothErrors() {}

    public static final String NOT_AVAILABLE = "NOT_AVAILABLE";
    /**
     * BluetoothScanner reports this when there is no adapter, while BluetoothConnection uses
     * NOT_AVAILABLE for the same case.
     */
    public static final String BLUETOOTH_NOT_SUPPORT = "BLUETOOTH_NOT_SUPPORT";
    public static final String BLUETOOTH_DISABLED = "BLUETOOTH_DISABLED";

    public static final String BLUETOOTH_CONNECT_DENIED = "BLUETOOTH_CONNECT_DENIED";
    public static final String BLUETOOTH_SCAN_DENIED = "BLUETOOTH_SCAN_DENIED";
    public static final String FINE_LOCATION_DENIED = "FINE_LOCATION_DENIED";
    public static final String LOCATION_SERVICE_DISABLED = "LOCATION_SERVICE_DISABLED";

    public static final String UNABLE_START_DISCOVERY = "UNABLE_START_DISCOVERY";
    public static final String REGISTER_RECEIVER_FAILED = "REGISTER_RECEIVER_FAILED";
    public static final String GET_DEVICES_FAILED = "GET_DEVICES_FAILED";

    public static final String CONNECT_FAILED = "CONNECT_FAILED";
    public static final String CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";
    public static final String READ_FAILED = "READ_FAILED";
    public static final String READ_TIMEOUT = "READ_TIMEOUT";
    public static final String WRITE_FAILED = "WRITE_FAILED";

    public static final String NOT_CONNECTED = "NOT_CONNECTED";
    public static final String INVALID_ADDRESS = "INVALID_ADDRESS";

    /**
     * Sent when LINE or FRAME buffering exceeds its limit and the buffer is dropped.
     */
    public static final String BUFFER_OVERFLOW = "BUFFER_OVERFLOW";
}
