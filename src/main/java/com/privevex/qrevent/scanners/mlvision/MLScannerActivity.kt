/*
 * Shows the camera preview and reads QR codes from it with ZXing. Every preview frame is decoded
 * on the callback thread; frames without a code are skipped. The first frame with codes ends the
 * activity with RESULT_OK and the code's text in the "QR" extra, or the marker "MULTI_QR" when the
 * frame held more than one distinct code. A camera that cannot be opened ends it with
 * RESULT_CANCELED, as back does by default.
 */
@file:Suppress("DEPRECATION") // android.hardware.Camera

package com.privevex.qrevent.scanners.mlvision

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.SurfaceView

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.privevex.qrevent.R

class MLScannerActivity : AppCompatActivity(), Camera.PreviewCallback {

    /**
     * Open only between onResume and onPause.
     */
    private var camera: Camera? = null
    private val reader = QRCodeMultiReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ml_scanner)
    }

    override fun onResume() {
        super.onResume()
        try {
            // Camera.open returns null on a device without a back-facing camera.
            val cam = Camera.open() ?: throw RuntimeException("No camera.")
            camera = cam
            cam.setPreviewDisplay(findViewById<SurfaceView>(R.id.preview).holder)
            cam.setPreviewCallback(this)
            cam.startPreview()
        } catch (e: Exception) {
            Log.d("MLScannerA", "Camera unavailable. " + e.localizedMessage)
            releaseCamera()
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onPause() {
        releaseCamera()
        super.onPause()
    }

    private fun releaseCamera() {
        // The callback is removed first so no frame arrives for a released camera.
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
    }

    /**
     * Decodes one NV21 frame. The luminance plane comes first in NV21, so the whole frame is read
     * as the Y plane of the preview size.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data == null || camera == null || isFinishing) return
        val size = camera.parameters.previewSize
        if (data.size < size.width * size.height) return
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val texts = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source))).map { it.text }.distinct()
        } catch (e: ReaderException) {
            // NotFoundException when the frame holds no readable code: keep previewing.
            emptyList<String>()
        } finally {
            reader.reset()
        }
        if (texts.isEmpty()) return
        val qr = if (texts.size == 1) texts[0] else "MULTI_QR"
        setResult(Activity.RESULT_OK, Intent().putExtra("QR", qr))
        finish()
    }
}
