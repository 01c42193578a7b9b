package com.calvonor.igcdroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * This is activity that displays a webpage with the quickstart guide.
 */


public class QuickStartActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_start_layout);
        setTitle(getString(R.string.quick_start_guide));

        this.SetContent();
    }

    /**
     * Reads the content of the webview from the application assets and displays it.
     */
    public void SetContent()
    {
        WebView wv = findViewById(R.id.webview);
        // The page is bundled in the app's assets, so the guide shows without a network
        // connection.
        wv.loadUrl("file:///android_asset/quick_start_guide.html");
    }
}
