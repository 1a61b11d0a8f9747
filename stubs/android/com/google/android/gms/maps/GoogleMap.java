// Stand-in for Google Maps' GoogleMap. Nothing is drawn: each marker is a clickable view (content
// description = title) in the map fragment's view, and a click on it reaches the OnMarkerClickListener;
// camera moves are kept and reported to the OnCameraChangeListener on the main thread; the map reports
// loaded on the main thread. With my-location enabled, a "my location" button (tag
// "GoogleMapMyLocationButton") moves the camera to the GPS provider's last fix.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final RelativeLayout view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private ImageView myLocationButton;

    GoogleMap(RelativeLayout view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView markerView = new ImageView(view.getContext());
        markerView.setContentDescription(options.getTitle());
        if (options.getIcon() != null) markerView.setImageBitmap(options.getIcon().getBitmap());
        Marker marker = new Marker(markerView, options);
        markerView.setOnClickListener(v -> {
            // The listener's return value is ignored; Google Maps, given false, also centres the
            // camera on the marker and opens its info window.
            if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
        });
        view.addView(markerView);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            if (view.getChildAt(i) != myLocationButton) view.removeViewAt(i);
        }
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.position;
        camera = position;
        main.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(position);
        });
    }

    /**
     * Moves at once with no animation, unlike Google Maps, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationButton != null && myLocationButton.getVisibility() == View.VISIBLE;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && myLocationButton == null) {
            myLocationButton = new ImageView(view.getContext());
            myLocationButton.setTag("GoogleMapMyLocationButton");
            myLocationButton.setContentDescription("My Location");
            myLocationButton.setOnClickListener(v -> goToLastFix());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            view.addView(myLocationButton, params);
        }
        if (myLocationButton != null) myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("MissingPermission")
    private void goToLastFix() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix != null) animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(fix.getLatitude(), fix.getLongitude()), camera.zoom));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        // Any click on the map view reports the current camera target, not the tapped point that
        // Google Maps reports.
        view.setOnClickListener(listener == null ? null : v -> listener.onMapClick(camera.target));
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // Fires on the next main-loop turn, whereas Google Maps waits until the map has finished
        // rendering.
        main.post(callback::onMapLoaded);
    }
}
