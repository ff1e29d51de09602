package app.config;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

/**
 * Photos of a POI: the file name in the photo folder, a title and a description.
 */
public class PhotoRepository {

    /**
     * The photos whose owner column holds this POI id, in the order they were added.
     */
    public static ArrayList<GroupRecord> getPhotos(long poiId, Context ctx, DatabaseHelper db) {
        final ArrayList<GroupRecord> photos = new ArrayList<GroupRecord>();
        for (ContentValues row : db.queryRows(ctx.getString(R.string.db_tbl_cuphoto),
                ctx.getString(R.string.tc_cuphoto_cuId) + " = ?", new String[]{"" + poiId})) {
            photos.add(new GroupRecord(row.getAsLong("_id"), row));
        }
        return photos;
    }

    public static ContentValues readPhoto(long id, Context ctx, DatabaseHelper db) {
        return db.queryRow(ctx.getString(R.string.db_tbl_cuphoto), id);
    }

    public static void updatePhoto(long id, ContentValues cv, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_cuphoto), cv, "_id = ?", new String[]{"" + id});
    }
}
