/*
 * Browses the file system as a list of tappable rows and returns a chosen path to the caller
 * through setResult. onCreate reads the start directory and mode from the intent, prepares the
 * shared layout params and buttons, then calls showDirectory. showDirectory clears rowsLayout and
 * rebuilds it through addRow: a default-folder row, a parent row, then one row per writable
 * subdirectory or file. Tapping a folder row calls showDirectory again with the path stored in
 * that row's content description. OK returns the directory shown; in filter mode, tapping a
 * matching file returns that file's path instead.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tools.InputDialog;
import app.common.PreferenceSeeder;

import app.config.AppSettings;
import config.FileActionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Simple file browser.<br/>
 * <br/>Intent parameters:<br/>
 * <ul>
 *     <li>app_cfg_param_bcp_path - (optional) directory to start in;
 *     <br/>the selected path is returned under the same key</li>
 *
 *     <li>md - (optional) list mode; {@link #filterMode} enables file filtering and file selection</li>
 *
 *     <li>sf - (optional) '|'-separated list of file name endings;
 *     <br/>if 'md' and 'sf' are both present, only files matching the list are shown, and only in filterMode</li>
 * </ul>
 */
public class FileManagerActivity extends Activity {

	/**
	 * Lets the anonymous listeners and callbacks below reach the activity, since inside them this
	 * is the listener.
	 */
	Activity activity = this;

	private TextView pathView;
	private List<String> dirNames = null;
	private List<String> fileNames = null;

	/**
	 * rootPath is the fallback start directory and is removed from the path text shown to the
	 * user; currentPath is the directory last passed to showDirectory and is reused on rotation,
	 * reload and folder creation.
	 */
	private String rootPath = "/mnt", currentPath = rootPath;

	private LinearLayout rowsLayout = null;
	private final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private final LinearLayout.LayoutParams indentParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private final LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private int iconPadding = 0;

	public int modeSelectFolder = 1, modeSelectFile = 2;

	/**
	 * Rebuilds the whole row list for dirPath and makes it the current directory. Called from
	 * onCreate, from every folder row, after the file action dialog reports a change, after
	 * creating a folder and on configuration change.
	 */
	private void showDirectory(String dirPath) {

		currentPath = dirPath;

		int wdt = this.getWindowManager().getDefaultDisplay().getWidth();
		wdt -= 2;

		// Shows the path relative to rootPath, e.g. "/mnt/sdcard/Maps" becomes "/sdcard/Maps" and
		// "/mnt" itself becomes "" and then "/".
		dirPath = "" + dirPath.replace(rootPath, "");
		if (dirPath.equals("")) dirPath = "/";

		//Fill lists
		dirNames = new ArrayList<>();
		fileNames = new ArrayList<>();
		File f = new File(currentPath);

		pathView.setText(dirPath);
		// The full path kept here, not the shortened text, is what OK returns and what a selected
		// file's path is built from.
		pathView.setContentDescription(f.getPath());

		// Rows are rebuilt from scratch each time, so old rows must go first or they would pile
		// up.
		rowsLayout.removeAllViews();

		// Default folder row, plus a parent folder row unless at the external storage root
		if ( (!currentPath.equals(rootPath)) || currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {

			// At rootPath neither the default row nor the parent row is shown, unless rootPath is
			// also the external storage directory.
			LinearLayout rowLayout = new LinearLayout(getApplicationContext());
			TextView rowText = new TextView(getApplicationContext());
			// The default folder sits on external storage when the preference asks for it,
			// otherwise in the first app-specific external files directory.
			String p = new PreferenceSeeder().useExternalStorage(getApplicationContext()) ? Environment.getExternalStorageDirectory().getAbsolutePath() : ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].getAbsolutePath();
			p += File.separator + getString(R.string.app_defaultFilesDirName);//on external storage or in the app's external files dir
			File fPath = new File(p);
			// The folder is created on first display; if creation fails the row is still shown and
			// tapping it lists nothing.
			if (!fPath.isDirectory())
				try {
					fPath.mkdirs();
				} catch (Exception ignored) {
				}

			rowLayout.setContentDescription(p);
			addRow(rowLayout, rowText, getString(R.string.text_Default), wdt, R.drawable.ic_folder);
			rowText.setTextColor(AppSettings.getAttrColor(activity, R.attr.textOrangeColor));

			rowLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDirectory(v.getContentDescription().toString());
				}
			});

			TextView separator = new TextView(getApplicationContext());
			separator.setBackgroundColor(0x88AFAFAF);
			separator.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.form_Hseparator_line));
			this.rowsLayout.addView(separator, separatorParams);

			// The filesystem root has no parent, so it gets no ".." row either.
			if (!currentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) && f.getParent() != null) {
				rowLayout = new LinearLayout(getApplicationContext());
				rowText = new TextView(getApplicationContext());
				// The parent row carries the parent path, so tapping ".." goes up one level
				// through showDirectory.
				rowLayout.setContentDescription(f.getParent());

				addRow(rowLayout, rowText, "..", wdt, R.drawable.ic_folder);

				rowLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDirectory(v.getContentDescription().toString());
					}
				});
			}
		}

		// A missing directory, or one that listFiles cannot read, shows only the default and
		// parent rows built above.
		if (!f.exists()) { return; }

		File[] files = f.listFiles();
		if (files == null) { return; }

		//Sort list
		Arrays.sort(files, new AbsolutePathComparator());

		// The suffix list is built only in filter mode. Otherwise suffixes stays null and no file
		// passes the filter below.
		String[] suffixes = null;
		{ //if filterMode:
			if (getIntent().getIntExtra("md", -1) == filterMode) {
				String s = getIntent().getStringExtra("sf");
				if (s != null) {
					suffixes = s.split("\\|");
				}
			}
		}
		// Files were sorted by absolute path ignoring case, e.g. "Maps" before "music" before
		// "Notes", with folders and files mixed in that one order.
		for (int i = 0; i < files.length; i++) {

			File file = files[i];
			if (file == null) { continue; }
			// Folders that cannot be written are left out of the list entirely.
			if (file.isDirectory() && file.canWrite()) {

				LinearLayout rowLayout = new LinearLayout(getApplicationContext());
				TextView rowText = new TextView(getApplicationContext());
				rowLayout.setContentDescription(file.getPath());
				String name = file.getName();

				// A folder named "osmdroid" gets a label appended for display only; its stored
				// path is unchanged.
				if (name != null && name.equals("osmdroid")) {
					name += " ( " + getString(R.string.text_theMapC).replace(":", "") + " )";
				}

				addRow(rowLayout, rowText, name, wdt, R.drawable.ic_folder);

				rowLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDirectory(v.getContentDescription().toString());
					}
				});

				rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						boolean dontDelNextTime = AppSettings.isDontDelNextTime(activity);
						FileActionDialog.show(activity, file, new Handler.Callback() {
									public boolean handleMessage(Message msg) {
										// The list is rebuilt only when the dialog reports arg1 ==
										// 1 and the current path is longer than two characters.
										if (msg.arg1 == 1 && currentPath != null && currentPath.length() > 2) { //reload
											showDirectory(currentPath);
										}
										return false;
									}
								},
								dontDelNextTime);
						return false;
					}
				});

			} else if (file.canWrite()) {

				// With both md and sf present, a file shows only if md equals filterMode and its
				// lower-cased name ends with one of the suffixes. Example: sf "gpx|kml" shows
				// "Trip.GPX" but hides "a.txt"; md present without filterMode hides every file;
				// with sf absent no filtering happens.
				boolean ok = false; //filter
				if (getIntent().hasExtra("md") && getIntent().hasExtra("sf")) {
					if (getIntent().getIntExtra("md", -1) == filterMode && suffixes != null)
						for (String s : suffixes)
							if (file.getName().toLowerCase().endsWith(s))
							{ok = true;break;}
					if (!ok) {continue;} // filter: hide files not matching the filter
				}

				LinearLayout rowLayout = new LinearLayout(getApplicationContext());
				TextView rowText = new TextView(getApplicationContext());
				rowLayout.setContentDescription(file.getPath());
				addRow(rowLayout, rowText, file.getName(), wdt, R.drawable.ic_file);
				rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						boolean dontDelNextTime = AppSettings.isDontDelNextTime(activity);
						FileActionDialog.show(activity, file, new Handler.Callback() {
									public boolean handleMessage(Message msg) {
										if (msg.arg1 == 1 && currentPath != null && currentPath.length() > 2) { //reload
											showDirectory(currentPath);
										}
										return false;
									}
								},
								dontDelNextTime);
						return false;
					}
				});

				// Plain file taps do nothing unless the filter-mode listener below replaces this
				// one.
				rowLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// plain files are not selectable unless in filterMode
					}
				});

				if( getIntent().hasExtra("md") && getIntent().hasExtra("sf") )
					if( getIntent().getIntExtra("md",-1)==filterMode  && ok ) {
						rowLayout.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								// Returns the shown directory plus the file name, then closes the
								// browser.
								Intent result = new Intent();

								result.putExtra( getResources().getString(R.string.app_cfg_param_bcp_path),
										pathView.getContentDescription().toString()+ File.separator+ file.getName() );
								setResult(RESULT_OK, result);
								finish();
							}
						});
					}

			}
		}

	}  //showDirectory()


	/**
	 * Appends one row, icon then title, to rowsLayout, so rows appear in call order. Callers keep
	 * the rowLayout to attach click listeners after this returns.
	 */
	private void addRow(LinearLayout rowLayout, TextView rowText, String title,
	                    int width, int iconResImgId) {

		ImageView image = new ImageView(getApplicationContext());
		image.setImageResource(iconResImgId);
		image.setPadding(0, iconPadding, 0, iconPadding);

		rowLayout.setBackgroundResource(R.drawable.td_row_selector);
		rowText.setPadding(2 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

		AppSettings.applyTextStyle(activity, rowText, R.style.fc_fileName_style);
		rowText.setTextColor(AppSettings.getAttrColor(this, R.attr.textWhiteColor));
		// Stretches the text to the display width so the whole row width is tappable.
		rowText.setMinWidth(this.getWindowManager().getDefaultDisplay().getWidth());
		rowText.setText(title);
		rowLayout.addView(image, iconParams);
		// The text uses the icon params too, so both get the same left margin of three button
		// paddings.
		rowLayout.addView(rowText, iconParams);
		rowsLayout.addView(rowLayout, rowParams);
	}  // addRow


	/**
	 * Orders files by absolute path, ignoring letter case.
	 */
	public static class AbsolutePathComparator implements Comparator<File> {
		public int compare(File a, File b) {
			return a.getAbsolutePath().compareToIgnoreCase(b.getAbsolutePath());
		}
	}


	/**
	 * OK returns the directory currently shown under the bcp path key; any other button cancels.
	 * Both close the activity.
	 */
	public boolean onDialogButton(View v) {

		if (v.getId() == R.id.ok_btn) { //onOkButton
			Intent i = new Intent();
			i.putExtra(getResources().getString(R.string.app_cfg_param_bcp_path),
					pathView.getContentDescription().toString());

			this.setResult(RESULT_OK, i);
		} else {//on Cancel
			this.setResult(RESULT_CANCELED, new Intent());
		}

		finish();
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rows are rebuilt for the same directory so their sizes follow the new display width.
		showDirectory(currentPath);
	}

	/**
	 * Value of the 'md' intent extra that enables file filtering and file selection.
	 */
	public static int filterMode=2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fm_layout);

		this.pathView = (TextView) findViewById(R.id.fm_path);
		this.rowsLayout = (LinearLayout) findViewById(R.id.data_rows);

		// The shared layout params are set up once here and reused for every row that
		// showDirectory adds.
		rowParams.setMargins(0,0,0,0);
		rowParams.gravity= Gravity.CENTER_VERTICAL | Gravity.LEFT;

		indentParams.setMargins(2 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
		indentParams.gravity= Gravity.CENTER_VERTICAL | Gravity.LEFT;

		iconParams.setMargins(3 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
		iconParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		iconParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		iconParams.gravity= Gravity.CENTER_VERTICAL | Gravity.LEFT;

		//separator
		separatorParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDialogButton(v);
			}  //onOkButton()
		});

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDialogButton(v);
			}
		});

		// A start path passed by the caller overrides the default; a null value there falls back
		// to rootPath at the end.
		if ( getIntent().hasExtra( getResources().getString(R.string.app_cfg_param_bcp_path) ))
			currentPath = getIntent().getStringExtra( getResources().getString(R.string.app_cfg_param_bcp_path) );

		// The create-folder button appears only when external storage is in use and the screen is
		// not in filter mode.
		if (new PreferenceSeeder().useExternalStorage(getApplicationContext()) && getIntent().getIntExtra("md", -1) != filterMode) {
			View fm_path_add_b = findViewById(R.id.add_btn);
			fm_path_add_b.setVisibility(View.VISIBLE);
			fm_path_add_b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						if (currentPath != null && !currentPath.isEmpty()) {
							InputDialog.show(activity, (getString(R.string.text_Create)+" ?"), getString(R.string.app_defaultFilesDirName),
									new Handler.Callback() {
										@Override
										public boolean handleMessage(Message msg) {
											// The dialog signals OK by putting the OK button's id
											// in arg1 and the typed name in obj.
											if (msg.arg1 == R.id.ok_btn) {
												if (msg.obj instanceof String) {
													String fName = (String) msg.obj;
													if (!fName.isEmpty()) {
														// The name is trimmed and a single folder level is
														// created in the current directory; a failure is
														// ignored and the list is refreshed anyway.
														File f = new File(currentPath + File.separator + fName.trim());
														try {
															f.mkdir();
														} catch (Exception ignored) {
														}

														showDirectory(currentPath);
													}
												}
											}
											return false;
										}
									}
							);

						}
					}
				});
		}

		// A missing or very short start path, two characters or fewer, falls back to rootPath.
		showDirectory(currentPath != null && currentPath.length() > 2 ? currentPath : rootPath);
	}

}
