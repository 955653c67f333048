/*
 * Exposes Android permission, location-settings and auto-start helpers to the Capacitor web layer,
 * and each plugin method finishes its PluginCall with resolve or reject. Permission checks and
 * requests use the aliases declared in the annotation. requestPermission hands off to
 * completePermission once the system dialog closes. enableGps may keep its call as the plugin's
 * saved call until handleOnActivityResult resolves and frees it. The two auto-start methods share
 * the "autoStartOpened" flag in the "AutoStartPrefs" preferences, which keeps the vendor screen
 * from being reopened on every request.
 */
package ir.evmero.app;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

/**
 * Each alias maps to exactly one manifest permission. Listing 1001 under requestCodes is what
 * routes the activity result of enableGps's resolution dialog back to handleOnActivityResult.
 */
@CapacitorPlugin(
        name = "Permission",
        requestCodes = {1001},
        permissions = {
                @Permission(alias = PermissionPlugin.COARSE, strings = Manifest.permission.ACCESS_COARSE_LOCATION),
                @Permission(alias = PermissionPlugin.FINE, strings = Manifest.permission.ACCESS_FINE_LOCATION),
                @Permission(alias = PermissionPlugin.BACKGROUND, strings = Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                @Permission(alias = PermissionPlugin.ACTIVITY, strings = Manifest.permission.ACTIVITY_RECOGNITION),
                @Permission(alias = PermissionPlugin.NOTIFICATIONS, strings = Manifest.permission.POST_NOTIFICATIONS)
        }
)
public class PermissionPlugin extends Plugin {

    // Constants for permission aliases
    public static final String COARSE = "coarse";
    // The web side must send these exact strings in its permissions array, because
    // getPermissionState and requestPermissionForAliases look aliases up by the names used in the
    // annotation.
    public static final String FINE = "fine";
    public static final String BACKGROUND = "background";
    public static final String ACTIVITY = "activity";

    public static final String NOTIFICATIONS = "notifications";
    /**
     * Check the status of specified permissions from JavaScript.
     *
     * @param call The PluginCall containing the list of permissions to check.
     */
    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSArray permissions = call.getArray("permissions");

        // Absent and empty arrays are both rejected, so a successful result always holds at least
        // one key.
        if (permissions == null || permissions.length() == 0) {
            call.reject("No permissions provided");
            return;
        }

        JSObject ret = new JSObject();

        // Builds one key per alias holding the PermissionState text, for example "granted" or
        // "prompt". A duplicate alias just overwrites the same key.
        for (int i = 0; i < permissions.length(); i++) {
            try {
                String alias = permissions.getString(i);
                PermissionState state = getPermissionState(alias);
                ret.put(alias, state.toString());
            } catch (Exception ex) {
                // Any failure, such as a non-string entry, rejects the whole call instead of
                // returning partial results.
                call.reject("Error checking permission: " + ex.getMessage());
                return;
            }
        }

        call.resolve(ret);
    }

    /**
     * Request the specified permissions from JavaScript.
     *
     * @param call The PluginCall containing the list of permissions to request.
     */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        JSArray permissions = call.getArray("permissions");

        if (permissions == null || permissions.length() == 0) {
            call.reject("No permissions provided");
            return;
        }

        // The aliases are copied into a plain array first because requestPermissionForAliases
        // takes String[]. One unreadable entry rejects the call before any dialog is shown.
        String[] aliases = new String[permissions.length()];
        for (int i = 0; i < permissions.length(); i++) {
            try {
                aliases[i] = permissions.getString(i);
            } catch (Exception ex) {
                call.reject("Error parsing permissions: " + ex.getMessage());
                return;
            }
        }

        // Capacitor finds the callback by this method name after the dialog closes, so the string
        // must stay in step with completePermission's name.
        requestPermissionForAliases(
                aliases, call, "completePermission"
        );
    }

    /**
     * Callback method invoked after permissions are requested.
     *
     * @param call The PluginCall to resolve or reject.
     */
    @PermissionCallback
    private void completePermission(PluginCall call) {
        // Re-reads the "permissions" array from the same call that requestPermission received. It
        // reports each state as it stands now, so an alias the user dismissed still appears with
        // its current state.
        JSArray permissions = call.getArray("permissions");
        JSObject ret = new JSObject();
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                try {
                    String alias = permissions.getString(i);
                    PermissionState state = getPermissionState(alias);
                    ret.put(alias, state.toString());
                } catch (Exception ex) {
                    call.reject("Error reading permission result: " + ex.getMessage());
                    return;
                }
            }
        }
        // With no array this resolves an empty object.
        call.resolve(ret);
    }

    @PluginMethod
    public void turnLocation(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The flag lets startActivity run from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking for a handler first avoids startActivity failing on devices with no location
        // settings screen. The call resolves with no data either way, so the caller learns nothing
        // about what the user changed.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        }
        call.resolve();
    }


    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Builds a package: URI for this app's own package name, so the details screen opens on
        // this app's entry and not on a list.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void enableGps(PluginCall call) {
        // Asks Play services whether the current settings satisfy a high-accuracy request; the
        // check itself changes nothing.
        LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // high accuracy

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Success means the settings already fit the request, so the call resolves with enabled
        // true and no dialog is shown.
        task.addOnSuccessListener(locationSettingsResponse -> {
            // GPS is enabled
            JSObject ret = new JSObject();
            ret.put("enabled", true);
            call.resolve(ret);
        });

        // A resolvable failure means the system can show a dialog to change the settings, and 1001
        // tags that dialog's result, which resolves the call in handleOnActivityResult. Other
        // failures resolve with enabled false rather than rejecting.
        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                try {
                    // Prompt user to enable GPS
                    ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                    // Saving the call before starting the resolution lets handleOnActivityResult
                    // fetch it once the user answers the dialog.
                    saveCall(call);
                    resolvableApiException.startResolutionForResult(getActivity(), 1001); // requestCode دلخواه
                } catch (IntentSender.SendIntentException sendEx) {
                    call.reject("Error requesting GPS enable: " + sendEx.getMessage());
                }
            } else {
                // Cannot enable location automatically
                JSObject ret = new JSObject();
                ret.put("enabled", false);
                call.resolve(ret);
            }
        });
    }


    // Resolves the saved call with enabled true only when the dialog returns RESULT_OK, so
    // cancelling gives false. With no saved call the result is ignored. freeSavedCall then clears
    // the slot, so a later result cannot resolve the call twice.
    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        PluginCall call = getSavedCall();
        if (call == null) return;

        JSObject ret = new JSObject();
        ret.put("enabled", resultCode == Activity.RESULT_OK);
        call.resolve(ret);
        freeSavedCall();
    }

    @PluginMethod
    public void isGpsEnabled(PluginCall call) {
        try {
            // Only the GPS provider is checked, so a device with network location on and GPS off
            // reports false. A failure here, such as a null service, rejects the call.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            JSObject ret = new JSObject();
            ret.put("enabled", gpsEnabled);
            call.resolve(ret);
        } catch (Exception ex) {
            call.reject("Error checking GPS status: " + ex.getMessage());
        }
    }

    @PluginMethod
    public void isAutoStartEnabled(PluginCall call) {
        try {
            // enabled reports whether a vendor auto-start screen resolves, or true for unlisted
            // manufacturers, not whether starting is actually allowed. alreadyOpened reports
            // whether enableAutoStart has launched that screen before.
            boolean enabled = isAutoStartPermissionGranted(getContext());
            SharedPreferences prefs = getContext().getSharedPreferences("AutoStartPrefs", Context.MODE_PRIVATE);
            boolean alreadyOpened = prefs.getBoolean("autoStartOpened", false);

            JSObject ret = new JSObject();
            ret.put("enabled", enabled);
            ret.put("alreadyOpened", alreadyOpened);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Error Auto Start Status: " + e.getMessage());
        }
    }


    @PluginMethod
    public void enableAutoStart(PluginCall call) {
        boolean force = call.getBoolean("force", false); // اگر true بود، حتی اگر قبلاً باز شده باشد باز شود

        SharedPreferences prefs = getContext().getSharedPreferences("AutoStartPrefs", Context.MODE_PRIVATE);
        boolean alreadyOpened = prefs.getBoolean("autoStartOpened", false);

        JSObject ret = new JSObject();

        // Example: the first call launches the screen and stores true. A second call without force
        // returns here with enabled false and alreadyOpened true, and launches nothing.
        if (alreadyOpened && !force) {
            ret.put("enabled", false);
            ret.put("alreadyOpened", true);
            ret.put("message", "AutoStart already opened before.");
            call.resolve(ret);
            return;
        }

        boolean opened = requestAutoStartPermission(getContext());

        // The flag is stored only when a screen actually launched. On manufacturers with no known
        // screen, every call tries again and reports "No AutoStart settings found."
        if (opened) {
            prefs.edit().putBoolean("autoStartOpened", true).apply(); // ذخیره وضعیت
        }

        ret.put("enabled", opened);
        // alreadyOpened is true after a successful launch even on the first call, so the web side
        // sees the same flag a later isAutoStartEnabled would return.
        ret.put("alreadyOpened", opened || alreadyOpened);
        ret.put("message", opened ? "AutoStart settings opened." : "No AutoStart settings found.");
        call.resolve(ret);
    }

    // Picks a vendor component by a substring match on the lowercased manufacturer and returns
    // whether it resolves on this device. Any other manufacturer returns true without a lookup.
    public static boolean isAutoStartPermissionGranted(Context context) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Intent intent = new Intent();

        if (manufacturer.contains("xiaomi")) {
            intent.setComponent(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            ));
        } else if (manufacturer.contains("oppo")) {
            intent.setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ));
        } else if (manufacturer.contains("vivo")) {
            intent.setComponent(new ComponentName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
            ));
        } else if (manufacturer.contains("huawei")) {
            intent.setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
        } else {
            // دستگاه‌های دیگر معمولاً مجوز خودکار دارند
            return true;
        }

        PackageManager pm = context.getPackageManager();
        return pm.resolveActivity(intent, 0) != null;
    }

    // Uses an exact switch on the lowercased manufacturer, unlike the substring test above. A
    // manufacturer string that merely contains one of the names falls to default and returns false
    // here.
    public static boolean requestAutoStartPermission(Context context) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Intent intent = null;

        switch (manufacturer) {
            case "xiaomi":
                intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                ));
                break;

            case "oppo":
                intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                ));
                break;

            case "vivo":
                intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.iqoo.secure",
                        "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
                ));
                break;

            case "huawei":
                intent = new Intent();
                intent.setComponent(new ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                ));
                break;

            default:
                return false;
        }

        PackageManager pm = context.getPackageManager();
        // The screen is launched only when its component resolves. A launch exception is printed
        // and falls through to false, so true always means the screen was started.
        if (intent != null && intent.resolveActivity(pm) != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


}
