/*
 * Shows a one-time welcome page in a WebView and records that it has been shown. onCreate sizes
 * the root view to 80% of the screen, then SetContent builds the HTML, loads it and sets the
 * "ShownWelcome" preference. ShownWelcome lets callers read that flag without opening the
 * activity. The page's link calls back into Java through WebAppInterface, which opens the quick
 * start screen.
 */
package com.calvonor.igcdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

public class AboutActivity extends Activity
{
	/**
	 * Reads the flag that MarkAsShown writes; it stays false until this activity has loaded its
	 * content at least once.
	 */
	public static boolean ShownWelcome(Context c)
	{
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("ShownWelcome", false);
    }
	
	private void MarkAsShown()
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("ShownWelcome", true);
		// apply() commits to memory at once and writes to disk in the background, so a
		// ShownWelcome call made right afterwards already sees true.
		e.apply();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_layout);
        setTitle("Welcome");
        
        View t = findViewById(R.id.top);
        ViewGroup.LayoutParams lp = t.getLayoutParams();
        int h = Utils.getScreenHeight();
        int w = Utils.getScreenWidth();
        // Both sides are cut to 80%; on a 1080x1920 screen the root view becomes 864x1536.
        h = (int)(h * 0.80);
        w = (int)(w * 0.80);
        
        lp.height = h;
        lp.width = w;
        t.setLayoutParams(lp);
        
        SetContent();
    }
   	
	public void SetContent()
	{
        WebView mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The name "Android" must match the object used in the page's onclick handler, or the [go
        // now] link does nothing.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        
        int iconsize = Math.min(Utils.getScreenWidth(), Utils.getScreenHeight());
        // The icon is a fifteenth of the shorter screen side, so a 1080-pixel-wide portrait screen
        // gives a 72-pixel square icon.
        iconsize = iconsize / 15;
        String ret = "";
        String iconInfo = String.format("<img src=\"app_icon.png\" align=\"middle\" height=\"%d\" width=\"%d\"/>", iconsize, iconsize);
		
        ret = iconInfo +
        		"<b>Version </b>" + BuildConfig.VERSION_NAME + 
        		"<p><p>";
 
        String content =
        		"<font size='5'><b>Hello</b>,<p>" +
        	    "<font size='4'>Thanks for installing <b>IGCDroid</b>, I hope it works well for you." +
        	    "<p>" +
        	    "To get you started, I have preloaded one of my flights. Use this flight to explore.<p>" + 
        	    "As a first step, please read the <b>Quick start guide</b> in the main menu.<a href=\"#\" onclick=\"Android.showQuickStartGuide()\" >[go now]</a>" +
        	    "<p><font size='5'><b>Good flying!<p>" +
        	    "Chris";
        
        // The asset base URL lets the relative "app_icon.png" in the img tag load from the app's
        // assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/", "<html><body>" + "<font size='3'>" + ret + 
				content, "text/html", "UTF-8", null);
        
        // The flag is set only after the page has been loaded, so an activity that fails before
        // this point will be shown again next time.
        MarkAsShown();
}
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	}

	@Override
	public void onStop() 
	{
	    super.onStop();
	}
	
	public class WebAppInterface 
	{
	    Context mContext;

	    WebAppInterface(Context c) 
	    {
	        mContext = c;
	    }
	    
	    @JavascriptInterface
	    public void showQuickStartGuide() 
	    {
	    	Intent i = new Intent(mContext, QuickStartActivity.class);
	    	// Uses the enclosing activity's startActivity, so mContext is used only to build the
	    	// Intent.
	    	startActivity(i);
	    }
	}
}
