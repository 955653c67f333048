/*
 * Runs Bluetooth Classic device discovery and reports it to a Listener as scanStarted, deviceFound
 * and scanFinished events or as error codes. start() checks the adapter and permissions, and
 * location services before Android 12, then registers a broadcast receiver and asks the adapter to
 * discover. cancel() only stops discovery; destroy() also unregisters the receiver. The receiver
 * persists across scans, and each address is reported once per scan, since the discovered set
 * empties when a scan finishes or a fresh one starts.
 */
package ir.evmero.app.bluetoothClassic;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;

import java.util.HashSet;
import java.util.Set;

public class BluetoothScanner {

    public interface Listener {
        void emit(String event, JSObject payload);
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Listener listener;

    private BroadcastReceiver receiver;

    /**
     * Ensures the receiver is registered at most once and unregistered only after a successful
     * registration.
     */
    private boolean registered = false;

    /**
     * Addresses already reported in the current scan; used by the receiver callback and by start()
     * and destroy().
     */
    private final Set<String> discovered = new HashSet<>();

    public BluetoothScanner(Context context,
                            BluetoothAdapter adapter,
                            Listener listener) {
        this.context = context;
        this.adapter = adapter;
        this.listener = listener;
    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN. Earlier versions need fine location permission
     * plus GPS or network location turned on. Each missing requirement ends start() with its own
     * error code.
     */
    public synchronized void start() {

        if (adapter == null) {
            emitError(BluetoothErrors.BLUETOOTH_NOT_SUPPORT);
            return;
        }

        if (!adapter.isEnabled()) {
            emitError(BluetoothErrors.BLUETOOTH_DISABLED);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {

                emitError(BluetoothErrors.BLUETOOTH_SCAN_DENIED);
                return;
            }

        } else {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                emitError(BluetoothErrors.FINE_LOCATION_DENIED);
                return;
            }

            LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (lm == null ||
                    (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

                emitError(BluetoothErrors.LOCATION_SERVICE_DISABLED);
                return;
            }
        }

        // A scan already running is left alone, and no error is raised; its events still reach the
        // listener.
        if (adapter.isDiscovering()) {
            registerReceiver();
            return;
        }

        // Clearing before a fresh scan lets devices seen in the last scan be reported again.
        discovered.clear();
        registerReceiver();

        startDiscoveryInternal();
    }

    /**
     * A missing adapter returns without an error. A false result and an exception from
     * startDiscovery both report UNABLE_START_DISCOVERY.
     */
    private void startDiscoveryInternal() {

        if (adapter == null) return;

        if (!adapter.isEnabled()) {
            emitError(BluetoothErrors.BLUETOOTH_DISABLED);
            return;
        }

        try {

            boolean started = adapter.startDiscovery();

            if (!started) {
                emitError(BluetoothErrors.UNABLE_START_DISCOVERY);
            }

        } catch (Exception e) {

            emitError(BluetoothErrors.UNABLE_START_DISCOVERY);
        }
    }

    /**
     * On Android 12 and later without BLUETOOTH_SCAN it returns without cancelling. Any exception
     * is swallowed, so cancel() never reports an error.
     */
    public synchronized void cancel() {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Calling it again adds nothing, because unregisterReceiver checks registered first.
     */
    public void destroy() {

        cancel();
        unregisterReceiver();

        discovered.clear();

        receiver = null;
    }

    /**
     * If registration throws, REGISTER_RECEIVER_FAILED is emitted and registered stays false, so
     * the next start() tries to register again. The receiver stays registered after a scan
     * finishes and is reused until destroy().
     */
    private void registerReceiver() {

        if (registered) return;

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {

                String action = intent.getAction();
                if (action == null) return;

                switch (action) {

                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        listener.emit(BluetoothEvents.SCAN_STARTED, new JSObject());
                        break;

                    case BluetoothDevice.ACTION_FOUND:

                        BluetoothDevice device;

                        // The typed getParcelableExtra overload exists only from Android 13, so
                        // older versions use the untyped call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                            device = intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE,
                                    BluetoothDevice.class);

                        } else {

                            device = intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE);
                        }

                        if (device == null) return;

                        // Repeated ACTION_FOUND broadcasts for the same address within one scan
                        // are dropped.
                        if (!discovered.contains(device.getAddress())) {

                            discovered.add(device.getAddress());

                            JSObject d = new JSObject();
                            d.put("name", safeName(device));
                            d.put("address", device.getAddress());

                            listener.emit(BluetoothEvents.DEVICE_FOUND, d);
                        }

                        break;

                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        // Emptied here so that the next scan reports every device again.
                        discovered.clear();
                        listener.emit(BluetoothEvents.SCAN_FINISHED, new JSObject());
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

            } else {

                context.registerReceiver(receiver, filter);
            }

            registered = true;

        } catch (Exception e) {

            emitError(BluetoothErrors.REGISTER_RECEIVER_FAILED);
        }
    }

    private void unregisterReceiver() {

        if (!registered) return;

        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }

        registered = false;
        receiver = null;
    }

    /**
     * Unlike in BluetoothConnection, errors here are never muted.
     */
    private void emitError(String code) {

        JSObject e = new JSObject();
        e.put("code", code);

        listener.emit(BluetoothEvents.ERROR, e);
    }

    /**
     * Same rule as in BluetoothConnection: it returns an empty string without BLUETOOTH_CONNECT on
     * Android 12 and later, for a null name, or on any exception.
     */
    private String safeName(BluetoothDevice d) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return "";
                }
            }

            return d.getName() == null ? "" : d.getName();

        } catch (Exception e) {
            return "";
        }
    }
}
