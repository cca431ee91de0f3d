// Stand-in for the phone's camera (these machines have none), as Robolectric shadows registered in
// src/test/resources/robolectric.properties: when the JVM property seedatlas.camera.image names an
// image file, CameraManager lists one back camera, and a repeating capture request fills each
// ImageReader it targets with YUV_420_888 frames made from that file's pixels (read again for every
// frame, fitted into the frame on black), about ten a second until the session or the reader closes.
// Without the property there is no camera.
package com.elmeto.seedatlas.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

/** The image file the camera looks at, or null when the property is unset or empty. */
private fun pictureFile(): File? = System.getProperty("seedatlas.camera.image")?.takeIf { it.isNotEmpty() }?.let(::File)

/** Robolectric's camera manager with one back camera, "0", while a picture is set. */
@Implements(android.hardware.camera2.CameraManager::class)
class StandInCameraManager : ShadowCameraManager() {
    @Implementation
    override fun getCameraIdList(): Array<String> {
        if (pictureFile() != null && super.getCameraIdList().isEmpty()) {
            val back = ShadowCameraCharacteristics.newCameraCharacteristics()
            Shadow.extract<ShadowCameraCharacteristics>(back).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            addCamera("0", back)
        }
        return super.getCameraIdList()
    }
}

/** Robolectric's capture session whose repeating request sends frames of the picture to its readers. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Volatile private var closed = false

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val readers = request.targets.filterIsInstance<ReaderSurface>().map { it.reader }
        thread(isDaemon = true, name = "stand-in camera") {
            while (!closed && readers.any { !it.closed }) {
                val picture = pictureFile()?.let { BitmapFactory.decodeFile(it.path) }
                if (picture != null) readers.forEach { it.show(picture) }
                Thread.sleep(100)
            }
        }
        return 1
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }
}

/** An ImageReader that holds the latest frame the stand-in camera sent to its surface. */
@Implements(ImageReader::class)
class StandInImageReader {
    @RealObject private lateinit var realReader: ImageReader
    private val surface by lazy { ReaderSurface(this) }
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null
    private var latest: Image? = null
    // Its own public members are named unlike ImageReader's: Robolectric takes a shadow's public
    // methods with a real method's name and parameters as that method's implementation.
    @Volatile var closed = false

    @Implementation
    fun getSurface(): Surface = surface

    @Implementation
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
        // With a null handler and no looper on the calling thread, this fails with a
        // NullPointerException. The real method throws IllegalArgumentException there.
        this.handler = handler ?: Handler(Looper.myLooper()!!)
    }

    @Implementation
    fun acquireLatestImage(): Image? = synchronized(this) { latest.also { latest = null } }

    /**
     * Returns the single held frame, which is the newest. The real acquireNextImage returns the
     * oldest queued image.
     */
    @Implementation
    fun acquireNextImage(): Image? = acquireLatestImage()

    @Implementation
    fun close() {
        closed = true
    }

    fun show(picture: Bitmap) {
        val frame = yuvFrame(picture, realReader.width, realReader.height)
        synchronized(this) { latest = frame }
        handler?.post { if (!closed) listener?.onImageAvailable(realReader) }
    }
}

/** The surface a StandInImageReader hands out, so a capture request's targets lead to their readers. */
class ReaderSurface(val reader: StandInImageReader) : Surface()

/** The picture fitted into a width x height frame on black, as full-range YUV 4:2:0 planes. */
private fun yuvFrame(picture: Bitmap, width: Int, height: Int): Image {
    val view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val scale = minOf(width / picture.width.toFloat(), height / picture.height.toFloat())
    val left = (width - picture.width * scale) / 2
    val top = (height - picture.height * scale) / 2
    Canvas(view).apply {
        drawColor(android.graphics.Color.BLACK)
        drawBitmap(picture, null, RectF(left, top, width - left, height - top), Paint(Paint.FILTER_BITMAP_FLAG))
    }
    val argb = IntArray(width * height).also { view.getPixels(it, 0, width, 0, 0, width, height) }
    fun channel(pixel: Int, r: Int, g: Int, b: Int, offset: Int) =
        ((r * (pixel shr 16 and 255) + g * (pixel shr 8 and 255) + b * (pixel and 255) shr 8) + offset).coerceIn(0, 255).toByte()
    val y = ByteArray(width * height) { channel(argb[it], 77, 150, 29, 0) }
    val half = width / 2
    // Each chroma sample is taken from the top-left pixel of its 2 x 2 block.
    fun chroma(r: Int, g: Int, b: Int) = ByteArray(half * (height / 2)) { channel(argb[it / half * 2 * width + it % half * 2], r, g, b, 128) }
    return YuvImage(
        width,
        height,
        arrayOf(YuvPlane(y, width, 1), YuvPlane(chroma(-43, -85, 128), half, 1), YuvPlane(chroma(128, -107, -21), half, 1)),
    )
}

private class YuvPlane(private val data: ByteArray, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
    override fun getRowStride() = rowStride
    override fun getPixelStride() = pixelStride
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
}

private class YuvImage(private val width: Int, private val height: Int, private val planes: Array<Plane>) : Image() {
    private val timestamp = System.nanoTime()
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    /**
     * Does nothing. A real Image's close frees its buffers and returns its slot to the reader's
     * maxImages.
     */
    override fun close() = Unit
}
