// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): the district search.
// The SDK asks Baidu's servers; this stand-in looks the name up in the offline-map stand-in's city table
// and answers, later on the main thread as the SDK does, with the city's centre and a square outline
// around it (RESULT_NOT_FOUND for a name the table does not hold).
package com.baidu.mapapi.search.district;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.map.offline.CityTable;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DistrictSearch {
    private volatile OnGetDistricSearchResultListener listener;
    private volatile boolean destroyed;

    private DistrictSearch() {
    }

    public static DistrictSearch newInstance() {
        return new DistrictSearch();
    }

    public void setOnDistrictSearchListener(OnGetDistricSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchDistrict(DistrictSearchOption option) {
        if (option == null || destroyed) return false;
        CityTable.City city = option.districtName != null ? CityTable.find(option.districtName) : null;
        if (city == null) city = CityTable.find(option.cityName);
        final DistrictResult result;
        if (city == null) {
            result = new DistrictResult();
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            LatLng c = city.center;
            double half = city.outlineHalfSide();
            List<LatLng> outline = Arrays.asList(
                    new LatLng(c.latitude + half, c.longitude - half),
                    new LatLng(c.latitude + half, c.longitude + half),
                    new LatLng(c.latitude - half, c.longitude + half),
                    new LatLng(c.latitude - half, c.longitude - half),
                    new LatLng(c.latitude + half, c.longitude - half));
            List<List<LatLng>> polylines = new ArrayList<>();
            polylines.add(new ArrayList<>(outline));
            result = new DistrictResult(city.name, c, polylines);
            result.error = SearchResult.ERRORNO.NO_ERROR;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            OnGetDistricSearchResultListener l = listener;
            if (!destroyed && l != null) l.onGetDistrictResult(result);
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
