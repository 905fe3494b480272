/*
 * Keeps the list of photo paths collected for one shipment as observable state and saves a
 * shipment record to the local database on a coroutine, reporting the result through a callback.
 * Photos are cleared only after a successful save.
 */
package com.example.scanpack

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.scanpack.data.AppDatabase
import com.example.scanpack.data.ShipmentRecord
import kotlinx.coroutines.launch

class ShipmentViewModel(application: Application) : AndroidViewModel(application) {

    private val shipmentDao = AppDatabase.getInstance(application).shipmentDao()

    private val _photos = MutableLiveData<List<String>>(emptyList())
    val photos: LiveData<List<String>> = _photos

    fun addPhoto(path: String) {
        val current = _photos.value ?: emptyList()
        // A new list is assigned instead of changing the old one in place, so observers of photos
        // are notified.
        _photos.value = current + path
    }

    fun clearPhotos() {
        _photos.value = emptyList()
    }

    fun saveShipment(
        waybill: String,
        productName: String,
        note: String,
        photoUris: List<String>,
        callback: (Boolean, String) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // 保存到本地数据库，运单号同时作为追踪号
                val record = ShipmentRecord(
                    waybillNumber = waybill,
                    trackingNumber = waybill,
                    productName = productName,
                    notes = note,
                    photoUris = photoUris
                )
                shipmentDao.insert(record)

                // If this callback throws, the catch below reports a failure even though the
                // record was already inserted.
                callback(true, "记录保存成功，本地存档完成。")
                clearPhotos()
            } catch (e: Exception) {
                // When the exception has no message, the template inserts the text "null".
                callback(false, "保存失败：${e.message}")
            }
        }
    }
}
