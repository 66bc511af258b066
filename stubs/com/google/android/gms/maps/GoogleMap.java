// Stand-in for the Maps SDK's GoogleMap (play-services-maps can't start without the Play services app): draws nothing but a plain placeholder with the my-location button; keeps the camera that moveCamera/animateCamera set and tells the camera listeners, on the main thread, that it moved and settled; keeps and removes markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    /** The reason given to OnCameraMoveStartedListener for a move the app asked for. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private View myLocationButton;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** The map's view: a plain ground, and the my-location button that centres the camera on the device's fix. */
    View placeholder(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(0xFFE8E4DC);
        ImageButton button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_menu_mylocation);
        button.setContentDescription("My location");
        button.setOnClickListener(v -> {
            Location fix = getMyLocation();
            if ((myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick()) && fix != null) {
                animateCamera(CameraUpdateFactory.newLatLng(new LatLng(fix.getLatitude(), fix.getLongitude())));
            }
        });
        view.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        myLocationButton = button;
        showControls();
        return view;
    }

    /** The my-location button shows while the my-location layer and the button are both on. */
    void showControls() {
        if (myLocationButton != null) {
            myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera is at its new place at once; the listeners hear of the move, and of its end, on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update.applyTo(camera);
        CameraPosition moved = camera;
        handler.post(() -> {
            if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            if (callback != null) callback.onFinish();
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        showControls();
    }

    /** The my-location layer's fix: the newest one the device's enabled providers hold, or null with the layer off. */
    @SuppressWarnings("MissingPermission")
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        }
        return newest;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Padding only places the drawn controls, and nothing is drawn here. */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** Taps land on a plain placeholder with no map or markers drawn, so these listeners are never told. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
