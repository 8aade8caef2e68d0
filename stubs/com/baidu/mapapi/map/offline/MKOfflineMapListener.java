// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): receives offline-map events.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    /** type: MKOfflineMap.TYPE_*; state: for TYPE_DOWNLOAD_UPDATE the city id whose state changed. */
    void onGetOfflineMapState(int type, int state);
}
