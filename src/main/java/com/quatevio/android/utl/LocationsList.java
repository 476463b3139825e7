package com.quatevio.android.utl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists all locations, sorted by account and then by title, under a fixed "No Location" header
 * row. Each row shows the location's name, its distance and bearing from the current position, and
 * an optional task count. Counts are fetched one at a time in the background, and distances are
 * filled in once a location fix completes.
 */
public class LocationsList extends ListActivity {
	private LocationsDbAdapter _locDB;
	private ViewsDbAdapter _viewsDB;
	private AccountsDbAdapter _accountsDB;
	private Cursor _c;
	private int _numAccounts;
	private long _contextMenuLocID;
	private HashMap<Long,Integer> _cachedCounts;
	private HashMap<Long,String> _cachedDistances;
	ArrayList<TextView> _locationViewList;
	ArrayList<UTLLocation> _locationList;
	ArrayList<Long> _viewIdList;
	ArrayList<TextView> _textViewList;
	private ViewGroup _headerRow;
	
	// IDs of the context and options menu items
	private final static int EDIT_ID = Menu.FIRST;
	private final static int DELETE_ID = Menu.FIRST + 1;
	private final static int OPEN_IN_MAPS_ID = Menu.FIRST + 2;
	private final static int DRIVING_NAV_ID = Menu.FIRST + 3;
	private final static int HELP_ID = Menu.FIRST + 7;
	
	// Used for determining the distance to each location.
	private double _lat;
	private double _lon;
	private LocationManager _locationManager;
	private LocationListener _locationListener;
	private Location _bestLocation;
	ProgressBar _syncProgressBar;
	LinearLayout _syncProgressContainer;
	private int MIN_LOCATION_WAIT = 500; // in milliseconds
	private int MAX_LOCATION_WAIT = 30000;  // in milliseconds
	private int DESIRED_ACCURACY = 60; // in meters
	private long _locationFixStartTime;
	private boolean waitingOnManualSync;
	private int _theme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Launched Locations List");
		setContentView(R.layout.locations_list);
		_locDB = new LocationsDbAdapter();
		_viewsDB = new ViewsDbAdapter();
		_accountsDB = new AccountsDbAdapter();
		_theme = Util.settings.getInt("theme", 0);
		setTitle(Util.getString(R.string.Locations));
		_viewIdList = new ArrayList<Long>();
		_textViewList = new ArrayList<TextView>();
		
        LayoutInflater factory = (LayoutInflater) this.getSystemService(
        		Context.LAYOUT_INFLATER_SERVICE);
        int resource = R.layout.location_list_row;
     	// The header uses the same row layout as the list, so children 0 and 2 are the name and
     	// count views, as in the row binder.
     	_headerRow = (ViewGroup) factory.inflate(resource,null);
     	ViewGroup vg = (ViewGroup)findViewById(R.id.locations_list_container);
     	ListView listView = (ListView) vg.getChildAt(0);
     	listView.addHeaderView(_headerRow);
     	
     	// Initialize and set the font size for the header row.
     	TextView name = (TextView) _headerRow.getChildAt(0);
        TextView count = (TextView) _headerRow.getChildAt(2);
        name.setText(R.string.No_Location);
        Util.setFontSize(name);
        Util.setFontSize(count);
        Util.setFontSize(this, new int[] {R.id.locations_list_map_txt,
        		android.R.id.empty});
        
        _syncProgressContainer = (LinearLayout)findViewById(
        		R.id.sync_status_progress_bar_container);
        _syncProgressBar = (ProgressBar)findViewById(R.id.sync_status_progress_bar);
		
		refreshData();
		
		// Create the command bar at the bottom of the page
		CommandBar cb = new CommandBar(this);
		cb.addHomeButton(0);
		cb.addNewTaskButton(1);
		cb.placeButton(2, R.drawable.cb_add_location,
  	        new View.OnClickListener() {
  	        	public void onClick(View v) {
  	        		Intent i = new Intent(LocationsList.this,
  	        				EditLocation.class);
  	        		// Action 1 is used here with no ID, while the edit menu item uses action 2
  	        		// together with an ID.
  	        		i.putExtra("action", 1);
  	        		startActivity(i);
  	        	}
  	        });
		cb.addSearchButton(3);
		cb.addSettingsButton(4);
		cb.placeButton(5, R.drawable.cb_sync,
  	        new View.OnClickListener() {
  	        	public void onClick(View v) {
  	        		// Set even when a sync is already running, so the result of that sync is
  	        		// reported to the user.
  	        		waitingOnManualSync = true;
  	        		_syncProgressContainer.setVisibility(View.VISIBLE);
  	        		if(!Synchronizer.isSyncing()) {
  	        			Intent i = new Intent(LocationsList.this, Synchronizer.class);
  	        			i.putExtra("command", "full_sync");
  	        			// Asks the synchronizer to send percent-complete messages (what == 1 in
  	        			// IncomingHandler).
  	        			i.putExtra("send_percent_complete", true);
  	        	    	startService(i);
  	        	    	_syncProgressBar.setProgress(0);
  	    				Util.popup(LocationsList.this, R.string.Sync_Started);
  	    			} else {
  	    				Util.popup(LocationsList.this, R.string.Sync_is_currently_running);
  	    			}
  	        	}
  	        });
		
		// Set up an action for the link to Google Map on the top of the page.
		View mapContainer = findViewById(R.id.locations_list_map_container);
		mapContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Display the map, but only if the map package exists.
				try {
					Intent i = new Intent(LocationsList.this, TaskMap.class);
					startActivity(i);
				} catch(NoClassDefFoundError e) {
					Util.popup(LocationsList.this, R.string.Maps_Not_Installed);
				} catch(android.content.ActivityNotFoundException e) {
					Util.popup(LocationsList.this, R.string.Maps_Not_Installed);
				}
			}
		});
		
		// Set up and action for when the "No Location" row is clicked.
		_headerRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		Intent i = new Intent(LocationsList.this,
        				TaskList.class);
        		i.putExtra("top_level", "locations");
  				// "0" is the view name used for tasks without a location, matching the
  				// "locations"/"0" view looked up in refreshData.
  				i.putExtra("view_name", new Long(0).toString());
  	        	i.putExtra("title", Util.getString(R.string.No_Location));
        		startActivity(i);
			}
		});
	}
	
	
	// Refreshes the information displayed on this page.
	private void refreshData() {
		// Initialize variables. The last fix, if any, serves; rows wait for a fix only without one.
		_lat = 0;
		_lon = 0;
		if(_bestLocation != null) {
			_lat = _bestLocation.getLatitude();
			_lon = _bestLocation.getLongitude();
		}
		_cachedDistances = new HashMap<Long, String>();
		_locationList = new ArrayList<UTLLocation>();
		_locationViewList = new ArrayList<TextView>();
		
		// Pull data from the database.
		if (_c != null) { stopManagingCursor(_c); _c.close(); }
		_c = _locDB.queryLocations(null, "account_id,lower(title)");
		_c.moveToPosition(-1);
        startManagingCursor(_c);
        Cursor c = _accountsDB.getAllAccounts();
        _numAccounts = c.getCount();
        c.close();
        
        // Fill up the list on this page.
		String[] from = new String[] {"_id"};
        int[] to = new int[] {R.id.location_list_row_container};
    	SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
    			R.layout.location_list_row, _c, from, to);
        // Counts are cleared on every refresh, so they are fetched again after resuming or after a
        // sync.
        if(_cachedCounts == null) {
            _cachedCounts = new HashMap<Long, Integer>();
        } else {
        	_cachedCounts.clear();
        }
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
    		public boolean setViewValue(View view, Cursor c, int columnIndex) {
    			// Fills in a single location row from the database record.
    			
    			// Get a handle on what goes in each field.
    			ViewGroup row = (ViewGroup)view;
    			TextView name = (TextView)row.getChildAt(0);
    			TextView distance = (TextView)row.getChildAt(1);
    			TextView count = (TextView)row.getChildAt(2);
    			UTLLocation loc = _locDB.cursorToUTLLocation(c);
    			
    			// This allows us to later find the ID of the location associated
    			// with each row.
    			row.setContentDescription(new Long(loc._id).toString());
    			
    			// Register this row for context menus.
    			registerForContextMenu(row);
    			
    			// Set the name of the location. If we have more than one
    			// account, the account name goes in the location name.
    			name.setText(loc.title);
    			if(_numAccounts > 1) {
    				UTLAccount a = _accountsDB.getAccount(loc.account_id);
    				if(a == null) {
    					Util.log("Location references nonexistent account in LocationsList.java.");
    				} else {
    					name.setText(loc.title + " (" + a.name + ")");
    				}
    			}
    			
    			// Display the font in the desired size, but only set
    			// the font size once.
    			if(name.getContentDescription() == null ||
    			   name.getContentDescription().length() == 0) {
    				Util.setFontSize(name);
    				name.setContentDescription("x"); // so font is not set next time
    			}
    			if(distance.getContentDescription() == null ||
     			   distance.getContentDescription().length() == 0) {
     				Util.setFontSize(distance);
     				distance.setContentDescription("x");
     			}
    			if(count.getContentDescription() == null ||
     			   count.getContentDescription().length() == 0) {
     				Util.setFontSize(count);
     				count.setContentDescription("x");
     			}
    			
    			// Set up an action for when a location row is clicked.
    			row.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					long locID = Long.parseLong(v.getContentDescription().toString());
    					UTLLocation loc = _locDB.getLocation(locID);
    					if(loc == null) {
    						Util.popup(LocationsList.this, R.string.Item_no_longer_exists);
    					} else {
    						Intent i = new Intent(LocationsList.this,
    								TaskList.class);
    						i.putExtra("top_level", "locations");
    						i.putExtra("view_name", new Long(locID).toString());
    						i.putExtra("title", Util.getString(R.string.Locations) + " / " + loc.title);
    						startActivity(i);
    					}
    				}
    			});
    			
    			// Does the user want to show counts next to locations?
    			if(Util.settings.getInt("disable_task_counts", 0) == 0) {
    				// If so, find the count. Start by getting the view ID.
    				// The view for this location will have the same name 
    				// as the ID of the location.
	    			Cursor c3 = _viewsDB.getView("locations", new Long(loc._id).toString());
	    			// Returning here also skips the distance step below for this row.
	    			if(!c3.moveToFirst()) {
	    				Util.log("Cannot get view for location."); // should not happen
	    				c3.close();
	    				return true;
	    			}
	    			long viewID = Util.cLong(c3, "_id");
	    			c3.close();
	    			
	    			// Find the task count, from the cache if possible.
	    			if(_cachedCounts.containsKey(viewID)) {
	    				count.setText(new Integer(
	    						_cachedCounts.get(viewID)).toString());
	    				count.setVisibility(View.VISIBLE);
	    				count.setContentDescription("x");
	    			} else {
	    				// if not in the cache, set it on the queue. We'll get
	    				// the counts one after another to keep each of them
	    				// fast.
	    				_viewIdList.add(viewID);
	    				_textViewList.add(count);
	    				// The count view may be recycled for another row before its count arrives.
	    				// Tagging it with the view ID lets onPostExecute skip writing a stale
	    				// count into it.
	    				count.setContentDescription(new Long(viewID).toString());
	    				if(_viewIdList.size() == 1) {
	    					new GetTaskCountTask().execute(_viewIdList.get(0));
	    				}
	    			}
    			}
    			
    			// Calculate the distance to the location, or pull from the cache
    			// if possible.
    			if(_cachedDistances.containsKey(loc._id)) {
    				distance.setText(_cachedDistances.get(loc._id));
    			} else if(_lat == 0 || _lon == 0) {
    				// If we can't find the distance right now, add the location
    				// to a list to work out later.
    				_locationList.add(loc);
    				_locationViewList.add(distance);
    			} else {
    				String distanceStr = getDistance(loc);
    				distance.setText(distanceStr);
    				_cachedDistances.put(loc._id, distanceStr);
    			}
    			return true;
    		}
    	});
        
        // Get the task count for the "No Location" row.
        TextView noLocCount = (TextView) _headerRow.getChildAt(2);
        if(Util.settings.getInt("disable_task_counts", 0) == 0) {
	        if(_cachedCounts.containsKey(new Long(0))) {
				noLocCount.setText("(" + _cachedCounts.get(new Long(0)) + ")");
			} else {
				Cursor c3 = _viewsDB.getView("locations", "0");
				if(c3.moveToFirst()) {
					long viewID = Util.cLong(c3, "_id");
					c3.close();
					_viewIdList.add(viewID);
		        	_textViewList.add(noLocCount);
		        	noLocCount.setContentDescription(new Long(viewID).toString());
		        	if(_viewIdList.size() == 1) {
						new GetTaskCountTask().execute(_viewIdList.get(0));
		        	}
				} else {
					c3.close();
				}
			}
        } else {
        	noLocCount.setText("");
        }
        
		setListAdapter(adapter);
	}
	
	// This begins the process of getting the current location. We'll find
	// the distances to all location once this is complete.
	private void startGettingLocation() {
		// The listener is created once and reused, so removeUpdates in onPause and
		// handleCompletedLocationFix always refers to the registered instance.
		if(_locationListener == null) {
			_locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					if(Util.isBetterLocation(location, _bestLocation)) {
						_bestLocation = new Location(location);
						// A fix is accepted early only if at least MIN_LOCATION_WAIT (500 ms) has
						// passed and its accuracy is under DESIRED_ACCURACY (60 m). Otherwise
						// updates continue until LocationWait fires after MAX_LOCATION_WAIT (30
						// s).
						long timeDiff = System.currentTimeMillis() - _locationFixStartTime;
						if(timeDiff >= MIN_LOCATION_WAIT &&
								_bestLocation.getAccuracy() < DESIRED_ACCURACY) {
							// We have a good location fix.
							_locationManager.removeUpdates(this);
							// Cancelling interrupts the sleep in LocationWait, and a cancelled
							// AsyncTask does not run onPostExecute. So handleCompletedLocationFix
							// is not called a second time by the timer.
							_locationWait.cancel(true);
							Util.log("Got good location after " + MIN_LOCATION_WAIT + " ms.");
							handleCompletedLocationFix();
						}
					}
				}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
				public void onProviderEnabled(String provider) {}
				public void onProviderDisabled(String provider) {}
			};
		}
		_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Set a timer. We'll stop listening for location changes after this.
		_locationFixStartTime = System.currentTimeMillis();
		_locationWait = new LocationWait();
		// Off the serial executor, so the task counts do not wait for this timer.
		_locationWait.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// Network location will always load fast. But it may not always be
		// accurate, and won't always be available.
		// A missing provider or location permission just leaves the distances blank.
		List<String> providerList =_locationManager.getProviders(true);
		if(providerList.contains(LocationManager.NETWORK_PROVIDER)) {
			try {
				_locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
			} catch(SecurityException e) {}
		}
		
		// GPS may take longer, but will typically be more accurate.
		if(providerList.contains(LocationManager.GPS_PROVIDER)) {
			try {
				_locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
			} catch(IllegalArgumentException | SecurityException e) {}
		}
	}
	
	// This is used for timing out on the wait for a good location fix.
	private class LocationWait extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... v) {
			try {
				Thread.sleep(MAX_LOCATION_WAIT);
			} catch(InterruptedException e) {}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			Util.log("Timed out waiting for good location.");
			handleCompletedLocationFix();
		}
	}
	private LocationWait _locationWait;
	
	private void handleCompletedLocationFix() {
		_locationManager.removeUpdates(_locationListener);
		// With no fix at all, _lat and _lon stay 0 and the queued rows keep an empty distance.
		if(_bestLocation != null) {
			_lat = _bestLocation.getLatitude();
			_lon = _bestLocation.getLongitude();
			// _locationList and _locationViewList are filled together in refreshData, so the same
			// index pairs a location with its distance view.
			for(int i=0; i < _locationList.size(); i++) {
				UTLLocation loc = _locationList.get(i);
				TextView tv = _locationViewList.get(i);
				String distanceStr = getDistance(loc);
				tv.setText(distanceStr);
				_cachedDistances.put(loc._id, distanceStr);
			}
		}
	}
	
	/**
	 * Builds "<distance> <unit> <direction>  ". results[0] is the distance in meters and
	 * results[1] the initial bearing in degrees from -180 to 180. For example, 1609.34 m gives 1.0
	 * miles with setting 0, and 2500 m gives 2.5 with setting 1.
	 */
	private String getDistance(UTLLocation loc) {
		float[] results = new float[2];
		Location.distanceBetween(_lat, _lon, loc.lat, loc.lon, results);
		
		String result = "";
		
		// Get the distance measure from the user preferences. 0 = miles, 1 = Kilometers
		int dMeasure = Util.settings.getInt("distance_measure", 0);
		if(dMeasure == 0) {
			// Convert to miles.
			float miles = results[0] * new Float(0.000621371192237334d);
			result = roundFloat(miles) + " " + getResources().getStringArray(R.array.distance_abbreviations)[dMeasure];
		} else {
			float kilos = results[0] / 1000;
			result = roundFloat(kilos) + " " + getResources().getStringArray(R.array.distance_abbreviations)[dMeasure]; 
		}
		result += " ";
		
		// Eight 45-degree sectors centered on 0, indexed clockwise from d[0]. Index 4 covers both
		// ends past ±157.5 because the range wraps. For example, a bearing of 100 gives d[2] and
		// -100 gives d[6].
		float bearing = results[1];
		String[] d = getResources().getStringArray(R.array.direction_abbreviations);
		if(bearing > -22.5 && bearing <= 22.5) {
			result += d[0];
		} else if(bearing > 22.5 && bearing <= 67.5) {
			result += d[1];
		} else if(bearing > 67.5 && bearing <= 112.5) {
			result += d[2];
		} else if(bearing > 112.5 && bearing <= 157.5) {
			result += d[3];
		} else if(bearing > 157.5 || bearing <= -157.5) {
			result += d[4];
		} else if(bearing > -157.5 && bearing <= -112.5) {
			result += d[5];
		} else if(bearing > -112.5 && bearing <= -67.5) {
			result += d[6];
		} else if(bearing > -67.5 && bearing <= -22.5) {
			result += d[7];
		}
		result += "  ";
		
		return result;
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		_contextMenuLocID = Long.parseLong(v.getContentDescription().toString());
		UTLLocation loc = _locDB.getLocation(_contextMenuLocID);
		if(loc == null) {
			Util.popup(this, R.string.Item_no_longer_exists);
		} else {
			menu.add(0, EDIT_ID, 0, R.string.Edit);
			menu.add(0, DELETE_ID, 0, R.string.Delete);
			menu.add(0, OPEN_IN_MAPS_ID, 0, R.string.Open_in_Google_Maps);
			menu.add(0, DRIVING_NAV_ID, 0, R.string.Driving_Navigation);
			menu.setHeaderTitle(loc.title);
		}
	}
	
	public boolean onContextItemSelected(MenuItem item) {
        boolean retval = true;
        Intent i;
        UTLLocation loc;
        
		switch (item.getItemId()) {
			case EDIT_ID:
				i = new Intent(this, EditLocation.class);
				i.putExtra("action", 2);
				i.putExtra("id", _contextMenuLocID);
				startActivity(i);
				break;
			case DELETE_ID:
				// Delete the location after confirming that the user
				// really wants to do this.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:
				        	TasksDbAdapter tasksDB = new TasksDbAdapter();
				        	int numTasksUpdated = 0;
				        	// Each task that uses this location is moved to no location, with its
				        	// modification time set to now, before the location itself is removed.
				        	// If one update fails, the tasks already changed stay changed and the
				        	// location is not deleted.
				        	Cursor c = tasksDB.queryTasks("location_id=" + _contextMenuLocID, null);
				        	c.moveToPosition(-1);
				        	while(c.moveToNext()) {
				        		UTLTask task = tasksDB.getUTLTask(c);
				        		task.location_id = 0;
				        		task.mod_date = System.currentTimeMillis();
				        		boolean isSuccessful = tasksDB.modifyTask(task);
				        		if(!isSuccessful) {
				        			Util.popup(LocationsList.this,
				        					R.string.DbModifyFailed);
				        			Util.log("Could not clear location for task ID " + task._id);
				        			c.close();
				        			return; // exit immediately
				        		}
				        		numTasksUpdated++;
				        	}
				        	c.close();
				        	
				        	// Delete from the database
				        	UTLLocation loc = _locDB.getLocation(_contextMenuLocID);
							if(loc != null) {
								// Only a location with td_id above -1 gets a pending delete
								// record. If that record cannot be written, the location is kept.
								if(loc.td_id > -1) {
									PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
									boolean isCreated = deletes.addPendingDelete("location", loc.td_id, loc.account_id) != -1;
									if(!isCreated) {
										Util.popup(LocationsList.this,
												R.string.DbInsertFailed);
										Util.log("Cannot add pending delete in LocationsList.java.");
										return;
									} else if(numTasksUpdated == 0) {
										// Syncing will delete things at the next sync, but
										// since we didn't move any tasks, we'll start the
										// sync now.
										Intent i = new Intent(LocationsList.this, Synchronizer.class);
										i.putExtra("command", "sync_item");
										i.putExtra("item_type", 6);
										i.putExtra("item_id", loc.td_id);
										i.putExtra("account_id", loc.account_id);
					    				i.putExtra("operation", 2);
										startService(i);
									}
								}
								
								if(!_locDB.deleteLocation(_contextMenuLocID)) {
									Util.popup(LocationsList.this,
						        			R.string.DbModifyFailed);
									Util.log("Could not delete location from database.");
									return; // exit immediately
								}
				        	}
			        	
			        		c.close();
			        		refreshData();
				        	break;

				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            break;
				        }
				    }
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.Location_delete_confirmation);
				builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
				builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);
				// Reuses the location only to title the confirmation dialog; the delete itself
				// looks the location up again when Yes is pressed.
				loc = _locDB.getLocation(_contextMenuLocID);
				if(loc != null) {
					builder.setTitle(loc.title);
				}
				builder.show();

				break;
			case OPEN_IN_MAPS_ID:
				// Open in Google Maps. The query part at the end helps to
				// pin the location on the map.
				loc = _locDB.getLocation(_contextMenuLocID);
				String coords = new Double(loc.lat).toString() +
				",";
				coords += new Double(loc.lon).toString(); 
				i = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:" + coords + "?q=" + coords));
				try {
					startActivity(i);
				} catch(android.content.ActivityNotFoundException e) {
					Util.popup(LocationsList.this, R.string.Maps_Not_Installed);
				}
				break;
			case DRIVING_NAV_ID:
				loc = _locDB.getLocation(_contextMenuLocID);
				i = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q=" +
								new Double(loc.lat).toString() + "," +
								new Double(loc.lon).toString()));
				try {
					startActivity(i);
				} catch(android.content.ActivityNotFoundException e) {
					Util.popup(LocationsList.this, R.string.Navigation_Not_Installed);
				}
				break;				
			default:
                retval = super.onContextItemSelected(item);
                break;
		}
		
		return(retval);
	} 


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);         
        menu.add(0, HELP_ID, 0, R.string.Help)
    		.setIcon(R.drawable.help);
        return true;
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {   
        boolean retval = true;
		switch(item.getItemId()) {
	    case HELP_ID:
	    	startActivity(new Intent(this, Help.class));
			break;
	    default:
	    	retval = super.onMenuItemSelected(featureId, item);
	    	break;
		}
	    return retval;
	}
	
    // 	   This starts an asynchronous task to pull the task count for a single view.
	//     Link a text view using the _viewIdList variable so we know which text view
	//     to set. Returns an integer, which is the task count.
	private class GetTaskCountTask extends AsyncTask<Long,Void,Integer> {
    	@Override
    	protected Integer doInBackground(Long... viewID) {
    		return Util.getNumTasksForView(viewID[0]);
    	}
    	
    	@Override
    	protected void onPostExecute(Integer count) {
    		_cachedCounts.put(_viewIdList.get(0), count);
    		// Find the text view for the task count.
    		TextView tv = _textViewList.get(0);
    		// The description (a long value stored as a string), is set to the
    		// location's view ID. Make sure we're updating the right text view
    		// (which is done by checking the view IDs).
    		try {
    			long tvViewID = Long.parseLong(tv.getContentDescription().toString());
    			if(tvViewID == _viewIdList.get(0)) {
    				tv.setText(new Integer(count).toString());
    				tv.setVisibility(View.VISIBLE); // just in case
    			}
    		} catch(NumberFormatException e) {}
    		
    		// Remove the view and text view we've just covered.
			_textViewList.remove(0);
			_viewIdList.remove(0);
			
			// Start a task for the next view.
			if(_viewIdList.size() > 0) {
				new GetTaskCountTask().execute(_viewIdList.get(0));
			}
    	}

    }

    /**
     * Rounds to one decimal place by formatting with "#.#" and parsing back: 2.46 gives 2.5, and
     * 3.0 gives 3. If parsing fails, the value is truncated to an integer.
     */
    float roundFloat(float d)
    {
         DecimalFormat oneDForm = new DecimalFormat("#.#");
         Number result = oneDForm.parse(
        		 oneDForm.format(d), new ParsePosition(0)); 
         if(result != null) {
        	 return result.floatValue();
         } else {
        	 return new Float(d).intValue();
         }
    }
    
    // Section for letting this activity respond to sync events.
	boolean mIsBound;
	Messenger mService = null;
	
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			
			try {
				// Register this activity as a client of the synchronizer.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// Service has crashed before we could send anything.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		    mService = null;
		}
	};

	// Receives communications from the synchronizer
	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	    	// what 0 is a sync status: arg1 is the result (1 means success) and arg2 == 1 triggers
	    	// a refresh. what 1 is progress: arg1 percent scaled to the bar maximum, so 40% of a
	    	// maximum of 1000 gives 400.
	    	switch (msg.what) {
	    	    case 0:
	    	    	// Sync status
	    	    	int result = msg.arg1;
	    	    	int itemsDownloaded = msg.arg2;
	    	    	// Only a manual sync gets a result popup. Other syncs show a popup only when
	    	    	// they downloaded items.
	    	    	if(waitingOnManualSync) {
	    	    		waitingOnManualSync = false;
	    	    		if(result == ToodledoInterface.SUCCESS) {
	    	    			Util.popup(LocationsList.this, R.string.Sync_Successful);
	    	    		} else {
	    	    			Util.popup(LocationsList.this, Util.getString(R.string.Sync_Failed_) +
	    	    					Synchronizer.getFailureString(result));
	    	    		}
	    	    		if(itemsDownloaded == 1) {
	    	    			refreshData();
	    	    		}
	    	    	} else if(itemsDownloaded == 1) {
	    	    		Util.popup(LocationsList.this, R.string.Sync_Completed_Refreshing);
	    	    		refreshData();
	    	    	}
	    	    	_syncProgressContainer.setVisibility(LinearLayout.GONE);
	    	    	break;
	    	    case 1:
	    	    	// Percent complete
	    	    	int percentComplete = msg.arg1;
	    	    	_syncProgressBar.setProgress(
	    	    			(int)(_syncProgressBar.getMax() * percentComplete / 100.0d));
	    	    	break;
	    	    default:
	    	        super.handleMessage(msg);
	    	        break;
	    	}
	    }
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Resuming always refreshes, rebinds and restarts location updates. onPause undoes the
		// binding and the updates.
		refreshData(); // in case there have been changes
		doBindService();
		startGettingLocation();
		// The progress bar is kept only if a manual sync is still running. The flag survives
		// activity recreation through the saved instance state.
		if(Synchronizer.isSyncing() && waitingOnManualSync) {
			_syncProgressContainer.setVisibility(LinearLayout.VISIBLE);
		} else {
			waitingOnManualSync = false;
			_syncProgressContainer.setVisibility(LinearLayout.GONE);
		}
		Util.doMinimalSync(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
		if(b.containsKey("waiting_on_manual_sync")) {
			waitingOnManualSync = b.getBoolean("waiting_on_manual_sync");
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
        doUnbindService();
        if(_locationManager != null && _locationListener != null) {
        	_locationManager.removeUpdates(_locationListener);
        }
        // A stale timer would end the next resume's fix early.
        if(_locationWait != null) _locationWait.cancel(true);
    }
    
    /**
     * mIsBound prevents binding twice or unbinding when not bound.
     */
    void doBindService() {
        if (!mIsBound) {
            bindService(new Intent(this, Synchronizer.class), mConnection,
            		Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    void doUnbindService() {
        if (mIsBound) {
            // If the connection has not been established yet, the unregister message is skipped
            // but the service is still unbound.
            if (mService != null) {
                try {
                    // Unregister this activity as a client of the synchronizer.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
		
		// The hardware search key opens quick search instead of the default search.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
	    	Intent i = new Intent(this, QuickSearch.class);
			startActivity(i);
		} else {
	        retval = super.onKeyDown(keyCode, event);
		}
		
		return(retval);
    }

}
