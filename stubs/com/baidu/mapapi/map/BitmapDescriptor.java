// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): an overlay's image. It
// keeps where the image came from (resource id, asset name or view) and makes the Bitmap when asked.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDescriptor {
    private final int resourceId;
    private final String assetName;
    private final View view;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, String assetName, View view, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.assetName = assetName;
        this.view = view;
        this.bitmap = bitmap;
    }

    /** The image, or null when its source cannot be decoded. */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            Context context = SDKInitializer.getContext();
            if (resourceId != 0 && context != null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            } else if (assetName != null && context != null) {
                try (InputStream in = context.getAssets().open(assetName)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    public void recycle() {
        bitmap = null;
    }

    /** Stand-in only: the resource id given to fromResource, else 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in only: the asset name given to fromAsset, else null. */
    public String getAssetName() {
        return assetName;
    }

    /** Stand-in only: the view given to fromView, else null. */
    public View getView() {
        return view;
    }
}
