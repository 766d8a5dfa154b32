/*
 * Shows a race's results in a tab-paged screen: one tab with a global table and, unless the event
 * type is 11, a second tab with one table per category plus a DNF table. When opened from the pad,
 * results come from local storage and an upload option is offered. Otherwise they are fetched from
 * the server by DownloadResultsTask, which fills the tables when it finishes. The activity, its
 * tasks and the static PlaceholderFragment share results through static fields, so the lists and
 * event must be set before tables are filled. The fragment's root layouts must also exist by then,
 * and categories must be built before the category tables.
 */
package com.jaltalio.timingrufus.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.common.ErrorHandler;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.common.Utils;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ResultsActivity extends Activity implements ActionBar.TabListener {
	
	/**
	 * Label given to participants with no time; it is both their category and the title of the
	 * extra table in the categories tab.
	 */
	private final static String NO_FINISHER_CAT = "DNF";
	
	/**
	 * Static so the static fragment can read it; it decides whether fragments fill their tables as
	 * soon as their views are created.
	 */
	private static boolean comingFromPad; 

	/**
	 * Distinct category names in first-seen order, rebuilt by the no-argument fullFillCategories
	 * and read when building per-category tables.
	 */
	private static List<String> categories = new ArrayList<String>();
	/**
	 * Participants with a non-zero time, from local storage on the pad path or from the download;
	 * both tabs read it.
	 */
	private static List<Finisher> finishers_list;
	/**
	 * Filled only on the pad path; after a download it stays empty, so no DNF table is added.
	 */
	private static List<Finisher> no_finishers_list;
	private List<Finisher> participants_list;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections of the results.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    
    private View uploadStatusView;
	/**
	 * Each task field is non-null only while that task runs, which is how startTask and
	 * downloadResultsTask refuse a second start.
	 */
	private DownloadResultsTask downloadTask;
	private UploadFinishersTask uploadTask;
	
	/**
	 * Set to true only on the pad path; it picks which menu is inflated.
	 */
	private boolean showUploadButton = false;
	/**
	 * Null on the download path until the download succeeds; fullFillTable and fullFillGlobals
	 * dereference it without a check.
	 */
	protected static TimeEvent currentEvent;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_results);
        
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setSubtitle(R.string.subtitle_activity_results);
        actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// Falls back to -1 when the extra is absent.
		long eventId = intent.getLongExtra(
				Constants.EVENT_EXTRA_TAG, -1);
		
        // The adapter starts with two pages; the count may be lowered below, before any tab is
        // added, so tabs and pages match.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.results_pager);      
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Pager-to-tab sync; onTabSelected does tab-to-pager, so swiping and tapping stay in step.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        
        uploadStatusView = findViewById(R.id.upload_status);
        
        comingFromPad = intent.getBooleanExtra(Constants.FROM_PAD_EXTRA_TAG, false);
        
        if (comingFromPad) {
        	showUploadButton = true;
        	// The event is loaded from local storage by the id passed in the intent.
        	currentEvent = Facade.getTimeEvent(eventId);
        	actionBar.setTitle(currentEvent.getName());
        } else {
        	// The event comes with the download, not from an earlier results screen.
        	currentEvent = null;
    		// Call server to retrieve the results
    		downloadResultsTask(eventId);
        	// Placeholder title; the download's onPostExecute replaces it with the event name.
        	actionBar.setTitle(R.string.subtitle_activity_results);
        }
        
        
		// Runs after the download is started, but onPostExecute runs later on the main thread, so
		// the downloaded list still replaces this empty one.
		finishers_list = new ArrayList<Finisher>();
		no_finishers_list = new ArrayList<Finisher>();
		if (currentEvent != null) {
			participants_list = Facade.getAllEventParticipants(currentEvent.getId());
			// Split by time: 0 means no finish and goes to the DNF list; any other value, negative
			// included, counts as a finisher.
			for (int i = 0; i < participants_list.size(); i++) {
				Finisher p = participants_list.get(i);
				// Filter participants that havent start or has failed the current event.
				if (p.getTime() != 0) {
					finishers_list.add(p);
				} else {
					// Tagging with the DNF label lets the category filter in fullFillTable match
					// these rows when the DNF table is built.
					p.setCategory(NO_FINISHER_CAT);
					no_finishers_list.add(p);
				}
			}
            // Type 11 events only show the global table
            if (currentEvent.getType() == 11) {
            	mSectionsPagerAdapter.setCount(1);
            } else {
            	mSectionsPagerAdapter.setCount(2);
            	// Category names are needed only when the categories tab exists.
            	fullFillCategories();
            	
            }
            mSectionsPagerAdapter.notifyDataSetChanged();
		}


        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with text corresponding to the page title defined by
            // the adapter. Also specify this Activity object, which implements
            // the TabListener interface, as the callback (listener) for when
            // this tab is selected.
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(mSectionsPagerAdapter.getPageTitle(i))
                            .setTabListener(this));
        }
    }

	
    @Override
    protected void onDestroy() {
    	// A download of a screen that is gone would fill the next screen's tables a second time.
    	if (downloadTask != null) {
    		// With cancel(true), onCancelled runs instead of onPostExecute, so the downloaded
    		// lists are never published.
    		downloadTask.cancel(true);
    	}
    	super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// The results menu is used only on the pad path; other screens get the prev_events menu.
    	if (showUploadButton) {
    		// Upload option available after the event
    		getMenuInflater().inflate(R.menu.results, menu);
    	} else {
    		// Upload option not available
    		getMenuInflater().inflate(R.menu.prev_events, menu);
    	}

		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		// The Up button simply closes this screen.
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_save_results) {
			uploadDialog();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

    private void uploadDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getResources().getString(
				R.string.dialog_title_sure_to_upload);
		builder.setTitle(message);
		builder.setPositiveButton(R.string.dialog_btn_upload,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming starts the upload; startTask ignores the tap if an upload is
						// already running.
						startTask();		
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		// Not cancelable, so only the two buttons close the dialog.
		builder.setCancelable(false);
		builder.show();
    }
	/**
	 * Uploads the results in background
	 */
	private boolean startTask() {
		boolean started = false;
		// Guard against a second concurrent upload; returns whether a task was actually started.
		if (uploadTask == null) {
			showProgress(true);
			uploadTask = new UploadFinishersTask();
			uploadTask.execute((Void) null);
			started = true;
		}
		return started;
	}

	/**
	 * Downloads the results in background
	 */
	private boolean downloadResultsTask(long eventId) {
		boolean started = false;
		// Same guard for the download; progress is shown before the task runs and hidden in
		// onPostExecute or onCancelled.
		if (downloadTask == null) {
			showProgress(true);
			downloadTask = new DownloadResultsTask(eventId, this);
			downloadTask.execute((Void) null);
			started = true;
		}
		return started;
	}

    /**
     * Sends the current event and its timed participants to the server, then deletes them locally
     * and returns to event-type selection on success.
     */
    public class UploadFinishersTask extends AsyncTask<Void, Void, Boolean> {

		private final Class<?> TAG = UploadFinishersTask.class;
		
		/**
		 * These fields shadow the activity's static ones; the task uploads its own copies loaded
		 * in onPreExecute.
		 */
		TimeEvent currentEvent;
		List<Finisher> finishers_list;

		public UploadFinishersTask() {
			finishers_list = new ArrayList<Finisher>();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			try {
				// The event's end time is stamped at the moment of upload, not at the last finish.
				long endTime = System.currentTimeMillis();
				Log.d(TAG, "End time: " + Utils.formatTime(endTime));
				currentEvent.setEndTime(endTime);
				// The id is read before and after sendResults and both go to updateEventId, even
				// when the response is not OK.
				long oldId = currentEvent.getId();
				BaseResponse res = Facade.sendResults(currentEvent, finishers_list);
				Facade.updateEventId(oldId, currentEvent.getId());
				// Success only if the server reply is OK; any exception leaves it false.
				success = res.isOK();
			} catch (Exception e) {
				ErrorHandler.handle(TAG, e);
			}

			return success;
		}

		@Override
		protected void onPreExecute() {
			try {
				// Uses Facade.getCurrentTimeEvent rather than the event shown on this screen.
				TimeEvent currentEvent = Facade.getCurrentTimeEvent();
				
				if (currentEvent == null) {
					// With no current event an empty TimeEvent and an empty list are uploaded.
					this.currentEvent = new TimeEvent();
					finishers_list = new ArrayList<Finisher>();
		
				} else {
					this.currentEvent = currentEvent;
					List<Finisher> participants = Facade.getAllEventParticipants(currentEvent.getId());
					// Only times above 0 are uploaded, stricter than onCreate's non-zero test, so
					// negative times stay out.
					for (Finisher f : participants) {
						// Filter participants that havent start or has failed the current event.
						if (f.getTime() > 0) {
							finishers_list.add(f);
						}
					}
				}
					
				super.onPreExecute();
			} catch (Exception e) {
				ErrorHandler.handle(TAG, e);
			}

		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				// Cleared first so the user can retry after a failure.
				uploadTask = null;
				showProgress(false);
				if (success) {
					String message = getResources().getString(R.string.upload_success_msg);
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.show();
					Intent intent = new Intent(ResultsActivity.this, SelectEventTypeActivity.class);
					// NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return
					// to the uploaded results.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					
					// Local data is removed only after a successful upload, before navigating
					// away.
					Facade.deleteEventAndFinishers(currentEvent);
					startActivity(intent);
					finish();
				} else {
					String message = getResources().getString(R.string.upload_error_msg);
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (Exception e) {
				ErrorHandler.handle(TAG, e);
			}
		}

		@Override
		protected void onCancelled() {
			// Resets state like onPostExecute so progress is hidden and a new upload can start.
			uploadTask = null;
			showProgress(false);
		}
	}
    
	/**
	 * Fetches an event and its finishers by id and, on success, publishes them to the shared
	 * static fields and fills both tabs.
	 */
	public class DownloadResultsTask extends AsyncTask<Void, Void, Boolean> {

		private final Class<?> TAG = DownloadResultsTask.class;
		/**
		 * Set to true only after a successful download.
		 */
		private boolean downloadedResults = false;

		TimeEvent downEvent = new TimeEvent();
		List<Finisher> downFinishers;
		private Activity activity;

		public DownloadResultsTask(long eventId, Activity activity) {
			// Only the id is known beforehand; downloadResults receives this event and the empty
			// list and the rest is read from them afterwards.
			downEvent.setId(eventId);
			downFinishers = new ArrayList<Finisher>();
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			
			if (downloadedResults) {
				cancel(true);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			try {

				// Call server to retrieve data
				BaseResponse res = Facade.downloadResults(downEvent, downFinishers);
				// Success only if the reply is OK; any exception leaves it false and shows the
				// error toast.
				success = res.isOK();
			} catch (Exception e) {
				ErrorHandler.handle(TAG, e);
			}

			return success;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			try {
				// Cleared before anything else so a later download can start even if filling the
				// tables throws.
				ResultsActivity.this.downloadTask = null;
				showProgress(false);
				Log.d(TAG, "onPostExecute, success: " + success);
				if (success) {
					
					downloadedResults = true;
					
					// Publishing into the static fields is what the fragment's fill methods read.
					currentEvent = downEvent;
					finishers_list = downFinishers;
					
					Log.d(TAG, "currentEvent: " + currentEvent.toString());
					Log.d(TAG, "finishers_list" + finishers_list.toString());
					
					activity.getActionBar().setTitle(currentEvent.getName());
					// Category names must be rebuilt before the category tables, which iterate
					// over them.
					fullFillCategories();
					// Both fills need the fragments' root layouts, which are set only once each
					// fragment's view is created.
					PlaceholderFragment.fullFillGlobals(activity);
					PlaceholderFragment.fullFillCategories(activity);
					
				} else {
					String message = getResources().getString(R.string.download_error_msg);
					Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (Exception e) {
				ErrorHandler.handle(TAG, e);
			}
		}

		@Override
		protected void onCancelled() {
			// Resets the task field and hides progress; the tables stay empty.
			ResultsActivity.this.downloadTask = null;
			showProgress(false);
		}
	}
	



	/**
	 * One page of the pager; section 1 holds the global table, section 2 the category tables, both
	 * built from the activity's static lists.
	 */
	public static class PlaceholderFragment extends Fragment  {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Static so the download task can reach the page layouts after the fragments exist; the
         * latest created view overwrites each.
         */
        private static LinearLayout mRootGlobal;
        private static LinearLayout mRootCategories;
		/**
		 * Captured in onCreateView and used by fullFillTable to inflate rows, whatever activity a
		 * caller passes.
		 */
		private static Activity activity;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_results, container, false); 
            LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.results_layout);

            activity = getActivity();
            
            // Section numbers are pager positions plus one, from getItem.
            switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
			case 1:
				mRootGlobal = rootLayout;
				// On the download path nothing is filled here; onPostExecute fills the tables once
				// the data arrives.
				if (comingFromPad) {
					fullFillGlobals(activity);
				}
				break;
			case 2:
				mRootCategories = rootLayout;
				if (comingFromPad) {
					fullFillCategories(activity);
				}
				break;
			}

            return rootView;
        }


        /**
         * Appends one row per finisher in list, all of them when category is null, else only those
         * whose category matches case-insensitively.
         */
        private static void fullFillTable(String category, TableLayout table, List<Finisher> list) {
        	final TimeEvent event = currentEvent;
        	// Shown times are relative to the event start.
        	final long initialTime = event.getStartTime();
        	int pos = 0;
    		// Only type 10 events use the full row layout with name and category; other types use
    		// the quick row and leave those cells blank.
    		boolean isEventTiming = event.getType() == 10;
            for (Finisher f : list) {
            	if (category != null && !category.equalsIgnoreCase(f.getCategory())) {
            		// Filter for referred category
            		continue;
            	}
            	TableRow row;
				if (isEventTiming) {
					row = (TableRow) View.inflate(activity, R.layout.results_finisher_row, null);
				} else {
					row = (TableRow) View.inflate(activity, R.layout.results_finisher_row_quick, null);
				}
				// Both row layouts must have at least five children, each a TextView, in this
				// column order.
				for (int i = 0; i < 5; i++) {
					TextView textView = (TextView) row.getChildAt(i);
					if (i == 0) {
						if (category == null) {
							// The global table shows the stored position; a category table numbers
							// its rows 1, 2, 3 in list order.
							pos = f.getPosition();
						} else {
							pos++;
						}
						textView.setText(String.valueOf(pos));
					} else if (i == 1) {
						textView.setText(String.valueOf(f.getNumber()));
					} else if (i == 2) {
						if (isEventTiming) {
							textView.setText(f.getName());
						}
					} else if (i == 3) {
						if (isEventTiming) {
							textView.setText(f.getCategory());
						}
					} else if (i == 4) {
						// Example: start 1000 and time 61000 gives getTimeFormat(60000); a time of
						// 0 shows "-".
						if (f.getTime() != 0) {
							textView.setText(Utils.getTimeFormat(f.getTime() - initialTime));
						} else {
							textView.setText("-");
						}
					}
				}
				// Stripes follow the shown position: positions 1, 2, 3 get white, almost_white,
				// white.
				if (pos % 2 == 0) {
					row.setBackgroundResource(R.color.almost_white);
				} else {
					row.setBackgroundResource(android.R.color.white);
				}
				table.addView(row);
            }        	
        }
		
        /**
         * Adds the global table to page 1's root; type 11 uses the quick table layout to match the
         * quick rows.
         */
        public static void fullFillGlobals(Activity activity) {
			View tableView;
			if (currentEvent.getType() == 11) {
				tableView = View.inflate(activity, R.layout.results_table_quick, null);
			} else {
				tableView = View.inflate(activity, R.layout.results_table, null);
			}
			mRootGlobal.addView(tableView);
			
			TableLayout mTableGlobal = (TableLayout) tableView.findViewById(R.id.results_table);
			
			TextView titleView = (TextView) mTableGlobal.findViewById(R.id.results_table_title);
			// The global table has no title; category tables use it for the category name.
			titleView.setVisibility(View.GONE);
			
			fullFillTable(null, mTableGlobal, finishers_list);
        }
       

        /**
         * Adds one titled table per known category to page 2's root, then a DNF table when any
         * participant lacks a time.
         */
        public static void fullFillCategories(Activity activity) {
			View tableView;
			for (int i = 0; i < categories.size(); i++) {
				tableView = View.inflate(activity, R.layout.results_table, null);
				mRootCategories.addView(tableView);
				TableLayout mTableCategories = (TableLayout) tableView.findViewById(R.id.results_table);
				TextView titleView = (TextView) mTableCategories.findViewById(R.id.results_table_title);
				titleView.setText(categories.get(i));
				
				fullFillTable(categories.get(i), mTableCategories, finishers_list);
			}
			
			if (no_finishers_list.size() > 0) {
				tableView = View.inflate(activity, R.layout.results_table, null);
				mRootCategories.addView(tableView);
				TableLayout mTableCategories = (TableLayout) tableView.findViewById(R.id.results_table);
				TextView titleView = (TextView) mTableCategories.findViewById(R.id.results_table_title);
				titleView.setText(NO_FINISHER_CAT);
				
				fullFillTable(NO_FINISHER_CAT, mTableCategories, no_finishers_list);
			}
        }
        
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

    	/**
    	 * Defaults to two pages; onCreate sets 1 for type 11 events before tabs are created.
    	 */
    	private int count = 2;
    	
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 maps to section 1 and position 1 to section 2.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return count;
        }
        
        /**
         * Takes effect only after notifyDataSetChanged, which onCreate calls right after.
         */
        public void setCount(int count) {
            this.count = count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale; positions beyond 1 get null.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
            }
            return null;
        }
    }


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab-to-pager half of the two-way sync.
        mViewPager.setCurrentItem(tab.getPosition());		
	}


	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}


	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}


	/**
	 * Example: categories M40, m40, F give [M40, F]: matches ignore case, the first spelling wins,
	 * and null categories are skipped.
	 */
	private static void fullFillCategories() {
		categories = new ArrayList<String>();
		boolean found;
		for (Finisher f : finishers_list) {
			found = false;
			if (f.getCategory() != null) {
				for (String cat : categories) {
					if (cat.equalsIgnoreCase(f.getCategory())) {
						found = true;
						break;
					}
				}
				if (!found) {
					categories.add(f.getCategory());
				}
			}
		}
	}
	
	/**
	 * Shows the progress UI and hides the results pager.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
		// allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Both views are made visible before fading so the fade can be seen; each listener
			// then sets the final visibility.
			uploadStatusView.setVisibility(View.VISIBLE);
			uploadStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							uploadStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			// The pager fades opposite to the progress view, so exactly one ends visible.
			mViewPager.setVisibility(View.VISIBLE);
			mViewPager.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mViewPager.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			uploadStatusView
					.setVisibility(show ? View.VISIBLE : View.GONE);
			// Without animation the same final state is set at once.
			mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
}
