/*
 * Shows free space for each storage location and the size of the map tile cache folder, and lets
 * the user erase that folder. The work is done by ClearMapCacheService, which is started as a
 * foreground service with an action string and, for "AGS" and "AER", the folder path in extra
 * "FD". onStart sends "AGS", the erase button sends "AER" and onDestroy sends "AST". The service
 * answers through local broadcasts with action packageName + ".dc", and progressReceiver turns
 * their extras into view updates posted to uiHandler. totalBytes is shared state: a "ci" broadcast
 * sets it and later "dc" broadcasts divide by it.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppSettings;

import storage.StorageAccessHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiskSpaceInfoAct extends Activity {
	Activity hostActivity = this;
	Handler uiHandler = null;
	String tilesDirPath = "";
	long totalBytes = 0L;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.applyTheme(hostActivity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.disk_space_act);
		uiHandler = new Handler();

		tilesDirPath = MapCacheUtil.getMapCacheDir(hostActivity);
		// Returning here skips the button listeners and the receiver registration below, so no
		// reply reaches this screen; onStart still sends "AGS" with tilesDirPath empty.
		if(tilesDirPath ==null || tilesDirPath.isEmpty()) return;
		// Makes sure the path ends in a "tiles" segment, so "/data/cache" becomes
		// "/data/cache/tiles", while a path already ending that way is left unchanged.
		if(! tilesDirPath.endsWith( File.separator + "tiles"))
			tilesDirPath += File.separator + "tiles";

		StorageAccessHelper storageHelper = new StorageAccessHelper();
		StorageAccessHelper.DirectoryInfo di = storageHelper.getDirectoryInfo(hostActivity,tilesDirPath);

		((TextView)findViewById(R.id.tilesDirPath_lbl)).setText("( " + di.getVolumeName() + " )\n" + di.getDisplayPath());
		
		// The button disables itself and shows the spinner; it is enabled again only when a "ds"
		// or "df" broadcast arrives.
		hostActivity.findViewById(R.id.eraseBuffer_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// delete all map tiles
				((Button)findViewById(R.id.eraseBuffer_btn)).setEnabled(false);
				((Button) findViewById(R.id.eraseBuffer_btn)).setTextColor(AppSettings.getAttrColor(hostActivity, R.attr.textGrayColor));
				((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
				((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);

				Intent intent = new Intent(hostActivity, ClearMapCacheService.class);
				intent.setAction("AER");
				intent.putExtra("FD",tilesDirPath);
				ContextCompat.startForegroundService(hostActivity, intent);
			}//endof method
		});

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// add notification receiver for progress
		IntentFilter fi = new IntentFilter();
		// This action must equal the one checked at the top of onReceive, or every broadcast is
		// ignored there.
		fi.addAction(getApplicationContext().getPackageName() + ".dc");
		LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, fi);
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override protected void onResume() {
		super.onResume();
	}
	/**
	 * Runs each time the screen becomes visible, so the free space rows and the cache size are
	 * recomputed on every return.
	 */
	@Override protected void onStart() {
		super.onStart();
		showMemoryRows();

		((TextView)findViewById(R.id.tempBufferSize_tv)).setText("0 B");
		((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.GONE);
		((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.VISIBLE);

		Intent intent = new Intent(hostActivity,ClearMapCacheService.class);
		intent.setAction("AGS");
		intent.putExtra("FD",tilesDirPath);
		ContextCompat.startForegroundService(hostActivity,intent);
	}
	@Override protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Unregistering happens before the "AST" request, so replies sent while the service
		// handles it no longer reach the views.
		if (progressReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);

		Intent intent = new Intent(hostActivity,ClearMapCacheService.class);
		intent.setAction("AST");
		ContextCompat.startForegroundService(hostActivity, intent);

		super.onDestroy();
	}

	/**
	 * Clears the table first so repeated onStart calls do not stack duplicate rows; each map entry
	 * becomes one row with its key in white and its value in gray, in the map's insertion order.
	 */
	private void showMemoryRows(){
		((TableLayout) findViewById(R.id.freememTbl_tl)).removeAllViews();
		LinkedHashMap<String,String> hm = MapCacheUtil.getFreeSpaceInfo(hostActivity);
		TextView tv;
		TableRow tr;
		for(Map.Entry<String,String> me : hm.entrySet()){
			tr = new TableRow(hostActivity);
			tv = new TextView(hostActivity);
			AppSettings.applyTextStyle(hostActivity, tv, R.style.dataForm_labelStyle);
			tv.setTextColor(AppSettings.getAttrColor(hostActivity, R.attr.textWhiteColor));
			tv.setText(me.getKey());
			tr.addView(tv);
			tv = new TextView(hostActivity);
			AppSettings.applyTextStyle(hostActivity, tv, R.style.dataForm_labelStyle);
			tv.setTextColor(AppSettings.getAttrColor(hostActivity, R.attr.textGrayColor));
			tv.setText(me.getValue());
			tr.addView(tv);
			((TableLayout) findViewById(R.id.freememTbl_tl)).addView(tr);
		}//endfor
		((TableLayout) findViewById(R.id.freememTbl_tl)).invalidate();

	}//endof method

	/**
	 * All view updates are posted to uiHandler, which was created on the main thread in onCreate.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			if(! intent.getAction().equals(getApplicationContext().getPackageName() + ".dc")) return;

			// "ds" carries a ready-made text that is shown as it is, and it is checked apart from
			// the chain below, so a broadcast can carry it together with "ci", "dc" or "df".
			if(intent.hasExtra("ds")) { // directory size
				String bytes = intent.getStringExtra("ds");
				uiHandler.post(new Runnable(){@Override public void run(){
					((Button) findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
					((Button) findViewById(R.id.eraseBuffer_btn)).setTextColor(AppSettings.getAttrColor(hostActivity, R.attr.formBtnTextColor));
					((Button) findViewById(R.id.eraseBuffer_btn)).setText(hostActivity.getString(R.string.text_Erase));
					((Button) findViewById(R.id.eraseBuffer_btn)).invalidate();
					((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.tempBufferSize_tv)).setText(bytes);
					((TextView)findViewById(R.id.tempBufferSize_tv)).invalidate();
				}});
			}//endif ds

			// "ci", "dc" and "df" are exclusive: only the first one present in this order is
			// handled.
			if(intent.hasExtra("ci")) { // task started and size
				totalBytes = intent.getLongExtra("ci",0L);
				uiHandler.post(new Runnable(){@Override public void run(){
					((Button) findViewById(R.id.eraseBuffer_btn)).setText("0 %");
				}});
			}else if(intent.hasExtra("dc")){// progress
				// With no total from a "ci" broadcast, no percentage can be computed, so the
				// update is dropped before any division by zero.
				if(totalBytes == 0L) return;
				uiHandler.post(new Runnable(){@Override public void run(){
					long deleted = intent.getLongExtra("dc",-1L);
					// A zero count is shown as about 1 %: with totalBytes 5000, deleted becomes 50
					// and the label reads 100*50/5000 = 1 %. Multiplying by 100 before dividing
					// keeps whole percentages, since 2500 deleted gives 100*2500/5000 = 50 %,
					// while 2500/5000*100 would give 0.
					if(deleted == 0) deleted = totalBytes / 100L;
					((Button) findViewById(R.id.eraseBuffer_btn)).setText((100L * deleted / totalBytes) + " %");
				}});
			}else if(intent.hasExtra("df")){	// all done
				// After erasing, the size is set to "0 B" directly, without asking the service for
				// a new size.
				uiHandler.post(new Runnable(){@Override public void run(){
					((Button) findViewById(R.id.eraseBuffer_btn)).setEnabled(true);
					((Button) findViewById(R.id.eraseBuffer_btn)).setTextColor(AppSettings.getAttrColor(hostActivity, R.attr.formBtnTextColor));
					((Button) findViewById(R.id.eraseBuffer_btn)).setText(hostActivity.getString(R.string.text_Erase));
					((ProgressBar)findViewById(R.id.calcMemSizeProgress_pb)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.tempBufferSize_tv)).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.tempBufferSize_tv)).setText("0 B");
					((TextView)findViewById(R.id.tempBufferSize_tv)).invalidate();
				}});
			}//endif dc
		}//endof method
	}; // endof inline class

} // endof Activity
