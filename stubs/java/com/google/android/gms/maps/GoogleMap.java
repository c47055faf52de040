/*
 * Stand-in for Google Play services' maps API (play-services-maps), which can't be had here:
 * the map behind a MapView, without drawing. It keeps its markers, camera, padding, settings and
 * listeners. Camera moves apply at once (getCameraPosition shows them) and the camera-idle
 * listener is told afterwards, from the main looper, as after a real move. With my-location on,
 * fixes come from Android's LocationManager (GPS and network updates, first the last known fix)
 * and reach the my-location listener on the main thread.
 *
 * For runs: getMarkers() lists the markers on the map; clickMarker(marker) is a tap on a marker
 * (the click listener first; unless it consumes the tap, the camera centres on the marker and its
 * info window opens through the info window adapter); getInfoWindow() is the open window's view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {

        void onMyLocationChange(Location location);
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
        }
    };
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener myLocationChangeListener;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onMyLocation(location);
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth() - paddingLeft - paddingRight,
                view.getHeight() - paddingTop - paddingBottom, density());
    }

    public void animateCamera(CameraUpdate update) {
        if (update.bounds == null) {
            moveTo(update.target, update.zoom);
        } else {
            moveTo(update.bounds, update.padding);
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, options);
        markers.add(marker);
        return marker;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager locationManager =
                (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            locationManager.removeUpdates(locationListener);
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener,
                Looper.getMainLooper());
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, locationListener,
                Looper.getMainLooper());
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        final Location last = gps == null || (network != null && network.getTime() > gps.getTime()) ? network : gps;
        if (last != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // a fresh update may have come first
                    if (myLocationEnabled && myLocation == null) {
                        onMyLocation(last);
                    }
                }
            });
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** For runs: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** For runs: a tap on the marker. Returns whether the click listener consumed it. */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        moveTo(marker.getPosition(), camera.zoom);
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindow = window;
        return false;
    }

    /** For runs: the view of the info window opened by the last clickMarker, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** MapView.onDestroy: no more location updates. */
    void release() {
        if (myLocationEnabled) {
            ((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(locationListener);
        }
    }

    private void onMyLocation(Location location) {
        myLocation = location;
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    private void moveTo(LatLng target, float zoom) {
        camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** The largest zoom that shows the bounds, less padding on each side, inside the padded map. */
    private void moveTo(LatLngBounds bounds, int padding) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        double world = Projection.worldSize(0, density());
        double west = Projection.x(bounds.southwest, world);
        double east = Projection.x(bounds.northeast, world);
        if (east < west) {
            east += world;
        }
        double north = Projection.y(bounds.northeast, world);
        double south = Projection.y(bounds.southwest, world);
        double width = view.getWidth() - paddingLeft - paddingRight - 2 * padding;
        double height = view.getHeight() - paddingTop - paddingBottom - 2 * padding;
        double zoom = Math.min(log2(width / (east - west)), log2(height / (south - north)));
        moveTo(Projection.latLng((west + east) / 2, (north + south) / 2, world), (float) zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}
