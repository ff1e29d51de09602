package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.EventCounter;

/**
 * Screen that switches map visibility per event type on or off, shows how many events of each type
 * are stored, and clears a type after confirmation.
 */
public class SelEvtsVisibleAct extends Activity {
	
	Activity activity = this; 
	
	// application prefs
	AppDbInitializer prefs = null;

	// database
	DatabaseHelper database = null;
	
	Handler handler = null;  
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { // Any result from activities started for result 
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.applyTheme(activity);
		
		// hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		// The no-title feature has to be requested before setContentView; requesting it afterwards
		// throws.
		setContentView(R.layout.sel_evts_visible);
		
		// init db
		database = new DatabaseHelper(this.getApplicationContext());
		
		// init visibility of events rows
		bindEventCheckBox(R.id.police_cb, R.string.appCfg_mapEvtPoliceEnabled);
		bindEventCheckBox(R.id.closed_road_cb, R.string.appCfg_mapEvtClosedRoadEnabled);
		bindEventCheckBox(R.id.lights_cb, R.string.appCfg_mapEvtLightsEnabled);
		bindEventCheckBox(R.id.bullet_g_cb, R.string.appCfg_mapEvtBulletgEnabled);
		bindEventCheckBox(R.id.bullet_r_cb, R.string.appCfg_mapEvtBulletrEnabled);
		bindEventCheckBox(R.id.bullet_b_cb, R.string.appCfg_mapEvtBulletbEnabled);
		bindEventCheckBox(R.id.bullet_y_cb, R.string.appCfg_mapEvtBulletyEnabled);
		
		// init clear btns click actions
		int clearButtons[] = {R.id.clear_evt_police, R.id.clear_evt_croad,  R.id.clear_evt_lights,  
								R.id.clear_evt_bullet_g, R.id.clear_evt_bullet_r, R.id.clear_evt_bullet_b, R.id.clear_evt_bullet_y};
		// Each listener keeps its button id, which later selects the event type to delete.
		for(final int curBtnId : clearButtons) {
			findViewById(curBtnId).setOnClickListener(new ClearClickListener(SelEvtsVisibleAct.this, curBtnId));
		}

		// init labels with events' counts
		refreshEventCounts();
		
		// btn to close activity
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Update checkbox's state and set listener. 'configKey' is the string resource id of the config key  
	 * @param checkbox - resource identifier for the checkbox
	 */
	private void bindEventCheckBox(final int checkbox, final int configKey) {
		// Only the stored value "1" checks the box; any other value leaves it unchecked. The
		// listener is attached after the initial state is set, so loading the screen writes
		// nothing back.
		if(AppDbInitializer.readConfigValue(activity, activity.getString(configKey)).equals("1")) 
			((CheckBox)activity.findViewById(checkbox)).setChecked(true);
		else
			((CheckBox)activity.findViewById(checkbox)).setChecked(false);
		
		((CheckBox)activity.findViewById(checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores "1" or "0", the same values read above.
				if(isChecked)
					AppDbInitializer.updateConfigValue(activity, activity.getString(configKey), "1");
				else
					AppDbInitializer.updateConfigValue(activity, activity.getString(configKey), "0");
			}
		});
	}
	
	/**
	 * Get records counts from database for all kinds of events and display them to UI.
	 */
	final void refreshEventCounts() {
		final int ids[] = {R.id.evt_police_cnt, R.id.evt_croad_cnt,  R.id.evt_lights_cnt,  
				R.id.evt_bullet_g_cnt, R.id.evt_bullet_r_cnt, R.id.evt_bullet_b_cnt, R.id.evt_bullet_y_cnt};
		for(final int curLabelId : ids) {
			// get id of event types from id of labels
			int evtType = -1;
			// Label-to-type mapping; it must stay in step with the mapping in
			// ClearMessageCallback.
			switch(curLabelId) {
				case R.id.evt_police_cnt: evtType = 1; break;
				case R.id.evt_croad_cnt: evtType = 6; break;
				case R.id.evt_lights_cnt: evtType = 4; break;
				case R.id.evt_bullet_g_cnt: evtType = 7; break;
				case R.id.evt_bullet_r_cnt: evtType = 9; break;
				case R.id.evt_bullet_b_cnt: evtType = 10; break;
				case R.id.evt_bullet_y_cnt: evtType = 8; break;
				// An unknown label id ends the whole refresh, so the labels after it keep their
				// old text.
				default: return;
			}
			// get count and display 
			((TextView)findViewById(curLabelId)).setText( "" + EventCounter.countEvents(evtType, activity, database));
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate.
		if(database!=null) {
			database.close();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
