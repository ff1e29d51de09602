package gmin.app.p2proadinfo.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import tiles.TileStandIn;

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
        // the tile servers are replaced by the local stand-in, reached as the plain-http proxy
        TileStandIn tiles = TileStandIn.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + tiles.port());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.POST_NOTIFICATIONS);
        CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        start.startThread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        save(start.getWindow().getDecorView(), "1-start.png");
        // Host step: the first decode from a file makes the native runtime look up its JNI classes;
        // done here on the main thread, it is not left to osmdroid's tile threads, where that
        // lookup sometimes fails ("JniConstants: Class not found") and aborts the JVM.
        BitmapFactory.decodeFile("target/screens/1-start.png");

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        save(form.getWindow().getDecorView(), "2-consent.png");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(start).getNextStartedActivity();
        Activity map = Robolectric.buildActivity(Map4TrackOSM.class, next).setup().get();
        for (int i = 0; i < 50; i++) { // a drawing asks for the tiles, osmdroid fetches them on its own threads
            draw(map.getWindow().getDecorView());
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        save(map.getWindow().getDecorView(), "3-map.png");
        tiles.stop();
    }

    private static Bitmap draw(View screen) {
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(View screen, String name) throws Exception {
        Bitmap bitmap = draw(screen);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + new File(dir, name).getAbsolutePath());
    }
}
