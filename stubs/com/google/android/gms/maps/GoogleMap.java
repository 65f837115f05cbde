// Stand-in for Google Maps (needs the Google Play services app, not on this host; not Google's code): the map's state (markers, camera, type, listeners), kept as the code sets it.
package com.google.android.gms.maps;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener { void onMapClick(@NonNull LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(@NonNull LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(@NonNull Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(@NonNull Marker marker);
        void onMarkerDrag(@NonNull Marker marker);
        void onMarkerDragEnd(@NonNull Marker marker);
    }

    private final Runnable onChange;
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    @NonNull
    public Marker addMarker(@NonNull MarkerOptions options) {
        Marker[] holder = new Marker[1];
        holder[0] = new Marker(options, () -> {
            markers.remove(holder[0]);
            onChange.run();
        });
        markers.add(holder[0]);
        onChange.run();
        return holder[0];
    }

    public void addPolyline(@NonNull PolylineOptions options) {
        polylines.add(options);
        onChange.run();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        onChange.run();
    }

    @NonNull public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    @NonNull public List<PolylineOptions> getPolylines() { return new ArrayList<>(polylines); }
    @NonNull public UiSettings getUiSettings() { return uiSettings; }
    @NonNull public CameraPosition getCameraPosition() { return cameraPosition; }

    public void moveCamera(@NonNull CameraUpdate update) {
        if (update.position != null) cameraPosition = update.position;
        else if (update.bounds != null) cameraPosition = new CameraPosition(update.bounds.getCenter(), cameraPosition.zoom, 0, 0);
        onChange.run();
    }

    public void animateCamera(@NonNull CameraUpdate update) {
        moveCamera(update);
    }

    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; onChange.run(); }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnMapClickListener(@Nullable OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(@Nullable OnMapLongClickListener l) { mapLongClickListener = l; }
    public void setOnMarkerClickListener(@Nullable OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnMarkerDragListener(@Nullable OnMarkerDragListener l) { markerDragListener = l; }

    /** A tap on the map at a position, as a user's finger would give it. */
    public void performClick(@NonNull LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void performLongClick(@NonNull LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    /** A drag of a draggable marker to a new position. */
    public void performDrag(@NonNull Marker marker, @NonNull LatLng to) {
        if (!marker.isDraggable()) return;
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
        onChange.run();
    }

    public boolean performMarkerClick(@NonNull Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
