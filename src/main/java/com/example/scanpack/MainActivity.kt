/*
 * Records a shipment by capturing product photos, reading a waybill barcode and submitting both to
 * ShipmentViewModel. Each capture is a camera preview bitmap that gets a time stamp drawn on it
 * and is written as a JPEG to app-internal storage. The file path goes to the view model, whose
 * photos list is observed to rebuild the thumbnail strip. The scan button runs ML Kit on a preview
 * and fills the waybill field. Saving checks that a waybill and at least one photo exist before
 * handing the record to the view model, and status text changes through a fade animation.
 */
package com.example.scanpack

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.scanpack.databinding.ActivityMainBinding
import com.google.android.material.snackbar.Snackbar
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Scoped to this activity and kept across configuration changes, so collected photo paths
     * survive a rotation while views are rebuilt.
     */
    private val viewModel: ShipmentViewModel by viewModels()

    /**
     * Assigned in onCreate; every launcher callback touches it, which is fine because results are
     * only delivered after onCreate has run.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Launchers are registered as property initializers because registration must happen before
     * the activity reaches STARTED.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            updateStatusWithAnimation("相机权限已允许")
        } else {
            updateStatusWithAnimation("需要相机权限才能拍照")
        }
    }

    /**
     * TakePicturePreview yields a small thumbnail bitmap, or null when the user cancels. Two
     * launchers share this contract so each result is routed to saving or to scanning.
     */
    private val captureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        if (bitmap != null) {
            saveCapture(bitmap)
        } else {
            updateStatusWithAnimation("未获取到照片，请重试。")
        }
    }

    private val scanBarcodeLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bitmap ->
        if (bitmap != null) {
            scanBarcode(bitmap)
        } else {
            binding.textStatus.text = "扫码失败，请重试。"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs on every onCreate, including recreation after rotation, so an already granted
        // permission just shows the ready status again.
        checkCameraPermission()

        binding.buttonCapture.setOnClickListener {
            // 按钮点击动画
            animateButtonClick(binding.buttonCapture)
            // The preview contract takes no input, hence null.
            captureLauncher.launch(null)
        }

        binding.buttonScan.setOnClickListener {
            // 按钮点击动画
            animateButtonClick(binding.buttonScan)
            scanBarcodeLauncher.launch(null)
        }

        binding.buttonSave.setOnClickListener {
            // 按钮点击动画
            animateButtonClick(binding.buttonSave)
            saveRecord()
        }

        // The observer also receives the current list whenever the activity restarts, so the
        // gallery is redrawn from view model state.
        viewModel.photos.observe(this) { photoPaths ->
            updatePhotoGallery(photoPaths)
        }
    }

    private fun checkCameraPermission() {
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                // 已有权限
                updateStatusWithAnimation(getString(R.string.status_ready))
            }
            // True when the user denied the permission before without blocking further prompts;
            // the explanation is shown and the request still follows.
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                // 应该向用户解释为什么需要这个权限
                updateStatusWithAnimation("请允许相机权限以拍照上传产品细节。")
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            else -> {
                // 直接请求权限
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * 按钮点击动画效果（物理按键感）
     */
    private fun animateButtonClick(button: Button) {
        // Shrinks to 95% over 100 ms, then restores over another 100 ms; the click action is not
        // delayed by it.
        button.animate()
            .scaleX(0.95f)
            .scaleY(0.95f)
            .setDuration(100)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                button.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(100)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
            }
            .start()
    }

    private fun saveCapture(bitmap: Bitmap) {
        // The waybill is read at capture time only to name the file; a blank field leads to the
        // name prefix "unknown".
        val waybill = binding.editWaybill.text.toString().trim()

        // 为照片添加时间戳
        val timestampedBitmap = addTimestampToBitmap(bitmap)

        // 保存到内部存储
        val filePath = saveBitmapToInternalFile(timestampedBitmap, waybill)

        // On a failed write nothing is added, so the photo list only ever holds paths whose JPEG
        // write did not throw.
        if (filePath != null) {
            viewModel.addPhoto(filePath)
            updateStatusWithAnimation("已保存拍摄照片，准备上传。")
        } else {
            updateStatusWithAnimation("保存照片失败，请重试。")
        }
    }

    private fun scanBarcode(bitmap: Bitmap) {
        // Rotation 0 because the preview bitmap is analysed exactly as returned.
        val image = InputImage.fromBitmap(bitmap, 0)
        val scanner = BarcodeScanning.getClient()

            scanner.process(image)
            .addOnSuccessListener { barcodes ->
                val rawValue = barcodes.firstOrNull()?.rawValue
                if (!rawValue.isNullOrBlank()) {
                    binding.editWaybill.setText(rawValue)
                    updateStatusWithAnimation("已识别条码：$rawValue")
                } else {
                    updateStatusWithAnimation("未识别到条码，请重新扫码。")
                }
            }
            .addOnFailureListener { error ->
                updateStatusWithAnimation("扫码异常：${error.message}")
            }
            .addOnCompleteListener { scanner.close() }
    }

    /**
     * 更新状态文本，带淡入淡出动画
     */
    private fun updateStatusWithAnimation(message: String) {
        // Fades out over 150 ms, swaps the text at zero alpha, then fades back in over 150 ms.
        binding.textStatus.animate()
            .alpha(0.0f)
            .setDuration(150)
            .withEndAction {
                binding.textStatus.text = message
                binding.textStatus.animate()
                    .alpha(1.0f)
                    .setDuration(150)
                    .start()
            }
            .start()
    }

    /**
     * 在照片上叠加水印（时间戳）
     */
    private fun addTimestampToBitmap(originalBitmap: Bitmap): Bitmap {
        // A mutable ARGB_8888 copy is needed because Canvas can only draw into a mutable bitmap.
        val bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply {
            color = Color.WHITE
            textSize = 50f
            style = Paint.Style.FILL
            setShadowLayer(2f, 2f, 2f, Color.BLACK)
        }

        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timestamp = dateFormat.format(Date())

        // 在照片左下角添加时间戳
        val xPos = 20f
        // drawText treats y as the text baseline; for a 240 px tall preview the baseline sits at
        // 220. The 50 px text size is fixed, so on a small thumbnail the stamp covers a large
        // share of the image.
        val yPos = bitmap.height - 20f
        canvas.drawText(timestamp, xPos, yPos, paint)

        return bitmap
    }

    private fun saveBitmapToInternalFile(bitmap: Bitmap, waybill: String = ""): String? {
        return try {
            // Names have one-second resolution: two captures in the same second for the same
            // waybill map to one name, and FileOutputStream overwrites the earlier file.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
            val timestamp = dateFormat.format(Date())
            val safeWaybill = if (waybill.isNotEmpty()) {
                // Every character outside ASCII letters and digits becomes an underscore, e.g. "SF
                // 12-3" gives "SF_12_3".
                waybill.replace(Regex("[^a-zA-Z0-9]"), "_")
            } else {
                "unknown"
            }
            val filename = "${safeWaybill}_${timestamp}.jpg"
            val file = File(filesDir, filename)

            // JPEG at quality 80; use closes the stream, and any exception from opening or writing
            // makes the method return null.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    private fun updatePhotoGallery(photoPaths: List<String>) {
        // The strip is rebuilt from scratch on every emission, decoding each file at full size on
        // the main thread.
        binding.photoContainer.removeAllViews()
        photoPaths.forEach { path ->
            val imageView = ImageView(this).apply {
                // Sizes and margin are raw pixels, not density-independent units.
                layoutParams = LinearLayout.LayoutParams(280, 280).apply {
                    marginEnd = 16
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageURI(null)
                setImageDrawable(null)  // 清除旧图
                setImageBitmap(BitmapFactory.decodeFile(path))
                // 设置初始透明度以便动画
                alpha = 0.0f
            }
            binding.photoContainer.addView(imageView)

            // 淡入动画
            imageView.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setStartDelay(100)
                .start()
        }
        // The counter shows the list size even when it is zero.
        binding.photoCounter.text = getString(R.string.photo_count, photoPaths.size)

        // 计数器动画
        if (photoPaths.isNotEmpty()) {
            binding.photoCounter.animate()
                .scaleX(1.1f)
                .scaleY(1.1f)
                .setDuration(150)
                .withEndAction {
                    binding.photoCounter.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                }
                .start()
        }
    }

    private fun saveRecord() {
        val waybill = binding.editWaybill.text.toString().trim()
        val product = binding.editProduct.text.toString().trim()
        val note = binding.editNote.text.toString().trim()
        // Before the first photo is added the LiveData value may be null, which is treated as an
        // empty list.
        val photoUris = viewModel.photos.value.orEmpty()

        if (waybill.isEmpty()) {
            Snackbar.make(binding.root, "请填写运单号或条码。", Snackbar.LENGTH_SHORT).show()
            return
        }

        if (photoUris.isEmpty()) {
            Snackbar.make(binding.root, "请先拍摄产品细节照片。", Snackbar.LENGTH_SHORT).show()
            return
        }

        // The callback body is launched on lifecycleScope, so the UI updates run on the main
        // thread and are skipped once the activity is destroyed. Only the text fields are cleared
        // on success.
        viewModel.saveShipment(waybill, product, note, photoUris) { success, message ->
            lifecycleScope.launch {
                binding.textStatus.text = message
                if (success) {
                    binding.editWaybill.text?.clear()
                    binding.editProduct.text?.clear()
                    binding.editNote.text?.clear()
                }
            }
        }
    }
}
