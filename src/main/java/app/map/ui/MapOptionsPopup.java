/*
 * Builds and shows a full-width options popup at the bottom of the screen for the map. The popup's
 * button icons and enabled states reflect the flags passed in, two stored configuration values and
 * a stored colour mode. Any of the twelve buttons, when clicked, posts its resource id as
 * Message.arg1 to the caller's callback and then dismisses the popup. After the popup is shown,
 * its window is dimmed behind. Each call inflates a new layout and creates a new PopupWindow.
 */
package app.map.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import gmin.app.p2proadinfo.free.R;

import app.config.AppDbInitializer;

public class MapOptionsPopup {

    /**
     * The message is only queued here, so the callback runs after the click handler has returned
     * and the popup has been dismissed.
     */
    private void dismissWithResult(int result,PopupWindow popup,Callback callback){
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1=result;
        h.sendMessage(msg);
        popup.dismiss();
    }


    /**
     * Reads the colour mode from the app's private preferences and defaults to 1. Modes 1 to 4
     * each choose an icon; any other value leaves the layout's own icon in place.
     */
    private void updateDayNightIcon(Activity act,View layout){
        SharedPreferences sharedPreferencesPrivate;
        sharedPreferencesPrivate = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
        int mapColorModeID= sharedPreferencesPrivate .getInt(act.getString(R.string.appShPref_mapColorModeID), 1);
        switch(mapColorModeID){
            case 1:
                ((ImageView)layout.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_1);
                break;
            case 2:
                ((ImageView)layout.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_2);
                break;
            case 3:
                ((ImageView)layout.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night);
                break;
            case 4:
                ((ImageView)layout.findViewById(R.id.day_night_mode_btn)).setImageResource(R.drawable.ic_day_mode_night2);
                break;
            default:
                break;
        }
    }

    public void showMapOptionsPopup(final Activity act, final Callback callback, boolean allSettingsDisabled,
                                    boolean showAllPoiGrps /*true means - set hide all now*/,
                                    boolean abDistanceOn,int showTarget/*0 means off*/, int showRoute/*0 means off*/,
                                    int autoZoom/*0 means off*/
    )
    {

        LayoutInflater inflater = LayoutInflater.from(act);
        final View layout = inflater.inflate(R.layout.map_opts_dlg_osm,
                null, false);

        final PopupWindow popup = new PopupWindow( layout, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, true);

        // The order of these ids does not matter, because each button reports its own id rather
        // than its index.
        final int[] poiBtnIds={R.id.map_src_btn, R.id.poi_quick_hide_all_btn, R.id.ab_distance_btn,
                R.id.show_target_btn, R.id.day_night_mode_btn,
                R.id.show_route1_btn, R.id.zoom_l_btn, R.id.zoom_m_btn, R.id.zoom_h_btn,
                R.id.auto_zoom_btn, R.id.map_x2_btn, R.id.app_settings_btn};

        // The flag tells what the button will do next, so true shows the "off" icon for the "hide
        // all" action.
        if(showAllPoiGrps){
            ((ImageView) layout.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_off );
        }else{
            ((ImageView) layout.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_on );
        }

        // The sum of two stored counts decides whether there are any markers to toggle. If the
        // first value fails to parse, NumEn stays 0; if only the second fails, NumEn keeps the
        // first value. For example, "3" and "x" give 3, so the button stays enabled.
        int NumEn=0;
        try {
            NumEn = Integer.parseInt(AppDbInitializer.readConfigValue(act, act.getString(R.string.appCfg_AllPoiGrpMarkersEnabled)));
            NumEn = NumEn+Integer.parseInt(AppDbInitializer.readConfigValue(act, act.getString(R.string.appCfg_AllRoadMarkersEnabled)));
        } catch (Exception e) {
            //ignore
        }
        // With no markers enabled, the quick-hide button is forced to its off icon and greyed out,
        // whatever showAllPoiGrps said.
        if(NumEn ==0){
            ((ImageView) layout.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_off );
            layout.findViewById(R.id.poi_quick_hide_all_btn).setEnabled(false);
        }

        if(abDistanceOn){
            ((ImageView) layout.findViewById(R.id.ab_distance_btn)).setImageResource(R.drawable.map_opt_ab_distance_on );
        }else{
            ((ImageView) layout.findViewById(R.id.ab_distance_btn)).setImageResource(R.drawable.map_opt_ab_distance_off );
        }

        if(showTarget ==0){
            ((ImageView) layout.findViewById(R.id.show_target_btn)).setImageResource(R.drawable.map_opt_shtarget_off );
        }else{
            ((ImageView) layout.findViewById(R.id.show_target_btn)).setImageResource(R.drawable.map_opt_shtarget );
        }

        if(showRoute ==0){
            ((ImageView) layout.findViewById(R.id.show_route1_btn)).setImageResource(R.drawable.map_opt_path_off);
        }else{
            ((ImageView) layout.findViewById(R.id.show_route1_btn)).setImageResource(R.drawable.map_opt_path_on);
        }

        if(autoZoom ==0){
            ((ImageView) layout.findViewById(R.id.auto_zoom_btn)).setImageResource(R.drawable.map_opt_azoom_off );
        }else{
            ((ImageView) layout.findViewById(R.id.auto_zoom_btn)).setImageResource(R.drawable.map_opt_azoom );
        }

        // This runs after the per-flag icon choices, so it overrides them. It disables the buttons
        // and hides the first row, but the map source, zoom and day/night buttons stay usable.
        if(allSettingsDisabled){
            ((ImageView) layout.findViewById(R.id.poi_quick_hide_all_btn)).setImageResource(R.drawable.map_opt_poi_off );
            ((ImageView) layout.findViewById(R.id.auto_zoom_btn)).setImageResource(R.drawable.map_opt_azoom_off );
            ((ImageView) layout.findViewById(R.id.show_route1_btn)).setImageResource(R.drawable.map_opt_path_off);
            ((ImageView) layout.findViewById(R.id.show_target_btn)).setImageResource(R.drawable.map_opt_shtarget_off );
            ((ImageView) layout.findViewById(R.id.app_settings_btn)).setImageResource(R.drawable.map_opt_cfg_off);

            layout.findViewById(R.id.show_route1_btn).setEnabled(false);
            layout.findViewById(R.id.show_target_btn).setEnabled(false);
            layout.findViewById(R.id.poi_quick_hide_all_btn).setEnabled(false);
            layout.findViewById(R.id.ab_distance_btn).setEnabled(false);
            layout.findViewById(R.id.auto_zoom_btn).setEnabled(false);
            layout.findViewById(R.id.row1_ll).setVisibility(View.GONE);
            layout.findViewById(R.id.app_settings_btn).setEnabled(false);
        }

        // Listeners are attached even to disabled buttons; a disabled view does not fire its click
        // listener, so those buttons stay silent.
        for(int i=0;i<poiBtnIds.length;i++) {
            final int poiBtnId = poiBtnIds[i];
            layout.findViewById(poiBtnId).setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    dismissWithResult(poiBtnId,popup,callback);
                }
            });
        }
        // This runs after the loop, so the day/night icon reflects the stored mode and not any
        // flag passed in.
        updateDayNightIcon(act,layout);

        popup.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);

        // The anchor view only supplies a window token; Gravity.BOTTOM with zero offsets places
        // the popup at the bottom of the screen.
        popup.showAtLocation((View) act.findViewById(R.id.menu_btn_ll),
                Gravity.BOTTOM,0,0);

        // Dim the Background
        // get the parent of popup layout
        View container = (View) popup.getContentView().getParent();
        // The content view gets a parent only once the popup is shown, so dimming must come after
        // showAtLocation. That parent's params are WindowManager params, so setting
        // FLAG_DIM_BEHIND with 0.4 and calling updateViewLayout darkens the screen behind the
        // popup.
        if (null != container) {
            WindowManager wm = (WindowManager) act
                    .getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container
                    .getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }
    }
}
