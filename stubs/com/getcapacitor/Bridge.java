// Stand-in for the Capacitor bridge (see README): holds the registered plugins and hands them the web
// part's calls, Android's permission answers, activity results and the activity's end.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    /** Android permissions refused before, so that their state reads denied rather than prompt. */
    private final SharedPreferences deniedPermissions;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.deniedPermissions = activity.getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), ex);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** How the web part's calls arrive: runs the plugin's @PluginMethod of that name with the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException ex) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Method " + methodName + " not found in plugin " + pluginName);
            return;
        }
        invoke(plugin, method, call);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, () -> {
            try {
                Method callback = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
                if (!callback.isAnnotationPresent(PermissionCallback.class)) throw new NoSuchMethodException(callbackName);
                callback.setAccessible(true);
                invoke(plugin, callback, call);
            } catch (NoSuchMethodException ex) {
                call.reject("No permission callback " + callbackName);
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    boolean wasDenied(String permission) {
        return deniedPermissions.getBoolean(permission, false);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback == null) return;
        SharedPreferences.Editor editor = deniedPermissions.edit();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                editor.remove(permissions[i]);
            } else {
                editor.putBoolean(permissions[i], true);
            }
        }
        editor.apply();
        callback.run();
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin plugin : plugins.values()) {
            for (int code : plugin.getClass().getAnnotation(CapacitorPlugin.class).requestCodes()) {
                if (code == requestCode) plugin.handleOnActivityResult(requestCode, resultCode, data);
            }
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }

    private void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException ex) {
            call.reject(String.valueOf(ex.getCause().getMessage()));
        } catch (IllegalAccessException ex) {
            call.reject(ex.getMessage());
        }
    }
}
