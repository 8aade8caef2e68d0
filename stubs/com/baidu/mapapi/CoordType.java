// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): the coordinate types.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL,
    GCJ02
}
