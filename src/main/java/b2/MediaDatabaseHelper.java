/*
 * Creates and opens the SQLite file media.db, which holds one table of captured files.
 */
package b2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The media index behind MediaProvider: the items table holds one row per captured file, with the
 * time it was added and the name of its CaptureFiles.MediaType. A path is listed once; inserting
 * it again is ignored.
 */
public class MediaDatabaseHelper extends SQLiteOpenHelper {

    public MediaDatabaseHelper(Context context) {
        // onUpgrade runs only when the version passed here is higher than the one the file stores.
        super(context, "media.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT IGNORE makes a repeated path a silent no-op, and the old row keeps its first
        // added time.
        db.execSQL("CREATE TABLE items (path TEXT NOT NULL UNIQUE ON CONFLICT IGNORE, added INTEGER, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only the first version of the table.
    }
}
