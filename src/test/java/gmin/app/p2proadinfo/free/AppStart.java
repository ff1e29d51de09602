package gmin.app.p2proadinfo.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host here, Robolectric (README: the start command): the launcher screen,
 * the consent form answered "Consent", then the map screen. Each screen passed is saved as a PNG
 * in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.POST_NOTIFICATIONS);
        CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        start.startThread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        save(start.getWindow().getDecorView(), "1-start.png");

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        save(form.getWindow().getDecorView(), "2-consent.png");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(start).getNextStartedActivity();
        Activity map = Robolectric.buildActivity(Map4TrackOSM.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        save(map.getWindow().getDecorView(), "3-map.png");
    }

    private static void save(View screen, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + new File(dir, name).getAbsolutePath());
    }
}
