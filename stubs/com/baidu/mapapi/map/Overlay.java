// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): something drawn on a map
// (a Marker, a Polyline), returned by BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;
    int zIndex;

    public void remove() {
        BaiduMap owner = map;
        map = null;
        if (owner != null) owner.removeOverlay(this);
    }

    /** Stand-in only: true once removed from its map (or cleared with it). */
    public boolean isRemoved() {
        return map == null;
    }

    public int getZIndex() {
        return zIndex;
    }

    void changed() {
        BaiduMap owner = map;
        if (owner != null) owner.redraw();
    }
}
