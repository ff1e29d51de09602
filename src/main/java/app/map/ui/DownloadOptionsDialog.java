/*
 * Shows a popup panel of actions for a named item and reports which action the user picked. The
 * mode argument decides which buttons are hidden before the panel is shown. Each wired button
 * first dismisses the popup and then posts a Message whose arg1 is the button's resource id to the
 * caller's Handler.Callback. That callback runs later on the calling thread's looper, not inside
 * the click handler.
 */
package app.map.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.p2proadinfo.free.R;

import app.config.AppSettings;
import app.popup.DownloadOptionsPanel;

public class DownloadOptionsDialog {
    /**
     * The mode values are mutable statics; areaMode is left at the int default of 0, so any other
     * mode value matches neither branch below.
     */
    public static int editMode = 1;
    public static int areaMode;

    /**
     * Handler(callback) binds to the current thread's Looper, so this must run on a looper thread
     * such as the UI thread; it always returns true.
     */
    public static boolean sendResult(int btnId,android.os.Handler.Callback callback){
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1=btnId;
        h.sendMessage(msg);
        return true;
    }

    /**
     * @param callback If user selects an action,
     *                 then its R-ID is the Message.arg1.
     */
    public static void showDownloadOptions(final Activity act,
                                          final View widthProviderView,
                                          final String poiName,
                                          final android.os.Handler.Callback callback,
                                             int areaOrEditMode  )
    {
        DownloadOptionsPanel optsPanel=   new DownloadOptionsPanel();
        optsPanel.inflate(act, R.layout.scr_download_opts_dlg);

        final View layout = optsPanel.getLayout();

        final PopupWindow popup = optsPanel.getPopup();

        optsPanel.setTitle(poiName);

        // The extend button is always hidden, and the colon is stripped from the edit-name label,
        // so a label "Name:" becomes "Name".
        layout.findViewById(R.id.add_extend_btn).setVisibility(View.GONE);
        layout.findViewById(R.id.add_extend_btn_sepln).setVisibility(View.GONE);
        ((Button)layout.findViewById(R.id.edit_name_btn)).setText(
                ((Button)layout.findViewById(R.id.edit_name_btn)).getText().toString().replace(":",""));

        // Only edit mode gives the edit-name button a listener; in area mode that button is
        // hidden, and with any other mode value it stays visible but does nothing.
        if(areaOrEditMode==editMode) {
            layout.findViewById(R.id.edit_name_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    sendResult(R.id.edit_name_btn,callback);
                }
            });
            layout.findViewById(R.id.use_on_map_btn).setVisibility(View.GONE);
            layout.findViewById(R.id.use_on_map_btn_sepln).setVisibility(View.GONE);
        }else if(areaOrEditMode==areaMode){
            layout.findViewById(R.id.edit_area_points_btn).setVisibility(View.GONE);
            layout.findViewById(R.id.edit_name_btn).setVisibility(View.GONE);
            layout.findViewById(R.id.edit_name_btn_sepln).setVisibility(View.GONE);
        }

        // These five buttons are wired in every mode, including any that were hidden above; hidden
        // views get no clicks, so only the visible ones can report.
        final int downloadOptBtnIds[]={R.id.edit_area_points_btn, R.id.use_on_map_btn,R.id.reload_btn,R.id.download_btn,R.id.delete_btn
        };

        for(int i=0;i<downloadOptBtnIds.length;i++) {
            final int btnId = downloadOptBtnIds[i];
            layout.findViewById(btnId).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    sendResult(btnId,callback);
                }
            });
        }

        optsPanel.show(act,widthProviderView, AppSettings.getPopupStyle(act));
    }
}
