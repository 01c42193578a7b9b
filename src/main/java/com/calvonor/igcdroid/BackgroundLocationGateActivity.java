/*
 * Asks the user for background location permission after showing an explanation of why it is
 * needed. The button starts the system permission request, and the activity closes on any result,
 * whether or not the permission was granted.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class BackgroundLocationGateActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_background_location_permission_gate);
        TextView tv = (TextView) findViewById(R.id.Disclaimer);
        tv.setText("For continuous logging during flight allow IGCDroid to use your location all of the time.\n\nIGCDroid will use location in the background to record your IGC flight logs.");
        FloatingActionButton fab_recheck = (FloatingActionButton)findViewById(R.id.fab_recheck);
        fab_recheck.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is not checked, so whoever opened this screen must check the permission again
        // itself.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Request code 42 is never compared to anything in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                42);
    }
}
