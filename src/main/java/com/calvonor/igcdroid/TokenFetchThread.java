/*
 * Background thread that trades an OAuth authorization code for WeGlide access and refresh tokens
 * by posting a form to the token server. On an HTTP 200 reply, the tokens are parsed from the
 * first response line and stored in WeGlideConstants' static fields. Callback then runs on
 * Caller's UI thread whether or not the fetch worked. Caller, Callback and AuthorizationCode must
 * be set before start.
 */
package com.calvonor.igcdroid;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

class TokenFetchThread extends Thread
    {
    public Activity Caller;
    public Runnable Callback;
    public String AuthorizationCode;

    @Override
    public void run()
        {
        FetchToken();
        Caller.runOnUiThread(Callback);
        }

    /**
     * The result is ignored by run, and true is returned even for a non-200 status. A token
     * missing from the reply leaves the old stored value unchanged.
     */
    private boolean FetchToken()
        {
        String _URL = WeGlideConstants.TokenServerURL();

        try
            {
            MultipartUtility mpu = new MultipartUtility(_URL, "UTF-8");

            mpu.BeginForm();

            mpu.addFormField("grant_type", "authorization_code");
            mpu.addFormField("client_id", WeGlideConstants.ClientID());
            mpu.addFormField("redirect_uri", WeGlideConstants.redirectURL());
            mpu.addFormField("client_secret", WeGlideConstants.ClientSecret());
            mpu.addFormField("code", AuthorizationCode);

            List<String> result = mpu.finish(); // response from server.

            if (mpu.Status == HttpURLConnection.HTTP_OK)
                {
                JSONObject main = new JSONObject(result.get(0));
                if (main.has("access_token"))
                    {
                    WeGlideConstants.AccessToken = main.getString("access_token");
                    }
                if (main.has("refresh_token"))
                    {
                    WeGlideConstants.RefreshToken = main.getString("refresh_token");
                    }
                }
            return true;
            }
        catch (Exception ex)
            {
            LOG.e("POST Exception", ex);
            LOG.i("Post: Failed");
            return false;
            }
        }
    }
