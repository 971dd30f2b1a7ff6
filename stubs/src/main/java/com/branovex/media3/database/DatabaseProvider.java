/* Stand-in for the media3 fork's DatabaseProvider (com.branovex.media3): only the members this project uses. */
package com.branovex.media3.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/** Gives the engine's components (e.g. caches) an SQLite database. */
public interface DatabaseProvider {

    SQLiteDatabase getWritableDatabase() throws SQLException;

    SQLiteDatabase getReadableDatabase() throws SQLException;
}
