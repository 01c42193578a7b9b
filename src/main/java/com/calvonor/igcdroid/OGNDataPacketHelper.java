package com.calvonor.igcdroid;

import java.net.InetAddress;
import java.util.Locale;

class OGNDataPacketHelper {

    String ICAOHexCode;
    InetAddress serverAddress = null;

    private static final String UserName = "IGCDroid";      // NAme of app/pilot..

    // APRS-IS passcode: hash of the call sign, upper-cased, up to '-' or NUL
    static int APRS_CallPass(String s) {
        // Characters are taken in pairs: the first, upper-cased, is XORed into the high byte, the
        // second into the low byte. The final mask keeps 0..32767. Example: "AB" or "ab" gives
        // 0x73e2^0x4100^0x42 = 0x32a0 = 12960.
        int hash = 0x73e2;
        int i = 0;
        int hi, lo;
        while (i < s.length()) {
            hi = s.charAt(i);
            if (hi==0 || hi=='-') break;
            if (hi>='a' && hi<='z') {hi -= 32;}
            hi = hi<<8;
            hash = hash ^ hi;
            i += 1;
            if (i >= s.length()) break;
            lo = s.charAt(i);
            if (lo==0 || lo=='-') break;
            if (lo>='a' && lo<='z') {lo -= 32;}
            hash = hash ^ lo;
            i += 1;
        }
        hash = hash & 0x7fff;
        return hash;
    }

    String  LoginMsg() {
        // Login message with %xyz% replaced by actual values

        int CallPass = APRS_CallPass(UserName);

        // The passcode is derived from UserName, so changing the user name changes the pass.
        String LoginMessage = "user %USER% pass %PASS% vers IGCDroid %VERSION%";
        LoginMessage = LoginMessage.replace("%USER%", UserName);
        LoginMessage = LoginMessage.replace("%PASS%", Integer.toString(CallPass));
        LoginMessage = LoginMessage.replace("%VERSION%", BuildConfig.VERSION_NAME);
        return LoginMessage;
    }

    /**
     * Needs Pos.llh and ICAOHexCode set. The call sign is "ICA" plus the hex code.
     */
    String PositionToPacket(GPSPosition Pos) {
        String Packet = "%CALL%>APRS,qAS,IGCDroid:/%TIME%h%LAT%/%LONG%'%DIR%/%SPEED%/A=%ALT% !W%LATLONGDECIMALS%! %TYPE%%ICAO% +000fpm +0.0rot 0.0dB 0e +0.0kHz gps2x3";
        Packet = Packet.replace("%CALL%", "ICA" + ICAOHexCode);
        // Get time of fix acquisition
        long time = (Pos._Time / 1000) % 86400;   // eg 63227 for 17hrs. 33 mins 47 secs
        // Seconds of the day, split into HHMMSS followed by 'h'.
        long sec = (time % 60);
        time = time / 60;
        long min = (time % 60);
        long hours = time / 60;
        String APRSTime = String.format(Locale.US,"%02d%02d%02d",hours, min, sec);
        Packet = Packet.replace("%TIME%", APRSTime);
        // latitude
        double LatLoc = Pos.llh._Lat;
        boolean SouthIt = LatLoc <0;
        if (SouthIt)
            LatLoc = -LatLoc;
        int i;
        // Get Latitude degrees as whole number
        i = (int) LatLoc;       // chop off the decimals of the degrees
        // Each step truncates rather than rounds. 47.123456 gives 47°, 7.40736' → "4707.40N", and
        // the third minute decimal 7 goes into the !W..! extension.
        int LatDeg = i;
        // take whats left, times it by 60 to get the number of minutes without decimals
        double m = (LatLoc - i) * 60.0;
        i = (int) m;
        int LatMin = i;
        // take whats left again, times by 100 (for next two decimal places) to get decimals of minutes
        m = (m - i) * 100.0;
        i = (int) m;
        int LatMinDP = i;
        m = (m - i) * 10.0;
        i = (int) m;
        int LatMinDP2 = i;
        // Create fixed text representation of the latitude
        String APRSLatitude = String.format(Locale.US, "%02d%02d.%02d",LatDeg,LatMin,LatMinDP);
        // The sign was stripped above, so the hemisphere letter alone carries it.
        if (SouthIt)
            APRSLatitude += "S";
        else
            APRSLatitude += "N";
        // Third decimal digit of the latitude minutes, as a character
        String APRSLatLongDecimals = "" + (char)(LatMinDP2 + '0');
        // longitude
        double LongLoc = Pos.llh._Long;
        // Longitude uses three degree digits ("%03d"). Its third minute decimal is appended after
        // latitude's in the same extension string.
        boolean WestIt = LongLoc <0;
        if (WestIt)
            LongLoc = -LongLoc;
        // Get Longitude degrees as whole number
        i = (int) LongLoc;          // chop off the decimals of the degrees
        int LongDeg = i;
        // take whats left, times it by 60 to get the number of minutes without decimals
        m = (LongLoc - i) * 60;
        i = (int) m;
        int LongMin = i;
        // take whats left again, times by 100 (for next two decimal places) to get decimals of minutes
        m = (m - i) * 100;
        i = (int) m;
        int LongMinDP = i;
        m = (m - i) * 10.0;
        i = (int) m;
        int LongMinDP2 = i;
        // Create fixed text representation of the longitude
        String APRSLongitude = String.format(Locale.US, "%03d%02d.%02d", LongDeg, LongMin,LongMinDP);
        if (WestIt)
            APRSLongitude += "W";
        else
            APRSLongitude += "E";
        // Third decimal digit of the longitude minutes, as a character
        APRSLatLongDecimals += "" + (char)(LongMinDP2 + '0');

        double Alt = Pos.llh.SeaLevelElevation();

        // Altitude is in feet, truncated, padded to six digits.
        String APRSAltitude = String.format(Locale.US, "%06d", (int)Format.ToFeet(Alt));  // Create fixed text representation of the altitude in feet, no decimal

        String APRSHeading = String.format(Locale.US, "%03d",(int)Pos._Bearing);              // Create fixed text representation of the heading
        // A heading of 0 is sent as 360, since APRS reserves 000 for an unknown course.
        if (APRSHeading.equals("000"))
            APRSHeading = "360";

        // Create fixed text representation of the speed
        int speedKnots = (int)Format.ToKnots(Pos._kph);
        // The value is knots, truncated, three digits.
        String APRSSpeed = String.format(Locale.US, "%03d" , speedKnots);

        Packet = Packet.replace("%LAT%", APRSLatitude);
        Packet = Packet.replace("%LONG%", APRSLongitude);
        Packet = Packet.replace("%DIR%", APRSHeading);
        Packet = Packet.replace("%SPEED%", APRSSpeed);
        Packet = Packet.replace("%ALT%", APRSAltitude);
        Packet = Packet.replace("%LATLONGDECIMALS%", APRSLatLongDecimals);
        Packet = Packet.replace("%TYPE%", "id05");
        Packet = Packet.replace("%ICAO%", ICAOHexCode);

        return Packet;
    }
}
