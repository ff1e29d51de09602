/*
 * Covers the alert settings screen, opened for one alert type through the "cn" extra. A sound is
 * picked through the system ringtone picker, whose result sets the button's title, and OK saves
 * the name, uri and volume level into the three config rows belonging to that type. Moving the
 * volume bar plays a preview at the chosen level on the music stream. Once the previews end, the
 * music volume must be back at the level it had before the screen opened.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.config.AppDbInitializer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigActTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pickedSoundAndVolumeAreSavedIntoTheRowsOfTheAlertType() {
        new AppDbInitializer(ctx).createSchema();
        // Each row holds an alert type followed by the config keys for its sound name, sound uri
        // and volume, so one loop covers types 1 and 101.
        int[][] typesAndRows = {
                {1, R.string.appCfg_eventAlertAudioName, R.string.appCfg_eventAlertAudioUriStr, R.string.appCfg_eventAlertAudioVolume},
                {101, R.string.appCfg_poiAlertAudioName, R.string.appCfg_poiAlertAudioUriStr, R.string.appCfg_poiAlertAudioVolume}};
        for (int[] t : typesAndRows) {
            ConfigAct act = Robolectric.buildActivity(ConfigAct.class,
                    new Intent(ctx, ConfigAct.class).putExtra("cn", t[0])).setup().get();

            act.findViewById(R.id.audio_name_btn).performClick();
            Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
            // A playable sound (RingtoneManager opens it); not a MediaStore uri, so its title is
            // the uri's last path segment.
            Uri sound = Uri.parse("file:///sdcard/Notifications/Bell" + t[0] + ".ogg");
            // Registers a 500 ms media entry for the uri, since Robolectric's media player needs
            // such an entry before it can play a data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
            shadowOf(act).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
            assertEquals("Bell" + t[0] + ".ogg", ((Button) act.findViewById(R.id.audio_name_btn)).getText().toString());

            ((SeekBar) act.findViewById(R.id.vol_sb)).setProgress(3);
            // OK stores the picked values and returns RESULT_OK, which the next lines check row by
            // row.
            act.findViewById(R.id.ok_btn).performClick();

            assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
            assertEquals("Bell" + t[0] + ".ogg", AppDbInitializer.readConfigValue(ctx, ctx.getString(t[1])));
            assertEquals(sound.toString(), AppDbInitializer.readConfigValue(ctx, ctx.getString(t[2])));
            // Volume progress 3 is stored as the string "3".
            assertEquals("3", AppDbInitializer.readConfigValue(ctx, ctx.getString(t[3])));
        }
    }

    @Test
    public void quickVolumePreviewsGiveTheMusicVolumeBack() {
        new AppDbInitializer(ctx).createSchema();
        Uri sound = Uri.parse("file:///sdcard/Notifications/Bell.ogg");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_eventAlertAudioUriStr), sound.toString());
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to 5 before the screen opens; this is the level every preview
        // must restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<ConfigAct> c = Robolectric.buildActivity(ConfigAct.class,
                new Intent(ctx, ConfigAct.class).putExtra("cn", 1)).setup();
        // Opening the screen previews the stored level; one second outlasts the 500 ms sound, so
        // that preview has ended and the music volume is 5 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the stored level's preview
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        SeekBar volume = c.get().findViewById(R.id.vol_sb);
        volume.setProgress(3);
        // The second move arrives while the first preview still plays with the stream at 3, so the
        // screen must keep 5, not 3, as the level to give back.
        volume.setProgress(4); // while the first preview still plays
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second, past the 500 ms sound, returns the volume to 5 rather than to the 3
        // left by the overlapped preview.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
