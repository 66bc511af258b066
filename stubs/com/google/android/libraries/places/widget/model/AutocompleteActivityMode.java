// Stand-in for the Places SDK's AutocompleteActivityMode (Places 2.x is not served).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
