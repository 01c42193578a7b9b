package com.calvonor.igcdroid;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Signs the pilot in to WeGlide before an upload. With a refresh token held it only renews the
 * tokens (RefreshTokenThread). Otherwise it shows WeGlide's OAuth sign-in page, catches the
 * redirect to WeGlideConstants.redirectURL() and trades its code for tokens (TokenFetchThread).
 * The result is RESULT_OK once an access token is held.
 */
public class WeGlideOAuthLoginActivity extends AppCompatActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setTitle ("WeGlide sign-in");

        final Runnable done = new Runnable ()
        {
            @Override
            public void run ()
            {
                setResult (WeGlideConstants.AccessToken.isEmpty () ? RESULT_CANCELED : RESULT_OK);
                finish ();
            }
        };

        if (!WeGlideConstants.RefreshToken.isEmpty ())
        {
            RefreshTokenThread refresh = new RefreshTokenThread ();
            refresh.Caller = this;
            refresh.Callback = done;
            refresh.start ();
            return;
        }

        WebView web = new WebView (this);
        web.getSettings ().setJavaScriptEnabled (true);
        web.setWebViewClient (new WebViewClient ()
        {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url)
            {
                // The sign-in pages themselves stay in the WebView.
                if (!url.startsWith (WeGlideConstants.redirectURL ()))
                    return false;

                // No code means the pilot refused or the service failed (an "error" parameter).
                String code = Uri.parse (url).getQueryParameter ("code");
                if (code == null)
                {
                    LOG.i ("WeGlide sign-in: " + url);
                    setResult (RESULT_CANCELED);
                    finish ();
                    return true;
                }

                TokenFetchThread fetch = new TokenFetchThread ();
                fetch.Caller = WeGlideOAuthLoginActivity.this;
                fetch.Callback = done;
                fetch.AuthorizationCode = code;
                fetch.start ();
                return true;
            }
        });
        setContentView (web);

        web.loadUrl (WeGlideConstants.AuthorizeURL ()
                + "?response_type=code&client_id=" + Uri.encode (WeGlideConstants.ClientID ())
                + "&redirect_uri=" + Uri.encode (WeGlideConstants.redirectURL ()));
    }
}
