/*
 * Lets the web layer set and read the color and icon appearance of the system status and
 * navigation bars. Each setter checks its color argument on the calling thread, then posts all
 * window work through the bridge to the main thread, where the call is resolved or rejected.
 * Setters and getters answer with the same shape, built by the two info helpers: the bar color as
 * an eight-digit ARGB hex string and the light-appearance flag.
 */
package ir.evmero.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Setting")
public class SettingPlugin extends Plugin {

    @PluginMethod
    public void setStatusBar(PluginCall call) {
        String color = call.getString("color");
        if (color == null || color.trim().isEmpty()) {
            call.reject("Color must be provided");
            return;
        }

        // Comparing with Boolean.TRUE turns a null or false value into false.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));

        // Window and insets changes must run on the UI thread, so everything after input
        // validation is posted there. A missing Activity rejects the call from inside the task.
        getBridge().executeOnMainThread(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                call.reject("Activity unavailable");
                return;
            }

            try {
                int colorValue = parseColor(color);
                Window window = activity.getWindow();
                // On API 35 and above the color is not applied, though the appearance flag still
                // is. The reply then carries whatever color the window reports.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    window.setStatusBarColor(colorValue);
                }
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(window, window.getDecorView());
                // A dark value of true asks for a light-appearance status bar, which draws dark
                // icons suited to a light background color.
                controller.setAppearanceLightStatusBars(dark);
                call.resolve(getStatusBarInfo(window));
            } catch (IllegalArgumentException e) {
                call.reject("Invalid color");
            }
        });
    }

    @PluginMethod
    public void getStatusBar(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                call.reject("Activity unavailable");
                return;
            }
            Window window = activity.getWindow();
            call.resolve(getStatusBarInfo(window));
        });
    }

    @PluginMethod
    public void setNavigationBar(PluginCall call) {
        String color = call.getString("color");
        if (color == null || color.trim().isEmpty()) {
            call.reject("Color must be provided");
            return;
        }

        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));

        getBridge().executeOnMainThread(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                call.reject("Activity unavailable");
                return;
            }

            try {
                int colorValue = parseColor(color);
                Window window = activity.getWindow();
                // This uses the same version gate as the status bar path. The color is validated
                // even where it is not applied, so bad input still rejects.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    window.setNavigationBarColor(colorValue);
                }
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(window, window.getDecorView());
                controller.setAppearanceLightNavigationBars(dark);
                call.resolve(getNavigationBarInfo(window));
            } catch (IllegalArgumentException e) {
                call.reject("Invalid color");
            }
        });
    }

    @PluginMethod
    public void getNavigationBar(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                call.reject("Activity unavailable");
                return;
            }
            Window window = activity.getWindow();
            call.resolve(getNavigationBarInfo(window));
        });
    }

    private JSObject getStatusBarInfo(Window window) {
        JSObject ret = new JSObject();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // %08X prints the full ARGB int, so opaque red comes back as "#FFFF0000" even when
        // "#ff0000" was sent.
        ret.put("color", String.format("#%08X", window.getStatusBarColor()));
        ret.put("dark", controller.isAppearanceLightStatusBars());
        return ret;
    }

    private JSObject getNavigationBarInfo(Window window) {
        JSObject ret = new JSObject();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        ret.put("color", String.format("#%08X", window.getNavigationBarColor()));
        ret.put("dark", controller.isAppearanceLightNavigationBars());
        return ret;
    }

    /**
     * Adds a missing leading "#", so "ff0000" and "#ff0000" parse alike as 0xFFFF0000. A name such
     * as "red" becomes "#red" and fails to parse.
     */
    private int parseColor(String color) {
        String value = color.trim();
        if (!value.startsWith("#")) {
            value = "#" + value;
        }
        return Color.parseColor(value);
    }
}
