// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): a district search's
// answer: the district's centre and outline.
package com.baidu.mapapi.search.district;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class DistrictResult extends SearchResult {
    private String cityName;
    private LatLng centerPt;
    private List<List<LatLng>> polylines;

    public DistrictResult() {
    }

    DistrictResult(String cityName, LatLng centerPt, List<List<LatLng>> polylines) {
        this.cityName = cityName;
        this.centerPt = centerPt;
        this.polylines = polylines;
    }

    public String getCityName() {
        return cityName;
    }

    public LatLng getCenterPt() {
        return centerPt;
    }

    public List<List<LatLng>> getPolylines() {
        return polylines;
    }
}
