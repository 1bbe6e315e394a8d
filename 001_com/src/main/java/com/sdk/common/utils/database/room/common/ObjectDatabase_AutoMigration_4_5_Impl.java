/*
 * Upgrades the database from version 4 to 5 by adding the Totals table.
 */
package com.sdk.common.utils.database.room.common;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class ObjectDatabase_AutoMigration_4_5_Impl extends Migration {
    public ObjectDatabase_AutoMigration_4_5_Impl() {
        super(4, 5);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
    // Keyed by the non-null CURR column, with COUNT and AMOUNT as nullable text; IF NOT EXISTS
    // stops an existing table from failing the step.
    database.execSQL("CREATE TABLE IF NOT EXISTS `Totals` (`CURR` TEXT NOT NULL, `COUNT` TEXT, `AMOUNT` TEXT, PRIMARY KEY(`CURR`))");

    }
}
