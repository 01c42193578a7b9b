/*
 * Runs GPS logging as an Android started service. onStartCommand reads a boolean StartGPS extra:
 * true takes a partial wake lock and starts a GPSLooperThread, and false quits that thread, stops
 * the service and releases the lock. onDestroy takes the same stop path. showNotification takes a
 * fix-quality code and puts the service in the foreground with an ongoing notification whose title
 * and icon follow that quality, or drops it when quality is unavailable.
 */
package com.calvonor.igcdroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;

public class GPSService extends Service {
    private GPSLooperThread mLooper = null;
    private PowerManager.WakeLock wl = null;
    /**
     * One ID serves both the cancel in onCreate and startForeground, so both address the same
     * notification.
     */
    private int NOTIFICATION = 42;
    static final String IGCDroid_NOTIFICATION_CHANNEL_ID = "IGCDroid_channel";
    static final String IGCDroid_NOTIFICATION_CHANNEL_NAME = "IGCDroid channel";
    static final String IGCDroid_NOTIFICATION_CHANNEL_DESCR = "IGCDroid logging status notifications";
    CharSequence _LastContentText = "";
    CharSequence _LastContentTitle = "";
    Notification _Notification = null;
    boolean _NotificationChannelInitialized = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Null, so the service is driven only through start commands and not by binding.
        return null;
    }

    @Override
    public void onCreate() {
        LOG.i("GPSService.onCreate");

        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Clears any notification still posted under this ID when the service is created.
        mNM.cancel(NOTIFICATION);
    }

    void StartGPSThread() {
        LOG.i("StartGPSThread");

        // The lock is taken before the thread check, and only when none is held, so a repeated
        // start creates neither a second thread nor a second lock. It has no timeout and is held
        // until StopGPSThread.
        if (wl == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.calvonor.IGCDroid:WAKE_LOCK");
            wl.acquire();
        }

        if (mLooper != null) return; // EARLY POP

        mLooper = new GPSLooperThread(this);
        mLooper.start();
    }

    void StopGPSThread() {
        if (mLooper == null) return; // EARLY POP

        LOG.i("Stopping GPSService");

        // Both the thread and the lock references are set to null, so a later start command builds
        // fresh ones.
        mLooper.Quit();
        mLooper = null;
        this.stopSelf();

        if (wl != null) {
            wl.release();
            wl = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        LOG.i("Start id:" + id + ", " + intent);

        // A null intent arrives when the system restarts this sticky service after its process
        // died; the log is dumped and the service stops without asking to be restarted again.
        if (intent == null) {
            LOG.i("Stopping GPSService due to null intent (crashed/aborted?)");
            LOG.DumpLog();
            this.stopSelf();
            return START_NOT_STICKY;
        }

        if (!intent.hasExtra("StartGPS")) {
            LOG.i("Unknown intent");
        } else if (intent.getBooleanExtra("StartGPS", true))
            StartGPSThread();
        else
            StopGPSThread();

        // Sticky, so if the process is killed the system recreates the service and calls this
        // again, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        StopGPSThread();
    }

    private void InitNotificationChannel() {
        // Modern NotificationChannels might need to be set up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        if (_NotificationChannelInitialized)
            return;

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(IGCDroid_NOTIFICATION_CHANNEL_ID, IGCDroid_NOTIFICATION_CHANNEL_NAME, importance);
        notificationChannel.setDescription(IGCDroid_NOTIFICATION_CHANNEL_DESCR);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        _NotificationChannelInitialized = true;
    }

    private void Vibrate() {
        Vibrator vibrator;
        // VibratorManager exists from API 31 and predefined effects from API 29; older devices get
        // a plain 300 ms vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
        } else {
            // This method was deprecated in API level 26.
            vibrator.vibrate(300);
        }

    }

    public void showNotification(int quality) {
        try {
            // eNotAvailable removes the foreground notification. eHighAccuracy shows the green icon;
            // anything else shows orange. The device vibrates when a notification first appears.
            if (quality == Constants.eNotAvailable) {
                if (_Notification != null) {
                    this.stopForeground(STOP_FOREGROUND_REMOVE);
                    _Notification = null;
                }
                return;
            }

            // A new notification clears the remembered text so the no-change check below can't
            // skip building it, and its arrival is signalled with a vibration.
            if (_Notification == null) {
                _LastContentText = "";
                _LastContentTitle = "";
                Vibrate();
            }

            String contentTitle = Format.ToQuality(quality);
            int icon = R.drawable.ic_orange; // Border case
            if (quality == Constants.eHighAccuracy)
                icon = R.drawable.ic_green;

            String contentText = "Touch to reopen IGCDroid";

            // Compares String references: the literal text is interned and matches itself, so
            // whether a rebuild is skipped depends on the title instance.
            if (_LastContentText == contentText && _LastContentTitle == contentTitle)
                return; // no change

            Intent intent = new Intent(this, MyActivity.class);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31; tapping the notification
            // opens MyActivity.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            InitNotificationChannel(); // Required for newer APIs

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, IGCDroid_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setContentIntent(pIntent)
                    .setSmallIcon(icon)
                    .setOngoing(true);

            _Notification = builder.build();

            // From API 29 the service declares itself a location-type foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.startForeground(NOTIFICATION, _Notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                // The 3 argument method is only available from Q (API 29).
                this.startForeground(NOTIFICATION, _Notification);
            }

            _LastContentText = contentText;
            _LastContentTitle = contentTitle;

        } catch (Exception e) {
            // Failures are logged and swallowed, so a notification problem never reaches the
            // caller.
            LOG.stack("Notification", e);
        }
    }

}
