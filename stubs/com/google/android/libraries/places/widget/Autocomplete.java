// Stand-in for the Places SDK's Autocomplete (Places 2.x is not served): builds the stand-in search screen's intent and reads its answer.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Autocomplete {
    static final String EXTRA_NAME = "places_name";
    static final String EXTRA_ADDRESS = "places_address";
    static final String EXTRA_LAT = "places_lat";
    static final String EXTRA_LNG = "places_lng";
    static final String EXTRA_LOCALITY = "places_locality";
    static final String EXTRA_POSTAL = "places_postal_code";
    static final String EXTRA_COUNTRY = "places_country";
    static final String EXTRA_ERROR = "places_error";

    private Autocomplete() {
    }

    /**
     * The id is set to the typed name, unlike the SDK. The position is 0,0 whenever the Geocoder
     * found nothing.
     */
    public static Place getPlaceFromIntent(Intent data) {
        List<AddressComponent> parts = new ArrayList<>();
        add(parts, data.getStringExtra(EXTRA_LOCALITY), "locality");
        add(parts, data.getStringExtra(EXTRA_POSTAL), "postal_code");
        add(parts, data.getStringExtra(EXTRA_COUNTRY), "country");
        String name = data.getStringExtra(EXTRA_NAME);
        return new Place(name, name, data.getStringExtra(EXTRA_ADDRESS),
                new LatLng(data.getDoubleExtra(EXTRA_LAT, 0), data.getDoubleExtra(EXTRA_LNG, 0)), new AddressComponents(parts));
    }

    public static Status getStatusFromIntent(Intent data) {
        return new Status(8, data == null ? null : data.getStringExtra(EXTRA_ERROR));
    }

    private static void add(List<AddressComponent> parts, String name, String type) {
        if (name != null && !name.isEmpty()) parts.add(new AddressComponent(name, Collections.singletonList(type)));
    }

    public static class IntentBuilder {
        /**
         * The mode, fields and type filter are ignored here, while the SDK uses them to shape its
         * screen and the returned Place.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setTypeFilter(TypeFilter filter) {
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
