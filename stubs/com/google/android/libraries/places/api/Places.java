// Stand-in for the Places SDK's entry point (Places 2.x is not served): remembers the key it was initialized with.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }
}
