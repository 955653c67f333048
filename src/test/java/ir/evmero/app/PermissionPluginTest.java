package ir.evmero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {

    private static final ComponentName XIAOMI_AUTO_START = new ComponentName(
            "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");

    private MainActivity activity;
    private LocationManager locationManager;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private WebCall send(String method, String json) throws Exception {
        return WebCall.send(activity, "Permission", method, json);
    }

    /** Gives the device a settings screen for the intent, as a device's settings app does. */
    private void addScreen(Intent intent) {
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "com.android.settings.Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, screen);
    }

    @Test
    public void checkPermissionGivesEachAliasState() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        WebCall call = send("checkPermission", "{\"permissions\":[\"fine\",\"coarse\"]}");

        assertEquals("{\"fine\":\"granted\",\"coarse\":\"prompt\"}", call.result().toString());
        assertEquals("No permissions provided", send("checkPermission", "{\"permissions\":[]}").error);
        assertTrue(send("checkPermission", "{\"permissions\":[\"camera\"]}").error
                .startsWith("Error checking permission: "));
    }

    @Test
    public void requestPermissionReportsEachAliasAfterThePrompt() throws Exception {
        WebCall call = send("requestPermission", "{\"permissions\":[\"fine\",\"coarse\"]}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[1]);
        assertTrue(call.results.isEmpty());

        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals("{\"fine\":\"granted\",\"coarse\":\"denied\"}", call.result().toString());
        assertEquals("No permissions provided", send("requestPermission", "{}").error);
    }

    @Test
    public void turnLocationOpensTheLocationScreenWhereThereIsOne() throws Exception {
        assertEquals(1, send("turnLocation", "{}").results.size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        addScreen(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertEquals(1, send("turnLocation", "{}").results.size());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openSettingsOpensThisAppsDetails() throws Exception {
        addScreen(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:ir.evmero.app")));

        assertEquals(1, send("openSettings", "{}").results.size());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:ir.evmero.app", started.getDataString());
    }

    @Test
    public void enableGpsFollowsTheGpsProvider() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("{\"enabled\":true}", send("enableGps", "{}").result().toString());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        WebCall off = send("enableGps", "{}");
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.intent.getAction());
        assertEquals(1001, prompt.requestCode);
        assertTrue(off.results.isEmpty());
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals("{\"enabled\":true}", off.result().toString());

        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        assertEquals("{\"enabled\":false}", send("enableGps", "{}").result().toString());
    }

    @Test
    public void isGpsEnabledFollowsTheGpsProvider() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("{\"enabled\":true}", send("isGpsEnabled", "{}").result().toString());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("{\"enabled\":false}", send("isGpsEnabled", "{}").result().toString());
    }

    @Test
    public void isAutoStartEnabledLooksForTheVendorScreen() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("{\"enabled\":false,\"alreadyOpened\":false}",
                send("isAutoStartEnabled", "{}").result().toString());

        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(XIAOMI_AUTO_START);
        activity.getSharedPreferences("AutoStartPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("autoStartOpened", true).commit();
        assertEquals("{\"enabled\":true,\"alreadyOpened\":true}",
                send("isAutoStartEnabled", "{}").result().toString());

        ShadowBuild.setManufacturer("Google");
        assertTrue(send("isAutoStartEnabled", "{}").result().getBoolean("enabled"));
    }

    @Test
    public void enableAutoStartOpensTheVendorScreenOnceUnlessForced() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(XIAOMI_AUTO_START);
        ShadowBuild.setManufacturer("Xiaomi");

        assertEquals("AutoStart settings opened.",
                send("enableAutoStart", "{}").result().getString("message"));
        assertEquals(XIAOMI_AUTO_START, shadowOf(activity).getNextStartedActivity().getComponent());

        assertEquals("AutoStart already opened before.",
                send("enableAutoStart", "{}").result().getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals("AutoStart settings opened.",
                send("enableAutoStart", "{\"force\":true}").result().getString("message"));
        assertEquals(XIAOMI_AUTO_START, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void enableAutoStartFindsNothingForOtherVendors() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowBuild.setManufacturer("Google");

        WebCall call = send("enableAutoStart", "{}");

        assertEquals("No AutoStart settings found.", call.result().getString("message"));
        assertFalse(call.result().getBoolean("enabled"));
        assertFalse(activity.getSharedPreferences("AutoStartPrefs", Context.MODE_PRIVATE)
                .contains("autoStartOpened"));
    }
}
