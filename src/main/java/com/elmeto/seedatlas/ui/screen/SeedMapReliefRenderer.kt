/*
 * Builds and draws a 3D block relief of a seed map with OpenGL ES 2.0, and produces the height and
 * biome grid it draws. Callers on any thread hand scenes over under pendingLock. onDrawFrame on
 * the GL thread takes each scene once and turns it into interleaved vertex buffers (terrain
 * columns, decorations and one translucent water plane), then draws them with a single shader
 * program. Camera state is changed under the renderer's own monitor: either orbit yaw, pitch and
 * zoom, or a first-person position and heading. updateMatrices turns it into the shared mvp matrix
 * that drawing, picking and marker projection all use. reliefRender returns a cached or freshly
 * generated SeedMapRender centred on a block position for the renderer to consume.
 */
package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import com.elmeto.seedatlas.data.SeedMapEdition
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapPoint
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saText
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * GLSurfaceView calls the overridden callbacks on its GL thread, while the public methods are
 * called from UI code. Camera fields are guarded by this object's monitor, and the scene handoff
 * is guarded by pendingLock.
 */
internal class SeedMapReliefRenderer : GLSurfaceView.Renderer {
    private val pendingLock = Any()
    /**
     * pendingScene is cleared once the GL thread takes it, while currentScene keeps the latest
     * submission so picking and movement can use it even before its buffers are built.
     */
    private var pendingScene: ReliefScene? = null
    private var currentScene: ReliefScene? = null
    /**
     * The first-person start is kept here until the next buildScene, which re-places the viewer on
     * the rebuilt terrain.
     */
    private var pendingFirstPersonStart: SelectedCoordinate? = null

    /**
     * Shader program and attribute handles only hold meaningful values after onSurfaceCreated has
     * run on the current GL context.
     */
    private var program = 0
    private var positionHandle = 0
    private var normalHandle = 0
    private var colorHandle = 0
    private var matrixHandle = 0
    /**
     * The buffers stay null until the first scene with heights is built, and drawTriangles skips a
     * null buffer.
     */
    private var terrainBuffer: FloatBuffer? = null
    private var decorationBuffer: FloatBuffer? = null
    private var waterBuffer: FloatBuffer? = null
    private var terrainVertexCount = 0
    private var decorationVertexCount = 0
    private var waterVertexCount = 0

    /**
     * The viewport starts at 1 so the aspect ratio and pick's pixel-to-NDC division never divide
     * by zero before onSurfaceChanged.
     */
    private var viewportWidth = 1
    private var viewportHeight = 1
    private var yaw = ReliefCameraState.Default.yaw
    private var pitch = ReliefCameraState.Default.pitch
    private var zoom = ReliefCameraState.Default.zoom
    private var firstPerson = false
    private var firstPersonX = 0f
    private var firstPersonZ = 0f
    private var firstPersonYaw = 0f
    private var firstPersonPitch = 0f

    private val projection = FloatArray(16)
    private val view = FloatArray(16)
    private val mvp = FloatArray(16)

    /**
     * Both callbacks can run on the GL thread (from onDrawFrame) or on the caller's thread (from
     * setFirstPerson, lookBy and moveFirstPerson).
     */
    var onProjectionsChanged: (List<ReliefMarkerProjection>) -> Unit = {}
    var onFirstPersonPositionChanged: (FirstPersonPosition) -> Unit = {}

    fun submit(render: SeedMapRender, seed: Long, palette: IntArray, markers: List<SeedMapPoint>) {
        synchronized(pendingLock) {
            // Copying the palette and markers keeps later changes by the caller out of the scene.
            // Setting both fields makes the next frame rebuild the buffers.
            currentScene = ReliefScene(render, seed, palette.copyOf(), markers.toList())
            pendingScene = currentScene
        }
    }

    @Synchronized
    fun setCameraState(state: ReliefCameraState): Boolean {
        // Returns false without changing anything when all three values are within 0.001 of the
        // current ones, so callers can skip a redraw.
        if (abs(yaw - state.yaw) < 0.001f && abs(pitch - state.pitch) < 0.001f && abs(zoom - state.zoom) < 0.001f) return false
        yaw = state.yaw
        // Yaw is taken as is, while pitch and zoom are clamped to their allowed ranges.
        pitch = state.pitch.coerceIn(MIN_RELIEF_PITCH, MAX_RELIEF_PITCH)
        zoom = state.zoom.coerceIn(MIN_RELIEF_ZOOM, MAX_RELIEF_ZOOM)
        return true
    }

    @Synchronized
    fun rotateBy(dx: Float, dy: Float) {
        // Each dragged pixel turns the view 0.34 degrees. The remainder keeps the sign, so yaw
        // stays in the open range -360 to 360.
        yaw = (yaw + dx * 0.34f) % 360f
        pitch = (pitch - dy * 0.26f).coerceIn(MIN_RELIEF_PITCH, MAX_RELIEF_PITCH)
    }

    @Synchronized
    fun zoomBy(factor: Float) {
        // NaN or infinite factors are ignored. A zero or negative factor just clamps zoom to
        // MIN_RELIEF_ZOOM.
        if (factor.isNaN() || factor.isInfinite()) return
        zoom = (zoom * factor).coerceIn(MIN_RELIEF_ZOOM, MAX_RELIEF_ZOOM)
    }

    @Synchronized
    fun cameraState(): ReliefCameraState = ReliefCameraState(yaw, pitch, zoom)

    @Synchronized
    fun setFirstPerson(enabled: Boolean, start: SelectedCoordinate?) {
        // Enabling places the viewer at once if a scene exists, and also keeps the start pending
        // so the next buildScene places it again. Disabling clears the marker overlay right away.
        firstPerson = enabled
        pendingFirstPersonStart = if (enabled) start else null
        if (enabled) {
            initializeFirstPerson(start)
        } else {
            onProjectionsChanged(emptyList())
        }
    }

    @Synchronized
    fun lookBy(dx: Float, dy: Float) {
        if (!firstPerson) return
        firstPersonYaw = (firstPersonYaw + dx * 0.18f) % 360f
        // Pitch is held within ±72 degrees so the look direction never becomes parallel to the
        // (0,1,0) up vector used by setLookAtM.
        firstPersonPitch = (firstPersonPitch - dy * 0.14f).coerceIn(-72f, 72f)
        publishFirstPersonPosition()
    }

    @Synchronized
    fun moveFirstPerson(forward: Float, right: Float) {
        if (!firstPerson) return
        val scene = currentScene ?: return
        // The basis gives forward and right vectors for the current heading, which are scaled by
        // the input and FIRST_PERSON_MOVE_STEP.
        val movement = firstPersonMovementBasis(firstPersonYaw)
        // Keeps the viewer one cell inside the outermost cell centres; for example, with cellCount
        // 101 the half-span is 50 and the bound is 49.
        val bound = (scene.render.cellCount - 1) * 0.5f - 1f
        firstPersonX = (firstPersonX + (movement.forwardX * forward + movement.rightX * right) * FIRST_PERSON_MOVE_STEP).coerceIn(-bound, bound)
        firstPersonZ = (firstPersonZ + (movement.forwardZ * forward + movement.rightZ * right) * FIRST_PERSON_MOVE_STEP).coerceIn(-bound, bound)
        publishFirstPersonPosition()
    }

    /**
     * This runs for every new GL context, which loses the old program, so the GL state and program
     * are set up again.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0.765f, 0.875f, 0.925f, 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Back-face culling is off, so faces are drawn whatever their winding order.
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        normalHandle = GLES20.glGetAttribLocation(program, "aNormal")
        colorHandle = GLES20.glGetAttribLocation(program, "aColor")
        matrixHandle = GLES20.glGetUniformLocation(program, "uMvp")
        // Re-queues the latest scene so the next frame rebuilds its buffers for the new context.
        synchronized(pendingLock) {
            pendingScene = currentScene
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewportWidth = max(1, width)
        viewportHeight = max(1, height)
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
    }

    override fun onDrawFrame(gl: GL10?) {
        // The pending scene is read and cleared in one locked step, so each submission is built at
        // most once.
        val scene = synchronized(pendingLock) {
            val next = pendingScene
            pendingScene = null
            next
        }
        if (scene != null) buildScene(scene)
        updateMatrices()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, mvp, 0)
        // Opaque terrain and decorations are drawn first. Water is drawn last with depth writes
        // off, so it blends over the terrain, and the depth test still hides it where terrain
        // stands in front.
        drawTriangles(terrainBuffer, terrainVertexCount)
        drawTriangles(decorationBuffer, decorationVertexCount)
        GLES20.glDepthMask(false)
        drawTriangles(waterBuffer, waterVertexCount)
        GLES20.glDepthMask(true)
        // Markers are not projected in first person, so the overlay is emptied every frame in that
        // mode.
        if (firstPerson) {
            onProjectionsChanged(emptyList())
        } else {
            projectMarkers()
        }
    }

    /**
     * Turns a screen pixel into a world block coordinate and biome by marching along the view ray.
     * It may run off the GL thread, so it recomputes mvp from the current camera first.
     */
    fun pick(screenX: Float, screenY: Float): SelectedCoordinate? {
        val scene = currentScene ?: return null
        val render = scene.render
        val heights = render.heights ?: return null
        updateMatrices()
        val inverse = FloatArray(16)
        if (!Matrix.invertM(inverse, 0, mvp, 0)) return null
        // Pixels map to NDC -1..1 with y flipped because screen y grows downward; for example, x
        // 540 in a 1080-wide viewport gives 0.
        val ndcX = screenX / viewportWidth * 2f - 1f
        val ndcY = 1f - screenY / viewportHeight * 2f
        // NDC depths -1 and 1 unproject to the points on the near and far planes, and the ray runs
        // between them.
        val near = unproject(inverse, ndcX, ndcY, -1f)
        val far = unproject(inverse, ndcX, ndcY, 1f)
        val half = (render.cellCount - 1) * 0.5f
        var previousHeightDelta: Float? = null
        // March along the view ray and stop where it first passes from above to below the terrain.
        for (step in 0..PICK_STEPS) {
            val t = step / PICK_STEPS.toFloat()
            val x = near.x + (far.x - near.x) * t
            val y = near.y + (far.y - near.y) * t
            val z = near.z + (far.z - near.z) * t
            // Samples outside the grid are skipped and leave previousHeightDelta unchanged, so a
            // crossing is only detected between samples that lie over the grid.
            if (x !in -half..half || z !in -half..half) continue
            val cellX = (x + half).roundToInt().coerceIn(0, render.cellCount - 1)
            val cellZ = (z + half).roundToInt().coerceIn(0, render.cellCount - 1)
            val terrainY = reliefHeight(rawHeight(heights, render.cellCount, cellX, cellZ))
            val heightDelta = y - terrainY
            val previous = previousHeightDelta
            // A hit needs a sample at or above the surface followed by one at or below it. The
            // cell of the lower sample is returned.
            if (previous != null && previous >= 0f && heightDelta <= 0f) {
                val index = cellZ * render.cellCount + cellX
                // Quart indices convert to block coordinates by multiplying by 4; for example,
                // startQuartX -68 with cellX 10 gives -232.
                return SelectedCoordinate(
                    (render.startQuartX + cellX) * 4,
                    (render.startQuartZ + cellZ) * 4,
                    render.biomeIds.getOrElse(index) { 0 },
                )
            }
            previousHeightDelta = heightDelta
        }
        // A ray that never crosses the surface within PICK_STEPS + 1 samples selects nothing.
        return null
    }

    /**
     * Runs on the GL thread. Each cell becomes a flat top quad at its relief height, plus side
     * walls toward its -x, +x, -z and +z neighbours (sides 0 to 3). A render without heights
     * returns early and leaves the previous buffers in place.
     */
    private fun buildScene(scene: ReliefScene) {
        val render = scene.render
        val heights = render.heights ?: return
        val terrain = ReliefVertexBuilder(render.cellCount * render.cellCount * 180)
        // The span centres the grid on the origin, so cell x has its centre at x - span and the
        // tops cover -span-0.5 to span+0.5.
        val span = (render.cellCount - 1) * 0.5f
        for (z in 0 until render.cellCount) {
            for (x in 0 until render.cellCount) {
                val index = z * render.cellCount + x
                val rawHeight = rawHeight(heights, render.cellCount, x, z)
                val y = reliefHeight(rawHeight)
                // A missing biome id counts as 0, and an id outside the palette falls back to
                // DEFAULT_TERRAIN_COLOR. The colour is then tinted by the raw height.
                val color = tintedBiomeColor(scene.palette.getOrElse(render.biomeIds.getOrElse(index) { 0 }) { DEFAULT_TERRAIN_COLOR }, rawHeight)
                val minX = x - span - 0.5f
                val maxX = x - span + 0.5f
                val minZ = z - span - 0.5f
                val maxZ = z - span + 0.5f
                addQuad(
                    terrain,
                    ReliefVec3(minX, y, minZ),
                    ReliefVec3(minX, y, maxZ),
                    ReliefVec3(maxX, y, maxZ),
                    ReliefVec3(maxX, y, minZ),
                    ReliefVec3(0f, 1f, 0f),
                    color,
                )
                addVoxelSide(terrain, minX, maxX, minZ, maxZ, y, neighborTop(heights, render.cellCount, x - 1, z), 0, color)
                addVoxelSide(terrain, minX, maxX, minZ, maxZ, y, neighborTop(heights, render.cellCount, x + 1, z), 1, color)
                addVoxelSide(terrain, minX, maxX, minZ, maxZ, y, neighborTop(heights, render.cellCount, x, z - 1), 2, color)
                addVoxelSide(terrain, minX, maxX, minZ, maxZ, y, neighborTop(heights, render.cellCount, x, z + 1), 3, color)
            }
        }
        terrainBuffer = terrain.toBuffer()
        terrainVertexCount = terrain.vertexCount
        val decorations = buildDecorations(render, scene.seed)
        decorationBuffer = decorations.toBuffer()
        decorationVertexCount = decorations.vertexCount
        // The water is one quad at height 0.08 spanning the outer cell centres, drawn with alpha
        // 0.42.
        val water = ReliefVertexBuilder(60)
        val waterColor = Rgba(0.18f, 0.60f, 0.86f, 0.42f)
        addQuad(
            water,
            ReliefVec3(-span, 0.08f, -span),
            ReliefVec3(-span, 0.08f, span),
            ReliefVec3(span, 0.08f, span),
            ReliefVec3(span, 0.08f, -span),
            ReliefVec3(0f, 1f, 0f),
            waterColor,
        )
        waterBuffer = water.toBuffer()
        waterVertexCount = water.vertexCount
        // A rebuilt scene moves the first-person viewer back to the pending start, or to the grid
        // centre if there is none. It holds the same lock as lookBy and moveFirstPerson.
        synchronized(this) {
            if (firstPerson) {
                initializeFirstPerson(pendingFirstPersonStart)
                pendingFirstPersonStart = null
            }
        }
    }

    /**
     * Synchronized because it runs from both onDrawFrame and pick and reads the camera fields.
     */
    @Synchronized
    private fun updateMatrices() {
        val scene = currentScene
        val cellCount = scene?.render?.cellCount ?: RELIEF_GRID_CELLS
        val aspect = viewportWidth.toFloat() / viewportHeight
        if (firstPerson) {
            Matrix.perspectiveM(projection, 0, FIRST_PERSON_FOV, aspect, 0.1f, 420f)
            // The eye sits FIRST_PERSON_EYE_HEIGHT above the terrain under the viewer, or at that
            // height alone when no scene exists.
            val eyeY = scene?.render?.let { render ->
                terrainHeightAt(render, firstPersonX, firstPersonZ) + FIRST_PERSON_EYE_HEIGHT
            } ?: FIRST_PERSON_EYE_HEIGHT
            val yawRadians = Math.toRadians(firstPersonYaw.toDouble())
            val pitchRadians = Math.toRadians(firstPersonPitch.toDouble())
            val pitchHorizontal = cos(pitchRadians).toFloat()
            // Unit look direction from yaw and pitch: yaw 0 looks toward +Z and yaw 90 toward +X,
            // and pitch raises or lowers it.
            val dirX = sin(yawRadians).toFloat() * pitchHorizontal
            val dirY = sin(pitchRadians).toFloat()
            val dirZ = cos(yawRadians).toFloat() * pitchHorizontal
            Matrix.setLookAtM(
                view,
                0,
                firstPersonX,
                eyeY,
                firstPersonZ,
                firstPersonX + dirX,
                eyeY + dirY,
                firstPersonZ + dirZ,
                0f,
                1f,
                0f,
            )
            Matrix.multiplyMM(mvp, 0, projection, 0, view, 0)
            return
        }
        // In orbit mode the orthographic view height is min(168, 0.7 × cellCount) / zoom. For
        // example, 137 cells give 95.9 units at zoom 1 and 47.95 at zoom 2.
        val viewHeight = min(168f, cellCount * 0.70f) / zoom
        val viewWidth = viewHeight * aspect
        Matrix.orthoM(projection, 0, -viewWidth * 0.5f, viewWidth * 0.5f, -viewHeight * 0.5f, viewHeight * 0.5f, 1f, 1000f)
        val yawRadians = Math.toRadians(yaw.toDouble())
        val pitchRadians = Math.toRadians(pitch.toDouble())
        // The eye sits on a sphere of radius 1.62 × cellCount looking at the origin. With an
        // orthographic projection the distance only has to keep the terrain between the 1 and 1000
        // depth planes.
        val distance = cellCount * 1.62f
        val eyeX = distance * cos(pitchRadians).toFloat() * sin(yawRadians).toFloat()
        val eyeY = distance * sin(pitchRadians).toFloat()
        val eyeZ = distance * cos(pitchRadians).toFloat() * cos(yawRadians).toFloat()
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, 0f, 0f, 0f, 0f, 1f, 0f)
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0)
    }

    private fun projectMarkers() {
        val scene = currentScene ?: return
        val render = scene.render
        val heights = render.heights ?: return
        val half = (render.cellCount - 1) * 0.5f
        val projections = scene.markers.mapNotNull { marker ->
            val sampleX = marker.x / 4f - render.startQuartX
            val sampleZ = marker.z / 4f - render.startQuartZ
            if (sampleX !in 0f..(render.cellCount - 1).toFloat() || sampleZ !in 0f..(render.cellCount - 1).toFloat()) return@mapNotNull null
            val cellX = sampleX.roundToInt().coerceIn(0, render.cellCount - 1)
            val cellZ = sampleZ.roundToInt().coerceIn(0, render.cellCount - 1)
            val height = reliefHeight(rawHeight(heights, render.cellCount, cellX, cellZ))
            // The anchor is lifted 2.6 units above the top of the marker's cell.
            val position = floatArrayOf(sampleX - half, height + 2.6f, sampleZ - half, 1f)
            val clip = FloatArray(4)
            Matrix.multiplyMV(clip, 0, mvp, 0, position, 0)
            // Points with w near zero are skipped to avoid dividing by it.
            if (abs(clip[3]) < 0.0001f) return@mapNotNull null
            val ndcX = clip[0] / clip[3]
            val ndcY = clip[1] / clip[3]
            val ndcZ = clip[2] / clip[3]
            // A margin of 1.08 still reports markers just past the screen edge, while depth must
            // stay inside the clip volume.
            if (ndcX !in -1.08f..1.08f || ndcY !in -1.08f..1.08f || ndcZ !in -1f..1f) return@mapNotNull null
            ReliefMarkerProjection(
                ReliefMarkerKey(marker.type, marker.x, marker.z),
                (ndcX * 0.5f + 0.5f) * viewportWidth,
                (-ndcY * 0.5f + 0.5f) * viewportHeight,
                ndcZ,
            )
        }
        onProjectionsChanged(projections)
    }

    private fun drawTriangles(vertices: FloatBuffer?, count: Int) {
        // Does nothing for an absent buffer or a zero vertex count.
        if (vertices == null || count <= 0) return
        bindVertexAttributes(vertices)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count)
        unbindVertexAttributes(vertices)
    }

    // Interleaved vertex layout: position (3), normal (3), color (4) floats, 40 bytes per vertex.
    private fun bindVertexAttributes(buffer: FloatBuffer) {
        // A Buffer passed to glVertexAttribPointer is read from its current position, so the
        // position is moved to float offsets 0, 3 and 6 before each attribute is set.
        buffer.position(0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, buffer)
        buffer.position(3)
        GLES20.glEnableVertexAttribArray(normalHandle)
        GLES20.glVertexAttribPointer(
            normalHandle,
            3,
            GLES20.GL_FLOAT,
            false,
            STRIDE_BYTES,
            buffer,
        )
        buffer.position(6)
        GLES20.glEnableVertexAttribArray(colorHandle)
        GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, STRIDE_BYTES, buffer)
    }

    private fun unbindVertexAttributes(buffer: FloatBuffer) {
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(normalHandle)
        GLES20.glDisableVertexAttribArray(colorHandle)
        // Resets the position so the next bind starts from the first vertex.
        buffer.position(0)
    }

    private fun unproject(inverse: FloatArray, x: Float, y: Float, z: Float): ReliefVec3 {
        val clip = FloatArray(4)
        val world = FloatArray(4)
        world[0] = x
        world[1] = y
        world[2] = z
        world[3] = 1f
        Matrix.multiplyMV(clip, 0, inverse, 0, world, 0)
        // A w near zero is replaced by 1 instead of being divided by.
        val w = clip[3].takeIf { abs(it) > 0.0001f } ?: 1f
        return ReliefVec3(clip[0] / w, clip[1] / w, clip[2] / w)
    }

    /**
     * Needs a current scene and is always called under this object's monitor. Block coordinates
     * become centred grid units, are clamped one cell inside the edge, and are then refined into a
     * spawn point and a starting heading.
     */
    private fun initializeFirstPerson(start: SelectedCoordinate?) {
        val scene = currentScene ?: return
        val render = scene.render
        val half = (render.cellCount - 1) * 0.5f
        // Without a start, the viewer goes to the grid centre; for example, startQuartX -68 with
        // 137 cells gives block 0.
        val startWorldX = start?.x ?: ((render.startQuartX + render.cellCount / 2) * 4)
        val startWorldZ = start?.z ?: ((render.startQuartZ + render.cellCount / 2) * 4)
        var sampleX = startWorldX / 4f - render.startQuartX - half
        var sampleZ = startWorldZ / 4f - render.startQuartZ - half
        sampleX = sampleX.coerceIn(-half + 1f, half - 1f)
        sampleZ = sampleZ.coerceIn(-half + 1f, half - 1f)
        val spawn = safestFirstPersonSpawn(render, sampleX, sampleZ)
        firstPersonX = spawn.first
        firstPersonZ = spawn.second
        firstPersonYaw = bestFirstPersonHeading(render, firstPersonX, firstPersonZ)
        firstPersonPitch = 0f
        publishFirstPersonPosition()
    }

    /**
     * Reverses the placement conversion back to block coordinates. The biome is -1 when the cell
     * index falls outside biomeIds.
     */
    private fun publishFirstPersonPosition() {
        val scene = currentScene ?: return
        val render = scene.render
        val half = (render.cellCount - 1) * 0.5f
        val cellX = (firstPersonX + half).roundToInt().coerceIn(0, render.cellCount - 1)
        val cellZ = (firstPersonZ + half).roundToInt().coerceIn(0, render.cellCount - 1)
        val index = cellZ * render.cellCount + cellX
        onFirstPersonPositionChanged(
            FirstPersonPosition(
                ((render.startQuartX + firstPersonX + half) * 4f).roundToInt(),
                ((render.startQuartZ + firstPersonZ + half) * 4f).roundToInt(),
                render.biomeIds.getOrElse(index) { -1 },
                firstPersonYaw,
            ),
        )
    }

}

/**
 * Builds a square grid of RELIEF_GRID_CELLS quart samples per side, starting 68 quarts below and
 * left of the centre's quart. Results are cached under a key that includes the raw block centre
 * and the other settings.
 */
internal suspend fun reliefRender(
    version: SeedMapVersion,
    renderCache: SeedMapRenderCache,
    centerX: MutableIntState,
    centerZ: MutableIntState,
    activeSeed: MutableLongState,
    dimensionValue: MutableIntState,
    yHeight: MutableIntState,
    altitudeBiomes: MutableState<Boolean>
): SeedMapRender {
    // floorDiv rounds toward negative infinity, so block -1 maps to quart -1 rather than 0.
    val x = Math.floorDiv(centerX.intValue, 4)
    val z = Math.floorDiv(centerZ.intValue, 4)
    val minX = x - 68
    val minZ = z - 68
    val key = listOf(
        "relief",
        activeSeed.longValue,
        version.key,
        dimensionValue.intValue,
        yHeight.intValue,
        centerX.intValue,
        centerZ.intValue,
        altitudeBiomes.value
    ).joinToString(":")

    // A cached render is returned before the dimension check.
    renderCache.get(key)?.let { return it }

    // Only dimension 0 is supported, and any other dimension throws a localized error.
    if (dimensionValue.intValue != 0) {
        throw IllegalStateException(saText("3D terrain is available in the Overworld only."))
    }

    // Native result holds heights followed by per-sample altitude biome ids.
    val relief = SeedMapNative.nativeGenerateRelief(
        version.nativeValue,
        activeSeed.longValue,
        minX,
        minZ,
        RELIEF_GRID_CELLS,
        RELIEF_GRID_CELLS
    )
    // The native result must hold exactly two values per sample, and any other size is treated as
    // a failure.
    if (relief.size != RELIEF_GRID_CELLS * RELIEF_GRID_CELLS * 2) {
        throw IllegalStateException(saText("Terrain generation failed."))
    }

    val heightCount = RELIEF_GRID_CELLS * RELIEF_GRID_CELLS
    val heights = relief.copyOfRange(0, heightCount)
    // Bedrock editions with a biome version use the Bedrock generator. Otherwise, with altitude
    // biomes off, ids come from the rounded second half of the relief array, and with them on,
    // from the biome generator at yHeight.
    val biomes = if (version.edition == SeedMapEdition.Bedrock && version.bedrockBiomeVersion != null) {
        SeedMapNative.nativeGenerateBedrockBiomes(
            version.bedrockBiomeVersion,
            activeSeed.longValue,
            minX,
            minZ,
            RELIEF_GRID_CELLS,
            RELIEF_GRID_CELLS,
            dimensionValue.intValue,
            yHeight.intValue
        )
    } else if (!altitudeBiomes.value) {
        IntArray(heightCount) { index -> relief[heightCount + index].roundToInt() }
    } else {
        SeedMapNative.nativeGenerateBiomes(
            version.nativeValue,
            activeSeed.longValue,
            minX,
            minZ,
            RELIEF_GRID_CELLS,
            RELIEF_GRID_CELLS,
            dimensionValue.intValue,
            yHeight.intValue
        )
    }
    if (biomes.size != heightCount) {
        throw IllegalStateException(saText("Map generation failed."))
    }

    val palette = SeedMapNative.nativeBiomeColors()
    val pixels = IntArray(biomes.size) { index ->
        val biome = biomes[index]
        // Biome ids outside the palette are drawn in a fixed dark fallback colour.
        if (biome in palette.indices) palette[biome] else 0xFF111827.toInt()
    }
    val bitmap = Bitmap.createBitmap(pixels, RELIEF_GRID_CELLS, RELIEF_GRID_CELLS, Bitmap.Config.ARGB_8888).asImageBitmap()
    // The new render is stored under the key before it is returned.
    return SeedMapRender(
        bitmap = bitmap,
        biomeIds = biomes,
        heights = heights,
        cellCount = RELIEF_GRID_CELLS,
        startQuartX = minX,
        startQuartZ = minZ
    ).also { renderCache.put(key, it) }
}
