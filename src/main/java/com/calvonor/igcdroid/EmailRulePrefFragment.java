/*
 * Edits one notification rule stored in shared preferences under keys that begin with the Prefix
 * argument, such as Prefix + "_Landing". On creation it loads the application settings into
 * preferences, reads the rule, inflates the generic screen and renames its checkbox keys to the
 * prefixed ones, so edits land on this rule. The contact preference opens EmailDialog, whose
 * choice is written back as address and name and refreshes the summary. On stop, the preferences
 * are handed back to the application. A Prefix containing "Add_" hides the delete menu.
 */
package com.calvonor.igcdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class EmailRulePrefFragment
		extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener, EmailDialog.OnInputListener
{
	private String Prefix;
	private NotifyRule Rule;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		Bundle args = this.getArguments();
		Prefix = args.getString("Prefix");
		// The fragment needs a "Prefix" argument; every key it reads or writes is built from it.
		setHasOptionsMenu(!Prefix.contains("Add_"));

		LoadPreferences();

		// The rule is read after LoadPreferences, so it sees the values just copied in from the
		// application.
		Rule = new NotifyRule();
		Rule.FromPreferences(getActivity(), Prefix);

		addPreferencesFromResource(R.xml.email_rule);
		// Renaming must follow addPreferencesFromResource, because the generic keys exist only
		// once the XML is inflated. Each box is then set from the rule.
		RenameAccountKeys();

		Preference contactPicker = findPreference("contact");
		// The summary from the XML is kept so UpdateUI can fall back to it when the rule has no
		// name.
		OriginalContactSummary = contactPicker.getSummary().toString();

		contactPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				GetContact();
				return true;
			}
		});

		UpdateUI();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.delete, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.delete)
		{
			// Delete only blanks the stored address, leaving the rule's other keys in place, then
			// closes the activity.
			Rule.eMailAddress = null;
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
					getActivity());
			SharedPreferences.Editor edit = defaultSharedPreferences.edit();
			edit.putString(Prefix + "_eMailAddress", "");
			edit.apply();
			getActivity().finish(); // close the preferences if delete selected
			return true;
		}
		return false;
	}

	private String OriginalContactSummary;

	private String email()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		return pref.getString(Prefix + "_eMailAddress", "");
	}

	@Override
	public void emailSelected(String eMailAddress, String eMailName)
	{
		Rule.eMailAddress = eMailAddress;
		Rule.eMailName = eMailName;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(Prefix + "_eMailAddress", Rule.eMailAddress);
		edit.putString(Prefix + "_eMailName", Rule.eMailName);
		edit.apply();
		UpdateUI();
	}

	private void GetContact()
	{
		EmailDialog dialog = new EmailDialog();

		dialog.Title = "Send to";
		// The dialog opens with the currently stored address, or empty text if none is stored.
		dialog.StartupEmail = email();

		dialog.mOnInputListener = this;

		FragmentManager fm = getParentFragmentManager();
		dialog.show(fm, "emaildialog");

	}

	private void RenameAccountKeys()
	{
		CheckBoxPreference landing = (CheckBoxPreference) findPreference("_Landing");
		landing.setKey(Prefix + "_Landing");
		landing.setChecked(Rule.Landing);

		CheckBoxPreference takeoff = (CheckBoxPreference) findPreference("_Takeoff");
		takeoff.setKey(Prefix + "_Takeoff");
		takeoff.setChecked(Rule.Takeoff);

		CheckBoxPreference progress = (CheckBoxPreference) findPreference("_Progress");
		progress.setKey(Prefix + "_Progress");
		progress.setChecked(Rule.Progress);

		CheckBoxPreference igcFile = (CheckBoxPreference) findPreference("_IGCFile");
		igcFile.setKey(Prefix + "_IGCFile");
		igcFile.setChecked(Rule.IGCFile);
	}

	private void UpdateUI()
	{
		{
			String accountSummary = Rule.Name();
			if (accountSummary.isEmpty())
			{
				accountSummary = OriginalContactSummary;
			}
			Preference pref = findPreference("contact");
			pref.setSummary(accountSummary);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		View view = getView();
		if (view != null)
		{
			// Each update is posted to the view, so UpdateUI runs on the UI thread after the
			// change. When getView is null the change is not applied to Rule.
			if (key.equals(Prefix + "_eMailAddress"))
			{
				Rule.eMailAddress = prefs.getString(key, "");
				view.post(new Runnable()
				{
					public void run()
					{
						UpdateUI();
					}
				});
			}
			if (key.equals(Prefix + "_eMailName"))
			{
				Rule.eMailName = prefs.getString(key, "");
				view.post(new Runnable()
				{
					public void run()
					{
						UpdateUI();
					}
				});
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Changes are observed only between onResume and onPause, while the fragment is in the
		// foreground.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause()
	{
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Each stop hands the preferences back to the application through PreferencesToCurrent,
		// including changes made in the dialog.
		SavePreferences();
	}

	private void SavePreferences()
	{
		IGCDroidApplication app = ((IGCDroidApplication) getActivity().getApplicationContext());
		app.PreferencesToCurrent();
	}
	private void LoadPreferences()
	{
		IGCDroidApplication app = ((IGCDroidApplication) getActivity().getApplicationContext());
		app.CurrentToPreferences();
	}

}
