package com.example.scanpack.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import org.json.JSONArray

/**
 * One saved shipment: the waybill (also used as tracking number), the product, the packer's note and
 * the paths of the product photos.
 */
@Entity(tableName = "shipments")
@TypeConverters(PhotoUrisConverter::class)
data class ShipmentRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val waybillNumber: String,
    val trackingNumber: String,
    val productName: String,
    val notes: String,
    val photoUris: List<String>
)

/**
 * Stores the photo paths in one column as a JSON array.
 */
class PhotoUrisConverter {
    @TypeConverter
    fun fromList(photoUris: List<String>): String = JSONArray(photoUris).toString()

    @TypeConverter
    fun toList(json: String): List<String> {
        val array = JSONArray(json)
        return List(array.length()) { array.getString(it) }
    }
}
