/*
 * Shows a dialog for an e-mail address, either typed into a text field or picked from the device
 * contacts. OK passes the typed text to mOnInputListener. A picked contact with a non-empty
 * address goes to the same listener and closes the dialog. Picking first checks the contacts
 * permission; if it is missing, permissionResultLauncher asks for it and continues to the picker
 * only when it is granted. The caller sets mOnInputListener, Title and StartupEmail before show.
 */
package com.calvonor.igcdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

import java.util.Map;

public class EmailDialog extends DialogFragment implements View.OnClickListener
{
	public interface OnInputListener
	{
		void emailSelected(String eMailAddress, String eMailName);
	}

	String Title;
	String StartupEmail = "";
	TextView Email;
	Handler m_Handler = new Handler(Looper.getMainLooper());
	View dialogView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		dialogView = inflater.inflate(R.layout.email, null);
		builder.setView(dialogView);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				OnOK();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		ImageButton btnContact = (ImageButton) dialogView.findViewById(R.id.add_contact);
		btnContact.setOnClickListener(this);

		// The flag is static, so after one failed lookup the contact button stays hidden in every
		// later dialog.
		if (ContactButtonIsVisible == false)
		{
			btnContact.setVisibility(View.INVISIBLE);
		}

		Email = (TextView) dialogView.findViewById(R.id.email);
		Email.setText(StartupEmail);

		builder.setTitle(Title);
		AlertDialog dlg = builder.create();

		// Focus and the soft keyboard are requested half a second after creation, once the dialog
		// is showing. getActivity is checked because the fragment may be detached by then.
		m_Handler.postDelayed(new Runnable()
		{
			public void run()
			{
				Activity activity = getActivity();
				if (activity != null)
				{
					Email.requestFocus();
					InputMethodManager mgr = (InputMethodManager) activity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(Email, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}, 500);

		return dlg;
	}

	static final String SELECTED_EMAIL_ID = "42";
	public OnInputListener mOnInputListener = null; // set from EmailRulePrefFragment

	void GetEmail()
	{
		if (checkContactPermission())
		{
			pickContactIntent();
		}
		else
		{
			requestContactPermission();
		}
	}


	void pickContactIntent()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// When no app can handle the pick intent, nothing is launched and the dialog stays as it
		// is.
		if (intent.resolveActivity(getActivity().
				getPackageManager()) != null)
		{
			PickEmailActivityResultLauncher.launch(intent);
		}
	}

	/**
	 * The launchers are registered in field initialisers, so registration happens while the
	 * fragment is constructed, before it starts.
	 */
	ActivityResultLauncher<Intent> PickEmailActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>()
			{
				@Override
				public void onActivityResult(ActivityResult result)
				{
					if (result.getResultCode() == Activity.RESULT_OK)
					{
						Uri uri = result.getData().getData();
						String email = Format.ToEmail(getActivity(), uri);
						String name = Format.ToDisplayName(getActivity(), uri);
						// A contact without an e-mail address leaves the dialog open so the user
						// can type one.
						if (!email.isEmpty())
						{
							mOnInputListener.emailSelected(email, name);
							EmailDialog.this.dismiss();
						}
					}
				}
			});


	private boolean checkContactPermission()
	{
		int result = getActivity().checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	private void requestContactPermission()
	{
		String[] permissions = {android.Manifest.permission.READ_CONTACTS};
		permissionResultLauncher.launch(permissions);
	}

	private ActivityResultLauncher<String[]> permissionResultLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
					new ActivityResultCallback<Map<String, Boolean>>()
					{
						@Override
						public void onActivityResult(Map<String, Boolean> result)
						{
							// The picker opens only when every requested permission came back
							// true; a denial ends the flow silently.
							Boolean allGranted = true;
							for (Boolean value : result.values())
							{
								allGranted = allGranted && value;
							}
							if (allGranted)
							{
								pickContactIntent();
							}
						}
					});

	static boolean ContactButtonIsVisible = true;

	@Override
	public void onClick(View view)
	{
		try
		{
			GetEmail();
		}
		catch (Exception x)
		{
			// Any exception in the permission or picker path hides the button for this dialog and,
			// through the static flag, for later ones.
			LOG.e("Contact request failed", x);
			Toast.makeText(getActivity(), "Contact lookup failed", Toast.LENGTH_LONG).show();
			ContactButtonIsVisible = false;
			view.setVisibility(View.INVISIBLE);
		}
	}

	void OnOK()
	{
		String email = Email.getText().toString();
		// The typed text is passed as it is, with an empty name and no check for blank input.
		mOnInputListener.emailSelected(email, "");
	}
}
