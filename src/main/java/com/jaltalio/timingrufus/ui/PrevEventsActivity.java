package com.jaltalio.timingrufus.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen listing past events in two tabbed sections. The ViewPager and the action bar tabs keep
 * each other in step: a swipe selects the tab, and a tab tap moves the pager.
 */
public class PrevEventsActivity extends Activity implements
		ActionBar.TabListener {

	private final static Class<?> TAG = PrevEventsActivity.class;

	private GetEventsTask getEventsTaks;
	
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a {@link FragmentPagerAdapter}
	 * derivative, which will keep every loaded fragment in memory. If this
	 * becomes too memory intensive, it may be best to switch to a
	 * {@link android.support.v13.app.FragmentStatePagerAdapter}.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		setContentView(R.layout.activity_prev_events);

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		// Create the adapter that will return a fragment for each of the two
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(), this);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// When swiping between different sections, select the
						// corresponding tab.
						// We can also use ActionBar.Tab#select() to do this if
						// we have a reference to the
						// Tab.
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter.
			// Also specify this Activity object, which implements the
			// TabListener interface, as the
			// listener for when this tab is selected.
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The task is created only once per activity instance, so the lists load on the first
		// resume and are not reloaded on later resumes.
		if (getEventsTaks == null) {
			getEventsTaks = new GetEventsTask();
			getEventsTaks.execute((Void) null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = false;
		 if (item.getItemId() == android.R.id.home) {
		        finish();
		 		retorno = true;
		 } else
		    retorno = super.onOptionsItemSelected(item);
		    
		return retorno;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	private class GetEventsTask extends AsyncTask<Void, Void, List<TimeEvent>> {
		@Override
		protected List<TimeEvent> doInBackground(Void... params) {
			// Only events in the "finished" state are requested.
			List<TimeEvent> retorno = Facade.getTimeEvents(Constants.STATUS_COMPLETED_EVENTS);
			return retorno;
		}

		@Override
		protected void onPostExecute(List<TimeEvent> events) {
			List<TimeEvent> items = new ArrayList<TimeEvent>();
			// On a null result the lists and labels are left as they were and only a toast is
			// shown.
			if (events == null) {
				Log.d(TAG, "onPostExecute: events == null");
				Toast.makeText(getApplicationContext(), "Unexpected error", Toast.LENGTH_SHORT).show();
			} else {
				Log.d(TAG, "onPostExecute: events: " + events.toString());
				// The event currently in progress is filtered out by id. When there is none, every
				// finished event is kept.
				TimeEvent currEvent = Facade.getCurrentTimeEvent();
				for (TimeEvent timeEvent : events) {
					if (currEvent != null) {
						if (currEvent.getId() != timeEvent.getId()) {
							items.add(timeEvent);
						}
					} else
						items.add(timeEvent);
				}
				// This writes into the fragments' static list views, so both section views must
				// already have been created by onCreateView.
				PlaceholderFragment.addAllEvents(items);
			}
		}
	}
	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private Context context;
		
		public SectionsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			// Return a PlaceholderFragment (defined as a static inner class
			// below).
			return PlaceholderFragment.newInstance(position + 1, context);
		}

		@Override
		public int getCount() {
			// Show 2 total pages.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Locale l = Locale.getDefault();
			String retorno = null;
			// Only positions 0 and 1 have titles. Any other position returns null, and getCount
			// never asks for one.
			switch (position) {
			case 0:
				retorno = getString(R.string.event_type_time_event).toUpperCase(l);
				break;
			case 1:
				retorno = getString(R.string.event_type_quick_timing).toUpperCase(l);
				break;
			}
			return retorno;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			AdapterView.OnItemClickListener {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * These are static, so all fragment instances share one pair of adapters and views. The
		 * most recently created view for each section is the one that addAllEvents updates.
		 */
		private static EventTimingAdapter eventAdapter;
		private static EventTimingAdapter quickAdapter;
		private static Context context;
		private static TextView eventLabel;
		private static TextView quickLabel;
		private static ListView eventList;
		private static ListView quickList;
		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber, Context context) {
			PlaceholderFragment.context = context;
			// This constructor replaces both static adapters with empty ones.
			PlaceholderFragment fragment = new PlaceholderFragment(context);
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment(Context context) {
			PlaceholderFragment.context = context;
			eventAdapter = new EventTimingAdapter(context, 
											R.layout.timing_event_item,
											new ArrayList<TimeEvent>());
			
			quickAdapter = new EventTimingAdapter(context, 
											R.layout.timing_event_item,
											new ArrayList<TimeEvent>());
		}
		
		/**
		 * The framework uses this no-argument constructor when it recreates the fragment. That
		 * path leaves the static context and adapters untouched.
		 */
		public PlaceholderFragment() {
		}

		@Override
		@SuppressLint("CutPasteId")
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_prev_events,
					container, false);
			int idLabel = R.string.empty_time_events;
			switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
			case 1: // Time Events
				eventList = (ListView) rootView.findViewById(R.id.timing_events_list);
				eventList.setAdapter(eventAdapter);
				// The tag values 10 and 11 are the same codes as TimeEvent types. onItemClick
				// reads the tag to choose which adapter to take the tapped item from.
				eventList.setTag(10);
				eventList.setOnItemClickListener(this);
				
				eventLabel = (TextView) rootView.findViewById(R.id.prev_events_label);
				// Only the label text is set here. Whether the label shows is decided in
				// addAllEvents, depending on whether the list is empty.
				eventLabel.setText(idLabel);
				break;
			case 2: // Quick Timings
				quickList = (ListView) rootView.findViewById(R.id.timing_events_list);
				quickList.setAdapter(quickAdapter);
				quickList.setTag(11);
				quickList.setOnItemClickListener(this);
				idLabel = R.string.empty_quick_events;
				
				quickLabel = (TextView) rootView.findViewById(R.id.prev_events_label);
				quickLabel.setText(idLabel);
				break;
			}
			return rootView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListView lv = (ListView) parent;
			TimeEvent event;
			// Tag 10 reads from the time-event adapter. Any other tag reads from the quick-timing
			// adapter.
			if (((Integer)lv.getTag()) == 10) 
				event = eventAdapter.getItem(position);
			else
				event = quickAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), ResultsActivity.class);
			// Only the event id is passed under this key. QuickTimingActivity reads a key with the
			// same name as a serialized TimeEvent.
			intent.putExtra(Constants.EVENT_EXTRA_TAG, event.getId());
			startActivity(intent);
		}
		
		public static void addAllEvents(List<TimeEvent> events) {
			List<TimeEvent> quickEvents = new ArrayList<TimeEvent>();
			List<TimeEvent> timeEvents = new ArrayList<TimeEvent>();
			for (TimeEvent timeEvent : events) {
				// Events whose type is neither 10 nor 11 appear in neither list.
				switch (timeEvent.getType()) {
				case 11: // Quick Timing
					quickEvents.add(timeEvent);
					break;
				case 10: // Time Event
					timeEvents.add(timeEvent);
					break;
				}
			}
			// Each call builds a fresh adapter instead of appending, so repeated loads do not
			// duplicate rows. onItemClick reads the same static field, so it always uses the
			// adapter currently shown. Each adapter takes its list's context, which a recreated
			// fragment also has.
			eventAdapter = new EventTimingAdapter(eventList.getContext(), 
					R.layout.timing_event_item,
					new ArrayList<TimeEvent>());
			eventList.setAdapter(eventAdapter);
			eventAdapter.addAll(timeEvents);
			eventAdapter.notifyDataSetChanged();
			
			quickAdapter = new EventTimingAdapter(quickList.getContext(), 
					R.layout.timing_event_item,
					new ArrayList<TimeEvent>());
			quickList.setAdapter(quickAdapter);
			quickAdapter.addAll(quickEvents);
			quickAdapter.notifyDataSetChanged();
			
			// The empty-list label is shown only when its section has no events.
			if (quickEvents.size() == 0)
				quickLabel.setVisibility(View.VISIBLE);
			else
				quickLabel.setVisibility(View.GONE);
			
			if (timeEvents.size() == 0)
				eventLabel.setVisibility(View.VISIBLE);
			else
				eventLabel.setVisibility(View.GONE);
		}

	}

}
