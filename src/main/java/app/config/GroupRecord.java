package app.config;

import android.content.ContentValues;

/**
 * One table row: its _id and its columns by name.
 */
public class GroupRecord {
    private final long id;
    private final ContentValues values;

    public GroupRecord(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
