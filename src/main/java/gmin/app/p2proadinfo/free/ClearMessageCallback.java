/*
 * Handles the answer from the delete confirmation dialog: on the ok button it turns the clicked
 * clear button's id into an event type number, deletes that type's events and refreshes the counts
 * shown by the owning activity.
 */
package gmin.app.p2proadinfo.free;

import android.os.Handler;
import android.os.Message;

import app.config.EventCounter;

class ClearMessageCallback implements Handler.Callback {
	final ClearClickListener clickListener;
	ClearMessageCallback(ClearClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public boolean handleMessage(Message msg) {
		// arg1 holds the id of the dialog button pressed; any other button deletes nothing.
		if(msg.arg1==R.id.ok_btn) {
			// get id of event types from id of labels
			int evtType = -1;
			// These numbers must match those in refreshEventCounts, e.g. clear_evt_lights and
			// evt_lights_cnt both give 4.
			switch(clickListener.viewId) {
				case R.id.clear_evt_police: evtType = 1; break;
				case R.id.clear_evt_croad: evtType = 6; break;
				case R.id.clear_evt_lights: evtType = 4; break;
				case R.id.clear_evt_bullet_g: evtType = 7; break;
				case R.id.clear_evt_bullet_r: evtType = 9; break;
				case R.id.clear_evt_bullet_b: evtType = 10; break;
				case R.id.clear_evt_bullet_y: evtType = 8; break;
				// An unknown view id skips both deletion and refresh.
				default: return false;
			}

			// delete
			EventCounter.deleteEvents(evtType, clickListener.activity.activity, clickListener.activity.database); 
			
			// display counts
			clickListener.activity.refreshEventCounts();
			
		}
		
		return false;
	}
}
