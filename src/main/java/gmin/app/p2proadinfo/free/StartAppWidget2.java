package gmin.app.p2proadinfo.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home screen widget that opens CsAppStartActivity when tapped.
 */
public class StartAppWidget2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // Get all ids
        final int N = appWidgetIds.length;

        // Perform update on all widgets
        for (int i = 0; i < N; i++) {
            // Each widget instance gets its own RemoteViews update.
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }
    
    /**
     * Set the click action of the widget to start the application. 
     * @param context - the context where the widget is called from
     * @param appWidgetManager - instance of widget manager
     * @param appWidgetId - the identifier of the current widget updated
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {

        // Pending Intent to start the application
        Intent startIntent = new Intent(context, CsAppStartActivity.class);
    	// Request code 0 and an equal intent make all widgets share one PendingIntent. Android 12
    	// and later require a mutability flag here.
    	PendingIntent startPendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);

        // Get widget views
        RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.start_app_widget2);

        // Attach an on-click listener to the icon
        widgetViews.setOnClickPendingIntent(R.id.setav_rl, startPendingIntent);
        
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews);
    }

	/**
	 * The widget needs no setup or cleanup beyond onUpdate.
	 */
	@Override
	public void onDisabled(Context context) {

	}

	@Override
	public void onEnabled(Context context) {

	}
    
}
