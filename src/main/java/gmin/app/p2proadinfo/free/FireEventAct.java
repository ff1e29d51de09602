/*
 * Shows a grid of buttons, each tied to a fixed numeric event type, and turns a tap into a stored
 * event plus a hand-off to P2PMatchAlertAct. onCreate picks a landscape or portrait layout, opens
 * DatabaseHelper, takes the position from the npla/nplo intent extras or else from LocationStore,
 * and records startTime. sendEvent checks that a position exists, stores the event through
 * EventCounter.addEvent with that position and startTime, starts P2PMatchAlertAct with the new row
 * id and closes this screen. Without a position it plays an error tone and shows a dialog instead.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import app.config.AppSettings;
import app.config.AppDbInitializer;
import app.config.EventCounter;
import app.config.DatabaseHelper;

import app.map.ui.LocationStore;

public class FireEventAct extends Activity {


	Activity activity=this;
	
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	DatabaseHelper dbHelper=null;
	AppDbInitializer settings=null;
	/**
	 * Used only to release the tone generator after the tone has played.
	 */
	Handler handler=new Handler();
	
	// Event names
	String eventNames[]=null;
	
	/** Last known location */
	Location lastLocation=null;
	
	/** Start time stamp */
	long startTime;
	
	/**
	 * Stores one event of the given type at the last known location and passes its row id to
	 * P2PMatchAlertAct.
	 */
	private void sendEvent(final int eventType) {
		
		// A position of exactly (-1, -1), the default given to getDoubleExtra in onCreate, counts
		// as no position, as does a null location.
		if(lastLocation == null || ( lastLocation.getLongitude() == -1 && lastLocation.getLatitude() == -1) ) {
			showMessage(activity.getString(R.string.text_NoGpsPositionYet) );
			return;
		}
		long rowId=-1;
		// A type of -1 skips storing, and rowId -1 is still sent on; no button in this screen
		// passes -1.
		if(eventType != -1) {
			rowId=EventCounter.addEvent(activity, dbHelper, eventType, lastLocation.getLongitude(),
					lastLocation.getLatitude(), startTime);
		}

		final Intent rpIntent = new Intent(activity, P2PMatchAlertAct.class);
		// This activity finishes right after the start, so back does not return to the button
		// grid.
		rpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The new row id is sent under both "ei" and "fec".
		rpIntent.putExtra("et",eventType);
		rpIntent.putExtra("ei",rowId);
		rpIntent.putExtra("fec", rowId);

		activity.startActivity(rpIntent);
		finish();
		
	}//sendEvent
	
	
	/**
	 * Plays an alert tone and shows the message in a dialog.
	 */	
	public void showMessage(String msg) {
	 
		// ToneGenerator.MAX_VOLUME is 100, so the tone plays at volume 40 on the alarm stream for
		// 300 ms.
		final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME-60);
		tone.startTone(ToneGenerator.TONE_SUP_ERROR, 300);
		// released once the tone has played
		handler.postDelayed(new Runnable() { public void run() { tone.release(); } }, 300);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("!");
		builder.setMessage(msg);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});//builder.setPositiveButton("Ok",
		
		builder.show();
		
	}// showMessage
	
	
    protected void onStart() {
    	super.onStart();
    }	

    protected void onStop(){
    	super.onStop();
    }
    protected void onPause(){
    	super.onPause();
	}
	
    @Override
    protected void onDestroy(){
    	// Closes the database opened in onCreate.
    	if(dbHelper!=null) dbHelper.close();
    	super.onDestroy();
    }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate( savedInstanceState);

		// Theme and window feature are applied before setContentView, since Android rejects a
		// window feature requested after the content is set.
		AppSettings.applyTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set main view
		setContentView(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE ? R.layout.fire_event_act_h : R.layout.fire_event_act_v);

		// Initialize settings object
		settings=new AppDbInitializer(getApplicationContext());
		dbHelper=new DatabaseHelper(getApplicationContext());
		
		// Ten display names in button order; the last four share one text.
		eventNames=new String[]{ activity.getString(R.string.text_Police),
				activity.getString(R.string.text_Traffic_jam), activity.getString(R.string.text_Accident),
				activity.getString(R.string.text_Pendulum_motion), activity.getString(R.string.text_HumanOnTheRoad),
				activity.getString(R.string.text_ClosedRoad),
				activity.getString(R.string.text_PathPoint), activity.getString(R.string.text_PathPoint),
				activity.getString(R.string.text_PathPoint), activity.getString(R.string.text_PathPoint)
		};

		// Both extras are needed to use the caller's position, which is then saved in config as
		// "latitude,longitude".
		if(getIntent().hasExtra("npla") && getIntent().hasExtra("nplo") ){
			// position passed in by the caller; also stored as the last known location
			lastLocation=new Location("gps");
			lastLocation.setLatitude( getIntent().getDoubleExtra("npla", -1) );
			lastLocation.setLongitude( getIntent().getDoubleExtra("nplo", -1) );
			AppDbInitializer.updateConfigValue(getApplicationContext(), getString(R.string.appCfg_lastKnownLocation),
					lastLocation.getLatitude()+","+lastLocation.getLongitude() );

		}else lastLocation= LocationStore.getLocation();

		// Stamp passed with every event stored from this screen.
		startTime= System.currentTimeMillis();

		// Fixed type codes: police 1, closed road 6, roadworks 4, red 9, green 7, road slope 10,
		// yellow 8.
		this.findViewById(R.id.police_btn).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(1);
				}
			});

			this.findViewById(R.id.closed_road_btn).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(6);
				}
			});

			this.findViewById(R.id.roadworks_btn).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(4);
				}
			});


			this.findViewById(R.id.bullet_red_btn).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(9);
				}
			});

			this.findViewById(R.id.bullet_green_btn).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(7);
				}
			});

			this.findViewById(R.id.road_slope_btn).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(10);
				}
			});

			this.findViewById(R.id.bullet_yellow_btn).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(8);
				}
			});

			// 45 *

			this.findViewById(R.id.dir_45_1).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(21);
				}
			});

			this.findViewById(R.id.dir_45_2).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(22);
				}
			});

			this.findViewById(R.id.dir_45_3).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(23);
				}
			});

			this.findViewById(R.id.dir_45_4).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(24);
				}
			});

			this.findViewById(R.id.dir_45_5).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(25);
				}
			});

			this.findViewById(R.id.dir_45_6).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(26);
				}
			});

			this.findViewById(R.id.dir_45_7).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(27);
				}
			});

			this.findViewById(R.id.dir_45_8).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(28);
				}
			});


			// 90 *

			this.findViewById(R.id.dir_90_1).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(29);
				}
			});

			this.findViewById(R.id.dir_90_2).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(30);
				}
			});

			this.findViewById(R.id.dir_90_3).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(31);
				}
			});

			this.findViewById(R.id.dir_90_4).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(32);
				}
			});

			this.findViewById(R.id.dir_90_5).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(33);
				}
			});

			this.findViewById(R.id.dir_90_6).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(34);
				}
			});

			this.findViewById(R.id.dir_90_7).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(35);
				}
			});

			this.findViewById(R.id.dir_90_8).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(36);
				}
			});



			// 0 *

			this.findViewById(R.id.dir_0_1).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(37);
				}
			});

			this.findViewById(R.id.dir_0_2).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(38);
				}
			});

			this.findViewById(R.id.dir_0_3).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(39);
				}
			});

			this.findViewById(R.id.dir_0_4).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(40);
				}
			});

			this.findViewById(R.id.dir_0_5).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(41);
				}
			});

			this.findViewById(R.id.dir_0_6).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(42);
				}
			});

			this.findViewById(R.id.dir_0_7).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(43);
				}
			});

			this.findViewById(R.id.dir_0_8).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					sendEvent(44);
				}
			});

		// Exit closes the screen without storing an event or setting a result.
		this.findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		}); 
		
	}//onCreate	

}
