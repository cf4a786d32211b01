/*
 * Geographic helpers for Baidu map points. They convert degrees to the microdegree integers
 * GeoPoint stores, measure great-circle distance in meters, pick a zoom level from a distance, and
 * compute the span needed to fit a list of points. autoZoomAndLocation takes both the centre and
 * the span from the points' bounding box. autoZoom keeps the caller's centre and sizes the span
 * around it.
 */
package com.cyrelia.sei.lorry.util;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.cyrelia.sei.lorry.bean.AutoZoomAndLocation;

import java.util.List;

public class MapUtils {

    private MapUtils() {
    }

    public static GeoPoint newGeoPoint(double latitude, double longitude) {
        // Casting truncates toward zero: 39.9151239 becomes 39915123 microdegrees.
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    private static final double EARTH_RADIUS = 6378137;

    public static long getDistance(double lat1, double lon1, double lat2, double lon2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lon1) - rad(lon2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round gives a long, so dividing by 10000 is integer division and the result is
        // whole meters, truncated: 123.45678 m gives 1234568 / 10000 = 123.
        return Math.round(s * 10000) / 10000;
    }
   /*
   getZoomLevel(long distance)
   这个方法用来确定放缩比例，也就是地图窗口的放大和缩小，固定的放缩列表长度为18，然后判断distance,来寻找合适的缩放比例。
    */
    public static int getZoomLevel(long distance) {

        int i = 1;
        boolean found = false;
        // The loop increments i once more after the matching band is found. For 300 m, the band
        // 200 to 500 matches at i = 5, and the method returns 21 - 6 = 15. Distances of 2000000 or
        // more, or negative ones, match nothing and give 3.
        for (; i < zoomLevels.length && found == false; i++) {

            if (zoomLevels[i - 1] <= distance && distance < zoomLevels[i]) {

                found = true;
            }
        }
        return 21 - i;

    }

    /**
     * Band bounds in meters. Index 0 stays 0, so band i runs from zoomLevels[i - 1] up to, but not
     * including, zoomLevels[i].
     */
    private static final long[] zoomLevels = new long[18];

    static {
        zoomLevels[1] = 20;
        zoomLevels[2] = 50;
        zoomLevels[3] = 100;
        zoomLevels[4] = 200;
        zoomLevels[5] = 500;
        zoomLevels[6] = 1000;
        zoomLevels[7] = 2000;
        zoomLevels[8] = 5000;
        zoomLevels[9] = 10000;
        zoomLevels[10] = 20000;
        zoomLevels[11] = 25000;
        zoomLevels[12] = 50000;
        zoomLevels[13] = 100000;
        zoomLevels[14] = 200000;
        zoomLevels[15] = 500000;
        zoomLevels[16] = 1000000;
        zoomLevels[17] = 2000000;
    }

    public static AutoZoomAndLocation.Out autoZoomAndLocation(AutoZoomAndLocation.In in) {
        AutoZoomAndLocation.Out out = new AutoZoomAndLocation.Out();
        int size = in.points.size();
        if (size == 0)
            throw new RuntimeException("点集不能为空！");
        List<GeoPoint> points = in.points;
        int min_lat = points.get(0).getLatitudeE6();
        int max_lat = points.get(0).getLatitudeE6();
        int min_lon = points.get(0).getLongitudeE6();
        int max_lon = points.get(0).getLongitudeE6();
        for (int i = 1; i < size; i++) {
            GeoPoint point = points.get(i);
            int lat = point.getLatitudeE6();
            int lon = point.getLongitudeE6();
            // With both bounds seeded from the first point, else-if is enough: a value below the
            // current minimum cannot also exceed the maximum.
            if (lat <= min_lat)
                min_lat = lat;
            else if (lat >= max_lat)
                max_lat = lat;
            if (lon <= min_lon)
                min_lon = lon;
            else if (lon >= max_lon)
                max_lon = lon;
        }
        // The centre is the integer midpoint of the bounding box, and the spans are its full
        // height and width, in microdegrees.
        out.center.setLatitudeE6((min_lat + max_lat) / 2);
        out.center.setLongitudeE6((min_lon + max_lon) / 2);
        out.latitudeSpanE6 = max_lat - min_lat;
        out.longitudeSpanE6 = max_lon - min_lon;
        return out;
    }

    public static AutoZoomAndLocation.Out autoZoom(AutoZoomAndLocation.In in) {
        AutoZoomAndLocation.Out out = new AutoZoomAndLocation.Out();
        int size = in.points.size();
        if (size == 0)
            throw new RuntimeException("点集不能为空！");
        List<GeoPoint> points = in.points;
        int maxLatidueSpan = 0;
        int maxLongtitudeSpan = 0;
        for (GeoPoint point : points) {
            int latitudeSpan = in.center.getLatitudeE6() - point.getLatitudeE6();
            latitudeSpan = Math.abs(latitudeSpan);
            int longtitudeSpan = in.center.getLongitudeE6() - point.getLongitudeE6();
            longtitudeSpan = Math.abs(longtitudeSpan);
            if (latitudeSpan > maxLatidueSpan)
                maxLatidueSpan = latitudeSpan;
            if (longtitudeSpan > maxLongtitudeSpan)
                maxLongtitudeSpan = longtitudeSpan;
        }
        // Doubling the largest offset from the given centre gives a span that, centred there,
        // still reaches the farthest point; out.center is not set here.
        out.latitudeSpanE6 = maxLatidueSpan * 2;
        out.longitudeSpanE6 = maxLongtitudeSpan * 2;
        return out;
    }

}
