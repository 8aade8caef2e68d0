// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): records the settings the
// app gives at start-up; the other stand-in classes read the application context from here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    private SDKInitializer() {
    }

    public static synchronized void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static synchronized void setCoordType(CoordType type) {
        coordType = type;
    }

    public static synchronized CoordType getCoordType() {
        return coordType;
    }

    /** Stand-in only: the context given to initialize, or null before it. */
    public static synchronized Context getContext() {
        return context;
    }
}
