/*
 * Opens the Room database named AriaDatabase as a process-wide singleton service. Before building
 * it, init opens the file with plain SQLite in read-only mode to read its schema version. A file
 * below version 3, or one that cannot be read, is first copied to external storage, and the
 * builder then falls back to destructive migration. A missing file is built normally, and Room
 * creates it.
 */
package com.sdk.common.services.aria;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.common.ObjectDatabase;

import java.io.File;

public class AriaDatabaseService extends DatabaseService<ObjectDatabase> {

    private static final String TAG = AriaDatabaseService.class.getCanonicalName();
    private static final Object lock = new Object();
    private static final String DATABASE_NAME = "AriaDatabase";
    private static final int MIN_AUTOMIGRATION_VERSION = 3;

    /**
     * Double-checked locking on the shared lock creates the instance; the re-read inside the lock
     * stops two threads that both saw null from each creating one.
     */
    public static AriaDatabaseService getInstance() {
        AriaDatabaseService localInstance = (AriaDatabaseService) ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = (AriaDatabaseService) ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new AriaDatabaseService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns true when the existing file's user version is below MIN_AUTOMIGRATION_VERSION:
     * version 2 gives true, while 3 or 4 give false. Any exception while opening or reading leaves
     * needForce true, so an unreadable file is also backed up and then rebuilt.
     */
    private boolean forceUpdate(Context context) {
        boolean needForce = true;
        try {
            File file = new File(context.getDatabasePath(DATABASE_NAME).getPath());
            if (file.exists() == false) {
                return false;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
            int version = db.getVersion();
            // The read-only handle is closed here, before Room builds its own connection to the
            // same file.
            db.close();
            needForce = version < MIN_AUTOMIGRATION_VERSION;
        } catch (Exception ignore) {}
        if (needForce) copyDbFiles(context);
        return needForce;
    }

    /**
     * Copies every file in the database directory whose name contains the database name, so side
     * files named after it go too. They are written to the external storage root. Any failure only
     * logs a warning, and destructive migration still goes ahead.
     */
    private void copyDbFiles(Context context) {
        try {
            java.io.File directoryDB = new java.io.File(context.getDatabasePath(DATABASE_NAME).getParent());
            File[] files = directoryDB.listFiles();
            for (File file : files) {
                if (file.getName().contains(DATABASE_NAME)) {
                    java.io.File copy = new java.io.File(Environment.getExternalStorageDirectory().getPath(), file.getName());
                    FilesUtils.copy(file, copy);
                }
            }
        } catch (Exception ex) {
            Logger.instance().w(TAG, "Failed to save AriaDatabase on fallbackToDestructiveMigration");
        }
    }

    @Override
    public void init(Context context) {
        RoomDatabase.Builder<ObjectDatabase> builder = Room.databaseBuilder(context, ObjectDatabase.class, DATABASE_NAME);
        // This must be decided before build(), because the fallback setting only affects the
        // database built afterwards.
        if (forceUpdate(context)) builder.fallbackToDestructiveMigration();
        setService(builder.build());
    }
}
