/*
 * Holds the app behind a screen that requests runtime permissions in three phases.
 * CheckCriticalPermissions starts this activity when any phase 1 or phase 2 permission is missing,
 * and a static flag keeps more than one gate from being started. onCreate asks for phase 1, and
 * each permission result triggers the next phase. Phase 3 hands background location to a separate
 * activity on Android versions that have it. If CheckIfFinished still finds permissions missing,
 * an ask-again button restarts from phase 1; otherwise the flag is cleared and the activity
 * finishes.
 */
package com.calvonor.igcdroid;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PermissionGateActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int MY_PERMISSIONS_REQUEST_PHASE1 = 42;
    private static final int MY_PERMISSIONS_REQUEST_PHASE2 = 43;

    /**
     * Set while the gate is open and cleared when it finishes, so repeated
     * CheckCriticalPermissions calls do not stack several gates.
     */
    static boolean CurrentlyCheckingPermissions = false;

    private FloatingActionButton AskAgainButton = null;

   static String[] CriticalPermissionsPhase1 = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.VIBRATE
    };

    static String[] CriticalPermissionsPhase2 = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static String[] CriticalPermissionsPhase3 = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    private TextView Disclaimer;

    /**
     * Returns false for permissions this OS version lacks: background location before API 29
     * (Android 10) and foreground service before API 28 (Android 9). All other permissions count
     * as present.
     */
    private static boolean OSVersionHasPermission(String permission) {
        if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        }

        if (permission.equals(Manifest.permission.FOREGROUND_SERVICE)) {
            return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
        }

        return true;
    }

    /**
     * A permission the OS version lacks counts as granted.
     */
    private static boolean CheckIndividualPermission(Context context, String p) {
        if (!OSVersionHasPermission(p))
            return true;

        if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
            LOG.i("Permission denied : " + p);
            return false;
        }
        return true;
    }

    /**
     * Covers phases 1 and 2 only; background location is not required for this check.
     */
    public static boolean HasCriticalPermissions(final Context context)
    {
        for (String p : CriticalPermissionsPhase1) {
            if (!CheckIndividualPermission(context,p))
                return false;
        }
        for (String p : CriticalPermissionsPhase2) {
            if (!CheckIndividualPermission(context,p))
                return false;
        }

        return true;
    }

    public static void CheckCriticalPermissions(final Context context) {

        if (CurrentlyCheckingPermissions)
            return;

        if (!HasCriticalPermissions(context)) {
            CurrentlyCheckingPermissions = true;
            context.startActivity(new Intent(context, PermissionGateActivity.class) );
        }
    }

    /**
     * Registered as a field initialiser, before the activity is created. When the
     * background-location screen returns, the gate finishes whatever the result.
     */
    ActivityResultLauncher<Intent> PermissionRequestActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        CurrentlyCheckingPermissions = false;
        finish();
    });

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_permission_gate);
        AskAgainButton = findViewById(R.id.fab_recheck);
        AskAgainButton.setOnClickListener(this);

        RequestPermissionsPhase1();
    }

    /**
     * Left empty so the back button cannot dismiss the gate.
     */
    @Override
    public void onBackPressed() {
    }

    private void RequestPermissionsPhase1() {
        AskAgainButton.setVisibility(View.GONE);
        ActivityCompat.requestPermissions(this, CriticalPermissionsPhase1,  MY_PERMISSIONS_REQUEST_PHASE1);
    }

    private void RequestPermissionsPhase2() {
        ActivityCompat.requestPermissions(this, CriticalPermissionsPhase2,  MY_PERMISSIONS_REQUEST_PHASE2);
    }

    private void RequestPermissionsPhase3() {
        if (OSVersionHasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            Intent intent = new Intent(this, BackgroundLocationGateActivity.class);
            PermissionRequestActivityResultLauncher.launch(intent);
        } else {
            CheckIfFinished();
        }
    }

    /**
     * On versions without background location, this is the last step of the sequence.
     */
    private void CheckIfFinished() {
        if (HasCriticalPermissions(this))
        {
            CurrentlyCheckingPermissions = false;
            finish();
        } else {
            AskAgainButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves to the next phase whatever was granted. The final check happens in CheckIfFinished or
     * when phase 3 returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_REQUEST_PHASE1) {
            RequestPermissionsPhase2();
        } else if (requestCode == MY_PERMISSIONS_REQUEST_PHASE2) {
            RequestPermissionsPhase3();
        } else {
            CheckIfFinished();
        }
    }

    @Override
    public void onClick(View v) {
        RequestPermissionsPhase1();
    }
}
