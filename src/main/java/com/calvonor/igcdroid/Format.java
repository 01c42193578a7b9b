/*
 * Turns raw flight values into display strings: distances and heights in metres, speeds in kph and
 * durations in seconds. Units follow the static flags that ReloadUnits fills from shared
 * preferences, and each formatter reads those flags at call time, so ReloadUnits has to run again
 * after a preference change. The summary methods combine ToDuration, ToAltitude and ToSpeed for
 * FlightStats and AircraftDetails. The contact helpers look up an email address or display name
 * through the contacts provider.
 */
package com.calvonor.igcdroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("DefaultLocale")
class Format {
    //--------------------------------------------------------------------------
    public static boolean   UsingFeet       = true;
    public static boolean   UsingKnots      = true;
    public static boolean   UsingMPH        = false;
    public static boolean   UsingKPH        = false;
    //--------------------------------------------------------------------------
    private static final double FeetPerMetre = 3.2808399;
    //--------------------------------------------------------------------------
    public static void ReloadUnits(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Any altitude setting other than "F" selects metres.
        UsingFeet  = prefs.getString("prefAltitudeUnit", "F").equals("F");
        String SpeedUnit = prefs.getString("prefSpeedUnit", "F");
        // Only "KTS", "MPH" or "KPH" set a flag. Any other value, including the default "F",
        // leaves all three false, and ToSpeed then prints kph.
        UsingKnots = SpeedUnit.equals("KTS");
        UsingMPH   = SpeedUnit.equals("MPH");
        UsingKPH   = SpeedUnit.equals("KPH");
    }
    //--------------------------------------------------------------------------
    public static String ToDistance(int distanceMetres)
    {
        if(UsingFeet) {
            // Adding 0.5 before truncating rounds to the nearest mile. For example, 1200 m is 0.75
            // miles, plus 0.5 gives 1.25, which becomes "1 mile". 500 m gives 0, and 500 m is
            // about 1640 ft, which rounds to "1500 feet".
            int Miles = (int)(0.5 + (double)distanceMetres * 0.00062137);
            if(Miles == 0)
            {
                // Less than a mile, round to nearest 500ft
                return Integer.toString((int)Math.round(ToFeet(distanceMetres)/500.0) * 500) + " feet";
            }
            else if(Miles == 1)
            {
                return "1 mile";
            }
            else if(Miles < 20)
            {
                // Less than 20 miles
                return Miles + " miles";
            }
            else
            {
                // 20 miles or more, round to nearest 5
                return Integer.toString(5*  (int)Math.round(Miles/5.0)) + " miles";
            }
        }
        else
        {
            // This rounds to the nearest km: 1499 m gives 1 ("1 km"), and 450 m gives 0. The 450 m
            // case then rounds 4.5 up to "500 metres".
            int Kms = (int)( 0.5 + (double)distanceMetres / 1000.0);
            if(Kms == 0)
            {
                // Less than 1 km, round to nearest 100m
                return Integer.toString((int)Math.round((double)distanceMetres/100.0) * 100) + " metres";
            }
            else if(Kms == 1)
            {
                return "1 km";
            }
            else if(Kms < 20)
            {
                // Less than 20 kms
                return Kms + " kms";
            }
            else
            {
                // 20 kms or more, round to nearest 5
                return Integer.toString(5*  (int)Math.round(Kms/5.0)) + " kms";
            }
        }
    }
//--------------------------------------------------------------------------
    static String ToLatitude(double Latitude) {
        // Builds a hemisphere letter, degrees and decimal minutes. For example, -33.5 gives
        // Degrees 33 and Minutes 30.0, so "S33°30.0000'". %02d pads small degree values, so 5.25
        // gives "N05°15.0000'".
        long   Degrees  = (long)Math.abs(Latitude);
        double Minutes  = (Math.abs(Latitude) - Degrees) * 60.0;
        String chSign   = (Latitude < 0) ? "S" : "N";
        String szLat    = chSign + String.format("%02d\u00b0", Degrees);
               // String.format without a Locale uses the device's default locale, so the decimal
               // separator may be a comma.
               szLat   += String.format("%.4f'", Minutes);
        return szLat;
    }
    //--------------------------------------------------------------------------
    static String ToLongitude(double Longitude) {
        // Uses the same scheme as ToLatitude with W/E. %02d is only a minimum width, so 151.2
        // prints as "E151°12.0000'".
        long   Degrees  = (long)Math.abs(Longitude);
        double Minutes  = (Math.abs(Longitude) - Degrees) * 60.0;
        String chSign   = (Longitude < 0) ? "W" : "E";
        String szLon    = chSign + String.format("%02d\u00b0", Degrees);
        szLon          += String.format("%.4f'", Minutes);
        return szLon;
    }
    //--------------------------------------------------------------------------
    public static String ToAltitude(float altitude) {
        if (UsingFeet) {
            // From 10000 ft upward the value is shown in thousands. For example, 3500 m is 11483
            // ft, which becomes "11.5k ft".
            int Feet = (int)Math.round(ToFeet(altitude));
            if (Feet >= 10000) {
                return String.format("%.1fk ft", (double) Feet / 1000.0);
            }
            else
            {
                return  Integer.toString(Feet) + " ft";
            }
        }
        else {
            // In metres the test uses the raw value, so 10000.4 m gives "10.0k m".
            if (altitude >= 10000) {
                return String.format("%.1fk m", ((double)altitude) / 1000.0);
            }
            else
            {
                return Integer.toString(Math.round(altitude)) + " m";
            }
        }
    }
    //--------------------------------------------------------------------------
    public static String ToPosition(LLH pos) {
        String strPosition = String.format("%s; %s; %s",
            ToLatitude(pos._Lat),
            ToLongitude(pos._Long),
            ToAltitude((float)pos._Height));
        return strPosition;
    }
    //--------------------------------------------------------------------------
    public static String ToSpeed(int speedKph) {
        // The input is kph. For example, 100 kph gives round(53.99) = "54 kts", or round(62.1) =
        // "62 mph" when UsingMPH is set.
        if(UsingKnots){
            return Integer.toString((int)Math.round(ToKnots(speedKph))) + " kts";
        }
        else if(UsingMPH){
            return Integer.toString((int)Math.round(((double)speedKph)/1.60934400061))+ " mph";
        }
        else
        {
            return Integer.toString(speedKph)+ " kph";
        }
    }
    //--------------------------------------------------------------------------
    public static double ToFeet(double metres){
        return metres * FeetPerMetre;
    }
    //--------------------------------------------------------------------------
    public static double ToKnots(double kph){
        return kph / 1.852;
    }
    //--------------------------------------------------------------------------
    public static double ToMetres(double feet){
        return feet / FeetPerMetre;
    }
    //--------------------------------------------------------------------------
    public static String ToAccuracy(double accuracy){
        // This always uses feet, whatever the unit flags say. For example, 10 m gives 33 ft.
        return Math.round(ToFeet(accuracy)) + " ft";
    }
    //--------------------------------------------------------------------------
    public static String ToDuration(long seconds)
    {
        // Splits the total into hours, remaining minutes and remaining seconds. For example, 3725
        // s gives mins 62, hours 1, mins 2, seconds 5, which prints as "1:02 hrs".
        long mins   = seconds / 60;
        long hours  = mins / 60;
        mins        = mins % 60;
        seconds     -= ((hours * 60) + mins) * 60;
        String szDuration;
        if(hours==0)
        {
            if(mins==0)
            {
                // Just seconds
                szDuration = String.format("%d secs", seconds);
            }
            else
            {
                // Between 1:00 and 59:59
                if(mins >= 5)
                {
                    // 5 mins or more just states minutes
                    szDuration = String.format("%d mins", mins);
                }
                else
                {
                    // Less than 5 minutes, show m:ss
                    szDuration = String.format("%d:%02d mins", mins, seconds);
                }
            }
        }
        else
        {
            // An hour or more
            szDuration = String.format("%d:%02d hrs", hours, mins);
        }
        return szDuration;
    }
    //--------------------------------------------------------------------------
    public static String TowSummary(FlightStats flightStats)
    {
        String summary = "";
        // Returns "" unless both points are known.
        if( flightStats.Release != null &&
            flightStats.Launch != null) {
            // StartGPSTime mod 86400 gives seconds into the UTC day, which is the same basis as
            // ReleaseTime.
            long StartDayOffset = flightStats.StartGPSTime % 86400L;
            long ReleaseDayOffset = flightStats.ReleaseTime;
            // For example, a start at 86000 s and a release at 200 s give (200 - 86000 + 86400) %
            // 86400 = 600 s, which prints as "10 mins".
            summary = Format.ToDuration((ReleaseDayOffset - StartDayOffset + 86400L) % 86400L); // across 00:00 UTC
            // Release height above the launch point, converted through ToAltitude.
            double AGL = flightStats.Release._Height - flightStats.Launch._Height;
            summary += ", " + Format.ToAltitude((float)AGL);
        }
        return summary;
    }
    //--------------------------------------------------------------------------
    public static String AircraftSummary(AircraftDetails aircraftDetails)
    {
        // Joins the non-empty parts with ", ". For example, an empty ID with type "ASK21" and
        // competition ID "K1" gives "ASK21, K1". All three fields must be non-null, because
        // isEmpty is called on them.
        String summary = aircraftDetails.GliderID;
        if(!aircraftDetails.GliderType.isEmpty())
        {
            if(!summary.isEmpty())
                summary += ", ";
            summary += aircraftDetails.GliderType;
        }
        if(!aircraftDetails.CompetitionID.isEmpty())
        {
            if(!summary.isEmpty())
                summary += ", ";
            summary += aircraftDetails.CompetitionID;
        }
        return summary;
    }
    //--------------------------------------------------------------------------
    public static String ToSummary(FlightStats flightStats)
    {
        String summary = Format.ToDuration(flightStats.Duration) + ",   " + Format.ToAltitude(flightStats.MaxAltitude);
        if(flightStats.Release != null)
        {
            // The release height is cut to whole metres before formatting and is appended with no
            // separator after the maximum altitude.
            summary += "(" + Format.ToAltitude((int)flightStats.Release._Height) + ")";
        }
        return summary;
    }
    //--------------------------------------------------------------------------
    public static String ToInFlightSummary(FlightStats flightStats)
    {
        String summary = Format.ToDuration(flightStats.Duration) + ",   " + Format.ToAltitude(flightStats.CurrentAltitude);
        summary += ", " + Format.ToSpeed(flightStats.CurrentSpeed);
        return summary;
    }
    //--------------------------------------------------------------------------
    public static String ToQuality(int quality) {
        switch(quality)
        {
            // Also used by GPSLooperThread to log quality changes. Any code not listed returns
            // "Unknown".
            case Constants.eNotAvailable: return "Location (GPS) Off";
            case Constants.eNoPosition: return "No Position";
            case Constants.eOldPosition: return "Old Position";
            case Constants.eLowAccuracy: return "Low Accuracy";
            case Constants.eHighAccuracy: return "High Accuracy";
        }
        return "Unknown";
    }
    //--------------------------------------------------------------------------
    public static String ToTime(Date date) {
        // Gives a 12-hour time with an English AM/PM marker in the device's time zone, for example
        // "3:05 PM".
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        time.setTimeZone(TimeZone.getDefault());
        return time.format(date);
    }
    //--------------------------------------------------------------------------
    public static String ToDate(Date date, boolean shortLabel) {
        String dateLabel;
        final long MsPerDay = 86400 * 1000L;
        Calendar calendar = new GregorianCalendar();
        // Local midnight at the start of today, which all of the comparisons below use as their
        // reference.
        Calendar dayElapsed = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date startOfDay = dayElapsed.getTime();
        dayElapsed.setTime(date);
        // Times after today's midnight are "Today", and those within the 24 hours before it are
        // "Yesterday". With shortLabel, both of these cases fall through to the weekday form.
        if (!shortLabel && (date.getTime() > startOfDay.getTime())) {
            dateLabel = "Today";
        } else if (!shortLabel && (date.getTime() > (startOfDay.getTime() - MsPerDay))) {
            dateLabel = "Yesterday";
        } else if (date.getTime() > (startOfDay.getTime() - (MsPerDay*6))) {
            SimpleDateFormat dayOfWeek = new SimpleDateFormat("EEE", Locale.US);
            dayOfWeek.setTimeZone(TimeZone.getDefault());
            dateLabel = dayOfWeek.format(date);
        } else {
            SimpleDateFormat dayMonth = new SimpleDateFormat("d MMM", Locale.US);
            dayMonth.setTimeZone(TimeZone.getDefault());
            dateLabel = dayMonth.format(date);
        }
        dateLabel += " " + Format.ToTime(date);
        return dateLabel;
    }
    //--------------------------------------------------------------------------
    public static String ToEmail(Context context, Uri contactUri)
    {
        String label = "";
        try {
            // getting contacts ID
            if (contactUri != null) {
                // The first query resolves the URI to a contact ID. If there are several rows the
                // last one wins, and if there are none the ID stays 0.
                Cursor cursorID = context.getContentResolver().query(contactUri,
                        new String[]{ContactsContract.Contacts._ID},
                        null,
                        null,
                        null);

                long contactID = 0;
                while (cursorID != null && cursorID.moveToNext()) {
                    contactID = cursorID.getLong(0);
                }

                cursorID.close();

                // The second query fetches the email rows for that contact ID.
                Cursor cursorEmail = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                        new String[]{Long.toString(contactID)},
                        null);

                int emailIdx = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                // given contact_id, keep the last email found
                while (cursorEmail != null && cursorEmail.moveToNext()) {
                    label = cursorEmail.getString(emailIdx);
                }

                cursorEmail.close();
            }
        }
        catch(Exception error)
        {
            LOG.e("Format email failed", error);
        }
        return label;
    }
    //--------------------------------------------------------------------------
    public static String ToDisplayName(Context context, Uri contactUri)
    {
        String label = "";
        if(contactUri != null) {
            // Only the first row is read. The label stays "" when there are no rows or no
            // DISPLAY_NAME column.
            Cursor cursor = context.getContentResolver().query(contactUri, null, null, null, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                if (columnIndex >= 0) {
                    label = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        return label;
    }
}
