package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.PhotoRepository;
import app.config.ZoomImageView;

import java.io.File;

/**
 * Shows a POI photo (extra "id": its photo row; "pfd": the photo folder) in a zoomable view with
 * its title and description, which EditDescrTextAct edits.
 */
public class PhotoViewAct extends Activity {
    private DatabaseHelper db;
    private ZoomImageView photoView;
    private long photoId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view_act);
        db = new DatabaseHelper(getApplicationContext());
        photoId = getIntent().getLongExtra("id", -1);
        photoView = new ZoomImageView(this);
        photoView.setMaxZoom(3f);
        ((FrameLayout) findViewById(R.id.photo_fl)).addView(photoView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(PhotoViewAct.this, EditDescrTextAct.class);
                intent.putExtra("tl", ((TextView) findViewById(R.id.title_tv)).getText().toString());
                intent.putExtra("rid", photoId);
                intent.putExtra("tn", getString(R.string.db_tbl_cuphoto));
                intent.putExtra("dcn1", getString(R.string.tc_cuphoto_title));
                intent.putExtra("dcn2", getString(R.string.tc_cuphoto_descr));
                startActivity(intent);
            }
        });
    }

    /**
     * Reloads the row on every start, so edits made meanwhile show.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final ContentValues photo = PhotoRepository.readPhoto(photoId, this, db);
        if (photo == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_tv)).setText(photo.getAsString(getString(R.string.tc_cuphoto_title)));
        ((TextView) findViewById(R.id.descr_tv)).setText(photo.getAsString(getString(R.string.tc_cuphoto_descr)));
        final File file = new File(getIntent().getStringExtra("pfd"), photo.getAsString(getString(R.string.tc_cuphoto_fname)));
        photoView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
    }

    @Override
    protected void onDestroy() {
        if (db != null) db.close();
        super.onDestroy();
    }
}
