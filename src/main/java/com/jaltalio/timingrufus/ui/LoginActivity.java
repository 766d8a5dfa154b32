package com.jaltalio.timingrufus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.ProfileInfo;

/**
 * The launcher. With a user already stored it goes straight on to the event-type menu; otherwise
 * it signs in or registers with email and password, or opens the device bind form.
 */
public class LoginActivity extends Activity {

	private UserTask mUserTask;

	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;

	private String mEmail;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Facade.userLoggedExists()) {
			openMenu();
			return;
		}

		setContentView(R.layout.activity_login);
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin(false);
			}
		});

		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin(true);
			}
		});

		findViewById(R.id.bind_device_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// BindActivity comes back here with a new LoginActivity, so this one finishes.
				startActivity(new Intent(LoginActivity.this, BindActivity.class));
				finish();
			}
		});
	}

	private void openMenu() {
		Intent selectEventIntent = new Intent(this, SelectEventTypeActivity.class);
		selectEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(selectEventIntent);
		finish();
	}

	/**
	 * Both fields are required; the first empty one gets the error and the focus. Otherwise the
	 * sign-in, or the registration, runs in the background.
	 */
	public void attemptLogin(boolean register) {
		mEmailView.setError(null);
		mPasswordView.setError(null);

		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		EditText focusView = null;
		if (TextUtils.isEmpty(mEmail)) {
			focusView = mEmailView;
		} else if (TextUtils.isEmpty(mPassword)) {
			focusView = mPasswordView;
		}

		if (focusView != null) {
			focusView.setError(getString(R.string.error_field_required));
			focusView.requestFocus();
		} else if (mUserTask == null) {
			mUserTask = new UserTask(register);
			mUserTask.execute((Void) null);
		}
	}

	/**
	 * Signs in, or registers, the entered user.
	 */
	public class UserTask extends AsyncTask<Void, Void, ProfileInfo> {

		private boolean register;

		public UserTask(boolean register) {
			this.register = register;
		}

		@Override
		protected ProfileInfo doInBackground(Void... params) {
			if (register) {
				return Facade.registerUser(mEmail, mPassword);
			}
			return Facade.validateUser(mEmail, mPassword);
		}

		@Override
		protected void onPostExecute(ProfileInfo profile) {
			mUserTask = null;

			if (register) {
				String message = profile.isOK() ? getString(R.string.msg_register_ok)
						: getString(R.string.msg_register_error, profile.getErrMessage());
				Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
			} else if (profile.isOK()) {
				openMenu();
			} else {
				mPasswordView.setError(profile.getErrMessage());
				mPasswordView.requestFocus();
			}
		}
	}
}
