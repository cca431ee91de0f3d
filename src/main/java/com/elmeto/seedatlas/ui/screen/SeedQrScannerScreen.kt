/*
 * Shows a full-screen QR scanner in Compose that checks for a camera and the camera permission and
 * re-reads the permission each time the activity resumes. While both hold, a DisposableEffect runs
 * scanQrCodes, and its disposal closes the camera again. scanQrCodes opens a camera, streams YUV
 * frames into an ImageReader on its own HandlerThread, and decodeQrCode reads each frame's Y plane
 * with ZXing. Decoded text is parsed on that thread, and the result goes back through the
 * coroutine scope to onTargetScanned or to the unsupported message. All camera callbacks and the
 * shutdown run on the one handler, so the closed flag is only touched from that thread.
 */
package com.elmeto.seedatlas.ui.screen

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.elmeto.seedatlas.data.SeedAtlasQrTarget
import com.elmeto.seedatlas.data.parseSeedAtlasQrPayload
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.launch

/**
 * Request code passed to requestPermissions; the answer is picked up by the ON_RESUME observer
 * below, not by matching this code.
 */
private const val CAMERA_PERMISSION_REQUEST = 41

/**
 * Full-screen QR scanner. The camera is used only while this screen is open, after the user allows
 * it: its frames are searched for QR codes, and a decoded SeedAtlas link becomes a map target
 * through parseSeedAtlasQrPayload for onTargetScanned. A code that gives no target is reported on
 * screen while the scanner keeps looking.
 */
@Composable
internal fun SeedQrScannerScreen(
    onClose: () -> Unit,
    onTargetScanned: (SeedAtlasQrTarget) -> Unit,
) {
    val activity = LocalContext.current as Activity
    // Read once per composition, so a camera that appears later is not noticed while the screen
    // stays open.
    val hasCamera = remember { activity.getSystemService(CameraManager::class.java).cameraIdList.isNotEmpty() }
    fun cameraAllowed() = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    // Starts from the current grant; the resume observer keeps it up to date after the dialog.
    var allowed by remember { mutableStateOf(cameraAllowed()) }
    // The permission dialog pauses this activity, so the answer is read again when it resumes.
    DisposableEffect(activity) {
        val lifecycle = (activity as LifecycleOwner).lifecycle
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) allowed = cameraAllowed()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    var unsupported by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Entering this branch starts the scan, and leaving it, because the camera vanished or the
    // permission was withdrawn, disposes the effect and stops the camera.
    if (hasCamera && allowed) {
        DisposableEffect(activity) {
            // Frames are decoded one at a time on the camera's thread; the first target ends the scan.
            var scanned = false
            val stop = scanQrCodes(activity.getSystemService(CameraManager::class.java)) { text ->
                val target = parseSeedAtlasQrPayload(text)
                // Every decoded frame is parsed, but after the first target the result is dropped.
                // A code with no target leaves scanned false, so the scan goes on and each such
                // code sets unsupported again.
                if (!scanned) {
                    scanned = target != null
                    // Moves the result off the camera thread onto the composition's scope, so the
                    // callback and the state write do not run on the HandlerThread.
                    scope.launch { if (target != null) onTargetScanned(target) else unsupported = true }
                }
            }
            // stop only posts the shutdown to the camera thread, so disposal returns without
            // waiting for the camera to close.
            onDispose(stop)
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF111827))
            .statusBarsPadding(),
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                onClick = onClose,
                modifier = Modifier.size(42.dp),
                shape = MaterialTheme.shapes.medium,
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFD7DDE8)),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    SvgIcon("close.svg", contentDescription = saText("Close scanner"), size = 18.dp)
                }
            }
            Text(saText("Scan a SeedAtlas QR code"), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The order matters: a missing camera is reported before a missing permission, and the
            // scanning text shows only when both are present.
            when {
                !hasCamera -> Text(saText("Camera unavailable"), color = Color.White, textAlign = TextAlign.Center)
                !allowed -> {
                    Text(
                        saText("Camera access is needed to scan SeedAtlas QR codes."),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                    // The system dialog pauses the activity, and the resume that follows makes the
                    // observer read the permission again.
                    Button(onClick = {
                        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
                    }) { Text(saText("Allow camera")) }
                }
                else -> {
                    Text(saText("Looking for a SeedAtlas map…"), color = Color.White, textAlign = TextAlign.Center)
                    if (unsupported) {
                        Text(
                            saText("This QR code does not contain a supported SeedAtlas map."),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Streams the back camera (or the first one) into an ImageReader and hands the text of each QR code
 * found in its frames to [onText], on a background thread. Returns what closes the camera again.
 */
private fun scanQrCodes(cameraManager: CameraManager, onText: (String) -> Unit): () -> Unit {
    // The thread receives every camera and image callback, so frames are decoded off the main
    // thread.
    val thread = HandlerThread("QR scanner").apply { start() }
    val handler = Handler(thread.looper)
    // Holds at most two frames. acquireLatestImage below drops older queued frames when decoding
    // falls behind.
    val reader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)
    // use closes each image after decoding, which frees its slot; with only two slots, an unclosed
    // image would stop new frames from arriving.
    reader.setOnImageAvailableListener({ it.acquireLatestImage()?.use { image -> decodeQrCode(image)?.let(onText) } }, handler)
    var camera: CameraDevice? = null
    var closed = false
    val ids = cameraManager.cameraIdList
    // Prefers a back-facing lens. ids.first() needs at least one id, which the screen ensures
    // through hasCamera before it calls this.
    val id = ids.firstOrNull {
        cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    } ?: ids.first()
    // openCamera needs the CAMERA permission, which the screen checks before starting the scan.
    cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            // If stop ran before the camera finished opening, the device is closed at once instead
            // of being kept.
            if (closed) return device.close()
            camera = device
            // The reader's surface is the only target, so frames go to the decoder and nothing is
            // drawn on screen.
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(reader.surface) }.build()
            @Suppress("DEPRECATION") // The SessionConfiguration form needs API 28; this app runs from 26.
            device.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // Checks closed again, because stop may run between the camera opening and the
                    // session being configured.
                    if (!closed) session.setRepeatingRequest(request, null, handler)
                }

                override fun onConfigureFailed(session: CameraCaptureSession) = Unit
            }, handler)
        }

        override fun onDisconnected(device: CameraDevice) = device.close()

        override fun onError(device: CameraDevice, error: Int) = device.close()
    }, handler)
    // Posting puts the shutdown in order with callbacks that are already queued. quitSafely lets
    // those pending messages finish before the thread ends.
    return {
        handler.post {
            closed = true
            camera?.close()
            reader.close()
            thread.quitSafely()
        }
    }
}

/** The text of a QR code in a YUV_420_888 frame's luminance (its Y plane), or null. */
private fun decodeQrCode(image: Image): String? {
    // In YUV_420_888, plane 0 is the Y (luminance) plane, which is all that QR decoding needs.
    val plane = image.planes[0]
    val luminance = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    // rowStride is the data width, so padding at the end of each row falls outside the
    // width-by-height crop at the origin. For example, with a rowStride of 1344 and a width of
    // 1280, 64 bytes per row are skipped.
    val source = PlanarYUVLuminanceSource(luminance, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    return try {
        // ZXing signals no code, a bad checksum or a bad format as ReaderException subclasses, and
        // each one turns into null for this frame.
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        null
    }
}
