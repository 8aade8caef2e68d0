// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): a line through points,
// made from PolylineOptions; it reads back what was set.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {
    private List<LatLng> points;
    private final int width;
    private final int color;
    private final boolean dottedLine;
    private final BitmapDescriptor customTexture;

    Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        dottedLine = options.dottedLine;
        customTexture = options.customTexture;
        zIndex = options.zIndex;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed();
    }

    public int getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }

    /** Stand-in only: the texture given to PolylineOptions.customTexture. */
    public BitmapDescriptor getCustomTexture() {
        return customTexture;
    }
}
