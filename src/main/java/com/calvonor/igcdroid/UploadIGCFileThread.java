package com.calvonor.igcdroid;

import android.app.Activity;
import android.text.TextUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;

/**
 * Uploads FlightToUpload's IGC file to WeGlide with the signed-in pilot's access token, then runs
 * Callback on Caller's UI thread whether or not that worked. FlightToUpload, Caller and Callback
 * must be set before start(). FlightID is then the new WeGlide flight's id, or -1 when the upload
 * made none.
 */
class UploadIGCFileThread extends Thread
{
    public Flight FlightToUpload;
    public Activity Caller;
    public Runnable Callback;
    public int FlightID = -1;

    @Override
    public void run ()
    {
        Upload ();
        Caller.runOnUiThread (Callback);
    }

    private boolean Upload ()
    {
        File igcFile = new File (Utils.FlightsDirectory (), FlightToUpload.Stats.IGCFileName);

        try
        {
            MultipartUtility mpu = new MultipartUtility (WeGlideConstants.UploadURL (), "UTF-8");
            mpu.addHeaderField ("Authorization", "Bearer " + WeGlideConstants.AccessToken);

            mpu.BeginForm ();
            mpu.addFilePart ("file", igcFile);

            List<String> result = mpu.finish ();

            // The reply lists the flights made from the file; this file makes one.
            if (mpu.Status == HttpURLConnection.HTTP_OK || mpu.Status == HttpURLConnection.HTTP_CREATED)
            {
                JSONArray flights = new JSONArray (TextUtils.join ("", result));
                FlightID = flights.getJSONObject (0).getInt ("id");
                LOG.i ("WeGlide upload: flight " + FlightID);
                return true;
            }
            LOG.i ("WeGlide upload: HTTP " + mpu.Status + " " + TextUtils.join ("", result));
            return false;
        }
        catch (Exception ex)
        {
            LOG.e ("WeGlide upload", ex);
            return false;
        }
    }
}
