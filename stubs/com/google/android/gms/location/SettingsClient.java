// Stand-in for Google Play services (see README): checks a high-accuracy request against the
// device's own GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Ignores the request and checks only the GPS provider, unlike Play services.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Task.forResult(new LocationSettingsResponse());
        }
        if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return Task.forException(new ResolvableApiException("GPS is off",
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }
        // A plain Exception, where Play services fails with an ApiException.
        return Task.forException(new Exception("This device has no GPS"));
    }
}
