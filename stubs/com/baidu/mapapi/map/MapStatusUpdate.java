// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): a change of the camera,
// made by MapStatusUpdateFactory and applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;

public final class MapStatusUpdate {
    static final float MIN_ZOOM = 4f;
    static final float MAX_ZOOM = 21f;

    private final MapStatus status;
    private final float zoomBy;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, float zoomBy, LatLngBounds bounds) {
        this.status = status;
        this.zoomBy = zoomBy;
        this.bounds = bounds;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** The camera after this change, for a map of widthPx x heightPx showing current. */
    MapStatus applyTo(MapStatus current, int widthPx, int heightPx) {
        LatLng target = current.target;
        float zoom = current.zoom + zoomBy;
        float overlook = current.overlook;
        float rotate = current.rotate;
        if (status != null) {
            if (status.target != null) target = status.target;
            if (!Float.isNaN(status.zoom)) zoom = status.zoom;
            if (!Float.isNaN(status.overlook)) overlook = status.overlook;
            if (!Float.isNaN(status.rotate)) rotate = status.rotate;
        }
        if (bounds != null) {
            target = bounds.getCenter();
            // At level z one pixel covers about 2^(18 - z) metres; take the level where the
            // bounds' larger side fits the view.
            double widthM = DistanceUtil.getDistance(new LatLng(target.latitude, bounds.southwest.longitude),
                    new LatLng(target.latitude, bounds.northeast.longitude));
            double heightM = DistanceUtil.getDistance(new LatLng(bounds.southwest.latitude, target.longitude),
                    new LatLng(bounds.northeast.latitude, target.longitude));
            double metresPerPixel = Math.max(widthM / Math.max(1, widthPx), heightM / Math.max(1, heightPx));
            zoom = metresPerPixel <= 0 ? MAX_ZOOM : (float) Math.floor(18 - Math.log(metresPerPixel) / Math.log(2));
        }
        return new MapStatus(target, clampZoom(zoom), overlook, rotate);
    }
}
