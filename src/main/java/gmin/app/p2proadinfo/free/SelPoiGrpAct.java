package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.GroupDao;
import app.config.GroupRecord;

public class SelPoiGrpAct extends Activity {
	
	// mode
	private static int mode = -1;
	/**
	 * This field is static, so a value from an earlier instance remains when a later intent lacks
	 * the extra.
	 */
	private static int subMode = -1;
	private long preselectedGid = -1;
	
	Activity activity = this; 
	
	// user settings
	AppDbInitializer prefs = null;
	
	// database
	DatabaseHelper database = null;
	
	Handler handler = null;  
	
	// request code for edit data activity
	final int requestCode = 20130;
	
	// layout params
	LayoutParams leftParams, rightParams, centerParams;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { // Any result from activities started for result 
		super.onActivityResult(requestCode, resultCode, intent);
		// refresh list
		refreshGroupList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.applyTheme(activity);
		
		// hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.sel_poi_grp_act);
		
		// init prefs
		prefs = new AppDbInitializer(this.getApplicationContext());
		// init database
		database = new DatabaseHelper(this.getApplicationContext());
		
		// init ui thread handler
		handler = new Handler();

		// clear the group selected at runtime
		GroupDao.clearRuntimeSelection(activity, database);
		
		// get passed md
		if(getIntent().hasExtra("md"))
			mode = getIntent().getIntExtra("md", -1);
		// finish() only schedules closing; the rest of onCreate still runs.
		if(mode==-1) finish();

		// show / hide row with checkbox 
		if(mode==0)
			((RelativeLayout)findViewById(R.id.list_top_row)).setVisibility(View.GONE);
		else 
			((RelativeLayout)findViewById(R.id.list_top_row)).setVisibility(View.VISIBLE);
		
		// validate md2 when a group is selected
		if(mode==0) {
			
			// Mode 0 is single selection held as a runtime value in GroupDao. Submode 1 makes the
			// chosen group the default; submode 2 returns its id.
			if(getIntent().hasExtra("md2"))
				subMode = getIntent().getIntExtra("md2", -1);
			
			// without a valid submode the activity isn't initialized further
			if(subMode!=1 && subMode!=2)
				return;
				
			// check if a gid was passed for preselected checkbox
			if(getIntent().hasExtra("gid"))
				preselectedGid = getIntent().getLongExtra("gid", -1);
		}


		// init buttons
		// btn create new	
		findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// activate data form to edit a group 
				Intent intent = new Intent(activity, EditGroupAct.class);
				intent.setAction(android.content.Intent.ACTION_PICK);
				startActivityForResult(intent, requestCode);        
			}
		});
		
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				if(mode==0) {
					long preselectedIdRuntime = GroupDao.getRuntimeSelectedId(activity, database);
					// -1 means no group is selected at runtime.
					if(preselectedIdRuntime==-1) //no group selected, keep activity open
						return;
					else {
						if(subMode==1) {
							GroupDao.setDefaultGroup(preselectedIdRuntime, activity, database);
							setResult(RESULT_OK);
						}
						else if(subMode==2) {
							Intent intent = new Intent();
							intent.putExtra("gid", preselectedIdRuntime);
							setResult(RESULT_OK, intent);
						}
						else
							setResult(RESULT_OK);
					}
				}
				else
					setResult(RESULT_OK);
				finish();
				
			}
		});
		
		// init the filter by name edit text
		((EditText)findViewById(R.id.name_filter_et)).addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// Every edit reloads all groups from the database.
			public void afterTextChanged(Editable s) {
				refreshGroupList();
			}
		});

		// init layout params
		leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		centerParams.addRule(RelativeLayout.CENTER_VERTICAL);

	}
	
	/**
	 * Display records from database
	 */
	private void refreshGroupList() {
		// clear the list 
		((LinearLayout)activity.findViewById(R.id.list_rows_ll)).removeAllViews();

		// get the value from filter by name edit text
		String filterByName = ((EditText)activity.findViewById(R.id.name_filter_et)).getText().toString();
		
		long preselectedIdRuntime = GroupDao.getRuntimeSelectedId(activity, database);
		
		// The index counts every group, filtered out or not, so view ids follow the position in
		// the full list.
		int rowLayoutIndex = 0;
		for(final GroupRecord curGrp : GroupDao.getGroups(activity, database)) {
			rowLayoutIndex++;
			final long groupId = curGrp.getId();
			// if no group is checked at runtime 
			// the group id of group passed to the group selection activity will be preselected 
			if(mode==0 && preselectedIdRuntime==-1 && groupId==preselectedGid) {
				GroupDao.setRuntimeSelectedId(groupId, activity, database);
				preselectedIdRuntime = groupId;
			}
			
			// don't display records that don't contain filter text in their name
			if(filterByName!=null && filterByName.length()>0)
				if(!curGrp.getValues().getAsString(activity.getString(R.string.tc_grp_name)).contains(filterByName)) continue;

			// create row
			GroupRowLayout curRlay = new GroupRowLayout(activity, groupId);
			curRlay.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			// add checkbox
			final CheckBox chk = new CheckBox(activity);
			// Offsets 1, 2 and 3 keep ids distinct within a row. For example, row 1 gives 10009991
			// for the checkbox, 10009992 for the image and 10009993 for the label. The label's
			// RIGHT_OF rule needs this checkbox id.
			chk.setId(1+rowLayoutIndex*10000+9999990);
			RelativeLayout.LayoutParams chkLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			chkLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			chkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			curRlay.addView(chk, chkLayoutParams);	
			
			// set the checked state of the group
			if(mode==0) {
				// validate the preselected group id if this mode is used
				if(groupId==preselectedIdRuntime)
					chk.setChecked(true);
				else
					chk.setChecked(false);
			}
			else {
				// In other modes the box mirrors the group's enabled column, and 1 means checked.
				if(curGrp.getValues().getAsInteger(activity.getString(R.string.tc_is_enabled)) == 1)
					chk.setChecked(true);
				else
					chk.setChecked(false);
			}
			
			// btn to modify the data item, not added to the row
			final ImageView editImg = new ImageView(activity);
			editImg.setClickable(true);
			editImg.setId(2+rowLayoutIndex*10000+9999990);
			editImg.setBackgroundResource(R.drawable.btn_ok_cancel_selector);
			int padding = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);
			editImg.setImageResource(R.drawable.ic_edit_white);
			editImg.setPadding(padding, padding ,padding, padding);
			LayoutParams editImgLayoutParams = new RelativeLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.cfg_panel_btn_height), activity.getResources().getDimensionPixelSize(R.dimen.cfg_panel_btn_height));
			editImgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			editImgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			editImgLayoutParams.topMargin = 0 + activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);
			editImgLayoutParams.bottomMargin = 0 + activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);

 			// add column for group name
			final TextView poiLabel = new TextView(activity);
			poiLabel.setId(3+rowLayoutIndex*10000+9999990);
			RelativeLayout.LayoutParams poiLabelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			poiLabelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			poiLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, chk.getId());
			poiLabel.setText("  " + curGrp.getValues().getAsString(activity.getString(R.string.tc_grp_name)));
			AppSettings.applyTextStyle(activity, poiLabel, R.style.dataForm_labelStyle);
			poiLabel.setTextColor(AppSettings.getAttrColor(activity, R.attr.textWhiteColor));
			curRlay.addView(poiLabel, poiLabelLayoutParams);

			// on click listener for the row
			curRlay.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// activate data form to edit a group
					Intent intent = new Intent(activity, EditGroupAct.class);
					intent.putExtra("id", curGrp.getId()); // identifier of group to be edited 
					intent.setAction(android.content.Intent.ACTION_PICK);
					startActivityForResult(intent, requestCode);        
				}
			});
			
			// on click listener for the checkbox
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				// In mode 0, unchecking the others fires their listeners, which clear the runtime
				// selection. Setting the selection after that call keeps it.
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					if(mode==0) {
						// when the checkbox is checked for one group all other checks will be cleared
						if(isChecked) {
							// uncheck other groups
							uncheckOthers(chk.getId());
							// set the value at runtime 
							GroupDao.setRuntimeSelectedId(groupId, activity, database);
						}
						else {
							GroupDao.clearRuntimeSelection(activity, database);
						}
					}
					else {
						// Only the enabled column is put into the values passed to updateGroup.
						ContentValues grp = new ContentValues();
						grp.clear();
						if(isChecked) {
							grp.put(activity.getString(R.string.tc_is_enabled), 1);
						}
						else {
							grp.put(activity.getString(R.string.tc_is_enabled), 0);
						}
						GroupDao.updateGroup(groupId, grp, activity, database);
						// update the the number of checked items
						updateCheckedCount();
					}
				}
			});

			((LinearLayout)activity.findViewById(R.id.list_rows_ll)).addView(curRlay);
		}
		((LinearLayout)activity.findViewById(R.id.list_rows_ll)).invalidate();
		
		// The count label is refreshed only outside mode 0.
		if(mode!=0)
			updateCheckedCount();
	}
	
	/**
	 * Uncheck the checkboxes for all rows except the one that has the identifier passed as parameter.
	 * @param cbId - identifier of the checkbox that isn't uncheck
	 */
	private void uncheckOthers(int cbId) {
		// Only GroupRowLayout children are scanned, and within them only CheckBox views.
		for(int i=0; i< ((LinearLayout)activity.findViewById(R.id.list_rows_ll)).getChildCount(); i++) {

			// get group row
			if(!(((LinearLayout)activity.findViewById(R.id.list_rows_ll)).getChildAt(i) instanceof GroupRowLayout)) continue;
			GroupRowLayout grpRow = (GroupRowLayout)((LinearLayout)activity.findViewById(R.id.list_rows_ll)).getChildAt(i);
			
			// uncheck checkbox
			for(int j=0; j<grpRow.getChildCount(); j++) {
				if(grpRow.getChildAt(j) instanceof CheckBox) {
					if(((CheckBox)grpRow.getChildAt(j)).getId()!=cbId) {
						((CheckBox)grpRow.getChildAt(j)).setChecked(false);
					}
				}
			}
		}
	}
	
	/**
	 * Update the number of checked items
	 */
	private void updateCheckedCount() {
		// Counts enabled groups in mode 3, and default groups in mode 0 with submode 1. Any other
		// combination shows 0.
		int cnt=0;
		for(final GroupRecord curGrp : GroupDao.getGroups(activity, database)) {
			if(mode==3) {
				if(curGrp.getValues().getAsInteger(activity.getString(R.string.tc_is_enabled)) == 1)
					cnt++;
				
			}
			else if(mode==0 && subMode==1 && curGrp.getValues().getAsInteger(activity.getString(R.string.tc_is_default)) == 1) {
				cnt++;
			}
		}
		((TextView)activity.findViewById(R.id.chk_cnt_lbl)).setText("" + cnt);
	}

	@Override
	protected void onDestroy() {
		if(database!=null) {
			database.close();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshing here reloads the list on every start, in addition to the refresh after a
		// returned result.
		refreshGroupList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Relative layout that displays the data of a group.
	 */
	class GroupRowLayout extends RelativeLayout {
		/**
		 * Id of the group this row displays.
		 */
		private long groupId;
		
		public GroupRowLayout(Context context, long groupId) {
			super(context);
			this.groupId = groupId;
			
		}
	}
}
