/*
 * Builds a StartAppWidget2 widget with its start_app_widget2 layout through Robolectric's
 * app-widget shadow. It then clicks the setav_rl view and checks that the click starts
 * CsAppStartActivity.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class StartAppWidget2Test {

    @Test
    public void tappingTheWidgetOpensTheStartScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(StartAppWidget2.class, R.layout.start_app_widget2);
        View widget = widgets.getViewFor(id);
        widget.findViewById(R.id.setav_rl).performClick();
        // The widget has no hosting activity, so the started intent is read from the application's
        // shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CsAppStartActivity.class.getName(), started.getComponent().getClassName());
    }
}
