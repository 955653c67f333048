package ir.evmero.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import ir.evmero.app.bluetoothClassic.BluetoothConnection;
import ir.evmero.app.bluetoothClassic.BluetoothScanner;
import ir.evmero.app.bluetoothClassic.ReceiveMode;

/**
 * Classic Bluetooth for the web part. Scanning and the link report through events named in
 * BluetoothEvents; the methods only start, stop or query them.
 */
@CapacitorPlugin(name = "BluetoothClassic")
public class BluetoothClassicPlugin extends Plugin {

    private BluetoothScanner scanner;
    private BluetoothConnection connection;

    @Override
    public void load() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        scanner = new BluetoothScanner(getContext(), adapter, this::notifyListeners);
        connection = new BluetoothConnection(getContext(), adapter, this::notifyListeners);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        scanner.start();
        call.resolve();
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        scanner.cancel();
        call.resolve();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        connection.connect(call.getString("address"));
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        connection.disconnect();
        call.resolve();
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        call.resolve(new JSObject().put("connected", connection.isConnected()));
    }

    @PluginMethod
    public void getConnectedDevice(PluginCall call) {
        call.resolve(connection.getConnectedDevice());
    }

    /** mode is "RAW", "LINE" or "FRAME"; any other value rejects. */
    @PluginMethod
    public void setMode(PluginCall call) {
        String mode = call.getString("mode");
        try {
            connection.setMode(ReceiveMode.valueOf(mode));
            call.resolve();
        } catch (IllegalArgumentException | NullPointerException e) {
            call.reject("Invalid mode: " + mode);
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        try {
            connection.writeString(call.getString("text"));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void writeHex(PluginCall call) {
        try {
            connection.writeHex(call.getString("hex"));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        scanner.destroy();
        connection.cleanup();
    }
}
