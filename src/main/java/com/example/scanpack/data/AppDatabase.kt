/*
 * Declares the Room database that holds the shipments table and hands out one shared instance,
 * which is built on first request.
 */
package com.example.scanpack.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ShipmentRecord::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun shipmentDao(): ShipmentDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process, opened on the application context. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // This second check inside the lock lets a thread that waited for the lock reuse
                // the instance just built instead of opening another.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "scanpack.db"
                ).build().also { instance = it }
            }
    }
}
