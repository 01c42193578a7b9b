package com.calvonor.igcdroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: the phone's part under Robolectric. Opens the launcher as a first-time user would
 * (welcome page, permission gate, granting as the user), then prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	static final String[] GRANTED = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.VIBRATE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION };

	/** Each test's storage is a new folder, but FileProvider caches its roots in a static map across tests. */
	static void ClearFileProviderCache() throws Exception
	{
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	/** Opens MyActivity as a first-time user, through the welcome page and the permission gate. */
	static MyActivity FirstStart()
	{
		ActivityController<MyActivity> main = Robolectric.buildActivity(MyActivity.class).setup();
		ShadowActivity shadow = shadowOf(main.get());
		// the welcome page, started for result
		Intent about = shadow.getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(AboutActivity.class, about).setup().pause().stop().destroy();
		shadow.receiveResult(about, Activity.RESULT_OK, null);
		// the permission gate asks in three phases; the user grants each
		PermissionGateActivity gate = Robolectric.buildActivity(PermissionGateActivity.class, shadow.getNextStartedActivity()).setup().get();
		shadowOf(IGCDroidApplication.This).grantPermissions(GRANTED);
		gate.onRequestPermissionsResult(42, PermissionGateActivity.CriticalPermissionsPhase1, new int[5]);
		gate.onRequestPermissionsResult(43, PermissionGateActivity.CriticalPermissionsPhase2, new int[1]);
		Intent bg = shadowOf(gate).getNextStartedActivityForResult().intent;
		BackgroundLocationGateActivity bgGate = Robolectric.buildActivity(BackgroundLocationGateActivity.class, bg).setup().get();
		bgGate.findViewById(R.id.fab_recheck).performClick();
		bgGate.onRequestPermissionsResult(42, PermissionGateActivity.CriticalPermissionsPhase3, new int[1]);
		shadowOf(gate).receiveResult(bg, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		while (shadow.getNextStartedActivity() != null) ; // the start's own screens are done
		return main.get();
	}

	/** The lines the main screen shows: title, header status, flight rows, notification line. */
	static String Screen(MyActivity a)
	{
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder s = new StringBuilder("Title: " + a.getTitle() + "\n");
		ListView list = a.findViewById(R.id.flight_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			if (i == 0)
			{
				s.append("Header: ").append(((TextView) row.findViewById(R.id.flight_summary)).getText()).append("\n");
				continue;
			}
			s.append("Flight: ").append(((TextView) row.findViewById(R.id.date)).getText()).append(" | ")
					.append(((TextView) row.findViewById(R.id.summary)).getText());
			TextView total = row.findViewById(R.id.total);
			s.append(total == null ? "" : " | " + total.getText()).append("\n");
		}
		View note = a.findViewById(R.id.notification_panel);
		s.append("Notification: ").append(note.getVisibility() == View.VISIBLE ? ((TextView) a.findViewById(R.id.notification_text)).getText() : "(none)");
		return s.toString();
	}

	@Test
	public void Start()
	{
		System.out.println(Screen(FirstStart()));
	}
}
