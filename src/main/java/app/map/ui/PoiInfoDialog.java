/*
 * Shows a dialog for one point of interest, with its name, its star rating as colored and gray
 * asterisks, and the first photo thumbnail that decodes. Each of the four clickable views calls
 * dismissWithResult. That method posts a Message to the caller's callback, with arg1 set to the
 * clicked view's id and obj set to the point's id, and then closes the dialog. The caller tells
 * which action was chosen from arg1.
 */
package app.map.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.p2proadinfo.free.R;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.GroupRecord;
import app.config.PhotoRepository;
import app.config.PoiDao;

import java.io.File;
import java.util.ArrayList;

public class PoiInfoDialog {
    /**
     * The listeners read this static field when clicked, so they dismiss whichever dialog
     * showPoiInfo created last.
     */
    static Dialog infoDialog = null;
    /**
     * The Handler is bound to the Looper of the calling thread, so the callback runs later on that
     * thread, after dismiss has returned. Always returns true.
     */
    public static  boolean dismissWithResult(View view, Dialog infoDialog, final Handler.Callback callback
            , final long poiId) {
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        msg.obj = new Long(poiId);
        handler.sendMessage(msg);
        infoDialog.dismiss();
        return true;
    }

    public static void showPoiInfo(final Context ctx
            , final DatabaseHelper db, String startPointName
            , final Handler.Callback callback, final long poiId) {

        // With a null context, database helper or callback, nothing is shown.
        if (ctx != null && db != null && callback != null) {
            infoDialog = new Dialog(ctx);
            infoDialog.setContentView(R.layout.marker_poi_info);
            infoDialog.setTitle(startPointName);
            AppSettings.styleDialog(infoDialog);
            try {
                // findViewById can return null for the platform title view; the
                // NullPointerException that follows is swallowed, and the title simply stays
                // visible.
                TextView dialogTitleTv = infoDialog.findViewById(android.R.id.title);
                dialogTitleTv.setVisibility(View.GONE);
            } catch (Exception le) {
            }
            infoDialog.setCancelable(true);
            ContentValues poiData = PoiDao.getPoi(poiId, ctx, db);
            int starsCnt = poiData.getAsInteger(ctx.getString(R.string.tc_poi_stars));
            String starColored_s = "";
            String starGray_s = "";
            // Five asterisks are split by the rating. For example, 3 gives "***" colored and "**"
            // gray, and any value of 5 or more makes all five colored.
            for (int sIdx = 0; sIdx < 5; sIdx++) {
                if (sIdx < starsCnt) {
                    starColored_s += "*";
                } else {
                    starGray_s += "*";
                }
            }
            ((TextView) infoDialog.findViewById(R.id.stars_tv)).setText(starColored_s);
            ((TextView) infoDialog.findViewById(R.id.stars_gray_tv)).setText(starGray_s);
            AppDbInitializer dbInitializer = new AppDbInitializer(ctx);
            ContentValues cfgCv = dbInitializer.readConfigMap(ctx);
            String bcpPath = cfgCv.getAsString(ctx.getString(R.string.app_cfg_param_bcp_path));
            // Photos are looked up only when a backup path is configured and not empty.
            if (bcpPath != null && !bcpPath.isEmpty()) {
                String photoDirPath = bcpPath + '/' + ctx.getString(R.string.photo_dir);
                ArrayList<GroupRecord> photoRecs = PhotoRepository.getPhotos(poiId, ctx, db);
                if (photoRecs != null) {
                    for (GroupRecord photo : photoRecs) {
                        String photoFn = photo.getValues().getAsString(ctx.getString(R.string.tc_cuphoto_fname));
                        File photoFile = new File(photoDirPath + '/' + photoFn);
                        // the thumbnail is stored under the photo name prefixed with 't'
                        Bitmap photoBitmap = BitmapFactory.decodeFile(photoDirPath + '/' + 't' + photoFn);
                        if (photoBitmap != null) {
                            ((ImageView) infoDialog.findViewById(R.id.photo_iv)).setImageBitmap(photoBitmap);
                            infoDialog.findViewById(R.id.photo_iv).setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
            ((TextView) infoDialog.findViewById(R.id.name_tv)).setText(poiData.getAsString(ctx.getString(R.string.tc_poi_name)));
            infoDialog.findViewById(R.id.photo_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithResult(v, infoDialog, callback, poiId);
                }
            });
            infoDialog.findViewById(R.id.play_audio_btn_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithResult(v, infoDialog, callback, poiId);
                }
            });
            infoDialog.findViewById(R.id.edit_btn_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithResult(v, infoDialog, callback, poiId);
                }
            });

            infoDialog.findViewById(R.id.close_btn_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissWithResult(v, infoDialog, callback, poiId);
                }
            });


            infoDialog.show();
        }
    }
}
