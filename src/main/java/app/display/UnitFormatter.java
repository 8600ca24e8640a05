/*
 * Turns raw readings (meters, meters per second, millibar, degrees Celsius, radians per second,
 * milliseconds, bearings and coordinates) into display text, mostly as Spannables where the number
 * stays full size and the trailing unit is shrunk and tinted. Unit choices come from the
 * SharedPreferences fetched once in the constructor, with a separate key for each quantity, while
 * the tint is chosen anew on each call from the THEME_TYPE preference. Callers share one formatter
 * through getInstance, and the format methods share only the Context and preferences, so they can
 * be called in any order.
 */
package app.display;

import prefs.AppPrefs;

import com.rennenia.gpsdata.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class UnitFormatter {
    /**
     * Created lazily by getInstance and kept in a static field, so it holds on to the Context from
     * the first call.
     */
    private static UnitFormatter instance;
    /**
     * Factors multiply a value in meters per second (the first three) or in meters (the last
     * three) to give the display unit.
     */
    private final float kmhPerMs = 3.6f;
    private final float mphPerMs = 2.236936f;
    private final float knotsPerMs = 1.943840f;
    private final float feetPerMeter = 3.2808400f;
    private final double milesPerMeter = 0.000621371192;
    private final double nauticalMilesPerMeter = 0.000539957;
    private Context context;
    /**
     * Read once here for the unit keys; the theme tint in applyThemeColorFrom looks the
     * preferences up again through AppPrefs on each call.
     */
    private SharedPreferences prefs;
    public UnitFormatter(Context context){
        this.context = context;
        prefs = AppPrefs.getPrefs(context);
    }

    /**
     * The Context argument only matters on the first call; later calls return the existing
     * formatter even when passed another Context.
     */
    public static UnitFormatter getInstance(Context context) {
        if(instance == null) {
            instance = new UnitFormatter(context);
        }
        return instance;
    }
    /**
     * Tints everything after the number text, which in the callers is the space plus the unit.
     */
    private void applyThemeColorAfter(Spannable spannable, String main){
        applyThemeColorFrom(spannable, main.length());
    }
    /**
     * THEME_TYPE 1, also the default when unset, picks one color and any larger value the other;
     * zero or negative leaves the text untinted. The span runs from pos to the current end, so it
     * must be applied after the text is complete.
     */
    private void applyThemeColorFrom(Spannable spannable, int pos){
        ForegroundColorSpan colorSpan;
                if(AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1)==1){
                    colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.holo_blue_dark_unit_color));
                }else if(AppPrefs.getPrefs(context).getInt("THEME_TYPE", 1)>1){
                    colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.holo_red_press_bg));
                }else {
                    return;
                }
        spannable.setSpan(colorSpan, pos, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * dist is in meters; the integer preference distance_units picks meters at 0 and feet for any
     * other value.
     */
    public Spannable formatDistance(float dist){
        String main, units;
        NumberFormat nf;
        // m in km
        // units in m/km
        if(prefs.getInt("distance_units",0)==0){
            if((""+dist).contains(",")) {
                nf = new DecimalFormat("#,#");
                main = "" + nf.format(dist) + (nf.format(dist).contains(",") || nf.format(dist).contains(".") ? "" : ",0");
            }else {
                // The pattern keeps at most one fraction digit, rounded half-even, with the
                // default locale's separator, so 3.46 gives 3.5; a whole result such as 12 gets
                // ",0" appended to read 12,0.
                nf = new DecimalFormat("#.#");
                main = "" + nf.format(dist) + (nf.format(dist).contains(",") || nf.format(dist).contains(".") ? "" : ",0");
            }
            units = context.getString(R.string.distance_unit_m);
        }else{
            if((""+dist).contains(",")) {
                nf = new DecimalFormat("#,#");
                main = "" + nf.format(dist * feetPerMeter) + (nf.format(dist * feetPerMeter).contains(",") || nf.format(dist * feetPerMeter).contains(".") ? "" : ",0");
            }else {
                // For feet the meters are scaled first: 10 m gives 32.8084, shown as 32.8.
                nf = new DecimalFormat("#.#");
                main = "" + nf.format(dist * feetPerMeter) + (nf.format(dist * feetPerMeter).contains(",") || nf.format(dist * feetPerMeter).contains(".") ? "" : ",0");
            }
            units = context.getString(R.string.distance_unit_ft);
        }
        String total = main
                + " " +units;
        Spannable spannable = new SpannableString(total);
        // The half-size span starts at the space, so the unit text is drawn at half the height of
        // the number.
        spannable.setSpan(new RelativeSizeSpan(0.5f), main.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,main);
        return spannable;
    }

    /**
     * Rounds to the nearest whole number, so 12.5 m shows as 13 and 10 m in feet (32.81) as 33;
     * the unit label is followed by the text_dext string.
     */
    public Spannable formatDistanceRounded(double dext){
        String main, units;
        if(prefs.getInt("distance_units",0)==0){
            main = "" + (int)Math.round(dext);
            units = context.getString(R.string.distance_unit_m) + " " +context.getString(R.string.text_dext);
        }else{

            main = "" + (int)Math.round(dext*feetPerMeter);
            units = context.getString(R.string.distance_unit_ft) + " " +context.getString(R.string.text_dext);
        }

        String total = main
                + " " +units;
        Spannable spannable = new SpannableString(total);
        spannable.setSpan(new RelativeSizeSpan(0.5f), main.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,main);
        return spannable;
    }

    /**
     * Works on 360 minus the bearing, the angle taken the opposite way round, in 45 degree sectors
     * with edges at 22, 67, 112 and so on; bearing 90 gives 270 and so "W". A bearing of 0 gives
     * 360, which falls past 337 and yields "N", as does any bearing above 360 since the difference
     * goes negative.
     */
    public String bearingToCardinal(float bearing){
        float opBearing = 360 - bearing;
        if(opBearing <= 22)
            return "N";
        if(opBearing <= 67)
            return "NE";
        if(opBearing <= 112)
            return "E";
        if(opBearing <= 157)
            return "SE";
        if(opBearing <= 202)
            return "S";
        if(opBearing <= 247)
            return "SW";
        if(opBearing <= 292)
            return "W";
        if(opBearing <= 337)
            return "NW";
        return "N";
    }

    /**
     * Uses the same reversed angle, cut toward zero: bearing 0 gives "360°" and 90.7 gives "269°".
     */
    public String formatBearingDegrees(float bearing){
        return (int)(360 - bearing) + "°";
    }
    //formats an input of the format:  XX UNIT
    public Spannable formatTwoLineValue(String s){
        // Splits on runs of whitespace and needs at least two tokens, otherwise the index 1 access
        // throws; a leading space makes the first token empty, and tokens after the second are
        // dropped. "12 km" becomes "12" over "km", the unit at 70% size and tinted from the line
        // break on.
        String[] splits = s.split("\\s+");
        String main = splits[0];
        String units = splits[1];

        String total = main + "\n" + units;
        Spannable spannable = new SpannableString(total);
        spannable.setSpan(new RelativeSizeSpan(0.7f), main.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,main);
        return spannable;
    }

    /**
     * distance is in meters; the string preference distance_units_prefs, separate from the integer
     * key used by formatDistance, picks kilometers for "0", miles for "1" and nautical miles for
     * anything else.
     */
    public Spannable formatDistanceWithUnits(float distance) {
        String dsValue, formatted = "";
        int separatorIndx=0;

        if(prefs.getString("distance_units_prefs","0").equals("0")){
            // setScale with RoundingMode.DOWN truncates rather than rounds, so 1999 m shows as 1.9
            // km, not 2.0; String.format then applies the default locale, which may use a comma as
            // separator.
            dsValue = String.format("%.1f",BigDecimal.valueOf(distance/1000).setScale(1, RoundingMode.DOWN));
            formatted += dsValue
                    +" "+context.getString(R.string.distance_km);

        }else if(prefs.getString("distance_units_prefs","0").equals("1")){

            dsValue = String.format("%.1f",BigDecimal.valueOf(distance*milesPerMeter).setScale(1, RoundingMode.DOWN));
            formatted += dsValue
                    +" "+context.getString(R.string.distance_mi);
        }else{

            dsValue = String.format("%.1f",BigDecimal.valueOf(distance*nauticalMilesPerMeter).setScale(1, RoundingMode.DOWN));
            formatted += dsValue
                    +" "+context.getString(R.string.distance_nm);
        }

        // A builder is used so that several spans can be laid over the finished text.
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(formatted);

        // The span to make text bold.
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
        StyleSpan nBss = new StyleSpan(android.graphics.Typeface.NORMAL);

        // integer part bold, decimals and unit normal
        separatorIndx = dsValue.indexOf(".");

        if(separatorIndx==-1){
            separatorIndx = dsValue.indexOf(",");
        }
        if(separatorIndx==-1){
            separatorIndx = dsValue.length();
        }
        ssb.setSpan(bss, 0, separatorIndx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(nBss, separatorIndx, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.5f);
        ssb.setSpan(relativeSizeSpan, separatorIndx, ssb.length(),
                0);
        // The tint starts at the first space, so only the unit is colored while the fraction
        // digits stay uncolored.
        applyThemeColorFrom(ssb,ssb.toString().indexOf(" "));
        return ssb;
    }

    /**
     * elapsed is taken as milliseconds and split into whole seconds and the remainder.
     */
    public Spannable formatElapsedTime(long elapsed){
        String result="";
        long msDiff = elapsed%1000;
        long sDiff = (elapsed - msDiff)/1000;
        if(sDiff > 1000L){ // if more than 1000 seconds (about 17 minutes) reset to 0s 0ms
            sDiff = 0;
            msDiff = 0;
        }
        // The remainder is left-padded to three digits, 5 becoming "005" and 42 becoming "042";
        // 12345 gives "12 s 345 ms".
        String msPart = ""+msDiff;
        if(msDiff < 10){
            msPart = "00" +msDiff;
        }else if(msDiff < 100){
            msPart = "0" +msDiff;
        }
        result = sDiff + " s " + msPart +" ms";
        Spannable spannable = new SpannableString(result);
        // The " s" and " ms" labels are halved while both numbers stay full size, and the tint
        // covers only the trailing " ms".
        spannable.setSpan(
                new RelativeSizeSpan(0.5f),
                (""+sDiff).length(), // start
                (sDiff+" s").length(), // end
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        spannable.setSpan(
                new RelativeSizeSpan(0.5f),
                (sDiff + " s "+msPart).length(), // start
                (sDiff + " s "+msPart +" ms").length(), // end
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        applyThemeColorAfter(spannable,sDiff + " s "+msPart);
        return spannable;
    }

    /**
     * Output order is v2/v1/v3, since v1 feeds pitch, v2 roll and v3 yaw while the string is built
     * as roll/pitch/yaw.
     */
    public Spannable formatSlashTriple(String v1, String v2, String v3) {
        // Joins the three values as whole numbers separated by "/"
        String yaw, pitch, roll;
        Spannable outputString;
        try
        {
            // Empty inputs count as "0.0", and any value above 98 is replaced by "90" before
            // truncation.
            if(v1.equals("")){
                v1 = "0.0";
            }
            if(v2.equals("")){
                v2 = "0.0";
            }
            if(v3.equals("")){
                v3 = "0.0";
            }
            if(Float.parseFloat(v1) > 98)
                v1 = "90";
            if(Float.parseFloat(v2) > 98)
                v2 = "90";
            if(Float.parseFloat(v3) > 98)
                v3 = "90";
            // Values above 9.9 that contain '.' are cut at the point as text, then all three are
            // parsed and cast to int, which truncates toward zero: "12.7", "3.4" and "120" give
            // "3/12/90".
            pitch = (v1.indexOf('.') != -1 && Float.parseFloat(v1)>9.9) ? v1.substring(0, v1.indexOf('.')) : v1;
            roll = (v2.indexOf('.') != -1 && Float.parseFloat(v2) >9.9) ? v2.substring(0, v2.indexOf('.')) : v2;
            yaw = (v3.indexOf('.') != -1 && Float.parseFloat(v3) >9.9) ? v3.substring(0, v3.indexOf('.')) : v3;
            int y = (int) Float.parseFloat(yaw);
            int p = (int) Float.parseFloat(pitch);
            int r = (int) Float.parseFloat(roll);

            String syaw = Integer.toString(y);
            if(syaw.startsWith(".")){ // truncated
                syaw = "-";
            }
            String spitch = Integer.toString(p);
            if(spitch.startsWith(".")){ // truncated
                spitch = "-";
            }
            String sroll = Integer.toString(r);
            if(sroll.startsWith(".")){ // truncated
                sroll = "-";
            }
            String x = sroll + "/" + spitch + "/" + syaw;
            x = x.replaceAll(",", ".");
            outputString = new SpannableString(x);
            // The whole string drops to 90% size when any of the three exceeds 9, so two-digit
            // values fit.
            if(y > 9 || p > 9 || r > 9)
                outputString.setSpan(new RelativeSizeSpan(0.9f), 0, x.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return outputString;
        }catch (Exception e){
            e.printStackTrace();
        }
        // A null input or one that Float.parseFloat rejects, such as "12,5", ends up here with the
        // placeholder "-/-/-".
        return new SpannableString("-/-/-");
    }

    public Spannable formatPercent(float value) {
        // The cast truncates toward zero, so 99.9 shows as "99 %".
        String main = ""+(int)value;
        String total = main+ " %";
        Spannable spannable = new SpannableString(total);
        spannable.setSpan(new RelativeSizeSpan(0.5f), main.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,main);
        return spannable;
    }

    public String formatTimeOfDay(long timeInMillis){
        // Uses the device's default time zone and 24-hour values, each part zero-padded to two
        // digits, giving for example "07:05:09".
        Date date=new Date(timeInMillis);
        return "" + (date.getHours()>9?date.getHours():"0"+date.getHours()) +":"+
                (date.getMinutes()>9?date.getMinutes():"0"+date.getMinutes())+":"+
                (date.getSeconds()>9?date.getSeconds():"0"+date.getSeconds());
    }

    /**
     * value is in millibar; each divisor is the number of millibar in one target unit, so 1013.25
     * mbar shows as 1013 mbar or 14.7 psi.
     */
    public Spannable formatPressure(float value) {
        // "#" rounds millibar and mmHg to whole numbers, while the "##.##" pattern below allows
        // two fraction digits for the small-valued units and drops trailing zeros.
        NumberFormat nf = new DecimalFormat("#");
        String u, s = "";
        switch (prefs.getString("pressure_units_prefs","0")){
            case "0": //millibar
                s = nf.format(value);
                u = context.getString(R.string.pressure_unit_millibar);
                break;
            case "1": //mmhg
                s = nf.format(value/1.3332239);
                u = context.getString(R.string.pressure_unit_mmhg);
                break;
            case "2": //psi
                nf = new DecimalFormat("##.##");
                s = nf.format(value/68.9475728);
                u = context.getString(R.string.pressure_unit_psi);
                break;
            case "3": //inhg
                nf = new DecimalFormat("##.##");
                s = nf.format(value/33.8638866667);
                u = context.getString(R.string.pressure_unit_inhg);
                break;
            case "4": //kilopascal
                nf = new DecimalFormat("##.##");
                s = nf.format(value/10f);
                u = context.getString(R.string.pressure_unit_kpa);
                break;
            // An unknown key leaves both number and unit empty, giving a single space.
            default:
                u = "";
        }

        String total = s+ " " + u;
        Spannable spannable = new SpannableString(total);
        spannable.setSpan(new RelativeSizeSpan(0.5f), s.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,s);
        return spannable;
    }

    /**
     * rate is in radians per second; after conversion the whole-degree part decides the side:
     * below -1 is "R", above 1 is "L", and -1 through 1 shows "000".
     */
    public Spannable formatTurnRate(float rate) {
        double degs;
        int degsi;
        String main, units;
        degs = Math.toDegrees(rate);
        degsi = (int)degs;
        if(degsi < -1){
            main = "R";
            // Single digits get a leading zero: -0.1 rad/s is -5.73 °/s and shows "R05", while 0.3
            // rad/s is 17.19 and shows "L17"; rates of 100 or more show three digits.
            if(degs <= -10)
                main += Math.abs(degsi);
            else
                main += "0"+Math.abs(degsi);
        }else if(degsi >= -1 && degsi <= 1){
            main = "000";

        }else{
            main = "L";
            if(degs >= 10)
                main += Math.abs(degsi);
            else
                main += "0"+Math.abs(degsi);
        }

        // The unit carries its own leading space, so the half-size span starting at main.length()
        // covers it.
        units = " °/s";
        String total = main
                + units;
        Spannable spannable = new SpannableString(total);
        spannable.setSpan(new RelativeSizeSpan(0.5f), main.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,main);
        return spannable;
    }

    /**
     * value is in meters per second; an unknown speed_units_prefs value falls back to km/h like
     * "0".
     */
    public Spannable formatSpeed(float value) {
        NumberFormat nf;
        String s, u;
        if((""+value).contains(",")) {
            nf = new DecimalFormat("#,#");
        }else {
            nf = new DecimalFormat("#.#");
        }
        // 10 m/s gives 36 in km/h, shown as "36,0 km/h" after the padding below; 5 m/s in knots is
        // 9.7192, shown with one fraction digit as 9.7.
        switch (prefs.getString("speed_units_prefs","0")){
            case "0": //kmh
                s = nf.format(value*kmhPerMs);
                u = context.getString(R.string.speed_kmh);
                break;
            case "1": //mph
                s = nf.format(value*mphPerMs);
                u = context.getString(R.string.speed_mph);
                break;
            case "2": //knot
                s = nf.format(value*knotsPerMs);
                u = context.getString(R.string.speed_kn);
                break;
            case "3": //ms; the actual unit
                s = nf.format(value);
                u = context.getString(R.string.speed_ms);
                break;
            default:
                s = nf.format(value*kmhPerMs);
                u = context.getString(R.string.speed_kmh);
        }

        if(!(s.contains(",")) && !(s.contains("."))) {
            // whole values still get one decimal
            s = s + ",0";
        }
        String total = s+ " " + u;

        Spannable spannable = new SpannableString(total);
        spannable.setSpan(new RelativeSizeSpan(0.5f), s.length(),spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,s);
        return spannable;
    }

    /**
     * temp is in degrees Celsius; both branches cut toward zero instead of rounding, so 21.9 °C
     * shows as "21" and in Fahrenheit (71.42) as "71".
     */
    public Spannable formatTemperature(float temp){
        String main, units;
        if(prefs.getString("temperature_units_prefs","0").equals("0")){//units key = 0, we have celsius, else Fahrenheit
            main = "" + (int) temp;
            units = context.getString(R.string.temperature_celsius_unit);
        }else {// convert to Fahrenheit
            temp  = (temp * 1.8f) + 32.0f;
            main = "" + (int) temp;
            units = context.getString(R.string.temperature_fahrenheit_unit);
        }

        String total = main
                +" "+ units;
        Spannable spannable = new SpannableString(total);
        spannable.setSpan(new RelativeSizeSpan(0.5f), main.length(), spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applyThemeColorAfter(spannable,main);
        return spannable;
    }

    /**
     * Location.convert works on the absolute value, and the sign comes back as a hemisphere
     * letter, negative latitude giving S and negative longitude W.
     */
    public String[] formatCoordinates(double latc, double longc){
        String lat = Location.convert(Math.abs(latc), Location.FORMAT_SECONDS);
        String lon = Location.convert(Math.abs(longc), Location.FORMAT_SECONDS);
        // The first two colons become the degree and minute marks.
        lat = lat.replaceFirst(":", "°").replaceFirst(":", "'");
        lon = lon.replaceFirst(":", "°").replaceFirst(":", "'");


        // cut the seconds to three decimals
        int latEnd = lat.indexOf(',')!=-1?lat.indexOf(','):lat.indexOf('.');
        int lonEnd = lon.indexOf(',')!=-1?lon.indexOf(','):lon.indexOf('.');
        // whole seconds have no separator
        if(latEnd == -1) latEnd = lat.length();
        if(lonEnd == -1) lonEnd = lon.length();
        // The difference counts the separator too, so more than 3 means at least three fraction
        // digits, and end+4 keeps the separator plus three: seconds of 29.8812 become 29.881,
        // while 29.88 stays whole.
        if(lat.length()-latEnd > 3){ // we have at least 3 decimals
            latEnd+=4;
        }else{
            latEnd=lat.length();
        }
        lat = lat.substring(0,latEnd);
        if(lon.length()-lonEnd > 3){ // we have at least 3 decimals
            lonEnd+=4;
        }else{
            lonEnd=lon.length();
        }
        lon = lon.substring(0,lonEnd);
        // A separator left with no digits after it is padded to three zeros.
        if(lon.endsWith(",")||lon.endsWith("."))
            lon+="000";
        if(lat.endsWith(",")||lat.endsWith("."))
            lat+="000";
        // The seconds mark goes before the hemisphere letter, giving text such as 48°51'29.881"N.
        lat+="\"";
        lon+="\"";
        if(latc < 0.0){
            lat+="S";
        }else{
            lat+="N";
        }
        if(longc < 0.0){
            lon+="W";
        }else{
            lon+="E";
        }

        return new String[]{lat,lon};
    }
}
