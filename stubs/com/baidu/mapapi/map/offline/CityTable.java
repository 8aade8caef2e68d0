// Stand-in for the Baidu map SDK (com.baidu.mapapi, a host that is not served): the stand-in's own table
// of offline-map cities (the SDK gets it from Baidu's servers). Real Chinese names and approximate
// centres; the ids and package sizes are made up, except id 1 = the national base package, as in the SDK.
// Used by MKOfflineMap (city lists, downloads) and DistrictSearch (centre and outline).
package com.baidu.mapapi.map.offline;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CityTable {
    public static final int TYPE_COUNTRY = 0;
    public static final int TYPE_PROVINCE = 1;
    public static final int TYPE_CITY = 2;

    // "name,latitude,longitude,size in MB"; an indented line is a city of the province above it.
    // A province's own size is the sum of its cities.
    private static final String[] ROWS = {
            "全国基础包,35.0,105.0,46.5",
            "北京市,39.9042,116.4074,98.2",
            "上海市,31.2304,121.4737,87.6",
            "天津市,39.0842,117.2009,52.3",
            "重庆市,29.5630,106.5516,64.8",
            "香港特别行政区,22.3193,114.1694,12.4",
            "澳门特别行政区,22.1987,113.5439,2.1",
            "河北省,38.0428,114.5149,0",
            "  石家庄市,38.0428,114.5149,31.5",
            "  唐山市,39.6305,118.1802,22.7",
            "  保定市,38.8739,115.4646,24.9",
            "  秦皇岛市,39.9354,119.6005,12.8",
            "  邯郸市,36.6256,114.5391,18.3",
            "山西省,37.8706,112.5489,0",
            "  太原市,37.8706,112.5489,25.1",
            "  大同市,40.0768,113.3001,13.6",
            "  运城市,35.0263,111.0070,14.2",
            "辽宁省,41.8057,123.4315,0",
            "  沈阳市,41.8057,123.4315,33.4",
            "  大连市,38.9140,121.6147,29.8",
            "  鞍山市,41.1087,122.9946,11.9",
            "吉林省,43.8171,125.3235,0",
            "  长春市,43.8171,125.3235,27.3",
            "  吉林市,43.8378,126.5496,13.1",
            "  延边朝鲜族自治州,42.9048,129.5130,10.6",
            "黑龙江省,45.8038,126.5350,0",
            "  哈尔滨市,45.8038,126.5350,30.2",
            "  齐齐哈尔市,47.3543,123.9182,12.0",
            "  大庆市,46.5893,125.1036,13.4",
            "江苏省,32.0603,118.7969,0",
            "  南京市,32.0603,118.7969,38.6",
            "  苏州市,31.2990,120.5853,35.2",
            "  无锡市,31.4912,120.3119,24.0",
            "  徐州市,34.2044,117.2859,20.5",
            "浙江省,30.2741,120.1551,0",
            "  杭州市,30.2741,120.1551,40.1",
            "  宁波市,29.8683,121.5440,28.7",
            "  温州市,27.9943,120.6994,23.3",
            "安徽省,31.8206,117.2272,0",
            "  合肥市,31.8206,117.2272,29.4",
            "  芜湖市,31.3526,118.4331,14.9",
            "  黄山市,29.7147,118.3375,8.7",
            "福建省,26.0745,119.2965,0",
            "  福州市,26.0745,119.2965,24.6",
            "  厦门市,24.4798,118.0894,19.8",
            "  泉州市,24.8741,118.6757,21.2",
            "江西省,28.6829,115.8579,0",
            "  南昌市,28.6829,115.8579,22.5",
            "  九江市,29.7051,116.0019,12.3",
            "  赣州市,25.8310,114.9336,15.7",
            "山东省,36.6512,117.1201,0",
            "  济南市,36.6512,117.1201,30.9",
            "  青岛市,36.0671,120.3826,32.4",
            "  烟台市,37.4638,121.4479,17.6",
            "河南省,34.7466,113.6254,0",
            "  郑州市,34.7466,113.6254,34.1",
            "  洛阳市,34.6197,112.4540,17.9",
            "  开封市,34.7972,114.3076,10.2",
            "湖北省,30.5928,114.3055,0",
            "  武汉市,30.5928,114.3055,39.7",
            "  宜昌市,30.6919,111.2865,14.6",
            "  襄阳市,32.0090,112.1224,13.8",
            "湖南省,28.2282,112.9388,0",
            "  长沙市,28.2282,112.9388,31.6",
            "  株洲市,27.8274,113.1340,11.4",
            "  张家界市,29.1170,110.4792,6.9",
            "广东省,23.1291,113.2644,0",
            "  广州市,23.1291,113.2644,52.8",
            "  深圳市,22.5431,114.0579,47.5",
            "  珠海市,22.2707,113.5767,13.2",
            "  佛山市,23.0215,113.1214,26.4",
            "  东莞市,23.0205,113.7518,25.9",
            "海南省,20.0440,110.1999,0",
            "  海口市,20.0440,110.1999,12.7",
            "  三亚市,18.2528,109.5119,8.1",
            "四川省,30.5728,104.0668,0",
            "  成都市,30.5728,104.0668,45.3",
            "  绵阳市,31.4675,104.6796,14.4",
            "  乐山市,29.5521,103.7656,10.8",
            "贵州省,26.6470,106.6302,0",
            "  贵阳市,26.6470,106.6302,21.7",
            "  遵义市,27.7256,106.9272,14.1",
            "云南省,25.0389,102.7183,0",
            "  昆明市,25.0389,102.7183,27.9",
            "  大理白族自治州,25.6065,100.2676,11.5",
            "  丽江市,26.8721,100.2330,7.3",
            "陕西省,34.3416,108.9398,0",
            "  西安市,34.3416,108.9398,37.2",
            "  宝鸡市,34.3619,107.2376,11.7",
            "  延安市,36.5853,109.4897,9.6",
            "甘肃省,36.0611,103.8343,0",
            "  兰州市,36.0611,103.8343,18.4",
            "  天水市,34.5809,105.7249,8.8",
            "  酒泉市,39.7326,98.4941,7.5",
            "青海省,36.6171,101.7782,0",
            "  西宁市,36.6171,101.7782,11.3",
            "  海东市,36.5029,102.1043,6.2",
            "台湾省,25.0330,121.5654,0",
            "  台北市,25.0330,121.5654,26.8",
            "  高雄市,22.6273,120.3014,19.4",
            "内蒙古自治区,40.8427,111.7490,0",
            "  呼和浩特市,40.8427,111.7490,16.5",
            "  包头市,40.6574,109.8404,14.0",
            "  鄂尔多斯市,39.6086,109.7810,12.2",
            "广西壮族自治区,22.8170,108.3665,0",
            "  南宁市,22.8170,108.3665,22.1",
            "  桂林市,25.2736,110.2900,13.5",
            "  柳州市,24.3264,109.4281,12.6",
            "西藏自治区,29.6520,91.1721,0",
            "  拉萨市,29.6520,91.1721,6.4",
            "  日喀则市,29.2670,88.8811,4.3",
            "宁夏回族自治区,38.4872,106.2309,0",
            "  银川市,38.4872,106.2309,11.8",
            "  石嘴山市,38.9841,106.3834,5.1",
            "新疆维吾尔自治区,43.8256,87.6168,0",
            "  乌鲁木齐市,43.8256,87.6168,19.9",
            "  喀什地区,39.4677,75.9938,8.2",
            "  伊犁哈萨克自治州,43.9169,81.3241,9.0",
    };

    public static final class City {
        public final int id;
        public final String name;
        public final int type;
        public final LatLng center;
        public final long dataSize;
        public final List<City> children;

        City(int id, String name, int type, LatLng center, long dataSize, List<City> children) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.center = center;
            this.dataSize = dataSize;
            this.children = children;
        }

        /** Half the side, in degrees, of the square outline DistrictSearch draws around the centre. */
        public double outlineHalfSide() {
            return type == TYPE_COUNTRY ? 15.0 : type == TYPE_PROVINCE ? 2.0 : 0.2;
        }

        /** The map level a screen showing the whole place would use. */
        public int level() {
            return type == TYPE_COUNTRY ? 5 : type == TYPE_PROVINCE ? 8 : 11;
        }
    }

    private static final List<City> TOP = new ArrayList<>();
    private static final List<City> ALL = new ArrayList<>();

    static {
        int nextTopId = 1;
        int nextCityId = 100;
        List<String[]> pendingChildren = new ArrayList<>();
        String[] province = null;
        // The loop runs one past the end so that the null row flushes the last top-level entry.
        // Each top row is built only when the next top row or the end arrives, after its indented
        // cities have been collected.
        for (int i = 0; i <= ROWS.length; i++) {
            String row = i < ROWS.length ? ROWS[i] : null;
            if (row != null && row.startsWith(" ")) {
                pendingChildren.add(row.trim().split(","));
                continue;
            }
            if (province != null) {
                List<City> children = new ArrayList<>();
                long sum = 0;
                for (String[] c : pendingChildren) {
                    City city = parse(nextCityId++, c, TYPE_CITY, 0, Collections.emptyList());
                    children.add(city);
                    sum += city.dataSize;
                }
                boolean isProvince = !children.isEmpty();
                // The first row built gets id 1 and is typed as the country. A top row with no
                // cities under it, such as 北京市, is typed as a city.
                int type = nextTopId == 1 ? TYPE_COUNTRY : isProvince ? TYPE_PROVINCE : TYPE_CITY;
                City top = parse(nextTopId++, province, type, sum, Collections.unmodifiableList(children));
                TOP.add(top);
                ALL.add(top);
                ALL.addAll(children);
                pendingChildren.clear();
            }
            province = row == null ? null : row.split(",");
        }
    }

    private static City parse(int id, String[] f, int type, long childrenSize, List<City> children) {
        // A province takes the sum of its cities, so its own 0 column goes unused. Otherwise the
        // megabytes become bytes: 98.2 gives 102970163 after truncation.
        long size = childrenSize > 0 ? childrenSize : (long) (Double.parseDouble(f[3]) * 1024 * 1024);
        return new City(id, f[0], type, new LatLng(Double.parseDouble(f[1]), Double.parseDouble(f[2])), size, children);
    }

    private CityTable() {
    }

    /** The top-level entries: the national package, the municipalities and regions, the provinces. */
    public static List<City> topLevel() {
        return Collections.unmodifiableList(TOP);
    }

    /** Every entry, top-level ones and the cities of the provinces. */
    public static List<City> all() {
        return Collections.unmodifiableList(ALL);
    }

    public static City byId(int id) {
        for (City city : ALL) if (city.id == id) return city;
        return null;
    }

    /** The entry of that name; "广州" finds "广州市" and "广东" finds "广东省". */
    public static City find(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String wanted = name.trim();
        for (City city : ALL) if (city.name.equals(wanted)) return city;
        // Exact names are tried first. In the suffix pass, the order of ALL decides: "吉林" finds
        // 吉林省, which is listed before its cities, while "吉林市" matches exactly in the first pass.
        for (City city : ALL) if (shortName(city.name).equals(shortName(wanted))) return city;
        return null;
    }

    private static String shortName(String name) {
        // The pattern is anchored at the end, so only one trailing suffix is stripped.
        return name.replaceAll("(特别行政区|自治区|自治州|地区|省|市)$", "");
    }
}
