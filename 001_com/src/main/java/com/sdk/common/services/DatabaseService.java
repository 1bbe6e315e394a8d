/*
 * Base for a process-wide database holder: subclasses implement init(Context) and store an
 * ObjectDatabase through setService. getInstance works only after a subclass has assigned the
 * static ourInstance.
 */
package com.sdk.common.services;

import android.content.Context;

import com.sdk.common.utils.database.room.common.ObjectDatabase;

public abstract class DatabaseService<T_DATABASE_SERVICE extends ObjectDatabase> {

    /**
     * A single static field shared by every subclass, so the last assignment wins. getInstance
     * throws UnsupportedOperationException while it is null.
     */
    protected static DatabaseService ourInstance = null;

    public static DatabaseService getInstance() {

        if (ourInstance==null) throw new UnsupportedOperationException();

        return ourInstance;

    }

    private T_DATABASE_SERVICE service;

    public T_DATABASE_SERVICE getService() {

        return service;

    }

    protected void setService(T_DATABASE_SERVICE service) {

        this.service = service;

    }

    public abstract void init(Context context);

}
