/*
 * Lets the user ask for a password reset for an email address. The button checks the address, then
 * a background thread calls the reset endpoint with the email and the UI language. displayMessage
 * posts the outcome back to the UI thread as a dialog. On success the matching local user record
 * is deleted, and confirming the dialog closes the screen.
 */
package com.pelrira.loyalty.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrira.loyalty.R;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;
import com.pelrira.loyalty.miscellaneous.StringUtils;
import com.pelrira.loyalty.models.UserModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends AppCompatActivity
{
	//widgets
	private EditText emailAddress;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		// An "EMAIL" extra, when present, fills in the field so the user need not type it again.
		String email = getIntent().getExtras().getString("EMAIL");

		//get widgets
		emailAddress = findViewById(R.id.editEmail);
		if(email != null)
			emailAddress.setText(email);
		Button resetPasswordButton = findViewById(R.id.resetPasswordButton);
		resetPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An address that fails validation does nothing: no request is sent and no message
				// is shown.
				if(StringUtils.isValidEmail(emailAddress.getText().toString().trim()))
				{
					// The request runs off the main thread because Android rejects network access
					// on it.
					Thread resetThread = new Thread()
					{
						public void run()
						{
							resetPassword(emailAddress.getText().toString().trim());
						}
					};
					resetThread.start();
				}
			}
		});
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	// --- private methods

	private Context getContext()
	{
		return this;
	}

	private void displayMessage(final boolean success)
	{
		// This is called from the request thread, so the dialog is built on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
				if(success)
				{
					alertDialogBuilder.setTitle("");
					alertDialogBuilder.setMessage(getString(R.string.reset_password_confirm_msg));
				}
				else
				{
					alertDialogBuilder.setTitle(getString(R.string.error_msg_title));
					alertDialogBuilder.setMessage(getString(R.string.reset_password_error_message));
				}
				alertDialogBuilder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only a successful reset closes the screen; after an error the user stays
						// and can correct the address.
						if(success)
							finish();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	private void resetPassword(String email)
	{
		String encodedEmail;
		try
		{
			encodedEmail = URLEncoder.encode(email, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			encodedEmail = email;
		}
		// Only the language part of the tag is sent, e.g. "fr-BE" gives "fr".
		JSONObject json = HttpRequestHelper.executeGET(String.format("https://rewards-portal.example/resetPassword.php?email=%s&language=%s", encodedEmail, toBcp47Language(getResources().getConfiguration().locale).split("-")[0]));
		try
		{
			// Success needs a non-null reply whose "res" value equals the string "1"; a numeric 1
			// would not match. A missing "res" throws and is reported as a failure.
			if(json != null && json.get("res").equals("1"))
			{
				UserModel.removeUserFromDB(email, getContext());

				displayMessage(true);
			}
			else
				displayMessage(false);
		}
		catch (JSONException e)
		{
			displayMessage(false);
		}
	}

	public static String toBcp47Language(Locale aLocale) {
		return aLocale.toLanguageTag();
	}
}
