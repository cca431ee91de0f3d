/*
 * Hosts an OpenGL ES 2 relief renderer in a view and turns touch input into camera changes and tap
 * selections. Host code pushes data in through submit, setCameraState, setFirstPerson and
 * moveFirstPerson. Renderer callbacks for projections and first-person position are re-posted to
 * the UI thread before they reach the public callbacks. One finger rotates the orbit camera, or
 * looks around in first person, and two fingers pinch-zoom. A tap with no movement goes first to
 * onMarkerTap and otherwise triggers a terrain pick on the GL thread. Frames are drawn only when
 * requestRender is called, because the render mode is when-dirty.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapPoint
import com.elmeto.seedatlas.i18n.saText
import kotlin.math.hypot

internal class SeedMapReliefSurfaceView(context: Context) : GLSurfaceView(context) {
    private val reliefRenderer = SeedMapReliefRenderer()
    /**
     * lastX/lastY hold the previous move position for per-event deltas, while downX/downY anchor
     * the tap-versus-drag distance for the whole gesture.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * A value of 0 means there is no previous span, so the first pinch move only records a span
     * and does not zoom.
     */
    private var lastSpan = 0f
    private var moved = false
    /**
     * This stays true after a second finger lifts, until UP or CANCEL, so the remaining finger
     * neither rotates nor counts as a tap.
     */
    private var twoFingerGesture = false
    private var firstPerson = false
    /**
     * These submitted* fields remember the last values passed in, so repeated calls with the same
     * data skip the renderer.
     */
    private var submittedFirstPersonStart: SelectedCoordinate? = null
    /**
     * The palette is fetched once, at construction, and reused for every submit.
     */
    private val palette = SeedMapNative.nativeBiomeColors()
    private var submittedRender: SeedMapRender? = null
    private var submittedSeed: Long? = null
    private var submittedMarkers: List<SeedMapPoint> = emptyList()

    var onCameraStateChanged: (ReliefCameraState) -> Unit = {}
    var onSelectedCoordinate: (SelectedCoordinate) -> Unit = {}
    var onFirstPersonPositionChanged: (FirstPersonPosition) -> Unit = {}
    var onProjectionsChanged: (List<ReliefMarkerProjection>) -> Unit = {}
    var onMarkerTap: (Float, Float) -> Boolean = { _, _ -> false }

    init {
        setEGLContextClientVersion(2)
        // Requests 8 bits for each RGBA channel, a 24-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 24, 0)
        setRenderer(reliefRenderer)
        preserveEGLContextOnPause = true
        renderMode = RENDERMODE_WHEN_DIRTY
        isClickable = true
        contentDescription = saText("3D seed terrain. Drag to rotate and pinch to zoom.")
        // post delivers renderer results on the view's UI thread, whatever thread the renderer
        // calls them from.
        reliefRenderer.onProjectionsChanged = { projected ->
            post {
                onProjectionsChanged(projected)
            }
        }
        reliefRenderer.onFirstPersonPositionChanged = { position ->
            post {
                onFirstPersonPositionChanged(position)
            }
        }
    }

    fun submit(render: SeedMapRender, seed: Long, markers: List<SeedMapPoint>) {
        // The render is compared by identity but the markers by equality, so an equal marker list
        // in a new list instance still counts as unchanged.
        if (submittedRender === render && submittedSeed == seed && submittedMarkers == markers) return
        submittedRender = render
        submittedSeed = seed
        submittedMarkers = markers
        reliefRenderer.submit(render, seed, palette, markers)
        requestRender()
    }

    fun setCameraState(cameraState: ReliefCameraState) {
        // The renderer reports whether the state actually changed, and a redraw is requested only
        // then.
        if (reliefRenderer.setCameraState(cameraState)) {
            requestRender()
        }
    }

    fun setFirstPerson(enabled: Boolean, start: SelectedCoordinate?) {
        // When disabling, the start is not compared, so any repeated disable call with a different
        // start is still skipped.
        if (firstPerson == enabled && (!enabled || submittedFirstPersonStart == start)) return
        firstPerson = enabled
        submittedFirstPersonStart = start
        // The renderer is updated on the GL thread, but firstPerson is set immediately so touch
        // handling switches mode at once.
        queueEvent {
            reliefRenderer.setFirstPerson(enabled, start)
            requestRender()
        }
        contentDescription = if (enabled) {
            saText("First-person seed terrain. Drag to look and use arrows to move.")
        } else {
            saText("3D seed terrain. Drag to rotate and pinch to zoom.")
        }
    }

    fun moveFirstPerson(forward: Float, right: Float) {
        queueEvent {
            reliefRenderer.moveFirstPerson(forward, right)
            requestRender()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps scrolling parents from stealing the drag while a gesture is in progress.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                downX = event.x
                downY = event.y
                lastSpan = 0f
                twoFingerGesture = false
                moved = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.pointerCount >= 2) {
                    twoFingerGesture = true
                    // Marking the gesture as moved ensures that lifting after a pinch never counts
                    // as a tap.
                    moved = true
                    lastSpan = pointerSpan(event)
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                lastSpan = 0f
                twoFingerGesture = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (firstPerson && event.pointerCount == 1 && !twoFingerGesture) {
                    val travelled = hypot(event.x - downX, event.y - downY)
                    // The threshold is 8 dp, so at density 3 it is 24 px. Smaller movements still
                    // turn the view but still allow a tap.
                    if (travelled > resources.displayMetrics.density * 8f) {
                        moved = true
                    }
                    reliefRenderer.lookBy(event.x - lastX, event.y - lastY)
                    lastX = event.x
                    lastY = event.y
                    requestRender()
                } else if (event.pointerCount >= 2) {
                    val span = pointerSpan(event)
                    if (lastSpan > 0f && span > 0f) {
                        // The zoom factor is the span ratio: fingers spreading from 200 px to 220
                        // px apart give 1.1.
                        reliefRenderer.zoomBy(span / lastSpan)
                    }
                    lastSpan = span
                    requestRender()
                } else if (!twoFingerGesture) {
                    val travelled = hypot(event.x - downX, event.y - downY)
                    if (travelled > resources.displayMetrics.density * 8f) {
                        moved = true
                    }
                    reliefRenderer.rotateBy(event.x - lastX, event.y - lastY)
                    lastX = event.x
                    lastY = event.y
                    requestRender()
                }
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (!moved) {
                    val x = event.x
                    val y = event.y
                    // onMarkerTap returns true when it consumed the tap.
                    if (firstPerson || onMarkerTap(x, y)) {
                        // First-person taps and marker taps skip terrain picking.
                    } else {
                        // Picking runs on the GL thread. A null result delivers nothing, and a hit
                        // is posted back to the UI thread.
                        queueEvent {
                            reliefRenderer.pick(x, y)?.let { selection ->
                                post {
                                    onSelectedCoordinate(selection)
                                }
                            }
                        }
                    }
                    performClick()
                }
                // The camera state is reported at the end of every gesture, whether it was a tap
                // or a drag.
                onCameraStateChanged(reliefRenderer.cameraState())
                lastSpan = 0f
                twoFingerGesture = false
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                onCameraStateChanged(reliefRenderer.cameraState())
                lastSpan = 0f
                twoFingerGesture = false
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private fun pointerSpan(event: MotionEvent): Float {
        // Only pointer indices 0 and 1 are measured, and any extra fingers are ignored.
        if (event.pointerCount < 2) return 0f
        return hypot(
            event.getX(1) - event.getX(0),
            event.getY(1) - event.getY(0),
        )
    }
}
