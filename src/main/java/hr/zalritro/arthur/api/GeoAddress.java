/*
 * Holds a place or address whose position is kept both in longitude/latitude degrees and in
 * integer world-mercator x/y, and maps it to and from a JSON object. fromJSON reads the flat
 * fields and then, when a "pt" object is present, derives the degrees from its x/y, so "pt" wins
 * over the "latitude"/"longitude" keys. toJSON first fills x/y from the degrees when they are
 * unset. SphereUtils does both conversions, setLonLat keeps the two forms in step, and a bit mask
 * of Enums.SavedPlaceType flags marks home, work, favourite and recent places.
 */
package hr.zalritro.arthur.api;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoAddress {

    public static GeoAddress fromJSON(JSONObject o){
        if (o == null) return null;

        GeoAddress ret = new GeoAddress();

        // optDouble gives NaN for a missing key, so without these keys and without "pt" the
        // coordinates are NaN; the missing ints below default to 0.
        ret.latitude = o.optDouble("latitude");
        ret.longitude = o.optDouble("longitude");

        ret.name = API.json_string(o, "name");
        ret.country = API.json_string(o, "country");
        ret.city = API.json_string(o, "city");
        ret.area = API.json_string(o, "area");
        ret.postal = API.json_string(o, "PLZ");
        ret.street = API.json_string(o, "street");
        ret.houseNumber = API.json_string(o, "house_no");
        ret.POI = API.json_string(o, "POI");
        ret.type = API.json_string(o, "type");
        ret.phone = API.json_string(o, "phone");
        ret.distance = o.optInt("distance");
        ret.duration = o.optInt("duration");
        ret.iso = o.optInt("iso", -1);
        ret.confidence = o.optDouble("confidence", 0);
        ret.icon = o.optString("icon", "symbol.svg#ga_address");
        ret.color = o.optString("color", "white");
        ret.attributes = o.optInt("attributes", 0);

        JSONObject pt = o.optJSONObject("pt");
        if (pt != null){
            ret.x = pt.optInt("x");
            ret.y = pt.optInt("y");

            // The "pt" values replace the degrees read above; e.g. x = 2^27 gives longitude 180.
            Pair<Double> lonLat = SphereUtils.world2deg(ret.x, ret.y);
            ret.longitude = lonLat.x;
            ret.latitude = lonLat.y;
        }

        JSONArray fmt = o.optJSONArray("formatted");
        if (fmt != null) {
            ret.formatted = new String[fmt.length()];

            for (int i = 0; i < ret.formatted.length; i++)
                ret.formatted[i] = fmt.optString(i, "");
        }

        return ret;
    }

    public static JSONObject toJSON(GeoAddress ga)  throws JSONException {
        JSONObject ret = new JSONObject();

        ret.put("country", ga.country)
                .put("longitude", ga.longitude)
                .put("latitude", ga.latitude)
                .put("city", ga.city)
                .put("area", ga.area)
                .put("PLZ", ga.postal)
                .put("street", ga.street)
                .put("house_no", ga.houseNumber)
                .put("POI", ga.POI)
                .put("type", ga.type)
                .put("phone", ga.phone)
                .put("iso", ga.iso)
                .put("confidence", ga.confidence)
                .put("icon", ga.icon)
                .put("color", ga.color);

        // Fills x/y from the degrees only when both are zero and neither degree is zero, writing
        // into the passed object; a point exactly on the equator or prime meridian keeps x/y at 0.
        if (ga.x == 0 && ga.y == 0 && ga.latitude != 0 && ga.longitude != 0){
            ga.setLonLat(ga.longitude, ga.latitude);
        }

        JSONObject pt = new JSONObject().put("x", ga.x).put("y", ga.y);
        ret.put("pt", pt);

        if (ga.formatted != null && ga.formatted.length > 0){
            JSONArray fmt = new JSONArray();
            for (int i = 0; i < ga.formatted.length; i++)
                fmt.put(i, ga.formatted[i]);
            ret.put("formatted", fmt);
        }

        return ret;
    }

    public static final int TYPE_LATITUDE = 0;
    public static final int TYPE_LONGITUDE = 1;

    /**
     * Splits the absolute value into degrees, minutes and seconds and appends a hemisphere letter,
     * e.g. -45.5 as TYPE_LATITUDE: 45 degrees, 0.5 * 60 = 30 minutes, 0 seconds, giving
     * 45°30'00.00"S. DecimalFormat uses the default locale's symbols, so the seconds separator may
     * be a comma.
     */
    public static String convert(double coordinate, int type){
        StringBuilder out = new StringBuilder();
        boolean negative = false;

        if(coordinate < 0){
            negative = true;
            coordinate = -coordinate;
        }
        int degree  = (int) coordinate;

        out.append(new DecimalFormat("00").format(degree)).append('°');
        coordinate -= degree;
        coordinate *= 60;
        int minutes = (int)coordinate;
        out.append(new DecimalFormat("00").format(minutes)).append("'");
        coordinate -= minutes;
        coordinate *=60;
        out.append(new DecimalFormat("00.00").format(coordinate)).append("\"");

        // Any other type adds no letter.
        switch(type){
            case TYPE_LATITUDE:{
                out.append(negative ? 'S' : 'N');
                break;
            }
            case TYPE_LONGITUDE:{
                out.append(negative ? 'W' : 'E');
                break;
            }
        }

        return out.toString();
    }

    public static class Pair<T>
    {
        public final T x;
        public final T y;

        Pair(T _x, T _y) { x=_x; y=_y; }
    }

    public static class SphereUtils {
        private static final int RMF_MERIDIAN_BIN = 1 << 27;
        private static final double PI_2 = Math.PI / 2.0, PI_4 = PI_2 / 2.0, deg2rad = Math.PI / 180.0;
        // 2^28 bins / 360
        private static final double deg2int = (1 << 28) / 360.0;
        // 2^28 bins / (2 * PI)
        private static final double rad2int = (1 << 28) / (2 * Math.PI);
        private static final double rad2deg = 180.0 / Math.PI;
        private static final double int2deg = 360.0 / (1 << 28);
        private static final double int2rad = 2 * Math.PI / (1 << 28);

        /**
         * 360 degrees of longitude span 2^28 units, so lon 180 gives 2^27; y is the Mercator value
         * ln(tan(pi/4 + lat/2)) on the same scale, e.g. lat 0 gives 0 and lat 45 about 37.65
         * million.
         */
        public static Pair<Long> deg2world(double lon, double lat) {
            return new Pair<>(Math.round(deg2int * lon),
                    Math.round(rad2int * Math.log(Math.tan(PI_4 + lat * deg2rad * 0.5))));
        }

        /**
         * Inverse of deg2world: x scales back linearly, and y goes through 2 * atan(exp(y)) - pi/2
         * to give latitude.
         */
        public static Pair<Double> world2deg(int x, int y) {
            return new Pair<>(x * int2deg, rad2deg * (2.0 * Math.atan(Math.exp(y * int2rad)) - PI_2));
        }
    }

    /**Used to store geographic position. Value ranges: <br>
     * longitude [-180 .. 180]<br>
     * latitude [-90 .. 90]*/
    public double longitude, latitude;
    public static GeoAddress fromLonLat(double longitude, double latitude)
    {
        GeoAddress ret = new GeoAddress();
        ret.setLonLat(longitude, latitude);
        return ret;
    }
    /**
     * Sets the degrees and x/y together so both describe one point; the Long results are narrowed
     * to int, which holds ±2^27 for longitudes within ±180.
     */
    public void setLonLat(double longitude, double latitude)
    {
        Pair<Long> pt = SphereUtils.deg2world(longitude, latitude);
        x = pt.x.intValue();
        y = pt.y.intValue();
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String city = "", postal = "", street = "", houseNumber = "";
    public String name = "", POI = "";
    public String country = "", phone = "", area = "";
    public String type = "";

    public int x = 0, y = 0; //Coordinates in world mercator. Used to store geographic position
    public int distance;
    public int duration;
    public int  iso;
    public double confidence = 0;
    public String[] formatted;
    public String icon, color;

    /**
     * Empty string when formatted is null or empty; getDescription takes the second entry in the
     * same way.
     */
    public String getLabel(){
        return formatted != null && formatted.length > 0 ? formatted[0] : "";
    }

    public String getDescription(){
        return formatted != null && formatted.length > 1 ? formatted[1] : "";
    }

    /**
     * Read from the "attributes" key; each is* method tests one bit, so a place can be, say, both
     * home (0x04) and favourite (0x02).
     */
    private int attributes;
    public boolean isHome() { return (attributes & Enums.SavedPlaceType.home.value) != 0; }
    public boolean isWork() { return (attributes & Enums.SavedPlaceType.work.value) != 0; }
    public boolean isFavorite() { return (attributes & Enums.SavedPlaceType.favorites.value) != 0; }
    /**
     * Changes only the favourites bit (0x02), leaving the home, work and recent bits as they were.
     */
    public void setFavorite(boolean b) {
        if(b)
            attributes |= Enums.SavedPlaceType.favorites.value;
        else
            attributes &= ~Enums.SavedPlaceType.favorites.value;
    }
    public boolean isRecent() { return (attributes & Enums.SavedPlaceType.recents.value) != 0; }
}
