// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): a point of interest the
// user tapped on the map (handed to BaiduMap.OnMapClickListener.onMapPoiClick).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private final String name;
    private final LatLng position;

    /** Stand-in only: the SDK builds these itself from its map data; here a test builds the tapped one. */
    public MapPoi(String name, LatLng position) {
        this.name = name;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }
}
