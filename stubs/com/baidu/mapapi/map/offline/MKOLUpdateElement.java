// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): the download state of
// one city's offline map. MKOfflineMap hands out copies, so changing one changes nothing in the manager.
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

public class MKOLUpdateElement {
    public static final int UNDEFINED = 0;
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    /** Bytes downloaded so far. */
    public int size;
    /** Bytes of the whole package. */
    public int serversize;
    /** Percent downloaded, 0 to 100. */
    public int ratio;
    public int status;
    /** True when a newer package than the downloaded one exists (never, here). */
    public boolean update;
    public LatLng geoPt;
    public int level;

    public MKOLUpdateElement() {
    }

    MKOLUpdateElement copy() {
        MKOLUpdateElement c = new MKOLUpdateElement();
        c.cityID = cityID;
        c.cityName = cityName;
        c.size = size;
        c.serversize = serversize;
        c.ratio = ratio;
        c.status = status;
        c.update = update;
        c.geoPt = geoPt;
        c.level = level;
        return c;
    }
}
