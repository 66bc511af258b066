// Stand-in for the Places SDK's Place (Places 2.x is not served): the place that the stand-in search screen returns.
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    public enum Field { ID, NAME, ADDRESS, LAT_LNG, ADDRESS_COMPONENTS, WEBSITE_URI, PHOTO_METADATAS, PHONE_NUMBER }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final AddressComponents addressComponents;

    public Place(String id, String name, String address, LatLng latLng, AddressComponents addressComponents) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.addressComponents = addressComponents;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public AddressComponents getAddressComponents() {
        return addressComponents;
    }

    /**
     * Always null here, while the Places SDK returns the place's website when that field was
     * requested and is known.
     */
    public Uri getWebsiteUri() {
        return null;
    }

    /**
     * Likewise always null here, unlike the SDK.
     */
    public String getPhoneNumber() {
        return null;
    }
}
