/*
 * Turns the stream of GPS positions into takeoff, progress and landing emails. Process takes each
 * position and tracks whether the aircraft is flying. It queues a takeoff email one minute after
 * takeoff is seen, sends a progress email every 30 minutes of position time, and sends a landing
 * email when flight ends. UpdateParameters must run first, since each email method returns early
 * while the rule set is null.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;

// notifications
// - on takeoff: send email if enabled
// - on each position update: send email if conditions met

class NotificationProcessor {

    PilotDetails CurrentPilot = null;
    NotifyRuleSet NotificationRuleSet = null;
    GPSProcessor processor;
    
    NotificationProcessor(GPSProcessor processor) {
        this.processor = processor;
    }

    /**
     * Each email method reads these copies, so this must run again after the notification or pilot
     * settings change.
     */
    void UpdateParameters(Context c) {
        CurrentPilot = new PilotDetails();
        CurrentPilot.FromPreferences(c);
        NotificationRuleSet = new NotifyRuleSet(c);
    }

    /**
     * A landing email goes out only if the takeoff email was already sent; Landed(null) falls back
     * to the last stored position because no new fix is passed here.
     */
    void Stop() {
        if (InFlight && NotifyInFlightTime == 0L) Landed(null);
        InFlight = false;
        NotifyInFlightTime = 0L;
    }

    void Start() {
        InFlight = false;
        NotifyInFlightTime = 0L;
    }

    void Takeoff(GPSPosition p) {
        if (NotificationRuleSet == null) return;
        LOG.i("Prepare Takeoff email");
        Email email = new Email();
        email.ToEmails = NotificationRuleSet.EmailTo_Takeoff();
        if (email.ToEmails == null || email.ToEmails.length == 0) return;

        String Name = CurrentPilot.Name;
        email.Subject =  "IGCDroid flight: " +  Name + " has taken off";
        email.Body =    "Hello," + "\n" +
                        "This email was automatically sent by the IGCDroid application" +
                        " to notify you that " + Name + " has taken off.\n\n";
        if (p != null) {
            email.Body += ImHereParagraph(p.llh);
        }
        email.Body += processor.AsEmailText(p);
        EmailHelper.PostEmail(processor.context, email);
    }

    /**
     * Measures the distance from the takeoff position _Start to p, rounded to a whole number:
     * 499.4 rounds to 499 and reads as at home, while 499.6 rounds to 500 and gets a distance
     * sentence. Returns empty when p or _Start is null.
     */
    String DistanceParagraph(XYZ p) {
        GPSPosition start;

        if (p == null) return "";
        start = _Start;
        if (start== null) return "";
        int d = (int) Math.round(XYZ.dist(start._XYZ, p));
        if (d < 500) return "(S)he is at home.\n\n";
        return "(S)he is " + Format.ToDistance(d) +" from home.\n\n";
    }
    
    String ImHereParagraph(LLH p) {
        if (p == null) return "";
        // Locale.US keeps a decimal point in the link whatever the device locale; coordinates
        // carry four decimals, so 45.5 prints as 45.5000.
        return String.format(
                        Locale.US,
                        "See where I am here: http://maps.google.com/maps?z=9&t=m&q=loc:%.4f+%.4f \n\n",
                        p._Lat, p._Long);
    }
    
    void Landed(GPSPosition p) {
        // Falls back to the last position stored by Process, which is how the call from Stop still
        // gets a location.
        if (p == null) p = _LastPosition;
        if (NotificationRuleSet == null) return;
        LOG.i("Prepare Landed email");
        Email email = new Email();
        email.ToEmails = NotificationRuleSet.EmailTo_Landing();
        if (email.ToEmails == null || email.ToEmails.length == 0) return;

        String Name = CurrentPilot.Name;
        email.Subject =  "IGCDroid flight: " +  Name + " has Landed";
        email.Body =    "Hello," + "\n" +
                        "This email was automatically sent by the IGCDroid application" +
                        " to notify you that " +  Name + " has landed.\n\n";
        if (p != null) {
            email.Body += DistanceParagraph(p._XYZ) +
                            ImHereParagraph(p.llh);
        }
        email.Body += processor.AsEmailText(p);
        EmailHelper.PostEmail(processor.context, email);
    }
    
    void Progress(GPSPosition p) {
        if (NotificationRuleSet == null) return;
        LOG.i("Prepare Progress email");
        Email email = new Email();
        email.ToEmails = NotificationRuleSet.EmailTo_Progress();
        if (email.ToEmails == null || email.ToEmails.length == 0) return;

        String Name = CurrentPilot.Name;
        email.Subject =  "IGCDroid flight: " +  Name + " still flying";
        email.Body =    "Hello," + "\n" +
                        "This email was automatically sent by the IGCDroid application" +
                        " to notify you that " +  Name + " is still in flight." +  "\n\n";
        if (p != null) {
            email.Body += DistanceParagraph(p._XYZ) +
                        ImHereParagraph(p.llh);
        }
        email.Body += processor.AsEmailText(p);
        EmailHelper.PostEmail(processor.context, email);
    }

    void Process(GPSPosition p) {
        // The delayed takeoff email is checked only here, so it goes out with the first position
        // handled after it is due, and it describes the start position rather than p.
        if (NotifyInFlightTime != 0L && NotifyInFlightTime <= SystemClock.elapsedRealtime()) {
            NotifyInFlightTime = 0L;
            Takeoff(_Start);

        }
        if (p.llh == null) return;
        _LastPosition = p;

        if (!p._InFlight) {
            _LastEmail = 0L;
            // If flight ends while the takeoff email is still pending, both emails are dropped:
            // the pending time is cleared and no landing email is sent.
            if (InFlight && NotifyInFlightTime == 0L) Landed(p);
            InFlight = false;
            NotifyInFlightTime = 0L;
        } else {
            if (!InFlight) {
                _Start = p;
                InFlight = true;
                NotifyInFlightTime = SystemClock.elapsedRealtime() + NOTIFY_EMAIL_DELAY_TIME; // 1 minute
                                                    // delay before the takeoff notification
                _LastEmail = p._Time;
            }
            // Example: takeoff at position time 1,000,000 ms sends the first progress email with
            // the first position after 2,800,000 ms; the next interval is counted from that
            // position's time.
            if (_LastEmail != 0 && p._Time-_LastEmail > PROGRESS_DELAY) {
                    Progress(p);
                    _LastEmail = p._Time;
            }
        }
    }

    /**
     * _Start is the first in-flight position of the current flight; the delayed takeoff email uses
     * it as its location, and DistanceParagraph uses it as home.
     */
    GPSPosition         _Start = null;
    GPSPosition         _LastPosition = null;

    long                NotifyInFlightTime; // 0 = no takeoff notification pending, else SystemClock.elapsedRealtime() when it is due
    boolean             InFlight;

    long                _LastEmail = 0L; // position time of takeoff or of the most recent progress email

    final     int PROGRESS_DELAY = 30*60*1000; // 30 minutes, in milliseconds, time between progress notification emails
    final     int NOTIFY_EMAIL_DELAY_TIME = 1*60*1000; // 1 minute, delay before the takeoff notification
}
