// Stand-in for the Places SDK's TypeFilter (Places 2.x is not served).
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ADDRESS, CITIES, ESTABLISHMENT, GEOCODE, REGIONS }
