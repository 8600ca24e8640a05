/*
 * Turns raw location and sensor values into display text in the units the user picked. Inputs are
 * meters, meters per second, hPa, Celsius, percent and radians per second. The unit choices are
 * read from the default SharedPreferences on every call, so a changed setting takes effect on the
 * next format. Most methods return a Spannable whose part from the space onward, the unit, is
 * drawn at half size, and distance also bolds the whole-number part. getInstance keeps the first
 * Context it is given for all later calls.
 */
package com.rennenia.gpsdata.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.rennenia.gpsdata.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class Formatter {


    private Context context;
    private SharedPreferences prefs;
    private static Formatter formatter = null;
    /**
     * Conversion factors used below: meters to miles, meters to feet, m/s to km/h and m/s to mph.
     */
    private final double METERS_TO_MILES = 0.000621371192;
    private final float M_TO_FT = 3.28084f;
    private final float MS_TO_KH = 3.6f;
    private final float MS_TO_MPH = 2.236936f;

    public Formatter(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Later calls return the same instance even if they pass a different Context.
     */
    public static Formatter getInstance(Context context) {
        if (formatter == null) {
            formatter = new Formatter(context);
        }
        return formatter;
    }


    public String[] getFormattedLocationInDegree(double latitude, double longitude) {
        // Absolute values are converted because the hemisphere letter added below carries the
        // sign; the result is colon-separated degrees, minutes and seconds.
        String latDegree = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS);
        String longDegree = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS);


        //---converting latitude & longitude to DMS (degree minute second format)---
        latDegree = latDegree.replaceFirst(":", "° ");
        // The first replaceFirst turned the first colon into a degree sign; this one turns the
        // second colon into a minute mark.
        latDegree = latDegree.replaceFirst(":", "' ");
        latDegree += "\"";

        longDegree = longDegree.replaceFirst(":", "° ");
        longDegree = longDegree.replaceFirst(":", "' ");
        longDegree += "\"";

        // Zero latitude gets N, and zero longitude gets E.
        if (latitude < 0) {
            latDegree += "S";
        } else {
            latDegree += "N";
        }

        if (longitude < 0) {
            longDegree += "W";
        } else {
            longDegree += "E";
        }

        return new String[]{latDegree, longDegree};
    }

    public Spannable formatAltitude(double alt) {

        String biggerUnit;
        String smallerUnit;

        // Read with getInt, so the stored value must be an int; 0 means meters and any other value
        // means feet.
        if (prefs.getInt("distance_units", 0) == 0) {

            int iAlt = (int) Math.round(alt);

            biggerUnit = "" + iAlt;
            smallerUnit = context.getString(R.string.m);
        } else {
            // Rounded to the nearest whole unit; for example 100 m gives 328.084, shown as 328 ft.
            int iAlt = (int) Math.round(alt * M_TO_FT);
            biggerUnit = "" + iAlt;
            smallerUnit = context.getString(R.string.ft);

        }

        Spannable spanAlt = new SpannableString(biggerUnit + " " + smallerUnit);
        // The half-size span starts at the space, so it covers the space and the unit.
        spanAlt.setSpan(new RelativeSizeSpan(0.5f), biggerUnit.length(), spanAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanAlt;
    }

    public Spannable formatAccuracy(float acc) {

        String biggerUnit;
        String smallerUnit;

        if (prefs.getInt("distance_units", 0) == 0) {

            int iAcc = Math.round(acc);
            biggerUnit = "" + iAcc;
            smallerUnit = context.getString(R.string.m);
        } else {
            int iAcc = Math.round(acc * M_TO_FT);
            biggerUnit = "" + iAcc;
            smallerUnit = context.getString(R.string.ft);
        }

        Spannable spanAlt = new SpannableString(biggerUnit + " " + smallerUnit);
        spanAlt.setSpan(new RelativeSizeSpan(0.5f), biggerUnit.length(), spanAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanAlt;
    }

    public Spannable formatDistance(float dist) {

        SpannableStringBuilder distanceBuilder;

        if (prefs.getInt("distance_units", 0) == 0) {

            // Truncated, not rounded: 1999 m gives 1.999 km, and setScale DOWN keeps 1.9.
            float fDist = dist / 1000f;
            BigDecimal bd = BigDecimal.valueOf(fDist);

            bd = bd.setScale(1, RoundingMode.DOWN);

            // The default locale may print a comma, which is why a comma is also searched for
            // below; if neither is found, the whole number is bold.
            String place = String.format("%.1f", bd);


            distanceBuilder = new SpannableStringBuilder();
            distanceBuilder.append(place + " " + context.getString(R.string.km));

            CharacterStyle styleBold = new StyleSpan(Typeface.BOLD);
            CharacterStyle styleNotDecimal = new StyleSpan(Typeface.NORMAL);
            int pointIndex = place.indexOf(".");

            if (pointIndex == -1) {
                pointIndex = place.indexOf(",");
            }

            if (pointIndex == -1) {
                pointIndex = place.length();
            }


            // The whole-number part is bold; the decimal separator, decimal digit and unit are
            // normal weight and half size.
            distanceBuilder.setSpan(styleBold, 0, pointIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            distanceBuilder.setSpan(styleNotDecimal, pointIndex, distanceBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            distanceBuilder.setSpan(new RelativeSizeSpan(0.5f), pointIndex, distanceBuilder.length(), 0);
        } else {

            // Also truncated: 1609 m gives 0.99975 miles, shown as 0.9 mi.
            double fDist = dist * METERS_TO_MILES;

            BigDecimal bd = BigDecimal.valueOf(fDist);
            bd = bd.setScale(1, RoundingMode.DOWN);
            String place = String.format("%.1f", bd);

            distanceBuilder = new SpannableStringBuilder();
            distanceBuilder.append(place + " " + context.getString(R.string.mi));

            CharacterStyle styleBold = new StyleSpan(Typeface.BOLD);
            CharacterStyle styleNotDecimal = new StyleSpan(Typeface.NORMAL);
            int pointIndex = place.indexOf(".");

            if (pointIndex == -1) {
                pointIndex = place.indexOf(",");
            }
            if (pointIndex == -1) {
                pointIndex = place.length();
            }

            distanceBuilder.setSpan(styleBold, 0, pointIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            distanceBuilder.setSpan(styleNotDecimal, pointIndex, distanceBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            distanceBuilder.setSpan(new RelativeSizeSpan(0.5f), pointIndex, distanceBuilder.length(), 0);

        }

        return distanceBuilder;
    }

    public Spannable formatSpeed(float velocity) {

        // At most one decimal and no trailing zero: 10 m/s gives 36 km/h, and 1.5 m/s gives 5.4.
        DecimalFormat oneSign = new DecimalFormat("#.#");
        String biggerUnit;
        String smallerUnit;

        if (prefs.getInt("speed_units", 0) == 0) {

            float fVelocity = velocity * MS_TO_KH;

            biggerUnit = oneSign.format(fVelocity);

            smallerUnit = context.getString(R.string.km_h);
        } else {

            float fVelocity = velocity * MS_TO_MPH;
            biggerUnit = oneSign.format(fVelocity);

            smallerUnit = context.getString(R.string.mph);
        }

        Spannable spanAlt = new SpannableString(biggerUnit + " " + smallerUnit);
        spanAlt.setSpan(new RelativeSizeSpan(0.5f), biggerUnit.length(), spanAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanAlt;
    }

    public Spannable formatPressure(float presure) {

        DecimalFormat noSign = new DecimalFormat("#");
        String pressureStr = "";
        String unitStr = "";
        // This setting is stored as a string; an unknown value leaves both strings empty, so the
        // result is a lone space.
        switch (prefs.getString("pressure_units_prefs", "0")) {
            case "0":

                // The input is in hPa, and "#" rounds to a whole number: 1013.25 gives 1013 hPa,
                // about 760 mmHg, 15 psi or 30 inHg.
                pressureStr = noSign.format(presure);
                unitStr = context.getString(R.string.hpa);
                break;
            case "1":
                pressureStr = noSign.format(presure / 1.33322390);
                unitStr = context.getString(R.string.mmhg);
                break;
            case "2":
                pressureStr =  noSign.format(presure / 68.9475728);
                unitStr = context.getString(R.string.psi);
                break;
            case "3":
                pressureStr =  noSign.format(presure / 33.8638866667);
                unitStr = context.getString(R.string.in_hg);
                break;
            case "4":
                pressureStr =  noSign.format(presure / 10f);
                unitStr = context.getString(R.string.kpa);
                break;
        }



        Spannable spanAlt = new SpannableString(pressureStr + " " + unitStr);
        spanAlt.setSpan(new RelativeSizeSpan(0.5f), pressureStr.length(), spanAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanAlt;

    }

    public Spannable formatTemperature(float temperature) {

        String degreee;
        String degreeUnit;
        if (prefs.getString("temperature_units_prefs", "0").equals("0")) {
            // The cast truncates toward zero: 21.9 °C gives 21, and in Fahrenheit 21.9 × 1.8 + 32
            // = 71.42 gives 71.
            degreee = "" + (int) (temperature);
            degreeUnit = context.getString(R.string.celsius);

        } else {
            degreee = "" + (int) ((temperature * 1.8f) + 32f);
            degreeUnit = context.getString(R.string.fahrenheit);
        }

        Spannable spanAlt = new SpannableString(degreee + " " + degreeUnit);
        spanAlt.setSpan(new RelativeSizeSpan(0.5f), degreee.length(), spanAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanAlt;
    }


    public Spannable formatHumidity(float humidity) {
        String degree = null;
        String degreeUnit = null;

        // Truncated to a whole number with no range check.
        degree = "" + (int) humidity;
        degreeUnit = "%";

        Spannable spanAlt = new SpannableString(degree + " " + degreeUnit);
        spanAlt.setSpan(new RelativeSizeSpan(0.5f), degree.length(), spanAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanAlt;
    }

    public Spannable formatRotationalSpeed(float rotation) {
        String degree = null;
        String degreeUnit = "\u00B0/s";

        // Radians per second become degrees per second; a whole part between -1 and 1 shows "000",
        // below that gets "R" and above that gets "L".
        double x = Math.toDegrees(rotation);

        if ((int) x < -1) {
            degree = "";


            // Magnitudes under 10 get one leading zero: -5.3 gives "R05", while -150 gives "R150"
            // unpadded.
            if (x <= -10) {
                degree = "" + Math.abs((int) x);
            } else {
                degree = "0" + Math.abs((int) x);
            }

            degree = "R" + degree;
        } else if ((int) x >= -1 && (int) x <= 1) {
            degree = "000";

        } else {
            degree = "";


            if (x >= 10) {
                degree = "" + Math.abs((int) x);
            } else {
                degree = "0" + Math.abs((int) x);
            }

            degree = "L" + degree;
        }


        Spannable spanAlt = new SpannableString(degree + " " + degreeUnit);
        spanAlt.setSpan(new RelativeSizeSpan(0.5f), degree.length(), spanAlt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanAlt;
    }

    public String formatBearing(float degree) {
        String bearingStr = "";

        // The bearing is mirrored first, then split into 45° sectors: 90 gives 270 and so "W", 0
        // gives 360 and so "N", and any value above 360 turns negative and falls into "N".
        float direction = 360 - degree;

        if (direction <= 22) {

            bearingStr = "N";

        } else if (direction <= 67) {
            bearingStr = "NE";
        } else if (direction <= 112) {
            bearingStr = "E";
        } else if (direction <= 157) {
            bearingStr = "SE";
        } else if (direction <= 202) {
            bearingStr = "S";
        } else if (direction <= 247) {
            bearingStr = "SW";
        } else if (direction <= 292) {
            bearingStr = "W";
        } else if (direction <= 337) {
            bearingStr = "NW";
        } else {
            bearingStr = "N";
        }


        return bearingStr;
    }
}
