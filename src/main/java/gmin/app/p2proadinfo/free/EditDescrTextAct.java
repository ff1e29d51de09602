/*
 * Edits the title and description of one database record named by intent extras: "tl" is the
 * header text, "rid" the record id, "tn" the table name, and "dcn1" and "dcn2" the title and
 * description columns. Only the photo table is supported: onStart reads the record through
 * PhotoRepository and OK writes it back, while any other table name leaves the fields empty and
 * saves nothing. A single DatabaseHelper serves both reading and writing and is closed in
 * onDestroy. Icon buttons append a separator line or a date and time stamp to the fields.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.PhotoRepository;

import java.text.DateFormat;
import java.util.Date;

public class EditDescrTextAct extends Activity {
	Activity hostActivity = this;
	private String tableName=null;
	private String titleColumn;
	private String descrColumn;
	private long recordId=-1;
	private DatabaseHelper noteDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.applyTheme(hostActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_desc_act);

		String title = getIntent().getStringExtra("tl");
		((TextView)findViewById(R.id.hdr_label)).setText(title);

		noteDb = new DatabaseHelper(getApplicationContext());

		// -1, which is also the default, means no record. Nothing is loaded, and OK only sets
		// RESULT_CANCELED and closes.
		recordId = getIntent().getLongExtra("rid",-1L);
		tableName = getIntent().getStringExtra("tn");
		titleColumn = getIntent().getStringExtra("dcn1");
		descrColumn = getIntent().getStringExtra("dcn2");

		findViewById(R.id.ico_hrsep).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						( (EditText)findViewById(R.id.descr_etv)).append("\n------\n");
					}
				});
		findViewById(R.id.ico_dt_title).setOnClickListener(
				new View.OnClickListener() {
					// Uses the device's locale formats for date and time and appends them to the
					// title, framed as " * date  time *  ".
					public void onClick(View v) {
						DateFormat df =
								android.text.format.DateFormat.getDateFormat(
										hostActivity.getApplicationContext() );
						DateFormat tf =
								android.text.format.DateFormat.getTimeFormat(
										hostActivity.getApplicationContext() );
						((EditText)findViewById(R.id.title_etv)).append(" * " + df.format(new Date())
								+ "  " + tf.format(new Date()) + " *  ");
					}
				});
		// Same stamp as the title icon, but appended to the description field.
		findViewById(R.id.ico_dt).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						DateFormat df =
								android.text.format.DateFormat.getDateFormat(
										hostActivity.getApplicationContext() );
						DateFormat tf =
								android.text.format.DateFormat.getTimeFormat(
										hostActivity.getApplicationContext() );
						((EditText)findViewById(R.id.descr_etv)).append(" * " + df.format(new Date())
								+ "  " + tf.format(new Date()) + " *  ");
					}
				});

		findViewById(R.id.ok_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						saveAndClose(v);
					}
				});

		findViewById(R.id.cancel_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}//endof method


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so text typed but not yet saved is replaced by the stored values
		// when the screen comes back to the foreground.
		if(recordId > -1){
			ContentValues cv = null;
			if(tableName.equals(getResources().getString(R.string.db_tbl_cuphoto)))
				cv = PhotoRepository.readPhoto(recordId,hostActivity,noteDb);
			if( cv != null) {
				((EditText) findViewById(R.id.title_etv)).setText(cv.getAsString(titleColumn));
				((EditText) findViewById(R.id.descr_etv)).setText(cv.getAsString(descrColumn));
			}//endif cv not null
		}//endif record id
	}//endof method


	@Override
	protected void onDestroy() {
		// Closing here, not after each read or save, keeps the helper open for both onStart and
		// saveAndClose.
		if(noteDb != null) noteDb.close();
		super.onDestroy();
	}//endof method

	/**
	 * Both fields are trimmed before they are stored, so a trailing "\n------\n" from the
	 * separator icon is saved as "------" without the blank lines around it.
	 */
	private void saveAndClose(View view) {
		Intent intent = new Intent();

		if(recordId > -1) {
			ContentValues cv = new ContentValues();
			cv.put(titleColumn,  ((EditText) findViewById(R.id.title_etv)).getText().toString().trim() );
			cv.put(descrColumn, ((EditText) findViewById(R.id.descr_etv)).getText().toString().trim());

			if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto)))
				PhotoRepository.updatePhoto(recordId, cv, hostActivity, noteDb);
		}else{
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}//endof method


}//endof class
