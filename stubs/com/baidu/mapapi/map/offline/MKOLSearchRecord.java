// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): one entry of the
// offline-map city list (a province carries its cities in childCities).
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    /** Package size in bytes (the SDK's older int field, kept equal to dataSize). */
    public long size;
    /** Package size in bytes. */
    public long dataSize;
    /** 0 country, 1 province, 2 city. */
    public int cityType;
    public ArrayList<MKOLSearchRecord> childCities;

    public MKOLSearchRecord() {
    }
}
