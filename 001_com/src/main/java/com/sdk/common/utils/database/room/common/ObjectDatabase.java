/*
 * Declares the Room database that holds four entity tables at schema version 5, with automatic
 * upgrades from 3 to 4 and from 4 to 5. Three tables have DAO accessors here; Totals has no
 * accessor on this class.
 */
package com.sdk.common.utils.database.room.common;

import androidx.room.AutoMigration;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.sdk.common.entities.Totals;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.utils.database.room.flow.FlowDetailsDAO;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import com.sdk.common.utils.database.room.logtrx.LogSaveDataDAO;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

/**
 * exportSchema must stay true, because Room builds the auto-migrations from the saved schema JSON
 * of each version.
 */
@Database(entities = {LogSaveData.class, FlowDetailsObjectToDatabase.class, StopListDatabaseObject.class, Totals.class},
        version = 5, exportSchema = true,
        autoMigrations = {@AutoMigration(from = 3, to = 4), @AutoMigration(from = 4, to = 5)})

public abstract class ObjectDatabase extends RoomDatabase {
    public abstract LogSaveDataDAO logSaveDataDAO();

    public abstract FlowDetailsDAO flowDetailsDAO();

    public abstract StopListsDAO stopListsDAO();

}
