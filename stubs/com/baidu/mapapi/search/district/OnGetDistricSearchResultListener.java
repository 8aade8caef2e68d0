// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): receives a district
// search's answer (the SDK's own spelling, "Distric").
package com.baidu.mapapi.search.district;

public interface OnGetDistricSearchResultListener {
    void onGetDistrictResult(DistrictResult result);
}
