/*
 * Room access to the flow table: inserts that replace a row with a clashing key, lookups of the
 * row flagged main and of the row with id LOCAL, and deletes.
 */
package com.sdk.common.utils.database.room.flow;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.util.List;

@Dao
public interface FlowDetailsDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(FlowDetailsObjectToDatabase flow);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addAll(List<FlowDetailsObjectToDatabase> flows);

    /**
     * Returns null when no row is flagged; if several are flagged, Room returns the first row of
     * the result.
     */
    @Query("SELECT * FROM flow WHERE isMain = 1")
    FlowDetailsObjectToDatabase getMainFlow();

    @Query("SELECT * FROM flow")
    List<FlowDetailsObjectToDatabase> getAll();

    @Query("DELETE FROM flow")
    void clearAll();

    @Query("SELECT * FROM flow WHERE id = 'LOCAL'")
    FlowDetailsObjectToDatabase getLocalFlow();

    @Query("DELETE FROM flow WHERE id = :id")
    void removeFlowById(String id);

}
