// Stand-in for the Capacitor bridge's Plugin base class (see README): context, permission aliases and
// events to the web part's listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

    private Bridge bridge;
    /** The call waiting for an activity result. */
    private PluginCall savedCall;

    /** The web part's listener calls by event name; each event resolves them again. */
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Called once the plugin is registered with the bridge. */
    public void load() {
    }

    protected void saveCall(PluginCall call) {
        savedCall = call;
    }

    protected PluginCall getSavedCall() {
        return savedCall;
    }

    protected void freeSavedCall() {
        savedCall = null;
    }

    /** Called with an activity result whose request code the plugin lists in requestCodes. */
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Called when the activity is destroyed. */
    protected void handleOnDestroy() {
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), name -> new CopyOnWriteArrayList<>())
                .add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) return;
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    /**
     * Granted when every Android permission of the alias is, denied when one of them was refused
     * before, prompt otherwise; null for an alias that this plugin does not declare.
     */
    public PermissionState getPermissionState(String alias) {
        String[] permissions = permissionsOf(alias);
        if (permissions == null) return null;
        PermissionState state = PermissionState.GRANTED;
        for (String permission : permissions) {
            if (getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
            if (bridge.wasDenied(permission)) return PermissionState.DENIED;
            state = PermissionState.PROMPT;
        }
        return state;
    }

    /** Asks Android for the aliases' permissions; the answer goes to the @PermissionCallback method named. */
    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (String alias : aliases) {
            String[] strings = permissionsOf(alias);
            if (strings != null) permissions.addAll(Arrays.asList(strings));
        }
        bridge.requestPermissions(this, permissions.toArray(new String[0]), call, callbackName);
    }

    private String[] permissionsOf(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return null;
    }
}
