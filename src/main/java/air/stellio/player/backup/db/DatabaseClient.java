package air.stellio.player.backup.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A database that can be backed up: its file name, an open connection, its schema version and the
 * upgrade that brings an older copy to it. The app's SQLiteOpenHelpers implement it, and
 * getDatabaseName and onUpgrade come from SQLiteOpenHelper itself.
 */
public interface DatabaseClient {
    String getDatabaseName();

    SQLiteDatabase openDatabase();

    int databaseVersion();

    boolean isAvailable();

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
