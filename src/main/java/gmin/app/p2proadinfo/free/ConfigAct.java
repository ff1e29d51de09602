/*
 * Edits the sound and volume of one of two alerts, chosen by the int extra "cn": 1 uses the event
 * alert config keys and 101 uses the POI alert keys. onStart loads the stored name, URI and volume
 * once. The sound button opens the system ringtone picker, and its result updates audioName and
 * audioUri. Moving the volume bar plays a preview of the chosen sound at that music-stream volume,
 * then restores the previous volume when the preview ends. OK writes all three values to the
 * config table through saveSettings and returns RESULT_OK, while cancel returns RESULT_CANCELED
 * and writes nothing.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;

public class ConfigAct extends Activity
{
    private Activity activity = this;
    AppDbInitializer configStore = null;
    DatabaseHelper dbHelper = null;

    // Intent
    private int alertType = -1;

    // Audio
    String audioTitle = "";
    String audioLabel = "";
    /**
     * Default used until onStart reads the stored volume. The bar's range comes from the music
     * stream, not from this value.
     */
    int volumeMax = 8;
    String audioUri = "";
    String audioName = "";
    int volumeLevel = volumeMax;
    /**
     * Music-stream volume from before the preview changed it. It is restored when a preview
     * completes or fails.
     */
    int savedVolume;
    /**
     * The preview still playing, or null.
     */
    MediaPlayer preview;
    boolean started = false;

    //=============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme( activity );
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config_act);

        configStore = new AppDbInitializer( getApplicationContext() );
        dbHelper = new DatabaseHelper( getApplicationContext() );

        // === Bundle =================
        alertType = getIntent().getIntExtra("cn",-1);
        // Any other value returns here, before the listeners are set, so no button responds.
        // onStart then finds no label and shows "-".
        if ( alertType == 1 )
            ((TextView) findViewById(R.id.topLabel_tv)).setText( activity.getString(R.string.text_EVT_Alert) );
        else if ( alertType == 101 )
            ((TextView) findViewById(R.id.topLabel_tv)).setText( activity.getString( R.string.text_POI_Alert) );
        else
            return;

        //
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        ((Button)findViewById(R.id.audio_name_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ringtonePicker = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "ALARM SOUND");
                // A null existing URI opens the picker with nothing preselected. Request code 122
                // is matched in onActivityResult.
                ringtonePicker.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable)null);
                startActivityForResult(ringtonePicker, 122);
            }
        });


        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar)findViewById(R.id.vol_sb)).setMax( audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) );
        ((SeekBar)findViewById(R.id.vol_sb)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // fromUser is not checked, so onStart's setProgress also plays a preview. The
                // current music volume is captured before it is changed below, unless a preview
                // is still playing: that one is stopped and its level is not taken as the user's.
                if (preview == null)
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                else
                    preview.release();
                try {
                    // preview is set before prepare, so the catch below can release the same
                    // player.
                    MediaPlayer mp = preview = new MediaPlayer();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer)
                        {
                            AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                            // Restores the user's volume only after playback ends, then frees the
                            // player.
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            mediaPlayer.release();
                            preview = null;
                        }
                    });
                    mp.setDataSource(getApplicationContext(), Uri.parse(audioUri));
                    // The volume is changed before start, so the whole preview plays at the chosen
                    // level.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mp.prepare();
                    mp.start();
                } catch (Exception ex) {
                    // A missing or unplayable sound URI ends up here.
                    ex.printStackTrace();
                    // no preview: the music volume is put back at once
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    preview.release();
                    preview = null;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    // Result of the ringtone picker
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the picker counts. A cancelled picker leaves the name and URI as
        // they were.
        if (resultCode == RESULT_OK && requestCode == 122 )
        {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
            audioName = ringtone.getTitle(getApplicationContext());
            // Choosing silence gives a null URI, which is then saved as null.
            audioUri = uri != null ? uri.toString() : null;
            // The button shows the ringtone's title, or "-" when there is none.
            if ( audioName != null )
                ((Button)findViewById(R.id.audio_name_btn)).setText( audioName );
            else
                ((Button)findViewById(R.id.audio_name_btn)).setText( "-" );
        }
    }

    @Override
    protected void onDestroy()
    {
        // Closes the helper opened in onCreate, which saveSettings uses for its updates.
        if ( dbHelper != null )
            dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The stored values are shown on the first start only, so a change not yet saved stays
        // when the screen comes back from the sound picker.
        if (started)
            return;
        started = true;

        // All config values keyed by name. Which three keys are read below depends on alertType.
        ContentValues cv = AppDbInitializer.readConfigMap( activity );
        String label = null;
        if ( alertType == 1 )
        {
            volumeLevel = cv.getAsInteger(activity.getString(R.string.appCfg_eventAlertAudioVolume));
            ((SeekBar) findViewById(R.id.vol_sb)).setProgress(volumeLevel);
            audioName = cv.getAsString( activity.getString(R.string.appCfg_eventAlertAudioName) );
            audioUri = cv.getAsString( activity.getString(R.string.appCfg_eventAlertAudioUriStr) );
            // The stored audio name is the button label, or "-" when blank.
            label = cv.getAsString( activity.getString(R.string.appCfg_eventAlertAudioName));
        }
        else if ( alertType == 101 )
        {
            volumeLevel = cv.getAsInteger(activity.getString(R.string.appCfg_poiAlertAudioVolume));
            ((SeekBar) findViewById(R.id.vol_sb)).setProgress(volumeLevel);
            audioName = cv.getAsString(activity.getString(R.string.appCfg_poiAlertAudioName));
            audioUri = cv.getAsString(activity.getString(R.string.appCfg_poiAlertAudioUriStr));
            label = cv.getAsString( activity.getString(R.string.appCfg_poiAlertAudioName));
        }
        if ( label != null && label.trim().length() > 0 )
            ((Button)findViewById(R.id.audio_name_btn)).setText( label );
        else
            ((Button)findViewById(R.id.audio_name_btn)).setText( "-" );

    }

    /**
     * Writes name, URI and volume as three updates to db_tbl_config. Each update sets the value
     * column of the row whose name column equals the key. An update changes only rows that already
     * exist, so a key with no row stays unset. The saved volume is the bar's progress at this
     * moment, not the value loaded in onStart.
     */
    private void saveSettings()
    {
        ContentValues cv = new ContentValues();
        if ( alertType == 1 )
        {
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioName);
            dbHelper.getReadableDatabase().update(
                    activity.getString(R.string.db_tbl_config),
                    cv,
                    getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                    new String[]{ getResources().getString(R.string.appCfg_eventAlertAudioName) }
            );
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioUri);
            dbHelper.getReadableDatabase().update(
                    activity.getString(R.string.db_tbl_config),
                    cv,
                    getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                    new String[]{ getResources().getString(R.string.appCfg_eventAlertAudioUriStr) }
            );
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), ((SeekBar) findViewById(R.id.vol_sb)).getProgress() );
            dbHelper.getReadableDatabase().update(
                    activity.getString(R.string.db_tbl_config),
                    cv,
                    getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                    new String[]{ getResources().getString(R.string.appCfg_eventAlertAudioVolume) }
            );
        }
        else if ( alertType == 101 )
        {
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioName);
            dbHelper.getReadableDatabase().update(
                    activity.getString(R.string.db_tbl_config),
                    cv,
                    getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                    new String[]{getResources().getString(R.string.appCfg_poiAlertAudioName)}
            );
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), audioUri);
            dbHelper.getReadableDatabase().update(
                    activity.getString(R.string.db_tbl_config),
                    cv,
                    getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                    new String[]{getResources().getString(R.string.appCfg_poiAlertAudioUriStr)}
            );
            cv.clear();
            cv.put(getResources().getString(R.string.tc_cfg_param_value), ((SeekBar) findViewById(R.id.vol_sb)).getProgress());
            dbHelper.getReadableDatabase().update(
                    activity.getString(R.string.db_tbl_config),
                    cv,
                    getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?",
                    new String[]{getResources().getString(R.string.appCfg_poiAlertAudioVolume)}
            );
        }

        // Send result back
        Intent data = new Intent();
        // The result intent carries no extras, so the caller learns only that the settings were
        // saved.
        setResult(RESULT_OK, data);
        finish();
    }
}
