/*
 * These tests drive MainActivity under Robolectric through launch, the camera permission, photo
 * capture, barcode scanning and saving, and check the views, the files in filesDir and the rows of
 * the shipments table. Each test launches with launch(), which fixes the camera permission before
 * setup, and then acts through answerCamera(). That helper presses a button, takes the capture
 * intent the button started and feeds back a bitmap or a cancel. Asynchronous results are awaited
 * with settle(). The database helpers open the same singleton the activity uses, so the tests can
 * read and alter its tables directly.
 */
package com.example.scanpack

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.scanpack.data.AppDatabase
import com.example.scanpack.data.PhotoUrisConverter
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The jobs of ScanPack, run through MainActivity as a packer would. The tests answer the camera with a
 * bitmap in the "data" extra, as the camera app does, and the permission request as the user would.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The permission is set before setup(), so the activity's startup check sees the chosen state;
     * settle() then lets the work posted at startup finish.
     */
    private fun launch(cameraGranted: Boolean = true): ActivityController<MainActivity> {
        if (cameraGranted) shadowOf(app).grantPermissions(CAMERA) else shadowOf(app).denyPermissions(CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
    }

    /** Runs the main looper, animations and posted results included, until the condition holds. */
    private fun settle(until: () -> Boolean = { true }) {
        // It runs at most 100 rounds of 500 ms of looper time. If the condition never holds, it
        // returns quietly and the caller's assertion reports the failure.
        repeat(100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500))
            if (until()) return
            // The real sleep gives work on other threads, such as database writes or decoding,
            // time to post its result back to the main looper.
            Thread.sleep(20)
        }
    }

    /**
     * A missing view yields the string "null" instead of throwing, so a view that appears later,
     * such as the snackbar text, can be polled.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text.toString()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)

    private fun Activity.thumbnails() = findViewById<LinearLayout>(R.id.photoContainer)!!.childCount

    /**
     * It polls first and then asserts, so a timeout fails with both the expected and the actual
     * status text.
     */
    private fun Activity.awaitStatus(expected: String) {
        settle { text(R.id.textStatus) == expected }
        assertEquals(expected, text(R.id.textStatus))
    }

    /** Presses the button and answers the camera request that it makes with the picture, or with none. */
    private fun Activity.answerCamera(button: Int, picture: Bitmap?) {
        findViewById<TextView>(button)!!.performClick()
        // Taking the next started activity consumes it, so each press is answered with its own
        // camera request.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // A null picture sends RESULT_CANCELED with no data. Otherwise it sends RESULT_OK with the
        // bitmap under "data", the shape a capture intent without an output URI returns.
        val data = picture?.let { Intent().putExtra("data", it) }
        shadowOf(this).receiveResult(request.intent, if (picture == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        settle()
    }

    /**
     * Index i maps to x = i % width and y = i / width; with width 320, index 321 is pixel (1, 1).
     */
    private fun picture(width: Int, height: Int, color: (Int, Int) -> Int) =
        Bitmap.createBitmap(IntArray(width * height) { color(it % width, it / width) }, width, height, Bitmap.Config.ARGB_8888)

    private fun photo() = picture(320, 240) { _, _ -> Color.GRAY }

    private fun barcode(value: String): Bitmap {
        // The bitmap takes its size from the returned matrix, not from the requested 400x120.
        val matrix = MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, 400, 120)
        return picture(matrix.width, matrix.height) { x, y -> if (matrix[x, y]) Color.BLACK else Color.WHITE }
    }

    /**
     * This goes through the activity's own singleton, so reads here see its inserts and schema
     * changes here reach its saves.
     */
    private fun database() = AppDatabase.getInstance(app).openHelper.writableDatabase

    private fun shipmentCount() = database().query("SELECT COUNT(*) FROM shipments").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun startsFromTheLauncherAndShowsTheScreen() {
        shadowOf(app).grantPermissions(CAMERA)
        // The launcher intent resolved by the package manager must name MainActivity, which shows
        // that the manifest routes launches to it.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        for (id in listOf(R.id.editWaybill, R.id.editProduct, R.id.editNote, R.id.buttonCapture, R.id.buttonScan,
                R.id.buttonSave, R.id.photoContainer, R.id.photoCounter, R.id.textStatus)) {
            assertNotNull(activity.findViewById(id))
        }
        activity.awaitStatus(activity.getString(R.string.status_ready))
    }

    @Test
    fun asksForTheCameraAndShowsTheAnswer() {
        // Each pass starts a fresh activity without the permission, checks that it asked for
        // CAMERA alone, answers granted or denied and expects the matching status.
        for ((answer, status) in listOf(PERMISSION_GRANTED to "相机权限已允许", PERMISSION_DENIED to "需要相机权限才能拍照")) {
            val activity = launch(cameraGranted = false).get()
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(CAMERA), request.requestedPermissions)
            // On a grant, the shadow application is updated as well, so later permission checks in
            // the activity agree with the result delivered.
            if (answer == PERMISSION_GRANTED) shadowOf(app).grantPermissions(CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            activity.awaitStatus(status)
        }
        // Where Android says to explain, the app explains and still asks.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        // When a rationale is requested, the activity must still request CAMERA and also show its
        // explanation in the status.
        val activity = launch(cameraGranted = false).get()
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.awaitStatus("请允许相机权限以拍照上传产品细节。")
    }

    @Test
    fun savesEachPhotoUnderTheWaybillAndKeepsThemOnRotation() {
        val controller = launch()
        val activity = controller.get()
        activity.type(R.id.editWaybill, "SF 12-3")
        activity.answerCamera(R.id.buttonCapture, photo())
        // The file name turns the spaces and hyphens of the waybill into underscores, so "SF 12-3"
        // becomes SF_12_3. A timestamp of the form yyyy-MM-dd_HH-mm-ss and ".jpg" follow.
        assertTrue(app.filesDir.list()!!.any { it.matches(Regex("SF_12_3_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg")) })
        assertEquals(1, activity.thumbnails())
        assertEquals(activity.getString(R.string.photo_count, 1), activity.text(R.id.photoCounter))
        activity.answerCamera(R.id.buttonCapture, photo())
        assertEquals(2, activity.thumbnails())

        // recreate() destroys and rebuilds the activity as a rotation does, and both thumbnails
        // and the counter must still be there afterwards.
        val rotated = controller.recreate().get()
        settle()
        assertEquals(2, rotated.thumbnails())
        assertEquals(rotated.getString(R.string.photo_count, 2), rotated.text(R.id.photoCounter))
    }

    @Test
    fun namesPhotosWithoutAWaybillUnknownAndReportsAMissingPicture() {
        val activity = launch().get()
        activity.answerCamera(R.id.buttonCapture, photo())
        // With the waybill field left empty, the photo file takes the prefix unknown_.
        assertTrue(app.filesDir.list()!!.any { it.startsWith("unknown_") && it.endsWith(".jpg") })

        // A cancelled capture only sets the status, and the one earlier thumbnail stays.
        activity.answerCamera(R.id.buttonCapture, null)
        activity.awaitStatus("未获取到照片，请重试。")
        assertEquals(1, activity.thumbnails())
    }

    @Test
    fun scanFillsTheWaybillFromTheBarcode() {
        val activity = launch().get()
        // The hand-typed text shows that a scanned code replaces the field's contents.
        activity.type(R.id.editWaybill, "typed by hand")
        activity.answerCamera(R.id.buttonScan, barcode("SF1234567890"))
        activity.awaitStatus("已识别条码：SF1234567890")
        assertEquals("SF1234567890", activity.text(R.id.editWaybill))
    }

    @Test
    fun scanReportsNoCodeAndNoPicture() {
        val activity = launch().get()
        // An all-white picture holds no code, so the scan must report that nothing was found.
        activity.answerCamera(R.id.buttonScan, picture(400, 120) { _, _ -> Color.WHITE })
        activity.awaitStatus("未识别到条码，请重新扫码。")

        activity.answerCamera(R.id.buttonScan, null)
        // This is read without polling, because the cancel status must already be shown once
        // answerCamera's own settle() returns.
        assertEquals("扫码失败，请重试。", activity.text(R.id.textStatus))
    }

    @Test
    fun savesTheShipmentAndClearsTheForm() {
        val activity = launch().get()
        activity.type(R.id.editWaybill, "SF5550001")
        activity.type(R.id.editProduct, "保温杯")
        activity.type(R.id.editNote, "易碎")
        activity.answerCamera(R.id.buttonCapture, photo())
        activity.answerCamera(R.id.buttonCapture, photo())
        activity.findViewById<TextView>(R.id.buttonSave)!!.performClick()
        activity.awaitStatus("记录保存成功，本地存档完成。")

        // The row is looked up by waybill, and its tracking number must equal the waybill.
        database().query("SELECT trackingNumber, productName, notes, photoUris FROM shipments WHERE waybillNumber = ?",
            arrayOf("SF5550001")).use { row ->
            assertTrue(row.moveToFirst())
            assertEquals(listOf("SF5550001", "保温杯", "易碎"), (0..2).map { row.getString(it) })
            // The photo paths are stored as a single JSON-array string. Each decoded path must lie
            // directly in filesDir and start with the waybill.
            val photos = PhotoUrisConverter().toList(row.getString(3))
            assertEquals(2, photos.size)
            assertTrue(photos.all { File(it).parentFile == app.filesDir && File(it).name.startsWith("SF5550001_") })
        }
        // After a successful save, the three fields, the thumbnails and the counter are all back
        // to empty.
        for (field in listOf(R.id.editWaybill, R.id.editProduct, R.id.editNote)) assertEquals("", activity.text(field))
        assertEquals(0, activity.thumbnails())
        assertEquals(activity.getString(R.string.photo_count, 0), activity.text(R.id.photoCounter))
    }

    @Test
    fun saveAsksForTheWaybillAndPhotosAndReportsAFailedInsert() {
        val activity = launch().get()
        // This baseline lets the test prove that neither rejected save added a row.
        val shipments = shipmentCount()
        val save = activity.findViewById<TextView>(R.id.buttonSave)!!
        // The empty-waybill message comes first. The second pass has a waybill but no photo, so it
        // must get the photo message.
        for ((waybill, message) in listOf("" to "请填写运单号或条码。", "SF5550002" to "请先拍摄产品细节照片。")) {
            activity.type(R.id.editWaybill, waybill)
            save.performClick()
            // These messages appear in a snackbar rather than the status view, so the poll reads
            // Material's snackbar_text ID.
            settle { activity.text(com.google.android.material.R.id.snackbar_text) == message }
            assertEquals(message, activity.text(com.google.android.material.R.id.snackbar_text))
        }
        assertEquals(shipments, shipmentCount())

        // A failed insert is reported, and the photo stays for another try.
        activity.answerCamera(R.id.buttonCapture, photo())
        // Renaming the table makes the activity's insert fail inside SQLite. The finally block
        // renames it back so the shared database works again for later tests.
        database().execSQL("ALTER TABLE shipments RENAME TO shipments_away")
        try {
            save.performClick()
            settle { activity.text(R.id.textStatus).startsWith("保存失败：") }
        } finally {
            database().execSQL("ALTER TABLE shipments_away RENAME TO shipments")
        }
        // The status carries SQLite's message after its prefix, and the thumbnail is still shown
        // after the failed save.
        assertTrue(activity.text(R.id.textStatus).startsWith("保存失败：no such table: shipments"))
        assertEquals(1, activity.thumbnails())
    }
}
