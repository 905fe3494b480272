package com.example.scanpack.data

import androidx.room.Dao
import androidx.room.Insert

@Dao
interface ShipmentDao {
    /** Room runs the insert off the main thread. */
    @Insert
    suspend fun insert(record: ShipmentRecord)
}
