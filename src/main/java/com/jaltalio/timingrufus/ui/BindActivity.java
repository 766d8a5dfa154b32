/*
 * Shows a form where the user enters a bind token, checks it locally, then binds it through Facade
 * on a background thread. A button click runs attemptBind, which requires a non-empty token of at
 * least four characters before it starts BindTask. BindTask calls Facade.bindToken. On success it
 * writes user entries into the "myPrefs" preferences, then opens SelectEventTypeActivity in a
 * fresh task. On failure it shows the returned error message on the input field. Both Up and Back
 * lead to LoginActivity. The token is captured on the UI thread before the task starts and is read
 * on the worker thread.
 */
package com.jaltalio.timingrufus.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.ProfileInfo;

public class BindActivity extends Activity {

	/**
	 * Last bind task started; onPostExecute sets it back to null.
	 */
	private BindTask mBindTask;

	// UI references.
	private EditText mBindView;
	private Button mBindButton;

	/**
	 * Captured in attemptBind on the UI thread, then read by BindTask.doInBackground on a worker
	 * thread.
	 */
	private String mBindToken;
	
	private SharedPreferences myPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind);
		// Private preferences file that BindTask writes the user entries into after a successful
		// bind.
		myPrefs = this.getSharedPreferences("myPrefs", MODE_PRIVATE); 
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
				
		// Set up the bind form.
		mBindView = (EditText) findViewById(R.id.bind_token);

		mBindButton = (Button) findViewById(R.id.bind_button);
		mBindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptBind();
			}
		});

		mBindView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Returning false leaves the keyboard action to default handling, so only
						// the button starts a bind.
						return false;
					}
				});

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		// Up leads to LoginActivity through an explicit intent and closes this screen, the same as
		// the back key.
		if (item.getItemId() == android.R.id.home) {

			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
			finish();

		}

		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		startActivity(loginIntent);
		finish();
		super.onBackPressed();
	}


	public void attemptBind() {

		// Reset errors.
		mBindView.setError(null);
		
		mBindToken = mBindView.getText().toString();

		boolean cancel = false;
		View focusView = null;
		
		// Checks run in order and the first failure wins. Example: "" gets the required-field
		// error, "abc" (3 chars) gets the invalid-token error, and "abcd" passes.
		if (TextUtils.isEmpty(mBindView.getText())) {
			mBindView.setError(getString(R.string.error_field_required));
			focusView = mBindView;
			cancel = true;
		}
		else if (mBindView.getText().length() < 4) {
			mBindView.setError(getString(R.string.error_invalid_token));
			focusView = mBindView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt the bind and focus the
			// field with the error.
			focusView.requestFocus();
		} else {
			mBindTask = new BindTask();
			mBindTask.execute((Void) null);
		}
	}
		

	/**
	 * Represents an asynchronous task that binds the entered token.
	 */
	public class BindTask extends AsyncTask<Void, Void, Boolean> {

		String errMessage;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			ProfileInfo profile =  Facade.bindToken(mBindToken);
			// A nonzero error code means the bind failed. The message is kept so onPostExecute,
			// which runs on the UI thread, can put it on the view.
			if (profile.getErrCode() != 0) {
				errMessage = profile.getErrMessage();
				return false;		
			}
			
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("user", "demo_user"); 
			editor.putString("password", "PASSWORD_PLACEHOLDER"); 
			// commit writes synchronously, which is acceptable because this runs on the worker
			// thread.
			editor.commit();
			
			return true;
		}
		

		@Override
		protected void onPostExecute(final Boolean success) {
			mBindTask = null;

			if (success) {
				
				Intent selectEventIntent = new Intent(BindActivity.this, SelectEventTypeActivity.class);
				// NEW_TASK together with CLEAR_TASK drops the existing back stack, so pressing
				// back on the next screen does not return here or to login.
				selectEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				BindActivity.this.startActivity(selectEventIntent);
				BindActivity.this.finish();
			} else {
				mBindView.setError(errMessage);
				mBindView.requestFocus();
			}
		}
	}

}
