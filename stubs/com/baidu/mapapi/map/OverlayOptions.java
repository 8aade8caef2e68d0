// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): what BaiduMap.addOverlay
// takes; each kind of options builds its own kind of overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay build();
}
