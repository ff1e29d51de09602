package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import app.config.AppDbInitializer;
import app.config.ConsentPolicy;
import app.config.DatabaseHelper;
import app.config.GroupDao;
import app.config.PermissionHelper;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.HashMap;

/**
 * Start screen. It shows the app version, prepares the config database on a background thread,
 * runs the consent flow, and then opens Map4TrackOSM and finishes itself.
 */
public class CsAppStartActivity extends Activity
{
	Activity hostActivity;
	AppDbInitializer configStore = null;
	ConsentInformation consentInformation;
	ConsentForm consentForm;
	int consentStep;
	int runCount = 0;
	Runnable startTask = null;
	Thread startThread = null;
	Handler uiHandler = null;
	String startLang = null;
	final int stepOne = 1;
	final int stepTwo = 2;
	final int stepThree = 3;
	private boolean permissionsRequested = false;

	/**
	 * The Handler binds to the looper of the thread that constructs the activity, and the
	 * framework constructs activities on the main thread.
	 */
	public CsAppStartActivity(){
		hostActivity = this;
		uiHandler = new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// This may be null here. The start task replaces null with an empty string before it is
		// forwarded to the map screen.
		startLang = getIntent().getStringExtra("start_lang");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.app_start_activity);

		PackageManager pm = hostActivity.getPackageManager();
		if(pm != null) {
			PackageInfo pi;
			// If the package lookup fails, the version label keeps its layout text.
			try {
				pi = pm.getPackageInfo(hostActivity.getPackageName(), 0);
				((TextView) findViewById(R.id.label2)).setText("v" + pi.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		configStore = new AppDbInitializer(hostActivity);
		// The task is built once per instance. runCount limits schema creation and default inserts
		// to its first run.
		if(startTask == null){
			startTask = new Runnable(){
				@Override public void run(){
					// requestConsent only starts an asynchronous request, so the database setup
					// below runs without waiting for the consent result.
					final boolean consentStored = ConsentPolicy.isConsentRequestSkipped(hostActivity);
					if(consentStored == true) {
						// consent already stored: the map opens once the database setup below is done
					}else{
						requestConsent(hostActivity);
					}
				long startTime = System.currentTimeMillis();
				if(runCount == 0){
					if(startLang == null)
						startLang = "";
					configStore.createSchema();
					saveDefaultConfig();
					runCount++;
				}
				if(consentStored == true)
					uiHandler.post(new Runnable(){ @Override public void run(){ openMapAndFinish(hostActivity,"consent stored"); }});
				}
			};
		} // endof if(startTask == null)
		if(startThread == null){
			startThread = new Thread(startTask);
		}
		// When this returns true, onStart does not start the thread, and
		// onRequestPermissionsResult starts it instead.
		permissionsRequested = PermissionHelper.requestPermissions(this, uiHandler, 0);
	} // endof method

	@Override
	protected void onStart(){
		super.onStart();
		// start gating: first try android.permission, then UMP
		if(!permissionsRequested && startThread.getState() == Thread.State.NEW){
			// Only a new thread is started, so returning to this screen after the start task has
			// run (e.g. from the consent form) keeps it open.
			try{
				startThread.start();
			}catch(Exception eee){
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
	}

	// handle android.permissions results
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int res = PermissionHelper.onPermissionsResult(this, uiHandler, requestCode, permissions, grantResults);
		// A result of 1 from PermissionHelper leaves the thread unstarted.
		if(res==1){
			// this result does not start the initialization thread
		}else if(startThread.getState() != Thread.State.RUNNABLE && startThread.getState() != Thread.State.WAITING
				 && startThread.getState() != Thread.State.TIMED_WAITING && startThread.getState() != Thread.State.BLOCKED){
			// start initialization thread
			try{
				startThread.start();
			}catch(Exception eee){
				finish();
			}
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Inserts a name/value row only when the name is missing, so values already stored are kept.
	 * It reads the whole config table on every call and opens its own helper. insertOrThrow throws
	 * SQLException if the insert fails. Always returns true.
	 */
	private boolean insertConfigIfAbsent(String stCfgName,String stDefVal){
// read config data
		ContentValues stCfgHm = AppDbInitializer.readConfigMap(this);

		if(!stCfgHm.containsKey(stCfgName)){
			String stCfgTbl = getResources().getString(R.string.db_tbl_config);
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put(getResources().getString(R.string.tc_cfg_param_name),stCfgName);
			cv.put(getResources().getString(R.string.tc_cfg_param_value),stDefVal);
			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insertOrThrow(stCfgTbl,null,cv);
			dbHelper.close();
		}// endif
		return true;
	}

	// add a default group if the group table is empty
	private void ensureDefaultGroup(){
		// A null group list and an empty one both count as no groups. The default group is
		// inserted with _id 0 and with its enabled, default and temp-selected flags set to 1.
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		if(GroupDao.getGroups(hostActivity,dbHelper) == null || GroupDao.getGroups(hostActivity,dbHelper).size() == 0){
			ContentValues cv = new ContentValues();
			cv.put("_id",0);
			cv.put(hostActivity.getResources().getString(R.string.tc_grp_name),hostActivity.getString(R.string.text_Default));
			cv.put(hostActivity.getResources().getString(R.string.tc_is_enabled),1);
			cv.put(hostActivity.getResources().getString(R.string.tc_is_default),1);
			cv.put(hostActivity.getResources().getString(R.string.tc_tmp_selected),1);
			GroupDao.insertGroup(cv,hostActivity,dbHelper);
		}//endif
		dbHelper.close();
	}//endof method ensureDefaultGroup()

	/**
	 * Every flag defaults to "0". Config rows come first, then the default group, then
	 * migrateBcpPath. The method returns the last insert's result, which is always true.
	 */
	public boolean saveDefaultConfig(){
		insertConfigIfAbsent(getResources().getString(R.string.appCfg_displayNightMode),"0");
		insertConfigIfAbsent(getResources().getString(R.string.appCfg_mapEvtPoliceEnabled),"0");
		insertConfigIfAbsent(getResources().getString(R.string.appCfg_mapEvtClosedRoadEnabled),"0");
		insertConfigIfAbsent(getResources().getString(R.string.appCfg_mapEvtLightsEnabled),"0");
		insertConfigIfAbsent(getResources().getString(R.string.appCfg_mapEvtBulletgEnabled),"0");
		insertConfigIfAbsent(getResources().getString(R.string.appCfg_mapEvtBulletrEnabled),"0");
		insertConfigIfAbsent(getResources().getString(R.string.appCfg_mapEvtBulletbEnabled),"0");
		boolean lastInsertResult = insertConfigIfAbsent(getResources().getString(R.string.appCfg_mapEvtBulletyEnabled),"0");

		ensureDefaultGroup();

		AppDbInitializer.migrateBcpPath(hostActivity);

		return lastInsertResult;
	} //endof method

	/**
	 * consentStep records progress: stepOne here, and stepTwo once the form is shown.
	 */
	private void requestConsent(Activity owner){
		consentStep = stepOne;
		ConsentRequestParameters params=new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false).build();

		// initializing consentInfo
		consentInformation=UserMessagingPlatform.getConsentInformation(owner);
		consentInformation.requestConsentInfoUpdate(
				owner,params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener(){
					@Override
					public void onConsentInfoUpdateSuccess(){
						// succesfully updated consent info
						if(consentInformation.isConsentFormAvailable()){
							// consent form available - proceed to load
							loadConsentForm(owner);
						}else{
							// no form to show: continue to the map
							openMapAndFinish(owner,"onConsentInfoUpdateSuccess() no form");
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener(){
					@Override
					public void onConsentInfoUpdateFailure(FormError formError){
						// Only INTERNET_ERROR opens the map; any other failure code leaves this
						// screen as it is.
						if(formError.getErrorCode()==FormError.ErrorCode.INTERNET_ERROR){
							// continue to the map without showing a consent form
							openMapAndFinish(owner,"onConsentInfoUpdateFailure() INTERNET_ERROR");
						}
					}
				});
	}

	/**
	 * REORDER_TO_FRONT brings an existing Map4TrackOSM in the task forward instead of stacking a
	 * new one. Finishing the owner keeps this screen off the back stack.
	 */
	final void openMapAndFinish(Activity owner,String logContext){
		// start map activity and close this one
		Intent intent;
		intent=new Intent(hostActivity,Map4TrackOSM.class);
		intent.putExtra("start_lang", startLang);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		owner.startActivity(intent);
		owner.finish();
	}

	/**
	 * ConsentFormDismissListener also calls this to load and show the form again after a dismissal
	 * without consent. A load failure continues to the map without the form.
	 */
	public void loadConsentForm(Activity owner){
		UserMessagingPlatform.loadConsentForm(owner,
				new ConsentFormLoadListener(this,owner),
				new UserMessagingPlatform.OnConsentFormLoadFailureListener(){
					@Override
					public void onConsentFormLoadFailure(FormError formError){
						openMapAndFinish(owner,"onConsentFormLoadFailure()");
					}
				});
	}//endof method










} // endof activity class
