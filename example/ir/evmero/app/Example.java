package ir.evmero.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and does what its web part does: calls plugin methods through the bridge and
 * prints what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        call(activity, "Permission", "checkPermission", "{\"permissions\":[\"fine\",\"coarse\"]}");
        call(activity, "Permission", "isGpsEnabled", "{}");
        call(activity, "Permission", "isAutoStartEnabled", "{}");
        call(activity, "Setting", "setStatusBar", "{\"color\":\"#112233\",\"dark\":true}");
        call(activity, "Setting", "getNavigationBar", "{}");
        call(activity, "Setting", "setNavigationBar", "{\"color\":\"red\"}");
        call(activity, "BluetoothClassic", "isConnected", "{}");
    }

    private static void call(MainActivity activity, String plugin, String method, String data) throws Exception {
        String name = plugin + "." + method + "(" + data + ")";
        PluginCall call = new PluginCall(new JSObject(data), (result, error) ->
                System.out.println(name + (error == null ? " -> " + result : " rejected: " + error)));
        activity.getBridge().callPluginMethod(plugin, method, call);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
