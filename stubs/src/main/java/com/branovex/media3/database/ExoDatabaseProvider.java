/* Stand-in for the media3 fork's ExoDatabaseProvider (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** A DatabaseProvider over one app-private SQLite file; the database is opened on first use. */
public class ExoDatabaseProvider extends SQLiteOpenHelper implements DatabaseProvider {

    public static final String DATABASE_NAME = "media3_internal.db";

    private static final int VERSION = 1;

    public ExoDatabaseProvider(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Components create their own tables.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists.
    }
}
