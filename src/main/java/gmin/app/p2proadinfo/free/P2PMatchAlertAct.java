/*
 * Shows a full-screen alert for a road event or a point of interest, plays its configured sound,
 * and keeps the distance to it up to date until the user dismisses it. onCreate reads the target
 * from intent extras, or from the stored POI record when a POI id is given, then picks the icon,
 * the star row and the footer link from the numeric type. It starts a MediaPlayer that repeats
 * after each completion while the activity is active. Local location broadcasts, registered
 * between onResume and onPause, refresh the distance text. Back either closes the alert or opens a
 * postpone dialog, whose callback writes the next allowed show time to the event or POI record.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.EventCounter;
import app.config.PoiDao;
import app.config.PostponeDialog;

import app.map.ui.LocationStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.p2proadinfo.free.map.MapOverlayUtil;

import java.util.Calendar;

public class P2PMatchAlertAct extends Activity {
	
    /**
     * Alias for this activity, used by the anonymous callbacks and the inner receiver where a bare
     * this would refer to them.
     */
    Activity activity = this;
    
    /**
     * Created in onCreate before playAlertSound runs, and released in onDestroy; playAlertSound
     * and the replay runnable both assume it is non-null.
     */
    MediaPlayer player = null;
    
    private long lastTime = -1l;
    
    /**
     * Pause in milliseconds between the end of one playback and the next replay.
     */
    private long alertDelay = 5000;
    
    /**
     * Gates the delayed replay; onDestroy clears it so a runnable still queued on the handler does
     * nothing.
     */
    private boolean active = true;
    
    private LocationReceiver locationReceiver = null;
    IntentFilter filter;    
    
    private int type = -1;
    private long fecId = -1;
    private double lat = -1, lon = -1;
    private long timestamp = -1;
    private long eventId = -1, poiId = -1;
    private int isPrivate = -1;

    private int stars;
    
    /**
     * Point the distance is measured to; its coordinates are only set in onCreate, from the extras
     * or the POI record.
     */
    private Location target = new Location(LocationManager.GPS_PROVIDER);
    /**
     * Static, so the last computed distance in metres is shared by every instance and outlives
     * this activity.
     */
    static double distance = 200.0; //just some default
    
    private ContentValues poiValues = null;
    
    /**
     * Shared by playAlertSound and the replay runnable: both set the music stream to this level
     * before playing.
     */
    int volume = 4;

    /**
     * Created with the activity on the main thread, so posted runnables touch the views on that
     * thread.
     */
    Handler handler = new Handler();
    
    // Postpones the next alert for the chosen item, or until tomorrow on cancel
	Handler.Callback dismissCallback = new Handler.Callback() {
		
	    @Override
	    public boolean handleMessage(Message msg) {
	    	// Starts from now; for example at 14:30, postpone_5_btn gives 14:35, while cancel_btn
	    	// gives 00:01:01 of the next day.
	    	Calendar c = Calendar.getInstance();
	    	switch (msg.arg1) {
			case R.id.cancel_btn:
				c.set(Calendar.SECOND, 1);
				c.set(Calendar.MINUTE, 1);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.add(Calendar.DATE, 1);
				break;

			case R.id.postpone_1_btn:
				c.add(Calendar.MINUTE, 1);
				break;
				
			case R.id.postpone_5_btn:
				c.add(Calendar.MINUTE, 5);
				break;

			case R.id.postpone_10_btn:
				c.add(Calendar.MINUTE, 10);
				break;

			// Any other id leaves the time at now, so the item may be shown again right away.
			default:
				break;
			}
	    	
	    	ContentValues v = new ContentValues();
	    	// An event id takes precedence; when neither id is set nothing is stored, but the
	    	// activity still closes.
	    	if (eventId != -1) {
		    	v.put(activity.getString(R.string.tc_event_nextshow_min_ts), c.getTimeInMillis());		    	
		    	EventCounter.update(eventId, v, activity, new DatabaseHelper(activity));
	    	} else if (poiId != -1) {
		    	v.put(activity.getString(R.string.tc_poi_nextshow_min_ts), c.getTimeInMillis());		    	
		    	PoiDao.update(poiId, v, activity, new DatabaseHelper(activity));
	    	}

	    	setResult(Activity.RESULT_OK);
	    	finish();
	    	
	        return true;
	    }
	};
	
    /**
     * Keeps the alert ringing: each time a playback ends, a replay is scheduled alertDelay ms
     * later, and that replay ends the same way, so the loop runs until active turns false.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (active) { 
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Checked again on run because onDestroy may have happened during the
							// delay.
							if (active) {
								AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);						
								player.start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}, alertDelay);
			}
		}
	};
	
	/**
	 * Computes the text for distance_tv and posts it to the handler, so it can be called from
	 * onCreate and from the receiver alike.
	 */
	private void updateDistance() {
		String text = "";
		// Shows "?" when there is no stored location, when both its coordinates are exactly 0.0,
		// or when the target still has both coordinates at -1.
		if (LocationStore.getLocation() == null || (!(LocationStore.getLocation().getLongitude() != 0.0D) && !(LocationStore.getLocation().getLatitude() != 0.0D)) 
				|| (!(target.getLatitude() != -1) && !(target.getLongitude() != -1))) {
			text = "?";
		} else {
			// If only one coordinate of the location is 0.0 neither branch sets text, so the view
			// is cleared to an empty string.
			if (LocationStore.getLocation().getLongitude() != 0.0D && LocationStore.getLocation().getLatitude() != 0.0D) {
				// The unit setting is stored as text and must parse as an integer; it is passed on
				// to formatDistance with the distance in metres.
				int distanceUnit = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit)));
	
				distance = (double) LocationStore.getLocation().distanceTo(target);
				String[] dist = MapOverlayUtil.formatDistance(distance, distanceUnit);
				// formatDistance is expected to return a value and a unit; any other shape leaves
				// the text empty.
				if (dist != null && dist.length == 2) {
					text = dist[0] + " " + dist[1];
				}
			} 
		}
		
		final String distanceText = text;
		handler.post( new Runnable() {
			
			@Override
			public void run() {
				TextView distTv = (TextView) findViewById(R.id.distance_tv);
				distTv.setText(distanceText);
			}
		});
	}
    
    /**
     * True whenever the intent has a "fec" extra, whatever its value; such an alert only reports a
     * save result and never tracks location.
     */
    private boolean hasFecExtra() {
    	return !(activity.getIntent().hasExtra("fec") == false);
    }
    
	/**
	 * Picks the event or POI audio settings by type range, returns early when that audio is
	 * disabled or the type is in neither range, and otherwise starts the first playback;
	 * completionListener schedules the rest.
	 */
	public void playAlertSound() {
		
		// Settings are read on every call, so a change takes effect on the next alert.
		ContentValues applicationSettings = AppDbInitializer.readConfigMap(getApplicationContext());
		String uriStr = null;
		
		// Types 1–10 and 21–44 use the event settings, the same set that gets an icon in onCreate.
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
			if (applicationSettings.getAsInteger(getApplicationContext().getString(R.string.appCfg_eventAlertAudioEnabled)) == 0) {
				return;
			}
			uriStr = applicationSettings.getAsString(getApplicationContext().getString(R.string.appCfg_eventAlertAudioUriStr));
			volume = applicationSettings.getAsInteger(getApplicationContext().getString(R.string.appCfg_eventAlertAudioVolume));
			break;

		// Types 101–112 use the POI settings and also turn on the footer link in onCreate.
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
			if (applicationSettings.getAsInteger(getApplicationContext().getString(R.string.appCfg_poiAlertAudioEnabled)) == 0) {
				return;
			}
			uriStr = applicationSettings.getAsString(getApplicationContext().getString(R.string.appCfg_poiAlertAudioUriStr));
			volume = applicationSettings.getAsInteger(getApplicationContext().getString(R.string.appCfg_poiAlertAudioVolume));
			break;

		default:
			break;
		}
						
		if (uriStr == null) {
			return;
		}
				
		Uri alarmSound = Uri.parse(uriStr);
		
		// The listener is attached before start so the first playback already leads to replays.
		player.setOnCompletionListener(completionListener);
		
		AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);		
		// Playback errors are only printed; the alert stays open without sound.
		try {
			player.setDataSource(getApplicationContext(), alarmSound);
            player.setVolume(volume, volume);
            player.prepare();
            player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	AppSettings.applyTheme(activity);

    	// Must come before setContentView, or the window feature request fails.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	setContentView(R.layout.rmd_alert);
    	
    	// Lets touches outside this window reach the windows behind it.
    	this.getWindow().setFlags(
    			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
    			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    	
    	// Extras: "et" type, "fec" save result id, "la"/"lo" coordinates, "ts" time, "ev" stars,
    	// "ei" event id, "pi" POI id; each defaults to -1 when absent.
    	type = getIntent().getIntExtra("et", -1);    	
        fecId = getIntent().getLongExtra("fec", -1);        
        lat = getIntent().getDoubleExtra("la", -1);    	
        lon = getIntent().getDoubleExtra("lo", -1);
        timestamp= getIntent().getLongExtra("ts", -1);
        stars = getIntent().getIntExtra("ev", -1);
        
        eventId = getIntent().getLongExtra("ei", -1);
        poiId = getIntent().getLongExtra("pi", -1);
        
        // The target is set when either coordinate was passed, so a missing one stays -1.
        if (lat != -1 || lon != -1) {
        	target.setLongitude(lon);
        	target.setLatitude(lat);
        }
        
        // With a POI id the stored record overrides the type, stars and coordinates from the
        // extras.
        if (poiId != -1) {
			poiValues = PoiDao.getPoi(poiId, activity, new DatabaseHelper(activity));
			// A POI that no longer exists closes the alert at once with RESULT_CANCELED, before
			// any sound or listener is set up.
			if (poiValues == null) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			
			type = poiValues.getAsInteger(activity.getString(R.string.tc_poi_type));
			isPrivate = poiValues.getAsInteger(activity.getString(R.string.tc_poi_is_private));			
			stars = poiValues.getAsInteger(activity.getString(R.string.tc_poi_stars));
			
			lon = poiValues.getAsDouble(activity.getString(R.string.tc_poi_gpsLon));
			lat = poiValues.getAsDouble(activity.getString(R.string.tc_poi_gpsLat));
        	target.setLatitude(lat);
        	target.setLongitude(lon);
        	
        	String name = poiValues.getAsString(activity.getString(R.string.tc_poi_name));
        	// The label falls back from name to address to "...", so it never ends up blank.
        	if (name.isEmpty()) {
        		name = poiValues.getAsString(activity.getString(R.string.tc_poi_address));
        	}
        	
        	if (name.isEmpty()) {
        		name = "...";
        	}
        	
        	TextView poiName = (TextView) findViewById(R.id.info_lbl_r_tv);
        	poiName.setText(name);
        }
        
        // The POI types, the same 101–112 range that playAlertSound handles.
        if (type == 101 || type == 102 || type == 103 || type == 104 || type == 105 || type == 106 
        		|| type == 107 || type == 112 || type == 111 || type == 110 || type == 109 || type == 108) {        	
        	
        	RelativeLayout footerInfo = (RelativeLayout) findViewById(R.id.fotter_info_btn_ll);
        	
            footerInfo.setVisibility(View.VISIBLE);
            footerInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
        			Intent i = new Intent(getApplicationContext(), EditPOIAct.class);
        			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        			// EditPOIAct receives the id under "pid" as a Long.
        			i.putExtra("pid", new Long(poiId));
        			startActivity(i);

        			// Finishing is posted rather than done inline, so it runs after the launch
        			// request has been handled.
        			new Handler().post(new Runnable() {
        				@Override
        				public void run() {
        					setResult(Activity.RESULT_CANCELED);
        					finish();
        				}
        			});
                }
            }); 
            
            // Draws five slots: the first stars of them in the normal view and the rest gray, so
            // stars 3 gives "***" and "**"; 5 or more fills all five, and 0 leaves all gray.
            if (stars != -1) {
				TextView starsTV = (TextView) findViewById(R.id.stars_lbl1_tv);
				starsTV.setVisibility(View.VISIBLE);
				TextView starsGrayTV = (TextView) findViewById(R.id.stars_gray_tv);
				starsGrayTV.setVisibility(View.VISIBLE);
                String sb = "";
                String sbGray = "";
                for (int j = 0; j < 5; j++) {
                	if (j < stars) {
    					sb += "*";                		
                	} else {
                		sbGray += "*";
                	}
                }
                starsTV.setText(sb);
                starsGrayTV.setText(sbGray);
            }        
        }
        
    	// Only the icon depends on the type; any type outside the listed cases keeps the layout's
    	// default image.
    	switch (type) {
    	case 1:
			ImageView icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.police_ico));
			break;
    	case 2:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.tjam_ico));
			break;
    	case 3:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.accident_ico));
			break;
    	case 4:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_map_ic_roadworks));
			break;
    	case 5:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.human_ico));
			break;
    	case 6:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.closed_road_ico));
			break;						
    	case 7:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.bullet_green_ico));
			break;						
    	case 8:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.bullet_yellow_ico));
			break;						
    	case 9:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.bullet_red_ico));
			break;						
    	case 10:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_map_ic_road_slope));
			break;						
    	case 21:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_1));
			break;
    	case 22:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_2));
			break;
    	case 23:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_3));
			break;
    	case 24:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_4));
			break;
    	case 25:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_5));
			break;
    	case 26:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_6));
			break;
    	case 27:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_7));
			break;
    	case 28:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_45_8));
			break;
    	case 29:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_1));
			break;
    	case 30:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_2));
			break;
    	case 31:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_3));
			break;
    	case 32:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_4));
			break;
    	case 33:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_5));
			break;
    	case 34:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_6));
			break;
    	case 35:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_7));
			break;
    	case 36:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_90_8));
			break;
    	case 37:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_1));
			break;
    	case 38:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_2));
			break;
    	case 39:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_3));
			break;
    	case 40:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_4));
			break;
    	case 41:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_5));
			break;
    	case 42:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_6));
			break;
    	case 43:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_7));
			break;
    	case 44:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.map_ic_direction_0_8));
			break;

		case 101:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.coffee_ico));
			break;
			
		case 102:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.tree_sit_ico));
			break;
			
		case 103:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.viewpoint_ico));
			break;
			
		case 104:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.petrol1_ico));
			break;
			
		case 105:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.sleep_ico));
			break;
		case 106:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.pinez_ico));
			break;

		case 107:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.camping_ico));
			break;
		case 108:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.sunbeach_ico));
			break;
		case 109:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.muschrooms_ico));
			break;
		case 110:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.fruits_ico));
			break;
		case 111:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.fish_ico));
			break;
		case 112:
			icView = (ImageView) findViewById(R.id.alert_main_ico_iv);
			icView.setImageDrawable(activity.getResources().getDrawable(R.drawable.castle_ico));
			break;			
			
		default:
			break;
		}
        
        // A "fec" extra turns the screen into a short save report: -1 shows the error icon and
        // text in red, any other id shows it as saved.
        if (hasFecExtra()) {
            if (fecId == -1) {
    			ImageView topleft = (ImageView) findViewById(R.id.topleft_ico_iv);
    			topleft.setImageDrawable(activity.getResources().getDrawable(R.drawable.exclam_ico));
    			
    			TextView distTv = (TextView) findViewById(R.id.distance_tv);
    			distTv.setTextColor(AppSettings.getAttrColor(activity, R.attr.textRedColor));
    			distTv = (TextView) findViewById(R.id.distance_tv);
    			distTv.setText(activity.getString(R.string.text_Error));            	
            } else {
    			ImageView topleft = (ImageView) findViewById(R.id.topleft_ico_iv);
    			topleft.setImageDrawable(activity.getResources().getDrawable(R.drawable.checked_ico));
    			
    			TextView distTv = (TextView) findViewById(R.id.distance_tv);
    			distTv.setText(activity.getString(R.string.text_Saved));            	
            }
            
			// Both save outcomes close themselves 2.5 seconds later; exceptions from a late finish
			// are ignored.
			new Handler().postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
					try {
						setResult(Activity.RESULT_CANCELED);
						finish();
					} catch (Exception e) {
					}
	        	}
	        }, 2500); 
			
        } else {
        	// Without "fec" the first distance is shown at once, before any location broadcast
        	// arrives.
        	updateDistance();
        }
    	        
    	// Set before playback starts, so the first completion already schedules a replay.
    	active = true;
    	player = new MediaPlayer();
    	playAlertSound();
    }

	@Override
	protected void onDestroy() {
		// Stops pending and future replays and the sound still playing; it must be cleared before
		// the activity goes away.
		active = false;
		if (player != null) player.release();
		super.onDestroy();
	}
    
    /**
     * Handles only Back; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A save report without a POI just closes, as it has nothing to postpone.
			if (hasFecExtra() && poiId == -1) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return false;
			}
			boolean showSnooze = false;
			// An "npd" extra equal to 1 turns off the postpone dialog; a missing extra or any
			// other value shows it.
			if (getIntent().hasExtra("npd")) {
				if (getIntent().getIntExtra("npd", -1) == 1) {
					showSnooze = false;
				} else {
					showSnooze = true;
				}
			} else {
				showSnooze = true;
			}
			
			if (showSnooze == true) {
				// The dialog's choice reaches dismissCallback, which stores the next show time and
				// finishes; the activity stays open until then.
				PostponeDialog.show(activity, dismissCallback);
				return false;
			}
			setResult(Activity.RESULT_CANCELED);
		    finish();
			// super.onKeyDown is not called for Back, so the platform's own back handling is not
			// started and finishing is left to the branches above.
			return false;
		}
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {    	
    	// Uses the same test as onResume, so a receiver is only unregistered on the path where it
    	// was registered.
    	if (!hasFecExtra()) {
            if (locationReceiver != null) {
            	LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);    		
            } 
    	}
	
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	    	
    	// Save reports never listen for location updates.
    	if (hasFecExtra()) return;
    	
    	// The receiver is kept across pause and resume; a new filter is built on each resume.
    	if (locationReceiver == null) {
    		locationReceiver = new LocationReceiver(handler);
    	}
    	
    	filter = new IntentFilter();
    	// Only this local broadcast action drives distance updates, each one also sounding a short
    	// tone.
    	filter.addAction("gmin.app.p2proadinfo.LOCUPDT");
    	LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);
    }       
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	getIntent().getStringExtra("di");
    	getIntent().getStringExtra("pn");
    	int ir = getIntent().getIntExtra("ir", -1);
    	if (ir == 1 || ir == -1) {
    		Calendar.getInstance();
    	}
    }
    
	/**
	 * Receives the local location broadcast; each one recomputes the distance from the stored
	 * location and sounds a short alarm tone.
	 */
	private class LocationReceiver extends BroadcastReceiver {

	    Handler handler;
	    
	    public LocationReceiver(Handler handler) {
	        this.handler = handler;		
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {	 
	    	// updateDistance reads the shared stored location rather than the intent, so the
	    	// broadcast only serves as a trigger.
	    	updateDistance();
	    	// one generator for all updates: each holds an audio track until it is released
	    	if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
	        // Plays for 200 ms at volume 50 on the alarm stream, apart from the music stream used
	        // by the alert sound.
	        tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
	    }

	    ToneGenerator tone = null;
	}
	
}
