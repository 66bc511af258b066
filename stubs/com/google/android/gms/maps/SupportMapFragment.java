// Stand-in for the Maps SDK's SupportMapFragment (play-services-maps can't start without the Play services app): shows its map's placeholder and hands the map to getMapAsync's callback on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map().placeholder(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap ready = map();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(requireContext().getApplicationContext());
        return map;
    }
}
