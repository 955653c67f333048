// Stand-in for Google Play services (see README). Only high accuracy is asked for, which
// SettingsClient checks against the GPS provider.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
