/*
 * Upgrades the database from version 3 to 4 without running any statements, so only the stored
 * version number changes.
 */
package com.sdk.common.utils.database.room.common;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class ObjectDatabase_AutoMigration_3_4_Impl extends Migration {
    public ObjectDatabase_AutoMigration_3_4_Impl() {
        super(3, 4);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
    }
}
