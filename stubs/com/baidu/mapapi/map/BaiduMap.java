// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): the map controller of a
// MapView. It keeps the camera, the map settings and the overlays, and stores the listeners; nothing is
// rendered from map data, and taps come only from whoever calls the stored listeners (see the stand-in
// getters at the end).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NONE = 3;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Overlay> overlays = new ArrayList<>();
    // The SDK opens on Beijing at level 12.
    private MapStatus mapStatus = new MapStatus(new LatLng(39.914935, 116.403119), 12f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean compassEnabled = true;
    private boolean buildingsEnabled = true;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public synchronized int getMapType() {
        return mapType;
    }

    public synchronized void setMapType(int mapType) {
        this.mapType = mapType;
        redraw();
    }

    public synchronized boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public synchronized void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public synchronized boolean isCompassEnable() {
        return compassEnabled;
    }

    public synchronized void setCompassEnable(boolean enabled) {
        compassEnabled = enabled;
    }

    public synchronized boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public synchronized void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
        redraw();
    }

    public synchronized MapStatus getMapStatus() {
        return mapStatus;
    }

    public void setMapStatus(MapStatusUpdate update) {
        animateMapStatus(update);
    }

    /** Moves the camera at once (callers on any thread, as the SDK allows). */
    public void animateMapStatus(MapStatusUpdate update) {
        if (update == null) return;
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        synchronized (this) {
            mapStatus = update.applyTo(mapStatus, width, height);
        }
        redraw();
    }

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) return null;
        Overlay overlay = options.build();
        overlay.map = this;
        synchronized (this) {
            overlays.add(overlay);
        }
        redraw();
        return overlay;
    }

    public void clear() {
        synchronized (this) {
            for (Overlay overlay : overlays) overlay.map = null;
            overlays.clear();
        }
        redraw();
    }

    public synchronized void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public synchronized void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    synchronized void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        redraw();
    }

    void redraw() {
        view.postInvalidate();
    }

    /** Stand-in only: the overlays on the map now, in the order they were added. */
    public synchronized List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    /** Stand-in only: the listener given to setOnMarkerClickListener, for a test to tap a marker. */
    public synchronized OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    /** Stand-in only: the listener given to setOnMapClickListener, for a test to tap the map or a POI. */
    public synchronized OnMapClickListener getOnMapClickListener() {
        return onMapClickListener;
    }
}
