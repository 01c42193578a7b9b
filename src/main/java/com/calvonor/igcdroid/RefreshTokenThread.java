/*
 * Posts a refresh-token grant to the WeGlide token server from a background thread, then hands
 * control back to the caller's UI thread. On HTTP 200 it reads the first response line as JSON. It
 * stores any new access and refresh tokens in the static fields of WeGlideConstants.
 */
package com.calvonor.igcdroid;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Requests a new WeGlide access token using the stored refresh token.
 *
 */

class RefreshTokenThread extends Thread {

    /**
     * Both must be set before start, because run ends by calling Caller.runOnUiThread(Callback).
     */
    public Activity Caller;
    public Runnable Callback;

    public void run() {
        RefreshToken();
        // Runs whether or not the refresh worked, so Callback has to check the tokens itself.
        Caller.runOnUiThread(Callback);
    }

    private boolean RefreshToken() {
        String tokenUrl = WeGlideConstants.TokenServerURL();
        boolean rVal = false;
        try {
            MultipartUtility m = new MultipartUtility(tokenUrl, "UTF-8");
            m.BeginForm();

            m.addFormField("grant_type", "refresh_token");
            m.addFormField("client_id", WeGlideConstants.ClientID());
            m.addFormField("client_secret", WeGlideConstants.ClientSecret());
            m.addFormField("refresh_token", WeGlideConstants.RefreshToken);

            List<String> response = m.finish();
            if (m.Status == HttpURLConnection.HTTP_OK) {
                JSONObject replyObj = new JSONObject(response.get(0));

                if (replyObj.has("access_token")) {
                    WeGlideConstants.AccessToken = replyObj.getString("access_token");
                }
                // The stored refresh token is replaced only if the reply carries a new one.
                if (replyObj.has("refresh_token")) {
                    WeGlideConstants.RefreshToken = replyObj.getString("refresh_token");
                }
            }
            rVal = true;
        } catch (Exception e) {
            LOG.e("POST Exception", e);
            LOG.i("Post: Failed");
        }
        return rVal;
    }
}
