// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): the map view, usable in
// layouts. It draws a plain background (no tiles: that needs the SDK's native engine and servers) and
// holds its BaiduMap; the lifecycle calls only record the state.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public final class MapView extends View {
    private static final int NORMAL_BACKGROUND = Color.rgb(0xE9, 0xEE, 0xE2);
    private static final int SATELLITE_BACKGROUND = Color.rgb(0x4A, 0x5A, 0x3E);

    private final BaiduMap map = new BaiduMap(this);
    private boolean zoomControlsShown = true;
    private boolean scaleControlShown = true;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    public void showScaleControl(boolean show) {
        scaleControlShown = show;
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
    }

    /** Stand-in only: whether the zoom buttons would show. */
    public boolean isZoomControlsShown() {
        return zoomControlsShown;
    }

    /** Stand-in only: whether the scale bar would show. */
    public boolean isScaleControlShown() {
        return scaleControlShown;
    }

    /** Stand-in only: between onResume and onPause. */
    public boolean isResumed() {
        return resumed;
    }

    /** Stand-in only: after onDestroy. */
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == BaiduMap.MAP_TYPE_SATELLITE ? SATELLITE_BACKGROUND : NORMAL_BACKGROUND);
    }
}
