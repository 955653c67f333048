// Stand-in for Google Play services (see README).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
