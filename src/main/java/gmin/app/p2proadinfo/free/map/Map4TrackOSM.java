/*
 * Shows an osmdroid map in one of three modes taken from the "am" extra: mode 1 follows GPS fixes
 * with route, POI/road overlays, a target marker and an A-B distance counter, while modes 2 and 3
 * drive the tile download services (along the route, or over the visible screen area) and mirror
 * their progress from local broadcasts. onCreate builds the map, the tile filter overlay and every
 * button handler. onStart asks for a map archive in the download modes, sends the services their
 * init intent once, then runs LoadMapDataTask to load the route and recenter the map. In mode 1
 * the location listener feeds updateLocationOverlay, and refreshMap rebuilds the whole overlay
 * stack in a fixed order. The methods share state through instance fields, and routePoints and
 * trackPoints are static lists shared by every instance of the activity.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import audio.SpeedAnnouncer;

import backup.BackupTrigger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import common.AsyncFileCopy;
import app.config.DatabaseHelper;
import app.config.DbTriggers;
import app.config.DeleteConfirmDialog;
import common.MapPopupHelper;
import app.config.PermissionHelper;

import gmin.app.p2proadinfo.free.MapCacheUtil;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.ScanListAct;
import gmin.app.p2proadinfo.free.SelZipArchiveAct;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.map.ui.AreaBounds;
import app.map.ui.FilteredTileOverlay;
import app.map.ui.MapCacheDatabase;
import app.map.ui.MapColorsDialog;
import app.map.ui.MapOptionsPopup;
import app.map.ui.MapnikSource;
import app.map.ui.ObjectListStore;
import app.map.ui.RotatedImageView;
import app.map.ui.TileSourceInfo;
import app.map.ui.TrackPoint;
import app.map.ui.LocationStore;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

import app.common.PreferenceSeeder;
import android.app.Dialog;

import storage.StorageAccessHelper;

/**
 * Карта OpenStreetMap для просмотра маршрута из KML и загрузки тайлов
 */
public class Map4TrackOSM extends Activity {

    /**
     * Alias of the activity for use inside the anonymous listeners and runnables below, where
     * "this" would mean the inner object rather than the activity.
     */
    Activity activity = this;

    /**
     * Created during instance construction on the main thread, so it posts to the main looper;
     * receivers, the location listener and LoadMapDataTask use it to run view updates.
     */
    Handler handler = new Handler();

    /**
     * Created and its schema opened in onCreate; later reads and writes go through the static
     * AppDbInitializer helpers with the activity as context.
     */
    private static AppDbInitializer configStore;

    int timeoutMs = 10000;
    long startTimeMs = System.currentTimeMillis() - -1702967296L;

    int reservedCount = 0;
    int reservedIndex = 0;

    /**
     * Preset zoom levels used by the zoom_l, zoom_m and zoom_h menu entries; zoomLevel is the
     * level this class last set or received, and the restart intent built in menuCallback carries
     * it as "zl".
     */
    int zoomLow = 13, zoomMid = 15;
    int zoomHigh = 17;
    int zoomLevel = 13;

    /**
     * Persisted as "1"/"0" under appCfg_trackMyLocation; when false the location listener drops
     * every fix and updateLocationOverlay draws no position arrow and does not recenter.
     */
    private boolean trackMyLocation = false;
    private boolean firstRun = true;

    /**
     * mapController is the same controller as mapView.getController(), cast once in onCreate; the
     * zoom buttons and GPS centering use it.
     */
    private MapView mapView;
    private MapController mapController;
    DefaultResourceProxyImpl resourceProxy;

    /**
     * Active tile profile; its ordinal picks the tile filter and the scale steps (ordinal 4 has
     * its own set in changeMapScale) and is passed to the download services as "mpi". Its min and
     * max zoom bound the map.
     */
    TileSourceInfo mapProfile = null;

    /**
     * routePoints holds the route read from the serKML1_fileName store; trackPoints is the copy
     * rebuilt by drawRouteOverlay that mode 2 uses for the start marker position and the progress
     * bar maximum.
     */
    static ArrayList<TrackPoint> routePoints = new ArrayList<>();
    static ArrayList<TrackPoint> trackPoints = new ArrayList<>();

    boolean waiting = false;
    boolean busy = false;

    /**
     * Route index matched to the last fix by RouteGeometry.findRouteIndex and handed back as the
     * starting hint on the next fix; -1 means no match.
     */
    static int nearestIndex = 0;

    /**
     * Result of showTurnAngleOnMap for the last fix, -1 when nothing was drawn; while it is not -1
     * and auto zoom is on, updateLocationOverlay leaves the map center alone.
     */
    static int overlayIndex = -1;
    static long autoZoomResumeAt = 0;

    static TouchDelegate savedTouchDelegate = null; // blocking touch events while downloading

    ScaleBarOverlay scaleBar = null;

    static long nextHintTime = 0;

    /**
     * Holds the rectangle most recently drawn by drawBoundsPath; each call replaces the reference
     * but earlier rectangles stay in the map's overlay list.
     */
    PathOverlay routeOverlay = null;
    /**
     * Item list that backs markerOverlay; updateLocationOverlay and showStartMarker add the
     * position, target and bearing markers to it before building the overlay.
     */
    ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

    ItemizedIconOverlay<OverlayItem> markerOverlay;

    /**
     * POI and road items, their overlays and the index-to-id maps are handed to
     * MapOverlayUtil.updateMapOverlays, which builds and fills them on each refreshMap.
     */
    ArrayList<OverlayItem> poiOverlayItems;
    ItemizedIconOverlay<OverlayItem> poiOverlay;

    ArrayList<OverlayItem> roadOverlayItems = null;
    ItemizedIconOverlay<OverlayItem> roadOverlay = null;
    HashMap<Integer,Long> roadIdMap = new HashMap<Integer,Long>();
    HashMap<Integer,Long> poiIdMap = new HashMap<Integer,Long>();

    /**
     * Invisible overlay created only in mode 1 for pan and tap handling; refreshMap adds it back
     * after clearing the overlay list.
     */
    Overlay gestureOverlay = null;

    OverlayItem currentMarker = null;
    OverlayItem bearingMarker = null;
    OverlayItem targetMarker = null;

    /**
     * Index of the target marker inside the marker overlay: 0 when the target is drawn, -1
     * otherwise; the item tap handler compares against it to tell a target tap from others.
     */
    int targetPosition = -1;

    // distance measured since the A-B measurement was started
    private int accumulatedDistance = 0;
    /**
     * Previous fix of the A-B measurement; setting it to null makes the next fix the new starting
     * point instead of adding a distance.
     */
    Location lastRecordLocation = new Location(LocationManager.GPS_PROVIDER);

    /**
     * Heading of the last fix that carried one; a fix without a bearing keeps the older value for
     * the position arrow.
     */
    float bearing = 0;
    /**
     * Latest GPS fix, null until the first one arrives; the rotated position arrow and the
     * bearing-to-target arrow are drawn only when it is set.
     */
    Location lastLocation = null;
    /**
     * Set after onStart sends the init intent to a download service, so later onStart calls do not
     * initialise the service again.
     */
    boolean started = false;

    View decorView;

    private final boolean keepScreenOn = false;
    private final boolean flagDisabled = false;

    double homeLat = 52.141492;
    double homeLon = 13.507466;
    private final boolean routeActive = false;

    /**
     * Both flags are 1/0 values persisted in the config table: targetVisible shows the target
     * marker and distance panel, targetBeep lets SpeedAnnouncer speak the distance to the target.
     */
    private int targetVisible = 1;
    private int targetBeep = 1;

    /**
     * 1 is the live map, 2 downloads tiles along the route, 3 downloads tiles for the screen area;
     * set once from the "am" extra in onCreate.
     */
    private int appMode = 1;
    /**
     * In mode 2 the route point where the download currently stands, taken from "pi" broadcasts or
     * from the "sfi" start extra; it indexes trackPoints in showStartMarker.
     */
    int pointIndex = 0;
    int downloadedCount = 0;
    /**
     * Distance reported by the path downloader in "di"; -1 shows as " ?" in the progress text.
     */
    int downloadIndex = 0;
    /**
     * Unit code passed to MapOverlayUtil.formatDistance; 1 also labels the speed panel "mph",
     * anything else "km/h".
     */
    int distanceUnit = 0;
    /**
     * -1 until the archive selector returns; 1 when the user picked reload and 2 for download or
     * extend. Sent to the services as "mddm" or "dssm".
     */
    private int downloadMode = -1;

    long archiveId = -1; // archive ID that's involved in tiles downloading
    /**
     * Set when a status broadcast reports state 3; onDestroy then sends the mode 3 service one
     * more stop intent.
     */
    boolean stopOnDestroy = false;
    /**
     * Set once the archive selector returns OK; onStart keeps asking for an archive until this is
     * true and a zip path is configured.
     */
    boolean zipSelected = false;

    /**
     * Makes the archive selector open only once; if onStart runs again without a selection, the
     * activity finishes with RESULT_CANCELED.
     */
    private boolean zipSelectorShown = false;

    int trackDistance = 150;

    private int routeVisible = 0; // route line on map is visible/invisible
    /**
     * 1 when route-based zoom and turn display are active; persisted as a string under
     * appCfg_autoZoomEnabled.
     */
    int autoZoomEnabled = 0;
    int driveMode;

    private final boolean pendingStart = true;

    /**
     * Second main-thread handler, used for the permission helper and delayed dialog work.
     */
    Handler uiHandler = new Handler();

    /**
     * Spinner dialog shown in mode 3 after an archive is chosen; ".uwdt" broadcasts change its
     * text and colour and ".cwd" closes it.
     */
    Dialog waitDialog = null;

    /**
     * Wall-clock time until which GPS centering and turn display are suspended; panning and the
     * zoom controls push it 10 s ahead so the user's view is not pulled back at once.
     */
    long autoZoomHoldUntil = 0;

    int sectionLength = 20000;

    /**
     * Request code for the settings screen; an OK result restarts this activity with the reloaded
     * route.
     */
    final int requestCode = 9389203;

    /**
     * Factor applied to the MapView through setScaleX/Y; always one of the scale* steps after
     * changeMapScale runs, and marker sizes and route line width depend on it.
     */
    float mapScale = 2.0f;

    /**
     * Receives the download services' local broadcasts: zoom and center requests, wait dialog
     * text, area rectangles and overall status. Mode 2 registers it for zoom and center only, mode
     * 3 for all six actions; each branch compares the action to the package name plus a suffix.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.zoom")) {
                if (intent.hasExtra("zoom")) {
                    zoomLevel = intent.getIntExtra("zoom", 10);
                    // Keeps zoomLevel in step with the zoom the service asked for, so a later
                    // restart intent carries the same level.
                    mapView.getController().setZoom(zoomLevel);
                }
            }

            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.center")) {
                if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
                    Location ll = new Location(LocationManager.GPS_PROVIDER); // in Wgs 84 System
                    ll.setLatitude(intent.getDoubleExtra("lat",0.0));
                    ll.setLongitude(intent.getDoubleExtra("lon",0.0));
                    // A fresh Location is built only to carry the two coordinates into a GeoPoint;
                    // missing values cannot occur because both extras were checked.
                    GeoPoint target = new GeoPoint(ll);

                    mapView.getController().setCenter(target);
                }
            }

            // Updates the wait dialog only while it is showing: "tc" sets the text colour, "ut"
            // the text. When the text is the not-enough-space error, the spinner is hidden and an
            // OK button appears so the user can close the otherwise non-cancelable dialog.
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".uwdt")) {
                if (waitDialog!= null && waitDialog.isShowing()) {
                    if (intent.hasExtra("tc")) {
                        ((TextView) waitDialog.findViewById(R.id.msg_tv)).setTextColor(intent.getIntExtra("tc",-1118482));
                    }
                    if (intent.hasExtra("ut")) {
                        ((TextView) waitDialog.findViewById(R.id.msg_tv)).setText(intent.getStringExtra("ut"));
                        if (intent.getStringExtra("ut").equals(context.getString(R.string.text_Error_NotEnoughtFreespaceSD))) {
                            waitDialog.findViewById(R.id.pb1).setVisibility(View.GONE);
                            waitDialog.findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                            waitDialog.setCancelable(true);
                            waitDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    waitDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }

            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".cwd")) {
                if (waitDialog!= null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }

            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.dar")) {
                if (intent.hasExtra("dar")) {
                    // Each AreaBounds gives two opposite corners; every record is outlined on the
                    // map as its own rectangle.
                    ArrayList<AreaBounds> downloadAreaRecords = intent.getParcelableArrayListExtra("dar");

                    for (int i = 0; i < downloadAreaRecords.size(); i++) {
                        drawBoundsPath(new GeoPoint(downloadAreaRecords.get(i).lat1,downloadAreaRecords.get(i).lon1), new GeoPoint(downloadAreaRecords.get(i).lat2,downloadAreaRecords.get(i).lon2));
                    }
                }
            }

            // Status report: "mx" is the total, "di" the count done, "fi" the failure count and
            // "st" the service state. Nothing happens unless both mx and di are present.
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.si")) {

                if (intent.hasExtra("mx") && intent.hasExtra("di")) {
                    // Posted to the handler, so the view updates run on the main looper after
                    // onReceive has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ProgressBar) findViewById(R.id.prepare_h_progress)).setMax(intent.getIntExtra("mx", 99999));
                            ((ProgressBar) findViewById(R.id.prepare_h_progress)).setProgress(intent.getIntExtra("di", -1));
                            ((TextView) findViewById(R.id.progres_text_tv)).setText(intent.getIntExtra("di",0) + " / "+intent.getIntExtra("mx",0));

                            // The error line is shown only when the failure count is above zero; a
                            // later report with no failures hides it again.
                            if (intent.getIntExtra("fi",0) > 0 ) {
                                ((TextView) findViewById(R.id.errors_text_tv)).setText(activity.getString(R.string.text_Error) + ":  " + intent.getIntExtra("fi",0));
                                ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.VISIBLE);
                            } else {
                                ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.GONE);
                            }

                            // State 3 ends the run: the UI goes back to idle and the service is
                            // stopped again on destroy; any other state shows the running
                            // controls.
                            if (intent.getIntExtra("st",-1) == 3) {
                                stopOnDestroy = true;
                                setDownloadProgressUi(false);
                            } else {
                                setDownloadProgressUi(true);
                            }

                            Environment.getExternalStorageDirectory().getAbsolutePath();
                            // The archive file sits under the osmdroid base path with the
                            // configured name; its current size, or 0 when the file does not exist
                            // yet, is shown next to the name.
                            String currZipFileName = AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_currZipPath4download));
                            File currZipFile = new File(OpenStreetMapTileProviderConstants.getBasePath().getPath() + File.separator + currZipFileName);
                            long currZipFileSize = 0;
                            if (currZipFile.exists()) {
                                currZipFileSize = currZipFile.length();
                            }

                            ((TextView) findViewById(R.id.mapzip_name_tv)).setText(currZipFileName + " " + Formatter.formatShortFileSize(activity,currZipFileSize));
                        }
                    });
                }
            }
        }
    };

    /**
     * Registered only in mode 2 for ".dl.pi"; it moves the start marker to the reported route
     * point and updates the progress bar and the zoom/distance text.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.zoom")) {
                if (intent.hasExtra("zoom")) {
                    zoomLevel = intent.getIntExtra("zoom", 10);
                    mapView.getController().setZoom(zoomLevel);
                }
            }
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.center")) {
                if (intent.hasExtra("lat") && intent.hasExtra("lon")) {
                    Location ll = new Location(LocationManager.GPS_PROVIDER); // in Wgs 84 System
                    ll.setLatitude(intent.getDoubleExtra("lat",0.0));
                    ll.setLongitude(intent.getDoubleExtra("lon",0.0));
                    GeoPoint target = new GeoPoint(ll);
                    mapView.getController().setCenter(target);
                }
            }
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".dl.pi")) {

                if (intent.hasExtra("pi")) {
                    // "pi" and "di" are optional; a missing extra keeps the previous value, so a
                    // report with only one of them still redraws with the other unchanged.
                    pointIndex = intent.getIntExtra("pi", -1);
                }
                if (intent.hasExtra("di")) {
                    downloadIndex = intent.getIntExtra("di", -1);
                }
                // The marker is moved only when the index lies inside trackPoints, which keeps
                // showStartMarker's get(pointIndex) in range.
                boolean ar = pointIndex != -1 && pointIndex < trackPoints.size();
                if ( ar ) {
                    showStartMarker();
                    final int pointIdx = pointIndex;

                    String[] dUnits = null;
                    // Example: with downloadIndex 1500 and formatDistance returning {"1.5", "km"}
                    // the text becomes "1.5 km"; a -1 index or a result without exactly two parts
                    // gives " ?".
                    final String distanceKmOrMi = (downloadIndex == -1) ? (" ?") : ((dUnits = MapOverlayUtil.formatDistance(downloadIndex,distanceUnit)) != null && dUnits.length == 2 ? (dUnits[0]+" "+dUnits[1]) : " ?");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                            ((ProgressBar) findViewById(R.id.prepare_h_progress)).setProgress(pointIdx);
                            ((TextView) findViewById(R.id.progres_text_tv)).setText(" "+zoomLevel + " / " + distanceKmOrMi);

                            // The progress text fades with rtc_timer_anim_fo on every report,
                            // marking each update visibly.
                            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rtc_timer_anim_fo);
                            ((TextView) findViewById(R.id.progres_text_tv)).startAnimation(animation);

                            if (intent.getIntExtra("fi",0) > 0 ) {
                                ((TextView) findViewById(R.id.errors_text_tv)).setText(activity.getString(R.string.text_Error) + ":  " + intent.getIntExtra("fi",0));
                                ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.VISIBLE);
                            } else {
                                ((TextView) findViewById(R.id.errors_text_tv)).setVisibility(View.GONE);
                            }

                            // Only an explicit "st" of 3 stops the running UI here; a report
                            // without it keeps the controls as they are.
                            if (intent.hasExtra("st") && intent.getIntExtra("st", -1) == 3) {
                                setDownloadProgressUi(false);
                            }

                            // At route index 0 the archive name label is left unchanged.
                            if (pointIndex == 0) {
                                return;
                            }

                            Environment.getExternalStorageDirectory().getAbsolutePath();
                            String currZipFileName = AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_currZipPath4download));
                            File currZipFile = new File(OpenStreetMapTileProviderConstants.getBasePath().getPath() + File.separator + currZipFileName);
                            long currZipFileSize = 0;
                            if (currZipFile.exists()) {
                                currZipFileSize = currZipFile.length();
                            }
                            ((TextView) findViewById(R.id.mapzip_name_tv)).setText(currZipFileName.substring(currZipFileName.lastIndexOf("/") + 1) + " " + Formatter.formatShortFileSize(activity,currZipFileSize));
                        }
                    });
                }
            }

        }
    };

    /**
     * The layout listener removes itself after one run, so it is added again here to move the top
     * buttons below the status bar for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutForScreen();
        if (layoutListener != null) {
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    // The status bar height can only be obtained after the contentView is attached to the window.
    // The OnGlobalLayoutListener is invoked after the contentView is measured.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and language go before setContentView so the inflated layout picks them up.
        AppSettings.applyTheme(activity);
        AppSettings.applyLanguage(activity);

        // A window feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.mapv_osm_act);

        decorView = getWindow().getDecorView();

        // One-shot listener: it unregisters itself first, then reads the visible display frame,
        // whose top is the status bar height in pixels.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

                Rect rectangle= new Rect();
                decorView.getWindowVisibleDisplayFrame(rectangle);

                // move top buttons below the status bar
                int [] btnViews = {R.id.menu_btn_ll, R.id.my_location_ll, R.id.targetDistanceInfo_ll, R.id.prepare_progress_ll};
                // Each top control gets a top margin equal to that height, so none is hidden under
                // the status bar.
                for (int i = 0; i < btnViews.length; i++) {
                    View v = findViewById(btnViews[i]);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    rlp.topMargin = rectangle.top;
                    findViewById(btnViews[i]).setLayoutParams(rlp);
                }

                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int screenH = size.y;

                if (rectangle.bottom - screenH - rectangle.top <= 0) {
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
                }

                // The zoom buttons get the dialog padding as bottom margin and as left, right and
                // bottom padding.
                int zoom_btns_ll_pad = getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) findViewById(R.id.zoom_btns_ll).getLayoutParams();
                rlp.bottomMargin = zoom_btns_ll_pad ;
                findViewById(R.id.zoom_btns_ll).setPadding(zoom_btns_ll_pad,0,zoom_btns_ll_pad,zoom_btns_ll_pad);
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // An "ee" extra hides the back button; otherwise it cancels, optionally runs a backup and
        // finishes.
        if (getIntent().hasExtra("ee")) {
            findViewById(R.id.back_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);

                    SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                    DatabaseHelper dbHelper = new DatabaseHelper(activity);

                    // A backup runs only when DbTriggers reports data to upload and the "ntbcp"
                    // preference is on; the helper is closed in both cases before finishing.
                    if (DbTriggers.needsUpload(activity,dbHelper)) {
                        if (true == sharedPref.getBoolean("ntbcp",false)) {
                            BackupTrigger ntbcpTrigger = new BackupTrigger();
                            ntbcpTrigger.runBackup(activity);
                        }
                    }

                    dbHelper.close();

                    finish();
                }
            });
        }

        // Only 2 and 3 from the "am" extra change the mode; a missing extra or any other value
        // keeps mode 1.
        appMode = 1;
        if (getIntent().hasExtra("am")) {
            if (getIntent().getIntExtra("am",-1) == 2) {
                appMode = 2;
            } else if (getIntent().getIntExtra("am",-1) == 3) {
                appMode = 3;
            }
        }

        configStore = new AppDbInitializer(activity);
        configStore.createSchema(); // open database

        // Seeds the last known location as "lat,lon" when nothing is stored, so the speed panel
        // handler has a parsable value.
        String rpl = AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_lastKnownLocation));
        if (rpl == null || rpl.isEmpty()) {
            AppDbInitializer.updateConfigValue(activity,getString(R.string.appCfg_lastKnownLocation),"52.114044,13.487142");
        }

        if (appMode != 1) {
            zipSelectorShown = false;
        }

        // Mapnik is the default; a stored profile id replaces it, and a missing or non-numeric id
        // is caught and keeps whatever mapProfile holds at that point.
        mapProfile = new MapnikSource();
        try {
            String currMapProfileIdStr = AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_currMapProfileID));
            int currMapProfileId = Integer.parseInt(currMapProfileIdStr);
            mapProfile = MapOverlayUtil.createMapProfile(currMapProfileId);
        } catch (Exception ee) {
        }

        try {
            // Sets the user agent osmdroid sends with tile requests; a failure is ignored.
            OpenStreetMapTileProviderConstants.setUserAgentValue("gmin.app.p2proadinfo.free");
        } catch (Exception ex) {
        }

        PreferenceSeeder preferenceSeeder = new PreferenceSeeder();
        new StorageAccessHelper();

        // First-run setup of the cache directory, its tiles subfolder, the osmdroid cache path,
        // the zip storage folder and the offline maps path; each step has its own try so one
        // failure does not skip the rest.
        if (!preferenceSeeder.isSeeded(getApplicationContext())) {

            File osmTempDir = new File(MapCacheUtil.getMapCacheDir(activity));

            try {
                osmTempDir.mkdir();
            } catch (Exception ex) {
            }

            // tile cache directory
            try {
                File tencF = new File(osmTempDir.getPath()+ "/tiles");
                tencF.mkdirs();
            } catch (Exception ex) {
            }

            try {
                OpenStreetMapTileProviderConstants.setCachePath(osmTempDir.getPath() + "/tiles");
            } catch (Exception ex) {
            }

            try {
                File zipOMDir = new File(MapCacheUtil.getStoragePath(activity));
                zipOMDir.mkdirs();
            } catch (Exception ex) {
            }

            // path for packed ZIP maps
            try {
                OpenStreetMapTileProviderConstants.setOfflineMapsPath(MapCacheUtil.getStoragePath(activity));
            } catch (Exception ex) {
            }
        }

        mapView = (MapView) this.findViewById(R.id.map);
        // createMapProfile can leave the field null, so Mapnik is used again before the tile
        // source is read from it.
        if (mapProfile == null) {
            mapProfile = new MapnikSource();
        }

        mapView.setTileSource(mapProfile.getTileSource());
        // Built-in zoom controls are off because the layout has its own plus and minus buttons
        // that also respect autoZoomHoldUntil.
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapController = (MapController) mapView.getController();
        zoomLevel = zoomLow;
        mapController.setZoom(zoomLevel);

        mapView.setMaxZoomLevel(mapProfile.getMaxZoom());

        // Marks the map view as having transient state, asking the framework to keep the view
        // instance across transient changes.
        mapView.setHasTransientState(true);
        SharedPreferences prefs =activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        // day-night map mode change
        int currMapColoringMode = prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1);
        // Colour modes 3 and 4 are the night schemes; 1 and 2 are day.
        boolean night = currMapColoringMode == 3 || currMapColoringMode == 4;

        if (night) {
            setNightMode(true);
        } else {
            setNightMode(false);
        }

        // The stack starts empty and gets the filtered tile overlay first, so every later overlay
        // draws above the tiles; refreshMap rebuilds it in the same order.
        mapView.getOverlays().clear();
        FilteredTileOverlay fto = new FilteredTileOverlay(mapView.getTileProvider(),getApplicationContext());

        int currMapColoringMode2 = prefs.getInt(getString(R.string.appShPref_mapColorModeID), 1);

        // The filter is chosen from the profile ordinal, the colour mode and the current zoom.
        fto.selectFilter(mapProfile.getOrdinal(), currMapColoringMode2, mapView.getZoomLevel());
        mapView.getOverlays().add(fto);

        resourceProxy = new DefaultResourceProxyImpl(getApplicationContext());

        mapView.setMinZoomLevel(mapProfile.getMinZoom());
        mapView.setMaxZoomLevel(mapProfile.getMaxZoom());

        // Every zoom change calls refreshMap, which in mode 1 rebuilds overlays so the tile filter
        // and marker sizes match the new zoom.
        mapView.setMapListener(new MapAdapter() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                refreshMap();
                return super.onZoom(event);
            }

        });

        pointIndex = 0;

        // Drive mode and auto zoom are stored as numeric strings in the config table and parsed
        // here.
        driveMode = Integer.parseInt(AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_driveMode)));
        autoZoomEnabled = Integer.parseInt(AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_autoZoomEnabled)));
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (appMode == 1) {

            // The gesture overlay draws nothing and returns false from its handlers, so the map
            // still receives pans and taps.
            gestureOverlay = new Overlay(resourceProxy) {
                @Override
                protected void draw(Canvas c, MapView osmv, boolean shadow) {
                }

                @Override
                public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy, MapView mapView) {
                    super.onScroll(a, b, dx, dy, mapView);
                    // manual panning suspends auto centering for 10 s
                    autoZoomHoldUntil = System.currentTimeMillis() + 10000L;
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                    super.onSingleTapConfirmed(e, mapView);

                    // hide brightness panel
                    applyFullscreenFlags();
                    activity.findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                    // The tap position in pixels is converted to a geographic point through the
                    // projection and handed to MapPopupHelper; the callback reapplies fullscreen
                    // when the popup closes.
                    final GeoPoint tapPoint = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());

                    Location ll = new Location("gps");
                    ll.setLatitude(tapPoint.getLatitude());
                    ll.setLongitude(tapPoint.getLongitude());

                    MapPopupHelper.showPopup(ll, activity, new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            applyFullscreenFlags();
                            return false;
                        }

                    });

                    return false;
                }
            };

            mapView.getOverlays().add(gestureOverlay);
        }

        if (appMode == 1) {
            // Target panel and beep icon visibility follow the stored 1/0 config values.
            targetVisible = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_targetOnMapEnabled)));
            if (targetVisible == 1) {
                findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.GONE);
            }

            targetBeep = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_targetDistanceBeep)));
            if (targetBeep == 0) {
                findViewById(R.id.distanceBeep_iv).setVisibility(View.GONE);
            } else {
                findViewById(R.id.distanceBeep_iv).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.targetDistanceInfo_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In A-B mode a tap restarts the measurement from zero with the next fix as
                    // start; otherwise it toggles the distance beep and persists the new value.
                    if (targetDistanceMode) {
                        // restart A-B measurement
                        accumulatedDistance = 0;
                        lastRecordLocation = null;

                        String[] dUnits = MapOverlayUtil.formatDistance(accumulatedDistance,distanceUnit);
                        if (dUnits != null && dUnits.length == 2) {
                            ((TextView) findViewById(R.id.targetDistance_tv)).setText(dUnits[0]);
                            ((TextView) findViewById(R.id.distanceUnit_tv)).setText(dUnits[1]);
                        }
                    } else {

                        if (targetBeep == 0) {
                            targetBeep = 1;
                            findViewById(R.id.distanceBeep_iv).setVisibility(View.VISIBLE);
                        } else {
                            targetBeep = 0;
                            findViewById(R.id.distanceBeep_iv).setVisibility(View.GONE);
                        }
                        AppDbInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_targetDistanceBeep), "" + targetBeep);

                    }
                }
            });

            // Route visibility is read from config only in mode 1; the download modes show the
            // archive name label instead.
            routeVisible = Integer.parseInt(AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_showKmlRoute1)));
            ((TextView) findViewById(R.id.mapzip_name_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.mapzip_name_tv)).setVisibility(View.VISIBLE);
        }

        // Opens the options popup with the current flags; the choice comes back through
        // menuCallback.
        findViewById(R.id.menu_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // brightness panel hide
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

                MapOptionsPopup mapOptionsMenu = new MapOptionsPopup();

                mapOptionsMenu.showMapOptionsPopup(
                        activity,
                        menuCallback,
                        appMode != 1,
                        hidePois,
                        targetDistanceMode,
                        targetVisible,
                        routeVisible,
                        autoZoomEnabled);
            }
        });
        ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
        ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);
        // Start/stop button of the download modes; busy tells which way it acts.
        findViewById(R.id.prepare_progress_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopping restores map interaction and the saved touch delegate; mode 2 pauses
                // its service, mode 3 stops its service.
                if (busy) { // STOP
                    busy = false;
                    mapView.setMultiTouchControls(true);
                    mapView.setTouchDelegate(savedTouchDelegate);
                    mapView.setClickable(true);
                    mapView.setLongClickable(true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    });

                    if (appMode == 2) {
                        Intent tdlIntent = new Intent(activity, TileDownloaderService4Path2.class);
                        tdlIntent.setAction("Tdl4Path2:pause");

                        ContextCompat.startForegroundService(activity, tdlIntent);
                        ContextCompat.startForegroundService(activity, tdlIntent);
                        setDownloadProgressUi(false);

                    } else if (appMode == 3) {
                        Intent tdlIntent = new Intent(activity, TileDownloaderService4Screen2.class);
                        tdlIntent.setAction("Tdl4Scr2:stop");
                        ContextCompat.startForegroundService(activity, tdlIntent);
                    }

                    ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
                    ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);

                } else { // START
                    if (appMode == 2) {
                        // Mode 2 needs a route of at least two points; otherwise a message is
                        // shown and nothing starts.
                        if (Map4TrackOSM.routePoints == null || Map4TrackOSM.routePoints.size() < 2) {
                            ((TextView) findViewById(R.id.progres_text_tv)).setText(activity.getString(R.string.text_RouteNotSelected));
                            return;
                        }
                    }

                    // Map interaction is disabled during a download and the touch delegate saved,
                    // so it can be restored on stop or when the service reports completion.
                    busy = true;
                    mapView.setMultiTouchControls(false);
                    savedTouchDelegate = mapView.getTouchDelegate();
                    mapView.setTouchDelegate(null);
                    mapView.setClickable(false);
                    mapView.setLongClickable(false);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    });

                    if (appMode == 2) {
                        Intent tdlIntent = new Intent(activity, TileDownloaderService4Path2.class);
                        tdlIntent.setAction("Tdl4Path2:run");
                        // The path downloader gets only the profile ordinal; it reads the route on
                        // its own side.
                        tdlIntent.putExtra("mpi",new Integer(mapProfile.getOrdinal()));
                        ContextCompat.startForegroundService(activity, tdlIntent);

                        ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_pause_white);
                        setDownloadProgressUi(true);

                    } else if (appMode == 3) {
                        Intent tdlIntent = new Intent(activity, TileDownloaderService4Screen2.class);
                        tdlIntent.setAction("Tdl4Scr2:run");
                        tdlIntent.putExtra("mpi",new Integer(mapProfile.getOrdinal()));
                        // The screen downloader gets the profile, archive id, the visible area as
                        // north-east and south-west corners, and the download mode.
                        tdlIntent.putExtra("ari",new Long(archiveId));

                        IGeoPoint trPoint = mapView.getProjection().getNorthEast();
                        IGeoPoint blPoint = mapView.getProjection().getSouthWest();

                        tdlIntent.putExtra("trga",trPoint.getLatitude());
                        tdlIntent.putExtra("trgo",trPoint.getLongitude());
                        tdlIntent.putExtra("blga",blPoint.getLatitude());
                        tdlIntent.putExtra("blgo",blPoint.getLongitude());
                        tdlIntent.putExtra("dssm",downloadMode);

                        ContextCompat.startForegroundService(activity, tdlIntent);

                        ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_stop_white);

                        // For a new area (mode 2 with no archive chosen) the visible bounds are
                        // outlined at once.
                        if (downloadMode == 2) {
                            if (archiveId == -1) {
                                drawBoundsPath(mapView.getProjection().getNorthEast(),mapView.getProjection().getSouthWest());
                            }
                        }
                    }

                    ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.VISIBLE);
                }
            }
        });
        // Toggles GPS following and persists it; turning it off stops updates and redraws the
        // markers at the current map center.
        findViewById(R.id.my_location_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackMyLocation) {
                    trackMyLocation = false;
                    AppDbInitializer.updateConfigValue(activity,getString(R.string.appCfg_trackMyLocation),"0");
                    ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(AppSettings.resolveThemeResource(activity,R.attr.ic_map_gps_btn_off));
                    setLocationUpdates(false);
                    Location ll = new Location("gps");
                    ll.setLatitude(mapView.getMapCenter().getLatitude());
                    ll.setLongitude(mapView.getMapCenter().getLongitude());
                    updateLocationOverlay(ll,0.0f);

                } else {
                    trackMyLocation = true;
                    AppDbInitializer.updateConfigValue(activity,getString(R.string.appCfg_trackMyLocation),"1");
                    ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(AppSettings.resolveThemeResource(activity,R.attr.ic_map_gps_btn_on));
                    setLocationUpdates(true);
                }
            }
        });

        findViewById(R.id.br_auto_cb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ensureWriteSettings returns true when the WRITE_SETTINGS permission is missing
                // and its system page has been opened, so nothing is written then.
                if (ensureWriteSettings(getApplicationContext())) {
                    return;
                }

                // Flips between automatic and manual brightness; a missing setting counts as
                // manual.
                if (Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                {
                    Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                } else {
                    Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }

                updateBrightnessLabel();
            }
        });

        findViewById(R.id.br_plus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensureWriteSettings(getApplicationContext())) {
                    return;
                }

                // Step size grows with brightness: above 150 by 25, from 71 to 150 by 15,
                // otherwise by 5. Results above 240 become 255, so 230 goes to 255 and 150 goes to
                // 165.
                int currBrightness = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, 1);
                if (currBrightness > 70) {
                    if (currBrightness > 150) {
                        currBrightness += 25;
                    } else {
                        currBrightness += 15;
                    }
                    if (currBrightness > 240) {
                        currBrightness = 255;
                    }
                } else {
                    currBrightness += 5;
                }

                Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,currBrightness);
                // Mode is forced to manual so the newly written value takes effect.
                Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                updateBrightnessLabel();
            }
        });

        findViewById(R.id.br_minus_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ensureWriteSettings(getApplicationContext())) {
                    return;
                }

                // Same steps downward; only the low branch has a floor, e.g. 6 goes to 1 and is
                // raised to 2, while 80 goes to 65.
                int currBrightness = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, 1);
                if (currBrightness > 70) {
                    if (currBrightness > 150) {
                        currBrightness -= 25;
                    } else {
                        currBrightness -= 15;
                    }
                } else {
                    currBrightness -= 5;
                    if (currBrightness < 2) {
                        currBrightness = 2;
                    }
                }

                Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,currBrightness);
                Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                updateBrightnessLabel();
            }
        });

        ((ImageView) findViewById(R.id.zoom_minus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                // Guards against a click arriving before the profile, map view or controller
                // exists.
                if (mapProfile == null) {
                    return;
                }
                if (mapView == null) {
                    return;
                }
                if (mapController == null) {
                    return;
                }
                // Zooming by hand holds off auto centering for 10 s; zoomStep moves in steps of 3
                // and the zoom goes down only while above the profile minimum.
                autoZoomHoldUntil = System.currentTimeMillis() + 10000L;
                if (zoomStep > 2) { zoomStep -= 3; }
                if (mapView.getZoomLevel() > mapProfile.getMinZoom()) {
                    mapController.setZoom(mapView.getZoomLevel() - 1);
                }
            }
        });

        ((ImageView) findViewById(R.id.zoom_plus_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                if (mapProfile == null) {
                    return;
                }
                if (mapView == null) {
                    return;
                }
                if (mapController == null) {
                    return;
                }
                autoZoomHoldUntil = System.currentTimeMillis() + 10000L;
                // zoomStep rises by 3 only while below 90, and the zoom goes up only while below
                // the profile maximum.
                if (zoomStep < 90) { zoomStep += 3; }
                if (mapView.getZoomLevel() < mapProfile.getMaxZoom()) {
                    mapController.setZoom(mapView.getZoomLevel() + 1);
                }
            }
        });

        // get last started route
        ObjectListStore objectListStore = new ObjectListStore();
        // The last stored route is loaded so the route line and the mode 2 downloader have data
        // right away.
        Map4TrackOSM.routePoints = objectListStore.loadItems(activity,getString(R.string.serKML1_fileName));

        pointIndex = 0;
        downloadedCount = 0;
        downloadIndex = 0;
        sectionLength = 19800;

        // An "sfi" extra starts at that route point: the my-location button is hidden and the map
        // centered on the point.
        if (getIntent().hasExtra("sfi")) {
            ((ImageView) findViewById(R.id.my_location_iv)).setVisibility(View.GONE);
            pointIndex = getIntent().getIntExtra("sfi",0);
            downloadIndex = downloadedCount;
            sectionLength = downloadIndex + 19800;

            GeoPoint centerPoint = new GeoPoint(routePoints.get(pointIndex).latitude, routePoints.get(pointIndex).longitude);
            mapController.setCenter(centerPoint);
        }

        // Restores the zoom passed by a restart from menuCallback.
        if (getIntent().hasExtra("zl")) {
            zoomLevel = getIntent().getIntExtra("zl",12);
            mapController.setZoom(zoomLevel);
        }

        // "ten" restores the running state, showing the pause icon and spinner.
        if (getIntent().hasExtra("ten")) {
            busy = getIntent().getBooleanExtra("ten",false);
            if (busy) {
                ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_pause_white);
                ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.VISIBLE);
            }
        }

        resetViews();
        setupModeViews();

        // Receivers are registered per mode and unregistered in onDestroy; mode 1 registers none.
        if (appMode != 1) {
            if (appMode == 2) {
                LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.pi"));
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.zoom"));
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.center"));
            } else if (appMode == 3) {
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.zoom"));
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.center"));
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.si"));
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".dl.dar"));
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".uwdt"));
                LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".cwd"));
            }
        }

        // With plus false the scale is only normalised to a valid step for the profile: starting
        // at 2.0 a non-4 profile keeps 2, profile 4 moves to 3.
        changeMapScale(false);

        // Copies test1.sqlite into the osmdroid base path through AsyncFileCopy.
        new AsyncFileCopy().copyDb(activity,"test1.sqlite",OpenStreetMapTileProviderConstants.getBasePath().getPath().toString()+ File.separator+"test1.sqlite");

        // Provide runtime permissions
        PermissionHelper.requestPermissions(activity, uiHandler, 0);
    }

    // track distance update
    private boolean targetDistanceMode = false;
    /**
     * Handles the options popup and colours dialog; msg.arg1 is the pressed button id. Only the
     * d1, d2, n1 and n2 entries leave colorMode at 1, 2, 3 or 4, which hands the scheme to
     * AppSettings.dispatchAction; every other entry sets -1 and only changes state in place.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            applyFullscreenFlags();

            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            sharedPref.edit();

            // colour scheme code handed to the restarted activity; 3 and 4 are night schemes
            int colorMode = 2;
            sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), colorMode);

            switch (msg.arg1) {
                case R.id.ab_distance_btn:
                    // Toggles A-B measurement; leaving it hides the panel again unless the target
                    // display is on, entering it shows the panel with the beep icon hidden and a
                    // zero count.
                    if (targetDistanceMode) {
                        targetDistanceMode = false;
                        if (targetVisible == 0) {
                            findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.GONE);
                        }

                        accumulatedDistance = 0;
                    } else {
                        targetDistanceMode = true;
                        findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.VISIBLE);
                        ((ImageView) findViewById(R.id.distanceBeep_iv)).setVisibility(View.GONE);

                        accumulatedDistance = 0;
                        lastRecordLocation = null;

                        String[] dUnits = MapOverlayUtil.formatDistance(accumulatedDistance,distanceUnit);
                        if (dUnits != null && dUnits.length == 2) {
                            ((TextView) findViewById(R.id.targetDistance_tv)).setText(dUnits[0]);
                            ((TextView) findViewById(R.id.distanceUnit_tv)).setText(dUnits[1]);
                        }

                        // Target value 0 makes the speed panel show the measured distance rather
                        // than the target distance.
                        MapOverlayUtil.updateSpeedDisplay(activity, lastLocation, 0, distanceUnit);
                    }
                    colorMode = -1;
                    break;

                case R.id.app_settings_btn:
                    try {
                        // The visible center is the midpoint of the corners, e.g. latitudes 52.2
                        // and 52.0 give 52.1; it and the zoom are stored in the "cmvp" preferences
                        // before the settings screen opens.
                        IGeoPoint trPoint2 = mapView.getProjection().getNorthEast();
                        IGeoPoint blPoint2 = mapView.getProjection().getSouthWest();
                        int currMapScale2 = mapView.getProjection().getZoomLevel();

                        Location center2 = new Location("GPS");
                        center2.setLatitude((trPoint2.getLatitude()+blPoint2.getLatitude())/2.0);
                        center2.setLongitude((trPoint2.getLongitude()+blPoint2.getLongitude())/2.0);

                        SharedPreferences.Editor mapEditor = getSharedPreferences("cmvp", Context.MODE_PRIVATE).edit();
                        // persist coordinate
                        mapEditor.putFloat("mcla",new Float(center2.getLatitude()));
                        mapEditor.putFloat("mcln",new Float(center2.getLongitude()));
                        mapEditor.putInt("mczm",currMapScale2);

                        mapEditor.commit();
                    } catch (Exception ee) {
                    }

                    // store current location, then load Preference Form
                    Intent settingsIntent = new Intent();
                    // Opened for result with requestCode, so onActivityResult can reload the route
                    // and restart on OK.
                    settingsIntent.setClass(activity, ScanListAct.class);
                    activity.startActivityForResult(settingsIntent, requestCode);

                    colorMode = -1;
                    break;

                case R.id.auto_zoom_btn:
                    // Flips auto zoom between 0 and 1 and persists it; the next fix picks up the
                    // new value.
                    if (autoZoomEnabled == 0) {
                        autoZoomEnabled = 1;
                    } else {
                        autoZoomEnabled = 0;
                    }
                    AppDbInitializer.updateConfigValue(activity,getString(R.string.appCfg_autoZoomEnabled),"" + autoZoomEnabled);

                    colorMode = -1;
                    break;
                case R.id.d1_btn:
                    colorMode = 1;
                    break;
                // Leaves colorMode at its initial 2, the second day scheme.
                case R.id.d2_btn:
                    break;
                case R.id.day_night_mode_btn:
                    applyFullscreenFlags();
                    // The colours dialog opens 200 ms later, after the fullscreen flags are
                    // applied; its choice comes back into this same callback.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MapColorsDialog.showMapColorsDialog(activity,Map4TrackOSM.this.menuCallback);
                        }
                    }, 200);
                    colorMode = -1;
                    break;
                case R.id.map_src_btn:
                    // Cycles to the next profile and persists its ordinal; the scale is normalised
                    // for the new profile before the tile source and zoom bounds change.
                    mapProfile = MapOverlayUtil.nextMapProfile(getApplicationContext(), mapProfile.getOrdinal());
                    AppDbInitializer.updateConfigValue(activity,activity.getString(R.string.appCfg_currMapProfileID),"" + mapProfile.getOrdinal());
                    changeMapScale(false);
                    applyMapColorScheme();

                    mapView.setTileSource(mapProfile.getTileSource());
                    mapView.setMinZoomLevel(mapProfile.getMinZoom());
                    mapView.setMaxZoomLevel(mapProfile.getMaxZoom());

                    // A zoom above the new profile's maximum is lowered to that maximum.
                    if (mapView.getZoomLevel() > mapProfile.getMaxZoom()) {
                        zoomLevel = mapProfile.getMaxZoom();
                        mapView.getController().setZoom(zoomLevel);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    });

                    ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
                    ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);

                    refreshMap();
                    colorMode = -1;
                    break;
                case R.id.map_x2_btn:
                    // Steps the scale; mode 1 rebuilds all overlays at the new size, the download
                    // modes only redraw the start marker.
                    changeMapScale(true);

                    if (appMode == 1) {
                        refreshMap();
                    } else {
                        showStartMarker();
                    }
                    colorMode = -1;
                    break;
                case R.id.n1_btn:
                    colorMode = 3;
                    break;
                case R.id.n2_btn:
                    colorMode = 4;
                    break;
                case R.id.poi_quick_hide_all_btn:
                    // Toggles POI and road overlays; refreshMap skips them while hidePois is true.
                    if (hidePois) {
                        hidePois = false;
                        refreshMap();
                    } else {
                        hidePois = true;
                        refreshMap();
                    }
                    colorMode = -1;
                    break;
                case R.id.set_bright_btn:
                    // The brightness panel opens only when writing settings is allowed; otherwise
                    // the permission page was opened instead.
                    if (!ensureWriteSettings(getApplicationContext())) {
                        applyFullscreenFlags();
                        updateBrightnessLabel();
                        findViewById(R.id.brightness_dlg).setVisibility(View.VISIBLE);
                    }
                    colorMode = -1;
                    break;
                case R.id.show_route1_btn:
                    if (routeVisible == 0) {
                        routeVisible = 1;
                    } else {
                        routeVisible = 0;
                    }
                    AppDbInitializer.updateConfigValue(activity,getString(R.string.appCfg_showKmlRoute1),"" + routeVisible);

                    // Hiding removes every PathOverlay, including download area rectangles;
                    // iterating a toArray copy lets the loop remove from the live list.
                    if (routeVisible == 0) {
                        for (Object ovr : mapView.getOverlays().toArray()) {
                            if (ovr instanceof PathOverlay) {
                                mapView.getOverlays().remove(ovr);
                            }
                        }
                    } else {
                        // Showing needs at least two points to draw a line.
                        if (routePoints != null && routePoints.size() > 1) {
                            drawRouteOverlay(Map4TrackOSM.routePoints);
                        }
                    }

                    // Redraw is delayed 20 ms so it runs after the overlay list change.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapView.invalidate();
                        }
                    },20);

                    colorMode = -1;
                    break;
                case R.id.show_target_btn:
                    // Toggles the target marker and panel, persists the flag, then rebuilds
                    // markers at the map center so the target appears or disappears at once.
                    if (targetVisible == 0) {
                        targetVisible = 1;
                        findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.VISIBLE);
                        MapOverlayUtil.updateSpeedDisplay(activity, lastLocation, targetVisible, distanceUnit);
                    } else {
                        targetVisible = 0;
                        findViewById(R.id.targetDistanceInfo_ll).setVisibility(View.GONE);
                    }
                    AppDbInitializer.updateConfigValue(activity,getString(R.string.appCfg_targetOnMapEnabled),"" + targetVisible);

                    mapView.getProjection().getNorthEast();
                    mapView.getProjection().getSouthWest();
                    Location center = new Location("GPS");
                    center.setLatitude(mapView.getMapCenter().getLatitude());
                    center.setLongitude(mapView.getMapCenter().getLongitude());
                    updateLocationOverlay(center,0.0f);

                    colorMode = -1;
                    break;
                case R.id.zoom_h_btn:
                    // Preset zooms also hold off auto centering for 10 s.
                    mapController.setZoom(zoomHigh);
                    autoZoomHoldUntil = System.currentTimeMillis() + 10000L;
                    colorMode = -1;
                    break;
                case R.id.zoom_l_btn:
                    mapController.setZoom(zoomLow);
                    autoZoomHoldUntil = System.currentTimeMillis() + 10000L;
                    colorMode = -1;
                    break;
                case R.id.zoom_m_btn:
                    mapController.setZoom(zoomMid);
                    autoZoomHoldUntil = System.currentTimeMillis() + 10000L;
                    colorMode = -1;
                    break;

                default:
                    colorMode = -1;
                    break;
            }

            if (colorMode != -1) {
                // The restart intent carries "scsh", the mode and zoom; when dispatchAction
                // returns true the current activity is done, otherwise the night flag follows the
                // scheme and the map is redrawn here.
                Intent controlIntent = new Intent(activity, activity.getClass());

                if (getIntent() != null) {
                    controlIntent.putExtra("scsh", getIntent().getIntExtra("scsh", 0));
                }

                controlIntent.putExtra("am", appMode);
                controlIntent.putExtra("zl", zoomLevel);

                if (true == AppSettings.dispatchAction(activity, colorMode, controlIntent)) {
                    return true; // off current activity
                }

                // update day/night mode
                if (colorMode != 3 && colorMode != 4) {
                    setNightMode(false);
                } else {
                    setNightMode(true);
                }

                refreshMap();
            }

            return true;
        }
    };

    int zoomStep = 70;
    /**
     * Returns true when the app may not write system settings and opens the system page for it;
     * callers return early on true.
     */
    private boolean ensureWriteSettings(Context appContext) {
        if (!Settings.System.canWrite(getApplicationContext())) {
            Intent intentOpenSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivity(intentOpenSettings);
            return true;
        }
        return false;
    }

    /**
     * Draws a closed rectangle from two opposite corners. With from (52.2, 13.6) and to (52.0,
     * 13.4) the points are (52.2, 13.4), (52.2, 13.6), (52.0, 13.6), (52.0, 13.4) and back to
     * (52.2, 13.4).
     */
    private void drawBoundsPath(IGeoPoint from, IGeoPoint to) {
        if (mapView == null) {
            return;
        }

        routeOverlay = new PathOverlay(Color.BLUE,activity);
        Paint pPaint = routeOverlay.getPaint();
        // Thick blue stroke with alpha 65 of 255, so the tiles below stay visible.
        pPaint.setStrokeWidth(9.0f);
        pPaint.setAlpha(65); // smooth transparency alpha
        pPaint.setStyle(Paint.Style.STROKE);
        routeOverlay.setPaint(pPaint);

        /* |_____|
           |_____|  */

        GeoPoint p1 = new GeoPoint(from.getLatitude(),to.getLongitude());
        routeOverlay.addPoint(p1);

        GeoPoint p2 = new GeoPoint(from.getLatitude(),from.getLongitude());
        routeOverlay.addPoint(p2);

        GeoPoint p3 = new GeoPoint(to.getLatitude(),from.getLongitude());
        routeOverlay.addPoint(p3);

        GeoPoint p4 = new GeoPoint(to.getLatitude(),to.getLongitude());
        routeOverlay.addPoint(p4);

        // return back
        routeOverlay.addPoint(p1);

        mapView.getOverlays().add(routeOverlay);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Draws the route as red or yellow lines, replacing every existing PathOverlay; in mode 1 it
     * does nothing while the route is hidden. It also rebuilds the static trackPoints copy and
     * sets the mode 2 progress maximum to the point count.
     */
    private void drawRouteOverlay(ArrayList<TrackPoint> trackPoints) {
        if (appMode == 1 && routeVisible == 0) {
            return;
        }

        if (mapView == null) {
            return;
        }
        if (trackPoints == null) {
            return;
        }

        for (Object ovr : mapView.getOverlays().toArray()) {
            if (ovr instanceof PathOverlay) {
                mapView.getOverlays().remove(ovr);
            }
        }

        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int currMapColoringMode = sharedPref.getInt(getString(R.string.appShPref_mapColorModeID),1);

        // Red by day and yellow by night unless the configured colour for the scheme parses as an
        // integer, which then wins; a parse failure keeps the default.
        int colorRes = Color.RED;
        if (currMapColoringMode == 3 || currMapColoringMode == 4) {
            colorRes =  Color.YELLOW;
        }

        try {
            String rlCStr = "";

            if (currMapColoringMode == 1 || currMapColoringMode == 2) {
                rlCStr = AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_routeLineColor));
            } else {
                rlCStr = AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_routeLineColorThDark));
            }

            colorRes =  Integer.parseInt(rlCStr);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        // The configured width is reduced by the scale: 5 at scale 2 or 3 becomes 3 (5 / 1.6), at
        // scale 4 or 6 becomes 2 (5 / 2.3); a result of 0 is raised to 1.
        int lineWidth = 5;
        try {
            String rlWStr = "";
            rlWStr = AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_routeLineWidth));
            lineWidth = Integer.parseInt(rlWStr);
        } catch (Exception ee) {
        }

        if (mapScale == scaleLow || mapScale == scaleMid) {
            lineWidth = (int) (lineWidth/1.6f);
        } else {
            lineWidth = (int) (lineWidth/2.3f);
        }

        if (lineWidth == 0) {
            lineWidth = 1;
        }

        Location pointLoc = new Location("gps");
        Location prevPointLoc = new Location("gps");

        // Cleared before the size check, so an empty route also leaves trackPoints empty.
        Map4TrackOSM.trackPoints.clear();

        if (trackPoints.size() == 0) {
            return;
        }

        PathOverlay pathOverlay = null;
        // A new segment starts every 50 points and begins with the previous point, so segments
        // join: points 0..49 form the first, the second holds 49 and 50..99.
        for (int i = 0; i < trackPoints.size(); i++) {
            // a new path segment every 50 points
            if( i == 0 || i%50 == 0) {
                pathOverlay = new PathOverlay(colorRes,activity);
                Paint pPaint = pathOverlay.getPaint();
                pPaint.setStrokeWidth(lineWidth);
                pPaint.setStyle(Paint.Style.STROKE);
                pathOverlay.setPaint(pPaint);

                mapView.getOverlays().add(pathOverlay);

                if (i > 0) {
                    pathOverlay.addPoint(new GeoPoint(trackPoints.get(i-1).latitude, trackPoints.get(i-1).longitude));
                }
            }

            Map4TrackOSM.trackPoints.add(new TrackPoint(trackPoints.get(i).latitude,trackPoints.get(i).longitude));
            pathOverlay.addPoint(new GeoPoint(trackPoints.get(i).latitude,trackPoints.get(i).longitude));

            pointLoc.setLatitude(trackPoints.get(i).latitude);
            pointLoc.setLongitude(trackPoints.get(i).longitude);

            if (i > 0) {
                pointLoc.distanceTo(prevPointLoc);
            }

            prevPointLoc.setLatitude(trackPoints.get(i).latitude);
            prevPointLoc.setLongitude(trackPoints.get(i).longitude);
        }

        // The progress bar maximum equals the number of route points, matching the "pi" index sent
        // by the path downloader.
        if (appMode == 2 && Map4TrackOSM.trackPoints != null && Map4TrackOSM.trackPoints.size() > 1) {
            ((ProgressBar) findViewById(R.id.prepare_h_progress)).setMax(Map4TrackOSM.trackPoints.size());
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Hides the navigation bar in immersive mode and lays the content out under the system bars;
     * display mode 1 also asks for dark status bar icons.
     */
    private void applyFullscreenFlags() {
        if ( AppSettings.getDisplayMode(activity) == 1) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        decorView.invalidate();
    }

    /**
     * Sets up controls for the mode: mode 1 resets counters, restores GPS following and wires the
     * speed panel; modes 2 and 3 show the download controls instead.
     */
    private void setupModeViews() {

        if ( appMode == 1 ) {
            pointIndex = 0;
            downloadedCount = 0;
            downloadIndex = 0;
            zoomLevel = zoomLow;
            trackDistance = 5000;

            ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.prepare_progress_ll)).setVisibility(View.GONE);

            String trackMyLocationStr = AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_trackMyLocation));
            // Only a stored "1" turns following on; a missing value keeps the field's current
            // value.
            if (trackMyLocationStr != null) {
                if (AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_trackMyLocation)).equals("1")) {
                    trackMyLocation = true;
                } else {
                    trackMyLocation = false;
                }
            }
            if (trackMyLocation) {
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(AppSettings.resolveThemeResource(activity,R.attr.ic_map_gps_btn_on));
                setLocationUpdates(true);
            } else {
                ((ImageView) findViewById(R.id.my_location_iv)).setImageResource(AppSettings.resolveThemeResource(activity,R.attr.ic_map_gps_btn_off));
                setLocationUpdates(false);
            }

            busy = false;

            // With a null location this call only schedules the fullscreen flags.
            updateLocationOverlay(null,-1);

            findViewById(R.id.speedInfo_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress hint needs a route, so it runs in the download modes or when
                    // the route is visible. The last known "lat,lon" is used only when it splits
                    // into exactly two parts; otherwise the new Location keeps 0,0.
                    if (appMode != 1 || routeVisible != 0 ) {
                        Location lastKnownLocation = new Location(LocationManager.GPS_PROVIDER);
                        String lastKnownLocationStr = AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_lastKnownLocation));
                        if (lastKnownLocationStr != null && !lastKnownLocationStr.isEmpty() && lastKnownLocationStr.contains(",") && lastKnownLocationStr.split(",").length == 2) {
                            lastKnownLocation.setLatitude(Double.parseDouble(lastKnownLocationStr.split(",")[0]));
                            lastKnownLocation.setLongitude(Double.parseDouble(lastKnownLocationStr.split(",")[1]));
                        }

                        MapOverlayUtil.updateProgressPercent(activity,handler,lastKnownLocation,routePoints);
                        nextHintTime = System.currentTimeMillis() + 5000L;
                    }
                }
            });
        } else if (appMode == 2 || appMode == 3) {
            ((LinearLayout) findViewById(R.id.my_location_ll)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.prepare_progress_ll)).setVisibility(View.VISIBLE);

            ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
            ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.speedInfo_ll)).setVisibility(View.GONE);

            if (appMode == 2) {

                // Mode 2 sizes the progress bar from the route copy and places the start marker.
                if (Map4TrackOSM.trackPoints != null && Map4TrackOSM.trackPoints.size() > 1) {
                    ((ProgressBar) findViewById(R.id.prepare_h_progress)).setMax(Map4TrackOSM.trackPoints.size());
                }
                showStartMarker();
            } else if (appMode == 3) {
                ((ProgressBar) findViewById(R.id.prepare_h_progress)).setMax(99999);
            }

        }
    }

    /**
     * When true, refreshMap skips the POI and road overlays; LoadMapDataTask resets it on each
     * start.
     */
    private boolean hidePois = false;

    /**
     * Rebuilds the marker overlay from the current fix and the stored target. A null location,
     * (-1,-1) or (0,0) counts as no fix and returns after only the posted fullscreen reset. The
     * marker overlay is recreated whenever there are markers.
     */
    private void updateLocationOverlay(final Location loc, float bearing) {
        handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                applyFullscreenFlags();}
                    },20);
        System.currentTimeMillis();

        if (loc == null) {
            return;
        }
        if (loc.getLatitude() == -1 && loc.getLongitude() == -1) {
            return;
        }
        if (loc.getLatitude() == 0.0 && loc.getLongitude() == 0) {
            return;
        }

        Location targetLocation = new Location("gps");

        GeoPoint currentLocGeo = null;

        // The previous marker overlay is emptied and detached before a new one is built from the
        // overlays list.
        if (markerOverlay != null) {
            markerOverlay.removeAllItems();
        }

        if (markerOverlay != null) {
            mapView.getOverlays().remove(markerOverlay);
        }

        int targetInsertIndex = -1;
        targetPosition = -1;

        if (trackMyLocation) {
            currentLocGeo = new GeoPoint(loc.getLatitude(), loc.getLongitude());

            // The map follows the fix only after the manual hold has expired, and only when no
            // turn display is up or auto zoom is off.
            if (System.currentTimeMillis() > autoZoomHoldUntil) {
                if (overlayIndex == -1 || autoZoomEnabled == 0 ) {
                    mapController.setCenter(currentLocGeo);
                }
            }

            currentMarker = new OverlayItem("a", "n", currentLocGeo);

            // The rotated arrow needs a previous fix. Profile 4 uses the _ot sizes, mid against
            // others; other profiles use the plain sizes, low against others.
            if (appMode == 1 && lastLocation != null) {

                currentMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                int markerSize_W;
                int markerSize_H;

                if (mapProfile.getOrdinal() == 4) {
                    if (mapScale == scaleMid) {
                        markerSize_W = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m_ot);
                        markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m_ot);
                    } else {
                        markerSize_W = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l_ot);
                        markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l_ot);
                    }
                } else {
                    if (mapScale == scaleLow) {
                        markerSize_W = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                        markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                    } else {
                        markerSize_W = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                        markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                    }
                }

                Bitmap markerBmp = AppSettings.loadBitmap(activity, R.drawable.map_ic_nav_arrow_r);
                Bitmap scaledToDraw = Bitmap.createScaledBitmap(markerBmp, markerSize_W, markerSize_H, true); /* create Bitmap to draw */

                // The bitmap is rotated by the heading through RotatedImageView, and its drawable
                // becomes the marker.
                ImageView iv = new RotatedImageView(activity,bearing);

                iv.setImageBitmap(scaledToDraw); /* can use drawable */
                currentMarker.setMarker(iv.getDrawable());

                overlays.add(currentMarker);
            }
        }

        // The target is stored as "lat,lon"; -1,-1 stands for none. An empty value after deletion
        // splits into one part and also means none.
        String locStr = AppDbInitializer.readConfigValue(activity,activity.getString(R.string.appCfg_targetLocation));

        double homeLat = -1;
        double homeLon = -1;

        if (locStr != null && locStr.split(",").length == 2 ) {
            homeLat = Double.parseDouble(locStr.split(",")[0]);
            homeLon = Double.parseDouble(locStr.split(",")[1]);
        }

        if (targetVisible == 1) {
            // The target is drawn when at least one coordinate differs from -1.
            if (homeLat != -1 || homeLon != -1) {
                targetLocation.setLatitude(homeLat);
                targetLocation.setLongitude(homeLon);

                GeoPoint targetLocGeo = new GeoPoint(homeLat, homeLon);

                targetMarker = new OverlayItem("t", "t", targetLocGeo);
                int markerSize_W;
                int markerSize_H;

                if (appMode == 1) {
                    targetMarker.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                }

                if (mapScale == scaleLow || mapScale == scaleMid) {
                    // The target icon is 60 % as wide as it is tall, e.g. 50 px high gives 30 px
                    // wide.
                    markerSize_W = (int) (activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m) * 0.6);
                    markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_m);
                } else {
                    markerSize_W = (int) (activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l) * 0.6);
                    markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.targetMarker_size_l);
                }

                Bitmap markerBmp = AppSettings.loadBitmap(activity, R.drawable.map_ic_target);
                Bitmap scaledToDraw = Bitmap.createScaledBitmap(markerBmp, markerSize_W, markerSize_H, true); /* create Bitmap to draw */
                BitmapDrawable bitmapDrawable= new BitmapDrawable(activity.getResources(), scaledToDraw);

                targetMarker.setMarker(bitmapDrawable);
                targetInsertIndex = 0;
                // Inserted at index 0 so targetPosition 0 matches the index the tap handler
                // receives.
                overlays.add(0, targetMarker);

                targetPosition = 0;
            }
        }

        // The bearing arrow sits on the current position and points at the target via bearingTo;
        // it goes right after the target marker.
        if (trackMyLocation && targetVisible == 1 && lastLocation != null ) {
            if (homeLat != -1 || homeLon != -1) {
                bearingMarker = new OverlayItem("t", "n", currentLocGeo);
                if (appMode == 1) {
                    bearingMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                }

                RotatedImageView iv = new RotatedImageView(activity,loc.bearingTo(targetLocation));
                int markerSizeW;
                int markerSizeH;

                if (mapProfile.getOrdinal() == 4) {
                    if (mapScale == scaleMid) {
                        markerSizeW = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m_ot);
                        markerSizeH = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m_ot);
                    } else {
                        markerSizeW = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l_ot);
                        markerSizeH = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l_ot);
                    }
                } else {
                    if (mapScale == scaleLow) {
                        markerSizeW = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                        markerSizeH = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_m);
                    } else {
                        markerSizeW = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                        markerSizeH = activity.getResources().getDimensionPixelSize(R.dimen.cLoc2TargetMarker_size_l);
                    }
                }

                Bitmap markerScaled = Bitmap.createScaledBitmap(AppSettings.loadBitmap(activity, R.drawable.map_ic_nav_arrow_target), markerSizeW, markerSizeH, true);
                iv.setImageBitmap(markerScaled); /* can use drawable */
                bearingMarker.setMarker(iv.getDrawable());
                overlays.add(targetInsertIndex + 1, bearingMarker);
            }
        }

        if (!overlays.isEmpty()) {
            markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlays, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                @Override
                public boolean onItemLongPress(int i, OverlayItem item) {

                    return true;
                }

                @Override
                public boolean onItemSingleTapUp(final int i, OverlayItem item) {
                    // A tap on the target asks for confirmation, then clears the stored target and
                    // redraws; a tap on any other marker opens the popup for the fix.
                    if (i == targetPosition) { // tap on the target marker: ask to remove it

                        DeleteConfirmDialog.showDeleteDialog((ImageView) activity.findViewById(R.id.menu_iv),"?", new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 != R.id.ok_btn) {
                                    return false;
                                }

                                AppDbInitializer.updateConfigValue(activity,activity.getString(R.string.appCfg_targetLocation),"");
                                refreshMap();
                                return false;
                            }
                        },false);
                    }

                    else {
                        MapPopupHelper.showPopup(loc, activity, new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message msg) {
                                return false;
                            }

                        });
                    }
                    return true;
                }
            }, resourceProxy);
        }
        if (markerOverlay != null) {
            mapView.getOverlays().add(markerOverlay);
        }

        // In A-B mode the panel shows the measured distance, not the distance to the target.
        MapOverlayUtil.updateSpeedDisplay(activity,lastLocation,targetDistanceMode ? 0 : targetVisible,distanceUnit);

        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Fetched in onCreate; before that setLocationUpdates does nothing.
     */
    LocationManager locationManager = null;
    /**
     * Turning on opens the location settings after 100 ms when GPS is disabled, then requests GPS
     * fixes at least 3 ms and 5 m apart; a SecurityException when permission is missing is caught.
     * Turning off removes the listener.
     */
    private void setLocationUpdates(boolean enable) {
        if (locationManager == null) {
            return;
        }

        if (enable) {
            LocationManager service = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            try {
                boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!enabled) {
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            },
                            100);
                }
            } catch (Exception ex) {
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3, 5, locationListener);
            } catch (SecurityException ex) {}
        } else {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * In mode 1 with following on, each fix is copied into lastLocation and LocationStore,
     * broadcast, stored as the last known "lat,lon" and checked by AlertTrigger. With auto zoom on
     * it also finds the nearest route point and draws the turn. The rest runs on the main thread:
     * target distance and beep, A-B counting and the marker rebuild.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location loc) {
            if (appMode != 1) {
                return;
            }

            if (!trackMyLocation) {
                return;
            }

            if ( lastLocation == null ) {
                lastLocation = new Location(LocationManager.GPS_PROVIDER);
            }

            // save current position; alert screens read it from LocationStore on LOCUPDT
            lastLocation.set(loc);
            LocationStore.setLocation(loc);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("gmin.app.p2proadinfo.LOCUPDT"));

            // save last location for the next start
            AppDbInitializer.updateConfigValue(activity,activity.getString(R.string.appCfg_lastKnownLocation),loc.getLatitude()+","+loc.getLongitude());
            // a road event or POI close by opens the alert screen
            AlertTrigger.check(activity, loc);

            if (autoZoomEnabled == 1) {
                DatabaseHelper dbHelper = new DatabaseHelper(activity);
                // The previous nearest index is passed back in as the search start.
                nearestIndex = RouteGeometry.findRouteIndex(activity,dbHelper, routePoints, nearestIndex, loc);
                dbHelper.close();

                // Reset for every fix, so a fix without a turn display lets updateLocationOverlay
                // recenter the map.
                overlayIndex = -1;
                if (nearestIndex != -1) {
                    if (System.currentTimeMillis() > autoZoomHoldUntil) {
                        overlayIndex = RouteGeometry.showTurnAngleOnMap(activity, handler, loc, nearestIndex, Map4TrackOSM.routePoints, mapView, mapScale);
                        if (overlayIndex != -1) {
                            // Keeps zoomLevel equal to whatever zoom the turn display set.
                            zoomLevel = mapView.getZoomLevel();
                        }
                    }
                }

                if (overlayIndex == -1 && nearestIndex == -1) {
                    System.currentTimeMillis();
                }
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loc == null) {
                        return;
                    }

                    if (loc.getLatitude() == -1 && loc.getLongitude() == -1) {
                        return;
                    }

                    if (loc.getLatitude() == 0.0 && loc.getLongitude() == 0) {
                        return;
                    }

                    // A fix without bearing keeps the previous heading, so the arrow does not snap
                    // to north.
                    if (loc.hasBearing()) {
                        bearing = loc.getBearing();
                    }

                    // The target distance is shown unless A-B mode uses the panel; the beep speaks
                    // it only for a distance of 0 or more.
                    if (targetVisible > 0 && !targetDistanceMode) {
                        int distance = MapOverlayUtil.distanceToTarget(activity,loc);
                        String[] dUnits = MapOverlayUtil.formatDistance(distance,distanceUnit);
                        if (dUnits != null && dUnits.length == 2) {
                            ((TextView) findViewById(R.id.targetDistance_tv)).setText(dUnits[0]);
                            ((TextView) findViewById(R.id.distanceUnit_tv)).setText(dUnits[1]);
                        }
                        if (targetBeep == 1 && distance >= 0) {
                            SpeedAnnouncer.announce(distance);
                        }
                    }

                    // The first fix after a reset only becomes the start. Later fixes add their
                    // distance only when they carry a bearing; the int sum truncates each time,
                    // e.g. 100 plus 12.4 m gives 112.
                    if (targetDistanceMode) {
                        if (lastRecordLocation == null) {
                            lastRecordLocation = new Location(LocationManager.GPS_PROVIDER);
                            lastRecordLocation.set(loc);
                        } else {
                            ((LinearLayout) findViewById(R.id.targetDistanceInfo_ll)).setVisibility(View.VISIBLE);

                            if (loc.hasBearing()) {
                                accumulatedDistance += loc.distanceTo(lastRecordLocation);
                            }
                            lastRecordLocation.set(loc);

                            String[] dUnits = MapOverlayUtil.formatDistance(accumulatedDistance,distanceUnit);
                            if (dUnits != null && dUnits.length == 2) {
                                ((TextView) findViewById(R.id.targetDistance_tv)).setText(dUnits[0]);
                                ((TextView) findViewById(R.id.distanceUnit_tv)).setText(dUnits[1]);
                            }
                        }
                    }

                    // The marker rebuild uses lastLocation, already set to this fix.
                    updateLocationOverlay(lastLocation, bearing);

                    mapView.invalidate();
                }
            });
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Scale steps: profiles other than 4 use 2 and 4, profile 4 uses 3 and 6.
     */
    float scaleLow = 2f, scaleHigh = 4f, scaleMid = 3f, scaleMax = 6f;

    /**
     * With plus true the scale alternates 2 and 4 for most profiles, 3 and 6 for profile 4. With
     * plus false it only fits the current value to the profile: for most profiles 4 or 6 become 4
     * and anything else 2; for profile 4, 2 becomes 3 and anything else 6.
     */
    private void changeMapScale(boolean plus) {
        Log.d("XXX", "setParam_G_mapScale: A click: " + plus + " profile: " + mapProfile.getOrdinal() + "  G_mapScale: " + mapScale);

        if (mapProfile.getOrdinal() != 4) {
            if (plus) {
                if (mapScale != scaleLow) {
                    mapScale = scaleLow;
                } else {
                    mapScale = scaleHigh;
                }
            } else {
                if (mapScale != scaleMid && mapScale != scaleLow) {
                    if (mapScale == scaleMax || mapScale == scaleHigh) {
                        mapScale = scaleHigh;
                    } else {
                        mapScale = scaleLow;
                    }
                } else {
                    mapScale = scaleLow;
                }
            }
        } else {
            if (plus) {
                if (mapScale != scaleMid) {
                    mapScale = scaleMid;
                } else {
                    mapScale = scaleMax;
                }
            } else {
                if (mapScale == scaleLow) {
                    mapScale = scaleMid;
                } else {
                    mapScale = scaleMax;
                }
            }
        }

        Log.d("XXX", "setParam_G_mapScale: B click: " + plus + " profile: " + mapProfile.getOrdinal() + "  G_mapScale: " + mapScale);

        // The whole MapView is scaled, so tiles, lines and markers all draw larger.
        mapView.setScaleX(mapScale);
        mapView.setScaleY(mapScale);
    }

    /**
     * Replaces the marker overlay with a single icon at trackPoints[pointIndex], the mode 2
     * download position; callers check that the index is inside trackPoints.
     */
    private void showStartMarker() {
        if (markerOverlay != null) {
            markerOverlay.removeAllItems();
        }

        if (markerOverlay != null) {
            mapView.getOverlays().remove(markerOverlay);
        }

        if (Map4TrackOSM.trackPoints != null && Map4TrackOSM.trackPoints.size() > 0) {
            GeoPoint currentLocGeo;
            currentLocGeo = new GeoPoint(Map4TrackOSM.trackPoints.get(pointIndex).latitude, Map4TrackOSM.trackPoints.get(pointIndex).longitude);
            currentMarker = new OverlayItem("a", "n", currentLocGeo);

            activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);
            activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size);

            int markerSize_W;
            int markerSize_H;
            if (mapScale == scaleLow || mapScale == scaleMid) {
                markerSize_W = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
                markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_m);
            } else {
                markerSize_W = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
                markerSize_H = activity.getResources().getDimensionPixelSize(R.dimen.currLocMarker_size_l);
            }

            Bitmap markerBmp = AppSettings.loadBitmap(activity, R.drawable.ic_map_robo_pos);
            // The icon is 55 % of the marker width and 85 % of its height, e.g. a 40 px size gives
            // 22 x 34 px.
            Bitmap scaledToDraw = Bitmap.createScaledBitmap(markerBmp, (int) (markerSize_W * 0.55f), (int) (markerSize_H * 0.85f), true); /* create Bitmap to draw */
            BitmapDrawable bitmapDrawable= new BitmapDrawable(activity.getResources(), scaledToDraw);

            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(scaledToDraw);
            currentMarker.setMarker(bitmapDrawable);

            overlays.add(currentMarker);

            // Taps and long presses on the start marker are consumed without action.
            markerOverlay = new ItemizedIconOverlay<OverlayItem>(overlays, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                @Override
                public boolean onItemLongPress(int i, OverlayItem item) {

                    return true;
                }

                @Override
                public boolean onItemSingleTapUp(final int i, OverlayItem item) {

                    return true;
                }
            }, resourceProxy);

            mapView.getOverlays().add(markerOverlay);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Only acts in mode 1. It clears the overlays and rebuilds them in order: filtered tiles,
     * gesture overlay, POI and road overlays unless hidden, route when visible with two or more
     * points, then the markers.
     */
    public void refreshMap() {
        if (appMode != 1) {
            return;
        }

        mapView.getOverlays().clear();
        FilteredTileOverlay fto = new FilteredTileOverlay(mapView.getTileProvider(),getApplicationContext());

        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        fto.selectFilter(mapProfile.getOrdinal(), sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1),mapView.getZoomLevel());
        mapView.getOverlays().add(fto);

        mapView.getOverlays().add(gestureOverlay);

        if (!hidePois) {
            DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
            MapOverlayUtil.updateMapOverlays(activity, dbHelper, handler, mapView, resourceProxy, poiOverlayItems, poiOverlay, poiIdMap, roadOverlayItems, roadOverlay, roadIdMap, gestureOverlay,mapScale, routePoints);
            dbHelper.close();
        }

        if (routePoints != null && routePoints.size() > 1) {
            if (routeVisible == 1) drawRouteOverlay(routePoints);
        }

        // Markers come from the last fix, else from the map center saved in onPause; both saved
        // values at -1 mean none, and only the fullscreen flags are scheduled.
        if (lastLocation != null) {
            updateLocationOverlay(lastLocation,bearing);
        } else {
            final SharedPreferences sharedPref2 = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            sharedPref2.getFloat("lkmca", -1);
            sharedPref2.getFloat("lkmco", -1);
            if (sharedPref2.getFloat("lkmca", -1) == -1 && sharedPref2.getFloat("lkmco", -1) == -1) {
                updateLocationOverlay(null,0.0f);
            } else {
                Location croLoc = new Location(LocationManager.GPS_PROVIDER);
                croLoc.setLatitude(sharedPref2.getFloat("lkmca", -1));
                croLoc.setLongitude(sharedPref2.getFloat("lkmco", -1));
                updateLocationOverlay(croLoc,0.0f);
            }
        }

        mapView.invalidate();
    }

    /**
     * Sets the flag only; the panel and markers change on the next overlay rebuild.
     */
    public void setTargetMode(int targetMode) {
        targetVisible = targetMode;
    }

    /**
     * Auto mode shows "Auto" with a check icon; manual shows the brightness as a whole percent of
     * 255, e.g. 128 gives 50 %.
     */
    private void updateBrightnessLabel() {
        if (Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                ==
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {

            ((TextView) findViewById(R.id.br_auto_lbl)).setText("Auto");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(R.drawable.ic_ok);

        } else {

            int currBrightness = Settings.System.getInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, 1);
            ((TextView) findViewById(R.id.br_auto_lbl)).setText(currBrightness*100/255+"%");
            ((ImageView) findViewById(R.id.br_auto_cb)).setImageResource(0);
        }
    }

    private void setNightMode(boolean nightColorsEnabled) {
    }

    /**
     * Running state disables the archive label, shows the spinner and sets the pause (mode 2) or
     * stop (mode 3) icon. Idle state enables the label and hides the spinner, and in modes 2 and 3
     * shows play and restores map interaction.
     */
    private void setDownloadProgressUi(boolean activeProcess) {
        clearPendingUi();

        if (activeProcess) {
            ((TextView) findViewById(R.id.mapzip_name_tv)).setEnabled(false);

            ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.VISIBLE);

            if (appMode == 2) {
                ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_pause_white);
            }
            else if (appMode == 3) {
                ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_stop_white);
            }

        } else {
            ((TextView) findViewById(R.id.mapzip_name_tv)).setEnabled(true);

            ((ProgressBar) findViewById(R.id.running_circle_progress)).setVisibility(View.GONE);

            if (appMode != 2 && appMode != 3) {
                return;
            }

            ((ImageView) findViewById(R.id.playStop_iv)).setImageResource(R.drawable.ic_play_white);
            busy = false;
            mapView.setMultiTouchControls(true);
            mapView.setTouchDelegate(savedTouchDelegate);
            mapView.setClickable(true);
            mapView.setLongClickable(true);
        }
    }

    /**
     * Derives the night flag from the stored colour mode: 3 or 4 is night.
     */
    private void applyMapColorScheme() {
        SharedPreferences sharedPref = getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        sharedPref.edit();

        // day-night map mode change
        int currMapColoringMode = sharedPref.getInt(getString(R.string.appShPref_mapColorModeID), 1);
        setNightMode((currMapColoringMode == 3 || currMapColoringMode == 4) ? true : false);
    }

    private void updateLayoutForScreen() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);

        int screenHeight = displaymetrics.heightPixels;
        int screenHeightTenth = screenHeight/10;

        if (getResources().getDimensionPixelSize(R.dimen.optionsDialog_btnHeight) * 4.5f > screenHeight) {
            int padding = screenHeight / 5;
        } else {
            getResources().getDimensionPixelSize(R.dimen.optionsDialog_btnHeight);
        }
        getResources().getDimensionPixelSize(R.dimen.optionsDialog_btnHeight);
    }

    private void clearPendingUi() {
    }

    private void resetViews() {
    }

    /**
     * Run on each onStart. Config reads happen on the worker thread and every view or map change
     * is posted to the main handler: speed unit label, speed panel, route reload and drawing, and
     * the start position.
     */
    class LoadMapDataTask extends AsyncTask<Void, Void,Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            hidePois = false;

            // A distance unit of 1 labels the speed panel mph, anything else km/h.
            distanceUnit = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit)));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.currSpeedKmh_tv)).setText(distanceUnit == 1 ? "mph" : "km/h");
                }
            });

            autoZoomEnabled = Integer.parseInt(AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_autoZoomEnabled)));
            final int speedInfo = Integer.parseInt(AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_showSpeedInfo)));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ( appMode == 1 && speedInfo == 1 ) {
                        ((LinearLayout) findViewById(R.id.speedInfo_ll)).setVisibility(View.VISIBLE);
                    }

                    // Mode 3 works on screen areas, so no route is loaded or drawn.
                    if (appMode != 3) {
                        ObjectListStore objectListStore = new ObjectListStore();
                        routePoints = objectListStore.loadItems(activity, activity.getString(R.string.serKML1_fileName));

                        drawRouteOverlay(routePoints);
                    }
                }
            });

            double lastLatPostion;
            double lastLonPostion;

            if (appMode == 3 || appMode == 1 ) {

                // With an archive chosen, the map centers on the middle of its stored area, e.g.
                // top-right latitude 52.2 and bottom-left 52.0 give 52.1; a missing area record
                // means no centering.
                if (archiveId != -1) {
                    MapCacheDatabase db = new MapCacheDatabase(activity, AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_currZipPath4download)));
                    ContentValues areaRecord = db.getArea(archiveId);
                    if (areaRecord != null && areaRecord.size() > 0) {
                        lastLatPostion = (areaRecord.getAsDouble("artrla")+areaRecord.getAsDouble("arblla")) / 2.0;
                        lastLonPostion = (areaRecord.getAsDouble("artrln")+areaRecord.getAsDouble("arblln")) / 2.0;
                    } else {
                        lastLatPostion = -1;
                        lastLonPostion = -1;
                    }
                } else { // last map center saved on pause
                    // Without an archive, the center saved in onPause is used and the markers are
                    // drawn there; both values at -1 mean none.
                    final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    sharedPref.getFloat("lkmca", -1);
                    sharedPref.getFloat("lkmco", -1);

                    if (sharedPref.getFloat("lkmca", -1) != -1 || sharedPref.getFloat("lkmco", -1) != -1) {
                        final Location croLoc = new Location(LocationManager.GPS_PROVIDER);
                        lastLatPostion = sharedPref.getFloat("lkmca", -1);
                        lastLonPostion = sharedPref.getFloat("lkmco", -1);
                        croLoc.setLatitude(lastLatPostion);
                        croLoc.setLongitude(lastLonPostion);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateLocationOverlay(croLoc,0.0f);
                            }
                        });
                    } else {
                        lastLatPostion = -1;
                        lastLonPostion = -1;
                    }
                }
            } else {
                lastLatPostion = -1;
                lastLonPostion = -1;
            }

            // The map is recentered when at least one coordinate differs from -1.
            if (lastLatPostion != -1 ||  lastLonPostion != -1) {
                final GeoPoint currentLocGeo = new GeoPoint(lastLatPostion,lastLonPostion);

                final int zoomValue = -1;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapController.setCenter(currentLocGeo);
                        if (zoomValue != -1) {
                            mapView.getController().setZoom(zoomValue);
                        }
                    }
                });
            }

            return null;
        }
    }

    /**
     * In download modes the archive selector opens first; once an archive is chosen, the service
     * gets its init intent a single time. Then the tile cache is cleared, the map redrawn and
     * LoadMapDataTask started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        applyFullscreenFlags();

        // tile download modes
        if (appMode != 1) {
            String currZipPath = AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_currZipPath4download));

            // Without a selection or zip path the selector opens once with request code 78928899;
            // if onStart comes back still without one, the activity finishes cancelled.
            if (zipSelected == false || currZipPath == null || currZipPath.isEmpty()) {
                if (!zipSelectorShown) {
                    Intent controlIntent = new Intent(activity, SelZipArchiveAct.class);
                    controlIntent.putExtra("md", 0);
                    if (appMode == 3) {
                        controlIntent.putExtra("d4s", true);
                    }

                    zipSelectorShown = true;
                    activity.startActivityForResult(controlIntent, 78928899);
                    return;
                }
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            if (started == false && zipSelected == true) {
                if (appMode == 2) {
                    Intent tdlIntent = new Intent(activity, TileDownloaderService4Path2.class);
                    tdlIntent.setAction("Tdl4Path2:init");
                    tdlIntent.putExtra("mpi",new Integer(mapProfile.getOrdinal()));

                    // An archive id goes along only when one was chosen; otherwise the service
                    // sees no "wai" or "ari" extra.
                    if (archiveId != -1) {
                        tdlIntent.putExtra("wai",archiveId);
                    }

                    tdlIntent.putExtra("mddm",downloadMode);

                    ContextCompat.startForegroundService(activity, tdlIntent);
                } else if (appMode == 3) {
                    Intent tdlIntent = new Intent(activity, TileDownloaderService4Screen2.class);
                    tdlIntent.setAction("Tdl4Scr2:init");
                    tdlIntent.putExtra("mpi",new Integer(mapProfile.getOrdinal()));

                    if (archiveId != -1) {
                        tdlIntent.putExtra("ari",archiveId);
                    }

                    tdlIntent.putExtra("dssm",downloadMode);

                    ContextCompat.startForegroundService(activity, tdlIntent);
                }

                ((TextView) findViewById(R.id.mapzip_name_tv)).setText(currZipPath.substring(currZipPath.lastIndexOf("/") + 1));

                // init Path
                if (appMode == 2) {
                    // 300 ms after init, mode 2 sends itself a ".dl.pi" report with the current
                    // indices, so progressReceiver places the start marker.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent tdlIntent = new Intent(getApplicationContext().getPackageName()+".dl.pi");
                            tdlIntent.putExtra("pi",pointIndex);
                            tdlIntent.putExtra("di",downloadIndex);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(tdlIntent);
                        }}
                    , 300);
                }

                started = true;
            }
        }

        if (appMode == 1) {
            routePoints.size();
        }

        // Clears the in-memory tile cache so tiles are loaded again for the current source and
        // archive.
        mapView.getTileProvider().clearTileCache();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mapView.invalidate();
            }
        });

        new LoadMapDataTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Mode 1 redraws everything, with any failure caught; the distance unit is read again because
     * the settings screen can change it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mapView.postInvalidate();

        if (appMode == 1) {
            try {
                Map4TrackOSM.this.refreshMap();
            } catch (Exception ex) {}
        }

        try {
            distanceUnit = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_distanceUnit)));
            MapOverlayUtil.updateSpeedDisplay(activity,lastLocation,targetVisible,distanceUnit);
        } catch (Exception ex) {
        }

        updateLayoutForScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the brightness panel when it is open; otherwise the default handling
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (findViewById(R.id.brightness_dlg).getVisibility() == View.VISIBLE) {
                findViewById(R.id.brightness_dlg).setVisibility(View.GONE);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The menu key opens the same options popup; returning false keeps the system options menu
     * from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        findViewById(R.id.brightness_dlg).setVisibility(View.GONE);

        MapOptionsPopup mapOptionsMenu = new MapOptionsPopup();

        mapOptionsMenu.showMapOptionsPopup(activity, menuCallback,
                appMode != 1, hidePois, targetDistanceMode, targetVisible, routeVisible, autoZoomEnabled);
        return false;
    }

    /**
     * In mode 1 the map center is saved as floats "lkmca"/"lkmco"; refreshMap and LoadMapDataTask
     * read it back when there is no fix.
     */
    @Override
    protected void onPause() {
        if (appMode == 1 && mapView != null) {
            // persist coordinate
            final SharedPreferences sharedPref2 = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref2.edit();

            editor.putFloat("lkmca", new Float(mapView.getMapCenter().getLatitude()));
            editor.putFloat("lkmco", new Float(mapView.getMapCenter().getLongitude()));
            editor.commit();
        }

        super.onPause();
    }

    /**
     * Closes the wait dialog and removes GPS updates; in modes 2 and 3 it sends the services their
     * stop intents and unregisters the receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        if (appMode == 2) {
            // stop service
            Intent tdlIntent = new Intent(activity, TileDownloaderService4Path2.class);
            stopService(tdlIntent);

            final Intent svcStopIntent4Path2 = new Intent(activity, TileDownloaderService4Path2.class);
            svcStopIntent4Path2.setAction("Tdl4Path2:stop");
            ContextCompat.startForegroundService(activity, svcStopIntent4Path2);

            if (progressReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
            }

        } else if (appMode == 3) {
            // stop service

            final Intent tdlIntentStop4Screen2 = new Intent(activity, TileDownloaderService4Screen2.class);
            tdlIntentStop4Screen2.setAction("Tdl4Scr2:stop");
            ContextCompat.startForegroundService(activity, tdlIntentStop4Screen2);

            if (downloadReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);

                if (stopOnDestroy) {
                    Intent tdlIntent = new Intent(activity, TileDownloaderService4Screen2.class);
                    tdlIntent.setAction("Tdl4Scr2:stop");
                    ContextCompat.startForegroundService(activity, tdlIntent);

                }
            }
        }
        busy = false;
    }

    /**
     * Permission results go to PermissionHelper with the UI handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onPermissionsResult(activity, uiHandler, requestCode, permissions, grantResults);
    }

    /**
     * Results other than RESULT_OK are ignored; for a cancelled archive selector the next onStart
     * then finds zipSelectorShown set and finishes.
     */
    @Override
    protected void onActivityResult(int customRequestCode, int resultCode, Intent data) {

        super.onActivityResult(customRequestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return; // Canceled activity
        }

        /* route selection completed, restart map view */
        if (customRequestCode == requestCode) {
            ObjectListStore objectListStore = new ObjectListStore();
            Map4TrackOSM.routePoints = objectListStore.loadItems(activity,getString(R.string.serKML1_fileName));
            driveMode = Integer.parseInt(AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_driveMode)));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.setResult(RESULT_OK);
                    activity.finish();
                    activity.startActivity(new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    // smooth translate side
                    activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                }
            }, 200);
        }

        if (customRequestCode == 78928899) {

            // "cla" means a route was chosen in the selector: this activity returns OK with "cla"
            // = 1 and finishes.
            if (data != null && data.hasExtra("cla")) {
                ObjectListStore objectListStore = new ObjectListStore();
                Map4TrackOSM.routePoints = objectListStore.loadItems(activity,getString(R.string.serKML1_fileName));

                Intent resIntent = new Intent();
                resIntent.putExtra("cla", 1);

                setResult(Activity.RESULT_OK, resIntent);
                finish();

                return;
            }

            zipSelected = true;
            archiveId = -1;

            // Without "ari" or "wai" only add_extend sets mode 2. With an id, reload gives 1 and
            // download gives 2; any other button returns before onStart runs. When both ids are
            // present, "wai" is read last and wins.
            if (data != null && data.hasExtra("sdm")) {
                if (!data.hasExtra("ari") && !data.hasExtra("wai") ) {

                    if (data.getIntExtra("sdm", -1) == R.id.add_extend_btn) {
                        downloadMode = 2;
                    }

                } else {

                    if (data.getIntExtra("sdm", -1) == R.id.reload_btn) {
                        downloadMode = 1;
                    } else if (data.getIntExtra("sdm", -1) == R.id.download_btn) {
                        downloadMode = 2;
                    } else {
                        return;
                    }

                    if (data.hasExtra("ari")) {
                        archiveId = data.getLongExtra("ari", -1);
                    }
                    if (data.hasExtra("wai")) {
                        archiveId = data.getLongExtra("wai", -1);
                    }

                    String currMapProfileIdStr = AppDbInitializer.readConfigValue(activity,getString(R.string.appCfg_currMapProfileID));
                    int currMapProfileId = Integer.parseInt(currMapProfileIdStr);
                    // The profile is read again from config and applied to the map view, which
                    // exists only after onCreate.
                    mapProfile = MapOverlayUtil.createMapProfile(currMapProfileId);

                    if (data.hasExtra("wai")) {
                        ObjectListStore objectListStore = new ObjectListStore();
                        Map4TrackOSM.routePoints = objectListStore.loadItems(activity,getString(R.string.serKML1_fileName));
                    }

                    if (mapView != null) { // check view able to setup TileSource
                        mapView.setTileSource(mapProfile.getTileSource());
                        mapView.setMinZoomLevel(mapProfile.getMinZoom());
                        mapView.setMaxZoomLevel(mapProfile.getMaxZoom());

                        mapView.invalidate();
                    }
                }
            }

            // Mode 3 shows a non-cancelable spinner with the analysing message until the service
            // sends ".cwd".
            if (appMode == 3) {
                if (waitDialog == null) {
                    waitDialog = new Dialog(activity,R.style.custom_dialog_style);
                    waitDialog.setContentView(R.layout.wait_spinner_dlg);
                    waitDialog.setCancelable(false);
                    Window window = waitDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.gravity = Gravity.CENTER;
                    lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                    window.setAttributes(lp);
                }

                ((TextView) waitDialog.findViewById(R.id.msg_tv)).setText(activity.getString(R.string.text_AnalyzingMapData));
                waitDialog.show();
            }

            // Calls onStart directly so the service init runs now with the new selection; the
            // started flag keeps it from running twice.
            onStart();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system bars can reappear while focus is away, so immersive mode is reapplied when
        // focus returns.
        if (hasFocus) {
            applyFullscreenFlags();
        }
    }
}
