/*
 * Shows the main menu and routes every button through one click handler that switches on the view
 * id. The Continue button is shown or hidden in onResume, so it matches whether a current event
 * exists each time the menu comes back into view. Logging out clears the whole task and returns to
 * the sign-in screen.
 */
package com.jaltalio.timingrufus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.logic.Facade;

/**
 * The menu: time an event, start a quick timing, look at previous events, continue the event in
 * progress, or log out.
 */
public class SelectEventTypeActivity extends Activity implements View.OnClickListener {

	/**
	 * Kept in a field so that onResume can change its visibility each time the menu returns to the
	 * front.
	 */
	private View btnContinue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_event_type);

		findViewById(R.id.btn_time_event).setOnClickListener(this);
		findViewById(R.id.btn_quick_timing).setOnClickListener(this);
		findViewById(R.id.btn_prev_events).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		btnContinue = findViewById(R.id.btn_continue);
		btnContinue.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Continue is offered only while an event is in progress.
		btnContinue.setVisibility(Facade.getCurrentTimeEvent() != null ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_time_event:
			startActivity(new Intent(this, EventTimingActivity.class));
			break;
		case R.id.btn_quick_timing:
			startActivity(new Intent(this, QuickTimingActivity.class));
			break;
		case R.id.btn_prev_events:
			startActivity(new Intent(this, PrevEventsActivity.class));
			break;
		case R.id.btn_continue:
			startActivity(new Intent(this, TimerPadActivity.class));
			break;
		case R.id.btn_logout:
			Facade.notifyLogout();
			Intent loginIntent = new Intent(this, LoginActivity.class);
			// NEW_TASK together with CLEAR_TASK removes this menu and every screen under it, so
			// Back from the sign-in screen cannot reach the menu after the logout.
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(loginIntent);
			finish();
			break;
		}
	}
}
