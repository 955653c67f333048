// Stand-in for Google Play services (see README): the answer of a settings check that passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
