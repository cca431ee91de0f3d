/*
 * Renders the relief and first-person views of a seed map. A Compose wrapper hosts a
 * SeedMapReliefSurfaceView and pushes the render, seed, marker points, camera and first-person
 * state into it on each update. It then draws marker icons and label cards over the view in a
 * Canvas, placed by the screen projections the view reports back. Taps on the view are matched to
 * the nearest projected marker, and a direction pad drives first-person movement for as long as a
 * button is held. Top-level helpers turn height and biome grids into lit triangles in a
 * ReliefVertexBuilder, ten floats per vertex, for the shaders defined here; they also map block
 * heights around sea level to scene units, pick first-person spawns and headings, and build the GL
 * program.
 */
package com.elmeto.seedatlas.ui.screen

import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Typeface
import android.opengl.GLES20
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed
import com.elmeto.seedatlas.data.SeedMapPoint
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Moves once on press, then keeps repeating the move after a short hold until released.
private suspend fun PressGestureScope.firstPersonDirectionPress(
    onMove: (Float, Float) -> Unit,
    forward: Float,
    right: Float,
    offset: Offset,
) {
    // The first move fires at touch-down, so a tap shorter than the hold delay still moves once.
    onMove(forward, right)
    // coroutineScope returns only after its child job ends, and the child loops forever, so the
    // scope closes only after the cancel below.
    coroutineScope {
        // Waits 180 ms, then repeats every 32 ms. A 500 ms hold gives the first move plus repeats
        // at 180, 212 and onward to 500 ms, about a dozen moves in all.
        val repeat = launch {
            delay(180L)
            while (true) {
                onMove(forward, right)
                delay(32L)
            }
        }
        // Suspends until the pointer lifts or the gesture is cancelled; both outcomes fall through
        // to stopping the repeat.
        tryAwaitRelease()
        // Without this cancel the loop would keep moving after release, and the enclosing scope
        // would never return.
        repeat.cancel()
    }
}

internal const val RELIEF_GRID_CELLS = 136

/**
 * Decorations are only tried on world cells whose x and z are both multiples of this step, giving
 * at most one per 4 by 4 block of cells.
 */
private const val RELIEF_DECORATION_STEP = 4

/**
 * Caps the decorations built for one render, and sizes the vertex builder's starting capacity in
 * buildDecorations.
 */
private const val MAX_RELIEF_DECORATIONS = 240

/**
 * The marker list is cut to this many entries after it is built, so the entries latest in its
 * order are the ones dropped.
 */
private const val MAX_RELIEF_MARKERS = 90

internal const val FIRST_PERSON_EYE_HEIGHT = 0.53f

internal const val FIRST_PERSON_MOVE_STEP = 0.34f

internal const val FIRST_PERSON_FOV = 65f

internal const val DEFAULT_TERRAIN_COLOR = -9929363

/**
 * Position (3), normal (3) and color (4) floats per vertex, matching the aPosition, aNormal and
 * aColor attributes of VERTEX_SHADER.
 */
internal const val FLOATS_PER_VERTEX = 10

/**
 * Byte stride of one vertex: ten 4-byte floats.
 */
internal const val STRIDE_BYTES = 40

internal const val MIN_RELIEF_PITCH = 13f

internal const val MAX_RELIEF_PITCH = 60f

internal const val MIN_RELIEF_ZOOM = 0.72f

internal const val MAX_RELIEF_ZOOM = 3.8f

internal const val PICK_STEPS = 320

/**
 * Scene units per block of height above or below SEA_LEVEL. A block height of 100 becomes (100 -
 * 63) * 0.31 = 11.47.
 */
private const val RELIEF_HEIGHT_SCALE = 0.31f

/**
 * Block height that maps to scene height 0, and the value used in place of NaN or infinite heights
 * in finiteHeight.
 */
private const val SEA_LEVEL = 63f

/**
 * Lights each vertex with a fixed directional light plus a small bonus for upward normals, capped
 * at 1.18. An upward face gets about 0.66 + 0.819 * 0.46 + 0.06 ≈ 1.10. A level-facing side turned
 * away from the light keeps the 0.66 floor.
 */
internal const val VERTEX_SHADER = """
    uniform mat4 uMvp;
    attribute vec3 aPosition;
    attribute vec3 aNormal;
    attribute vec4 aColor;
    varying vec4 vColor;
    varying float vLight;
    void main() {
        gl_Position = uMvp * vec4(aPosition, 1.0);
        vec3 normal = normalize(aNormal);
        vec3 lightDirection = normalize(vec3(-0.48, 0.84, 0.34));
        float diffuse = max(dot(normal, lightDirection), 0.0);
        float sky = max(normal.y, 0.0);
        vLight = min(1.18, 0.66 + diffuse * 0.46 + sky * 0.06);
        vColor = aColor;
    }
"""

/**
 * Scales the interpolated vertex color by the interpolated light and keeps its alpha, so light
 * above 1 brightens a color until its channels saturate.
 */
internal const val FRAGMENT_SHADER = """
    precision mediump float;
    varying vec4 vColor;
    varying float vLight;
    void main() {
        gl_FragColor = vec4(vColor.rgb * vLight, vColor.a);
    }
"""

/**
 * Maps biome id to decoration kind. Ids not listed get no decoration, and buildDecorations reads
 * an out-of-range biome index as -1, which is never listed.
 */
private val RELIEF_DECORATION_BY_BIOME: Map<Int, DecorationKind> = buildMap {
    listOf(4, 18, 34, 51, 53, 132).forEach { put(it, DecorationKind.Oak) }
    listOf(27, 28, 155, 156).forEach { put(it, DecorationKind.Birch) }
    listOf(29, 157).forEach { put(it, DecorationKind.DarkOak) }
    listOf(5, 19, 30, 31, 32, 33, 133, 158, 160, 161, 178).forEach { put(it, DecorationKind.Spruce) }
    listOf(21, 22, 23, 52, 149, 151).forEach { put(it, DecorationKind.Jungle) }
    listOf(168, 169).forEach { put(it, DecorationKind.Bamboo) }
    listOf(35, 36, 163, 164).forEach { put(it, DecorationKind.Acacia) }
    listOf(6, 134, 184).forEach { put(it, DecorationKind.Mangrove) }
    put(185, DecorationKind.Cherry)
    put(186, DecorationKind.PaleOak)
    listOf(14, 15).forEach { put(it, DecorationKind.Mushroom) }
    listOf(1, 129, 175, 177).forEach { put(it, DecorationKind.Grass) }
    listOf(2, 17, 130).forEach { put(it, DecorationKind.Cactus) }
    listOf(3, 20, 25, 37, 38, 39, 131, 162, 165, 166, 167, 180, 182).forEach { put(it, DecorationKind.Rock) }
    listOf(140, 181).forEach { put(it, DecorationKind.Ice) }
}

/**
 * Only the nine tree kinds appear here. addDecoration builds a trunk and crown exactly when a kind
 * has an entry, and buildDecorations reads a kind's density from here before trying the other map.
 */
private val TREE_STYLES: Map<DecorationKind, TreeStyle> = mapOf(
    DecorationKind.Oak to TreeStyle(0.66f, 0x6F4C2F, 0x4C8B3F, 2.05f, 1.35f, CrownShape.Round),
    DecorationKind.Birch to TreeStyle(0.7f, 0xD9D2B6, 0x69A94D, 2.25f, 1.2f, CrownShape.Round),
    DecorationKind.DarkOak to TreeStyle(0.78f, 0x4B3326, 0x315F35, 2.3f, 1.62f, CrownShape.Round),
    DecorationKind.Spruce to TreeStyle(0.72f, 0x61452E, 0x2F6650, 2.75f, 1.28f, CrownShape.Cone),
    DecorationKind.Jungle to TreeStyle(0.82f, 0x785534, 0x3C8B45, 3.1f, 1.55f, CrownShape.Round),
    DecorationKind.Acacia to TreeStyle(0.5f, 0x9B5B36, 0x668C3D, 2.25f, 1.58f, CrownShape.Flat),
    DecorationKind.Mangrove to TreeStyle(0.65f, 0x7A4034, 0x4D7E42, 2.35f, 1.45f, CrownShape.Round),
    DecorationKind.Cherry to TreeStyle(0.68f, 0x80566C, 0xF29AB8, 2.2f, 1.48f, CrownShape.Round),
    DecorationKind.PaleOak to TreeStyle(0.75f, 0x8B877C, 0x829083, 2.25f, 1.5f, CrownShape.Round),
)

/**
 * Keep-probabilities for the non-tree kinds. A lattice cell survives when its hash is at most the
 * density, so Bamboo keeps about 84 percent of eligible cells and Cactus about 30 percent.
 */
private val OTHER_DECORATION_DENSITIES: Map<DecorationKind, Float> = mapOf(
    DecorationKind.Bamboo to 0.84f,
    DecorationKind.Cactus to 0.3f,
    DecorationKind.Mushroom to 0.54f,
    DecorationKind.Grass to 0.78f,
    DecorationKind.Rock to 0.32f,
    DecorationKind.Ice to 0.42f,
)

/**
 * Yaw is in degrees. Forward is (sin yaw, cos yaw) on x and z, and the last two values are that
 * vector turned a quarter turn. Yaw 0 gives (0, 1, -1, 0) and yaw 90 gives about (1, 0, 0, 1).
 */
internal fun firstPersonMovementBasis(yaw: Float): FirstPersonMovementBasis {
    val radians = Math.toRadians(yaw.toDouble())
    val forwardX = sin(radians).toFloat()
    val forwardZ = cos(radians).toFloat()
    return FirstPersonMovementBasis(forwardX, forwardZ, -forwardZ, forwardX)
}

/**
 * Projections flow back from the view through onProjectionsChanged into state, which both
 * positions the overlay icons and resolves taps. Marker selection lives only in this composable's
 * state. Camera, selected-coordinate and first-person position changes are reported through the
 * callbacks handed to the view.
 */
@Composable
internal fun NativeSeedMapReliefCanvas(
    render: SeedMapRender,
    seed: Long,
    cameraState: ReliefCameraState,
    structurePoints: List<SeedMapPoint>,
    communitySeeds: List<SeedAtlasCommunitySeed>,
    selectedPoint: SeedMapPoint?,
    strongholds: List<SeedMapPoint>,
    structureImages: Map<Int, ImageBitmap>,
    selectedImage: ImageBitmap?,
    strongholdImage: ImageBitmap?,
    showCoordinates: Boolean,
    firstPerson: Boolean,
    selectedCoordinate: SelectedCoordinate?,
    onCameraStateChange: (ReliefCameraState) -> Unit,
    onSelectedCoordinate: (SelectedCoordinate) -> Unit,
    onFirstPersonPositionChange: (FirstPersonPosition) -> Unit,
) {
    // Recomputed when any keyed input changes. Entries go in the order structure points, selected
    // point, strongholds, so the 90-entry cap drops strongholds first and then the selected point.
    val markerEntries = remember(
        selectedPoint,
        structurePoints,
        communitySeeds,
        strongholds,
        structureImages,
        selectedImage,
        strongholdImage,
    ) {
        // When two community seeds share an x and z, associateBy keeps the later one, so its title
        // and submitter are the ones shown.
        val communityByCoordinate = communitySeeds.associateBy { seed -> seed.x to seed.z }
        buildList {
            // Structure points whose type has no image are skipped, so they get no marker and
            // cannot be tapped.
            structurePoints.forEach { point ->
                val image = structureImages[point.type] ?: return@forEach
                // Title and submitter are set only for community seed points that have a community
                // seed at the same x and z. All other entries keep them null, which later selects
                // the plain coordinate text instead of a label card.
                add(
                    ReliefMarkerEntry(
                        key = ReliefMarkerKey(point.type, point.x, point.z),
                        point = point,
                        image = image,
                        title = communityByCoordinate[point.x to point.z]
                            ?.takeIf { point.type == COMMUNITY_SEED_POINT_TYPE }
                            ?.title,
                        submitterName = communityByCoordinate[point.x to point.z]
                            ?.takeIf { point.type == COMMUNITY_SEED_POINT_TYPE }
                            ?.submitterName,
                    ),
                )
            }
            // The selected point is added as its own untitled entry only when selectedImage
            // exists.
            selectedPoint?.let { point ->
                selectedImage?.let { image ->
                    add(ReliefMarkerEntry(ReliefMarkerKey(point.type, point.x, point.z), point, image))
                }
            }
            // Every stronghold uses strongholdImage; without that image no strongholds are added.
            strongholdImage?.let { image ->
                strongholds.forEach { point ->
                    add(ReliefMarkerEntry(ReliefMarkerKey(point.type, point.x, point.z), point, image))
                }
            }
        }
            .take(MAX_RELIEF_MARKERS)
    }
    // For repeated keys associateBy keeps the last entry, so a selected point matching a structure
    // point's type and position takes over that key's lookups.
    val entriesByKey = remember(markerEntries) {
        markerEntries.associateBy { entry -> entry.key }
    }
    // Written by the view's onProjectionsChanged callback. The Canvas reads it, so the overlay
    // redraws whenever the view reports new screen positions.
    var projections by remember { mutableStateOf(emptyList<ReliefMarkerProjection>()) }
    // Set by a tap on a marker and cleared by a tap that hits none; it controls the highlight and
    // the coordinate text.
    var selectedMarkerKey by remember { mutableStateOf<ReliefMarkerKey?>(null) }
    // Kept in state so the DisposableEffect below reruns with the real view once the AndroidView
    // factory creates it.
    var surfaceView by remember { mutableStateOf<SeedMapReliefSurfaceView?>(null) }
    val density = LocalDensity.current
    // Hit radius for marker taps; at density 3 this is 90 px.
    val markerHitRadius = with(density) { 30.dp.toPx() }
    // Null when the view tree has no owner. In that case no observer is registered and the view is
    // not resumed here, though disposal still pauses it.
    val lifecycleOwner = ViewTreeLifecycleOwner.get(LocalView.current)
    // Coordinate text uses a fixed 24 px size that ignores density and font scale, drawn white
    // over a black shadow.
    val labelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.WHITE
            textSize = 24f
            setShadowLayer(4f, 0f, 1f, AndroidColor.BLACK)
        }
    }
    // Rebuilt when density or font scale changes; 12 sp is 36 px at density 3 and font scale 1.
    val titlePaint = remember(density.density, density.fontScale) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.WHITE
            textSize = with(density) { 12.sp.toPx() }
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    // Submitter line paint: 10 sp, bold, light blue-grey, rebuilt on the same density changes as
    // titlePaint.
    val sourcePaint = remember(density.density, density.fontScale) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.rgb(220, 230, 244)
            textSize = with(density) { 10.sp.toPx() }
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    // Read once per composition, so the observer and the disposable refer to the same view
    // instance.
    val currentSurfaceView = surfaceView
    // Keyed on owner and view. On the first pass the view is still null, so when the factory sets
    // it the effect is disposed and started again, moving the observer to the real view.
    DisposableEffect(lifecycleOwner, currentSurfaceView) {
        // Forwards only resume and pause events to the view; all other events are ignored.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> currentSurfaceView?.onResume()
                Lifecycle.Event.ON_PAUSE -> currentSurfaceView?.onPause()
                else -> Unit
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)
        if (lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true) {
            currentSurfaceView?.onResume()
        }
        // Its dispose removes this observer and pauses the view, so a view being replaced is
        // paused before the next effect attaches to the new one.
        NativeSeedMapReliefCanvasDisposable(lifecycleOwner, lifecycleObserver, currentSurfaceView)
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once and stores the view in state. update runs after it and on each
        // recomposition, rebinding every callback so they see the latest lambdas and state. The
        // tap handler takes the projection nearest the tap and accepts it only within
        // markerHitRadius. For example, with markers 20 px and 40 px away and a 90 px radius, the
        // 20 px one wins. A miss clears the selection, and the handler returns whether a marker
        // was hit. Last, the render, seed, marker points, camera and first-person state are
        // pushed; images stay in this overlay.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                SeedMapReliefSurfaceView(viewContext).also { view ->
                    surfaceView = view
                }
            },
            update = { view ->
                view.onCameraStateChanged = onCameraStateChange
                view.onSelectedCoordinate = onSelectedCoordinate
                view.onFirstPersonPositionChanged = onFirstPersonPositionChange
                view.onProjectionsChanged = { projections = it }
                view.onMarkerTap = { x, y ->
                    val hit = projections
                        .minByOrNull { marker -> hypot(x - marker.x, y - marker.y) }
                        ?.takeIf { marker ->
                            hypot(x - marker.x, y - marker.y) <= markerHitRadius
                        }
                    selectedMarkerKey = hit?.key
                    hit?.key?.let(entriesByKey::get)?.point?.let { point ->
                        onSelectedCoordinate(
                            SelectedCoordinate(
                                point.x,
                                point.z,
                                -1,
                            ),
                        )
                    }
                    hit != null
                }
                view.submit(render, seed, markerEntries.map { entry -> entry.point })
                view.setCameraState(cameraState)
                view.setFirstPerson(firstPerson, selectedCoordinate)
            },
        )
        // Icons and labels are drawn only outside first person; in first person the movement pad
        // is shown instead.
        if (!firstPerson) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Marker size in whole pixels; 28 dp is 84 px at density 3.
                val markerSizePx = 28.dp.toPx().roundToInt()
                val nativeCanvas = drawContext.canvas.nativeCanvas
                // Sorted so greater depth is drawn first and smaller depth paints over it.
                // Projections whose key has no entry are skipped.
                projections.sortedWith(DepthDescendingComparator()).forEach { projection ->
                    val entry = entriesByKey[projection.key] ?: return@forEach
                    // The icon's bottom centre sits on the projected point. At 84 px, a projection
                    // at (300, 500) gives left 258 and top 416.
                    val markerLeft = projection.x.roundToInt() - markerSizePx / 2
                    val markerTop = projection.y.roundToInt() - markerSizePx
                    // The 50 dp highlight square is centred on the icon's centre, half a marker
                    // above the projected point. It is drawn as a faint blue fill, then a 4 dp
                    // white stroke, then a 2 dp blue stroke on top, leaving a blue line edged in
                    // white.
                    if (projection.key == selectedMarkerKey) {
                        val highlightSize = 50.dp.toPx()
                        val highlightTopLeft = Offset(
                            x = projection.x - highlightSize / 2f,
                            y = projection.y - markerSizePx / 2f - highlightSize / 2f,
                        )
                        drawRoundRect(
                            color = Color(0xFF175CFF).copy(alpha = 0.12f),
                            topLeft = highlightTopLeft,
                            size = androidx.compose.ui.geometry.Size(highlightSize, highlightSize),
                            cornerRadius = CornerRadius(11.dp.toPx()),
                        )
                        drawRoundRect(
                            color = Color.White,
                            topLeft = highlightTopLeft,
                            size = androidx.compose.ui.geometry.Size(highlightSize, highlightSize),
                            cornerRadius = CornerRadius(11.dp.toPx()),
                            style = Stroke(width = 4.dp.toPx()),
                        )
                        drawRoundRect(
                            color = Color(0xFF175CFF),
                            topLeft = highlightTopLeft,
                            size = androidx.compose.ui.geometry.Size(highlightSize, highlightSize),
                            cornerRadius = CornerRadius(11.dp.toPx()),
                            style = Stroke(width = 2.dp.toPx()),
                        )
                    }
                    // FilterQuality.None scales the icon without smoothing, keeping hard pixel
                    // edges.
                    drawImage(
                        image = entry.image,
                        dstOffset = IntOffset(markerLeft, markerTop),
                        dstSize = IntSize(markerSizePx, markerSizePx),
                        filterQuality = FilterQuality.None,
                    )
                    // Only titled entries, the community seeds, get a label card; all others fall
                    // through to the run block below.
                    entry.title?.let { title ->
                        val labelMaxWidth = 184.dp.toPx()
                        // Text is first limited by seedMapMarkerLabel's character cap, then
                        // trimmed by pixel width to the card width less 20 dp of padding.
                        val truncatedTitle = fitMarkerText(
                            titlePaint,
                            seedMapMarkerLabel(title, maxCharacters = 28),
                            labelMaxWidth - 20.dp.toPx(),
                        )
                        val submitter = fitMarkerText(
                            sourcePaint,
                            seedMapMarkerLabel(entry.submitterName.orEmpty().ifBlank {
                                // A null or blank submitter shows the localized anonymous name.
                                saText("Anonymous explorer", "匿名探索者")
                            }, maxCharacters = 22),
                            labelMaxWidth - 20.dp.toPx(),
                        )
                        // Card width is the wider text line plus 20 dp of padding, capped at 184
                        // dp.
                        val labelWidth = maxOf(
                            titlePaint.measureText(truncatedTitle),
                            sourcePaint.measureText(submitter),
                        ).plus(20.dp.toPx()).coerceAtMost(labelMaxWidth)
                        val labelHeight = 58.dp.toPx()
                        // Centred on the marker but held at least 4 dp inside the left and right
                        // edges.
                        val labelLeft = (projection.x - labelWidth / 2f)
                            .coerceIn(4.dp.toPx(), size.width - labelWidth - 4.dp.toPx())
                        val preferredTop = markerTop + markerSizePx + 5.dp.toPx()
                        // The card goes 5 dp below the icon when its bottom stays at least 4 dp
                        // above the canvas edge, otherwise 5 dp above the icon. At density 3 with
                        // icon top 416, the preferred top is 515 and the bottom 689. On a 680 px
                        // canvas that passes 668, so the card moves up to 416 - 174 - 15 = 227.
                        val labelTop = if (preferredTop + labelHeight <= size.height - 4.dp.toPx()) {
                            preferredTop
                        } else {
                            markerTop - labelHeight - 5.dp.toPx()
                        }
                        drawRoundRect(
                            color = Color(0xD90D1D36),
                            topLeft = Offset(labelLeft, labelTop),
                            size = androidx.compose.ui.geometry.Size(labelWidth, labelHeight),
                            cornerRadius = CornerRadius(9.dp.toPx()),
                        )
                        drawRoundRect(
                            color = Color.White.copy(alpha = 0.92f),
                            topLeft = Offset(labelLeft, labelTop),
                            size = androidx.compose.ui.geometry.Size(labelWidth, labelHeight),
                            cornerRadius = CornerRadius(9.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                        // Each line is centred by its measured width; baselines sit 24 dp and 46
                        // dp below the card top.
                        nativeCanvas.drawText(
                            truncatedTitle,
                            labelLeft + (labelWidth - titlePaint.measureText(truncatedTitle)) / 2f,
                            labelTop + 24.dp.toPx(),
                            titlePaint,
                        )
                        nativeCanvas.drawText(
                            submitter,
                            labelLeft + (labelWidth - sourcePaint.measureText(submitter)) / 2f,
                            labelTop + 46.dp.toPx(),
                            sourcePaint,
                        )
                    } ?: run {
                        // Untitled markers show their x and z only when coordinates are on and
                        // that marker is selected. The offset of 22 is in raw pixels, not dp.
                        if (showCoordinates && projection.key == selectedMarkerKey) {
                            nativeCanvas.drawText(
                                "${entry.point.x}, ${entry.point.z}",
                                markerLeft.toFloat(),
                                (markerTop + markerSizePx + 22).toFloat(),
                                labelPaint,
                            )
                        }
                    }
                }
            }
        }
        // Pad presses go straight to the view; while surfaceView is still null, moves are dropped.
        if (firstPerson) {
            FirstPersonMovementPad(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = 280.dp),
                onMove = { forward, right -> surfaceView?.moveFirstPerson(forward, right) },
            )
        }
    }
}

/**
 * Returns the text unchanged when it fits. Otherwise it removes one trailing code point at a time
 * and returns the first prefix that fits with an ellipsis appended. The shortest prefix tried is a
 * single code point; if even that does not fit, the result is the ellipsis alone.
 */
private fun fitMarkerText(
    paint: Paint,
    value: String,
    maxWidth: Float,
): String {
    if (paint.measureText(value) <= maxWidth) return value
    // Working in code points keeps surrogate pairs, such as emoji, whole when trimming.
    val characters = value.codePoints().toArray().toMutableList()
    // Each pass re-joins and re-measures the whole prefix, so a long string costs one measurement
    // per removed code point.
    while (characters.size > 1) {
        characters.removeAt(characters.lastIndex)
        val candidate = characters.joinToString(separator = "") { String(Character.toChars(it)) } + "…"
        if (paint.measureText(candidate) <= maxWidth) return candidate
    }
    return "…"
}

/**
 * A cross of four buttons: forward on top, backward below, and left and right on either side of a
 * 44 dp blank that matches the button size. One arrow icon is rotated to point each way.
 */
@Composable
private fun FirstPersonMovementPad(
    onMove: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        // The downward arrow turned 180 degrees points up for forward. Turning it 90 degrees,
        // clockwise in Compose, points it left, and -90 points it right.
        DirectionButton(onMove, saText("Move forward"), 180f, forward = 1f, right = 0f)
        Row(verticalAlignment = Alignment.Top) {
            DirectionButton(onMove, saText("Move left"), 90f, forward = 0f, right = -1f)
            Box(modifier = Modifier.size(44.dp).background(Color.Transparent))
            DirectionButton(onMove, saText("Move right"), -90f, forward = 0f, right = 1f)
        }
        DirectionButton(onMove, saText("Move backward"), 0f, forward = -1f, right = 0f)
    }
}

@Composable
private fun DirectionButton(
    onMove: (Float, Float) -> Unit,
    description: String,
    rotation: Float,
    forward: Float,
    right: Float,
) {
    // pointerInput is keyed on forward and right, so the gesture loop restarts only if those
    // change; each press runs firstPersonDirectionPress until release.
    Surface(
        modifier = Modifier
            .size(44.dp)
            .pointerInput(forward, right) {
                // onPress fires at touch-down; holding the button keeps repeating the move.
                detectTapGestures(
                    onPress = { offset ->
                        firstPersonDirectionPress(onMove, forward, right, offset)
                    }
                )
            },
        color = Color.White.copy(alpha = 0.9f),
        shape = CircleShape,
        shadowElevation = 4.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            SvgIcon("arrow-down.svg", description, Modifier.rotate(rotation), size = 19.dp)
        }
    }
}

/**
 * Top of the neighbouring column in scene units. Positions outside the grid read as block height
 * 39, that is (39 - 63) * 0.31 = -7.44, so edge columns get walls down to that depth.
 */
internal fun neighborTop(
    heights: FloatArray,
    count: Int,
    x: Int,
    z: Int,
): Float = when {
    x !in 0 until count || z !in 0 until count -> reliefHeight(39f)
    else -> reliefHeight(rawHeight(heights, count, x, z))
}

/**
 * Emits one vertical wall from neighborTop up to top, and only when this column is higher by more
 * than 0.01. Side 0 is the -x face at x0, 1 the +x face at x1, 2 the -z face at z0, and any other
 * value the +z face at z1. With top 3.1 and neighborTop 1.24 the wall is 1.86 tall.
 */
internal fun addVoxelSide(
    output: ReliefVertexBuilder,
    x0: Float,
    x1: Float,
    z0: Float,
    z1: Float,
    top: Float,
    neighborTop: Float,
    side: Int,
    color: Rgba,
) {
    if (top <= neighborTop + 0.01f) return
    // Walls facing along x are darkened to 78 percent and those facing along z to 88 percent;
    // alpha is left unchanged.
    val shade = if (side < 2) 0.78f else 0.88f
    val sideColor = color.copy(red = color.red * shade, green = color.green * shade, blue = color.blue * shade)
    when (side) {
        0 -> addQuad(output, ReliefVec3(x0, neighborTop, z1), ReliefVec3(x0, top, z1), ReliefVec3(x0, top, z0), ReliefVec3(x0, neighborTop, z0), ReliefVec3(-1f, 0f, 0f), sideColor)
        1 -> addQuad(output, ReliefVec3(x1, neighborTop, z0), ReliefVec3(x1, top, z0), ReliefVec3(x1, top, z1), ReliefVec3(x1, neighborTop, z1), ReliefVec3(1f, 0f, 0f), sideColor)
        2 -> addQuad(output, ReliefVec3(x0, neighborTop, z0), ReliefVec3(x0, top, z0), ReliefVec3(x1, top, z0), ReliefVec3(x1, neighborTop, z0), ReliefVec3(0f, 0f, -1f), sideColor)
        else -> addQuad(output, ReliefVec3(x1, neighborTop, z1), ReliefVec3(x1, top, z1), ReliefVec3(x0, top, z1), ReliefVec3(x0, neighborTop, z1), ReliefVec3(0f, 0f, 1f), sideColor)
    }
}

/**
 * Returns the nearest cell's height in scene units at a position measured from the grid centre.
 * Positions off the grid clamp to the edge cell, and a render with no heights gives 0.
 */
internal fun terrainHeightAt(
    render: SeedMapRender,
    localX: Float,
    localZ: Float,
): Float {
    val heights = render.heights ?: return 0f
    val centre = (render.cellCount - 1) * 0.5f
    // For 136 cells the centre is 67.5, so local 0 rounds up to index 68 and local -67.5 maps to
    // index 0.
    val x = (localX + centre).roundToInt().coerceIn(0, render.cellCount - 1)
    val z = (localZ + centre).roundToInt().coerceIn(0, render.cellCount - 1)
    return reliefHeight(rawHeight(heights, render.cellCount, x, z))
}

/**
 * Tries the eight headings 45 degrees apart and keeps the one whose ground stays lowest over the
 * next five units. Headings use the same sin/cos direction as firstPersonMovementBasis. Ties keep
 * the earliest heading, so flat ground gives 0.
 */
internal fun bestFirstPersonHeading(
    render: SeedMapRender,
    localX: Float,
    localZ: Float,
): Float {
    val base = terrainHeightAt(render, localX, localZ)
    return floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f).maxByOrNull { degrees ->
        val radians = Math.toRadians(degrees.toDouble())
        (1..5).fold(0f) { score, distance ->
            val height = terrainHeightAt(
                render,
                localX + sin(radians).toFloat() * distance,
                localZ + cos(radians).toFloat() * distance,
            )
            val deltaHeight = height - base
            // Each unit of climb costs 2.4 and each unit of drop only 0.15. A 2-unit rise at all
            // five samples scores -24, while a 2-unit drop scores only -1.5.
            score + (-max(0f, deltaHeight) * 2.4f + min(0f, deltaHeight) * 0.15f)
        }
    } ?: 0f
}

/**
 * Scans a 7 by 7 square of whole-unit offsets around the requested point and returns the one with
 * the lowest score. The score combines the greatest rise to any of the eight neighbours, the sum
 * of all neighbour differences, and the distance from the request.
 */
internal fun safestFirstPersonSpawn(
    render: SeedMapRender,
    requestedX: Float,
    requestedZ: Float,
): Pair<Float, Float> {
    var bestX = requestedX
    var bestZ = requestedZ
    // Strict less-than keeps the first of equal scores, scanning rows from (-3, -3). On perfectly
    // flat ground only distance counts, so the requested point itself wins.
    var bestScore = Float.POSITIVE_INFINITY
    for (dz in -3..3) {
        for (dx in -3..3) {
            val x = requestedX + dx
            val z = requestedZ + dz
            val centerHeight = terrainHeightAt(render, x, z)
            // Starting at 0 means only rises count toward the maximum; drops only add to the
            // total.
            var maxDifference = 0f
            var totalDifference = 0f
            for (offsetZ in -1..1) {
                for (offsetX in -1..1) {
                    if (offsetX == 0 && offsetZ == 0) continue
                    val difference = terrainHeightAt(render, x + offsetX, z + offsetZ) - centerHeight
                    maxDifference = max(maxDifference, difference)
                    totalDifference += abs(difference)
                }
            }
            val distancePenalty = hypot(dx.toDouble(), dz.toDouble()).toFloat() * 0.22f
            // A cell whose highest neighbour is 1.5 above scores at least 6.75. That loses to a
            // flat cell three units away, which scores 3 * 0.22 = 0.66.
            val score = maxDifference * 4.5f + totalDifference * 0.08f + distancePenalty
            if (score < bestScore) {
                bestScore = score
                bestX = x
                bestZ = z
            }
        }
    }
    return bestX to bestZ
}

/**
 * Places decorations on a sparse lattice of world cells and returns their triangles. A cell is
 * used only if it is off the border, outside 5.5 units of the centre, and on the 4-block lattice.
 * It must also map to a kind by biome, pass that kind's density roll, stand above block height 64
 * (mangroves excepted) and be no steeper than the limit. Every roll comes from hashCell on the
 * seed hash and world position, so the same seed and cell always give the same decoration.
 */
internal fun buildDecorations(
    render: SeedMapRender,
    seed: Long,
): ReliefVertexBuilder {
    // Starting capacity for 240 decorations at 96 vertices each: 240 * 96 * 10 = 230,400 floats.
    val output = ReliefVertexBuilder(MAX_RELIEF_DECORATIONS * 96 * FLOATS_PER_VERTEX)
    // With no heights, an empty builder is returned.
    val heights = render.heights ?: return output
    val centre = (render.cellCount - 1) * 0.5f
    val seedHash = hashSeed(seed)
    var count = 0
    // Border rows and columns are skipped. The cap is checked in both loops, so building stops as
    // soon as 240 are placed.
    for (z in 1 until render.cellCount - 1) {
        if (count >= MAX_RELIEF_DECORATIONS) break
        val worldZ = render.startQuartZ + z
        // positiveModulo keeps negative world rows on the same lattice: -4 qualifies, -3 does not.
        if (positiveModulo(worldZ, RELIEF_DECORATION_STEP) != 0) continue
        for (x in 1 until render.cellCount - 1) {
            if (count >= MAX_RELIEF_DECORATIONS) break
            val localX = x - centre
            val localZ = z - centre
            // Cells within 5.5 units of the centre are left bare.
            if (hypot(localX, localZ) < 5.5f) continue
            val worldX = render.startQuartX + x
            if (positiveModulo(worldX, RELIEF_DECORATION_STEP) != 0) continue
            // The biome lookup is row-major like heights; an index past the end reads -1, which
            // maps to no kind.
            val kind = RELIEF_DECORATION_BY_BIOME[render.biomeIds.getOrElse(z * render.cellCount + x) { -1 }] ?: continue
            val density = TREE_STYLES[kind]?.density ?: OTHER_DECORATION_DENSITIES[kind] ?: 0f
            // Density roll with salt 11. The other properties use their own salts, so each varies
            // independently of this roll and of each other.
            if (hashCell(seedHash, worldX, worldZ, 11) > density) continue
            val top = rawHeight(heights, render.cellCount, x, z)
            // Raw block heights of 64 and below are skipped for every kind except Mangrove.
            if (kind != DecorationKind.Mangrove && top <= 64f) continue
            // Steepness is the largest raw height difference to the four direct neighbours. Rocks
            // and ice accept up to 24 blocks, every other kind 12.
            val steepness = maxOf(
                abs(top - rawHeight(heights, render.cellCount, x - 1, z)),
                abs(top - rawHeight(heights, render.cellCount, x + 1, z)),
                abs(top - rawHeight(heights, render.cellCount, x, z - 1)),
                abs(top - rawHeight(heights, render.cellCount, x, z + 1)),
            )
            val maxSteepness = when (kind) {
                DecorationKind.Rock, DecorationKind.Ice -> 24f
                else -> 12f
            }
            if (steepness > maxSteepness) continue
            // Placement is jittered up to 0.9 units either way on x and z and lifted 0.03 above
            // the terrain top. It is rotated by 0 to 2π and scaled by 0.82 to 1.24.
            addDecoration(
                output,
                kind,
                DecorationPlacement(
                    x = localX + (hashCell(seedHash, worldX, worldZ, 29) - 0.5f) * 1.8f,
                    y = reliefHeight(top) + 0.03f,
                    z = localZ + (hashCell(seedHash, worldX, worldZ, 47) - 0.5f) * 1.8f,
                    rotation = hashCell(seedHash, worldX, worldZ, 71) * PI.toFloat() * 2f,
                    scale = 0.82f + hashCell(seedHash, worldX, worldZ, 97) * 0.42f,
                    variant = hashCell(seedHash, worldX, worldZ, 131),
                ),
            )
            count += 1
        }
    }
    return output
}

/**
 * Tree kinds get a 6-sided trunk plus a crown of cones or octahedra, sized by their TreeStyle and
 * the placement scale; other kinds get small fixed-color shapes. variant picks the sub-shapes,
 * such as which side a tree's second crown sits on or whether a cactus has an arm.
 */
private fun addDecoration(
    output: ReliefVertexBuilder,
    kind: DecorationKind,
    placement: DecorationPlacement,
) {
    val treeStyle = TREE_STYLES[kind]
    if (treeStyle != null) {
        val height = treeStyle.height * placement.scale
        // Dark oak trunks are thicker: 0.34 times scale against 0.26.
        val trunkRadius = (if (kind == DecorationKind.DarkOak) 0.34f else 0.26f) * placement.scale
        addCylinder(output, placement.x, placement.y, placement.z, trunkRadius, height, 6, treeStyle.trunk)
        when (treeStyle.crown) {
            // Cone crowns stack two cones, at 43 and 75 percent of trunk height, with the upper
            // one 72 percent as wide.
            CrownShape.Cone -> {
                addCone(output, placement.x, placement.y + height * 0.43f, placement.z, treeStyle.width * placement.scale, placement.scale * 1.7f, 7, treeStyle.foliage)
                addCone(output, placement.x, placement.y + height * 0.75f, placement.z, treeStyle.width * 0.72f * placement.scale, placement.scale * 1.35f, 7, treeStyle.foliage)
            }
            CrownShape.Round, CrownShape.Flat -> {
                // Flat crowns are squashed to 55 percent height and shifted a quarter of the scale
                // along the rotation; round crowns keep 90 percent height and stay centred.
                val flatten = if (treeStyle.crown == CrownShape.Flat) 0.55f else 0.9f
                val forwardOffset = if (treeStyle.crown == CrownShape.Flat) placement.scale * 0.25f else 0f
                addOctahedron(
                    output,
                    placement.x + cos(placement.rotation) * forwardOffset,
                    placement.y + height,
                    placement.z + sin(placement.rotation) * forwardOffset,
                    treeStyle.width * placement.scale,
                    treeStyle.width * flatten * placement.scale,
                    treeStyle.width * placement.scale,
                    placement.rotation,
                    treeStyle.foliage,
                )
                // variant above 0.5 puts the smaller upper cluster on one side along the rotation
                // direction, otherwise on the other side.
                val sideSign = if (placement.variant > 0.5f) 1f else -1f
                addOctahedron(
                    output,
                    placement.x + cos(placement.rotation) * 0.48f * sideSign * placement.scale,
                    placement.y + height + placement.scale * 0.45f,
                    placement.z + sin(placement.rotation) * 0.48f * sideSign * placement.scale,
                    treeStyle.width * 0.66f * placement.scale,
                    treeStyle.width * 0.55f * placement.scale,
                    treeStyle.width * 0.66f * placement.scale,
                    placement.rotation + 0.4f,
                    treeStyle.foliage,
                )
                // variant above 0.62 adds a third, lower cluster at 68 percent of the height, set
                // back against the rotation direction.
                if (placement.variant > 0.62f) {
                    addOctahedron(
                        output,
                        placement.x - cos(placement.rotation) * 0.42f * placement.scale,
                        placement.y + height * 0.68f,
                        placement.z - sin(placement.rotation) * 0.42f * placement.scale,
                        treeStyle.width * 0.48f * placement.scale,
                        treeStyle.width * 0.42f * placement.scale,
                        treeStyle.width * 0.48f * placement.scale,
                        placement.rotation - 0.5f,
                        treeStyle.foliage,
                    )
                }
            }
        }
    } else {
        when (kind) {
            DecorationKind.Bamboo -> {
                // Bamboo height runs from 2.8 to 4.6 times scale by variant, with a small leaf
                // octahedron at 82 percent of that height.
                val height = (2.8f + placement.variant * 1.8f) * placement.scale
                addCylinder(output, placement.x, placement.y, placement.z, 0.16f, height, 5, 0x5F9F3B)
                addOctahedron(output, placement.x, placement.y + height * 0.82f, placement.z, 0.56f, 0.42f, 0.56f, placement.rotation, 0x70AD48)
            }
            DecorationKind.Cactus -> {
                // Cactus body is 1.5 to 2.9 times scale tall. variant above 0.45 adds an arm, on
                // one side above 0.7 and on the other side otherwise.
                val height = (1.5f + placement.variant * 1.4f) * placement.scale
                addBox(output, placement.x, placement.y + height * 0.5f, placement.z, 0.46f, height, 0.46f, placement.rotation, 0x4D9B4B)
                if (placement.variant > 0.45f) {
                    addBox(output, placement.x + cos(placement.rotation) * 0.38f * if (placement.variant > 0.7f) 1f else -1f, placement.y + placement.scale * 1.05f, placement.z + sin(placement.rotation) * 0.38f * if (placement.variant > 0.7f) 1f else -1f, 0.65f, 0.3f, 0.28f, placement.rotation, 0x58A750)
                }
            }
            DecorationKind.Mushroom -> {
                val height = (0.55f + placement.variant * 0.75f) * placement.scale
                addCylinder(output, placement.x, placement.y, placement.z, 0.14f, height, 7, 0xE8DEC8)
                addCone(output, placement.x, placement.y + height - 0.08f, placement.z, placement.scale * 0.72f, placement.scale * 0.42f, 8, 0xB43E35)
            }
            DecorationKind.Grass -> {
                // Grass is two thin slabs; the second is shorter, shifted, and turned 1.05 radians
                // from the first.
                val height = (0.48f + placement.variant * 0.34f) * placement.scale
                addBox(output, placement.x, placement.y + height * 0.5f, placement.z, 0.12f, height, 0.62f, placement.rotation, 0x62A844)
                addBox(output, placement.x + 0.18f, placement.y + height * 0.42f, placement.z - 0.12f, 0.1f, height * 0.84f, 0.46f, placement.rotation + 1.05f, 0x80BA51)
            }
            DecorationKind.Rock -> addOctahedron(output, placement.x, placement.y + placement.scale * 0.34f, placement.z, placement.scale * 0.72f, placement.scale * 0.48f, placement.scale * 0.62f, placement.rotation, 0x797D7F)
            // Ice is a 5-sided spike 1.8 to 4.4 times scale tall.
            DecorationKind.Ice -> addCone(output, placement.x, placement.y, placement.z, placement.scale * 0.75f, (1.8f + placement.variant * 2.6f) * placement.scale, 5, 0xB7E7F3)
            else -> Unit
        }
    }
}

/**
 * Each segment adds a side quad plus a bottom and a top cap triangle fanned from the axis: 12
 * vertices per segment, 72 for a 6-sided trunk. The side quad has radial normals at its two edges,
 * so lighting varies smoothly around the trunk.
 */
private fun addCylinder(
    output: ReliefVertexBuilder,
    x: Float,
    bottom: Float,
    z: Float,
    radius: Float,
    height: Float,
    segments: Int,
    color: Int,
) {
    val rgba = color.toRgba()
    repeat(segments) { index ->
        val step = (PI * 2 / segments).toFloat()
        val start = index * step
        val end = (index + 1) * step
        val bottomStart = ReliefVec3(x + cos(start) * radius, bottom, z + sin(start) * radius)
        val bottomEnd = ReliefVec3(x + cos(end) * radius, bottom, z + sin(end) * radius)
        val topStart = ReliefVec3(bottomStart.x, bottom + height, bottomStart.z)
        val topEnd = ReliefVec3(bottomEnd.x, bottom + height, bottomEnd.z)
        val startNormal = normalize(ReliefVec3(cos(start), 0f, sin(start)))
        val endNormal = normalize(ReliefVec3(cos(end), 0f, sin(end)))
        output.addVertex(bottomStart, startNormal, rgba)
        output.addVertex(bottomEnd, endNormal, rgba)
        output.addVertex(topEnd, endNormal, rgba)
        output.addVertex(bottomStart, startNormal, rgba)
        output.addVertex(topEnd, endNormal, rgba)
        output.addVertex(topStart, startNormal, rgba)
        addTriangle(output, ReliefVec3(x, bottom, z), bottomEnd, bottomStart, rgba)
        addTriangle(output, ReliefVec3(x, bottom + height, z), topStart, topEnd, rgba)
    }
}

/**
 * Side triangles run from each base edge to the apex, with flat normals from addTriangle, plus a
 * base fan from the axis: 6 vertices per segment.
 */
private fun addCone(
    output: ReliefVertexBuilder,
    x: Float,
    bottom: Float,
    z: Float,
    radius: Float,
    height: Float,
    segments: Int,
    color: Int,
) {
    val rgba = color.toRgba()
    val apex = ReliefVec3(x, bottom + height, z)
    repeat(segments) { index ->
        val step = (PI * 2 / segments).toFloat()
        val start = index * step
        val end = (index + 1) * step
        val bottomStart = ReliefVec3(x + cos(start) * radius, bottom, z + sin(start) * radius)
        val bottomEnd = ReliefVec3(x + cos(end) * radius, bottom, z + sin(end) * radius)
        addTriangle(output, bottomStart, bottomEnd, apex, rgba)
        addTriangle(output, ReliefVec3(x, bottom, z), bottomEnd, bottomStart, rgba)
    }
}

/**
 * Corners are rotated about the vertical axis through (x, y, z) by rotation radians, so sizeX and
 * sizeZ follow the turned box. Six faces of two triangles give 36 vertices, each triangle with a
 * flat normal from its corner order.
 */
private fun addBox(
    output: ReliefVertexBuilder,
    x: Float,
    y: Float,
    z: Float,
    sizeX: Float,
    sizeY: Float,
    sizeZ: Float,
    rotation: Float,
    color: Int,
) {
    val halfX = sizeX * 0.5f
    val halfY = sizeY * 0.5f
    val halfZ = sizeZ * 0.5f
    fun corner(localX: Float, localY: Float, localZ: Float): ReliefVec3 = ReliefVec3(
        x + localX * cos(rotation) + localZ * sin(rotation),
        y + localY,
        z - localX * sin(rotation) + localZ * cos(rotation),
    )
    val corners = arrayOf(
        corner(-halfX, -halfY, -halfZ), corner(halfX, -halfY, -halfZ),
        corner(halfX, halfY, -halfZ), corner(-halfX, halfY, -halfZ),
        corner(-halfX, -halfY, halfZ), corner(halfX, -halfY, halfZ),
        corner(halfX, halfY, halfZ), corner(-halfX, halfY, halfZ),
    )
    // Each face lists its corners in the order addTriangle uses for the normal, so reordering them
    // would flip that face's lighting.
    val faces = arrayOf(
        intArrayOf(0, 1, 2, 3), intArrayOf(5, 4, 7, 6),
        intArrayOf(4, 0, 3, 7), intArrayOf(1, 5, 6, 2),
        intArrayOf(3, 2, 6, 7), intArrayOf(4, 5, 1, 0),
    )
    val rgba = color.toRgba()
    faces.forEach { face ->
        addTriangle(output, corners[face[0]], corners[face[1]], corners[face[2]], rgba)
        addTriangle(output, corners[face[0]], corners[face[2]], corners[face[3]], rgba)
    }
}

/**
 * Four equator points and two poles form eight triangles, 24 vertices. rotation turns the equator
 * the same way addBox turns its corners, and the three radii stretch the shape into flattened
 * crowns or rocks.
 */
private fun addOctahedron(
    output: ReliefVertexBuilder,
    x: Float,
    centerY: Float,
    z: Float,
    radiusX: Float,
    radiusY: Float,
    radiusZ: Float,
    rotation: Float,
    color: Int,
) {
    fun point(localX: Float, localY: Float, localZ: Float): ReliefVec3 = ReliefVec3(
        x + localX * cos(rotation) + localZ * sin(rotation),
        centerY + localY,
        z - localX * sin(rotation) + localZ * cos(rotation),
    )
    val top = point(0f, radiusY, 0f)
    val bottom = point(0f, -radiusY, 0f)
    val sides = arrayOf(point(radiusX, 0f, 0f), point(0f, 0f, radiusZ), point(-radiusX, 0f, 0f), point(0f, 0f, -radiusZ))
    val rgba = color.toRgba()
    for (index in sides.indices) {
        // Wraps from the last equator point back to the first, so the ring closes.
        val next = sides[(index + 1) % sides.size]
        addTriangle(output, top, sides[index], next, rgba)
        addTriangle(output, bottom, next, sides[index], rgba)
    }
}

/**
 * Builds two triangles, a-b-c and a-c-d, that reuse the given normal instead of computing one, so
 * a, b, c and d must go around the quad in order.
 */
internal fun addQuad(
    output: ReliefVertexBuilder,
    a: ReliefVec3,
    b: ReliefVec3,
    c: ReliefVec3,
    d: ReliefVec3,
    normal: ReliefVec3,
    color: Rgba,
) {
    output.addVertex(a, normal, color)
    output.addVertex(b, normal, color)
    output.addVertex(c, normal, color)
    output.addVertex(a, normal, color)
    output.addVertex(c, normal, color)
    output.addVertex(d, normal, color)
}

private fun addTriangle(
    output: ReliefVertexBuilder,
    a: ReliefVec3,
    b: ReliefVec3,
    c: ReliefVec3,
    color: Rgba,
) {
    // The flat normal is the cross product of the two edges from a; swapping b and c flips it.
    val normal = normalize(cross(b - a, c - a))
    output.addVertex(a, normal, color)
    output.addVertex(b, normal, color)
    output.addVertex(c, normal, color)
}

private fun cross(a: ReliefVec3, b: ReliefVec3): ReliefVec3 = ReliefVec3(
    a.y * b.z - a.z * b.y,
    a.z * b.x - a.x * b.z,
    a.x * b.y - a.y * b.x,
)

/**
 * Near-zero vectors, such as the normal of a degenerate triangle, come back as straight up instead
 * of being divided by almost nothing.
 */
private fun normalize(value: ReliefVec3): ReliefVec3 {
    val length = sqrt(value.x * value.x + value.y * value.y + value.z * value.z)
    if (length <= 0.0001f) return ReliefVec3(0f, 1f, 0f)
    return ReliefVec3(value.x / length, value.y / length, value.z / length)
}

/**
 * NaN or infinite heights become SEA_LEVEL, which reliefHeight turns into 0.
 */
private fun finiteHeight(value: Float): Float = if (value.isFinite()) value else SEA_LEVEL

/**
 * Row-major lookup with both indices clamped into the grid, so x = -1 reads column 0 and x = count
 * reads the last column. heights must hold count * count values.
 */
internal fun rawHeight(
    heights: FloatArray,
    count: Int,
    x: Int,
    z: Int,
): Float {
    return finiteHeight(heights[z.coerceIn(0, count - 1) * count + x.coerceIn(0, count - 1)])
}

/**
 * 3 by 3 weighted average with weight 4 at the centre, 2 on the edges and 1 at the corners, 16 in
 * all; clamped indices repeat edge cells. A centre of 70 ringed by 66 gives (280 + 12 * 66) / 16 =
 * 67.
 */
private fun smoothedHeight(
    heights: FloatArray,
    count: Int,
    x: Int,
    z: Int,
): Float {
    var sum = 0f
    var weightSum = 0f
    for (dz in -1..1) {
        for (dx in -1..1) {
            val weight = when {
                dx == 0 && dz == 0 -> 4f
                dx == 0 || dz == 0 -> 2f
                else -> 1f
            }
            sum += finiteHeight(heights[(z + dz).coerceIn(0, count - 1) * count + (x + dx).coerceIn(0, count - 1)]) * weight
            weightSum += weight
        }
    }
    return sum / weightSum
}

internal fun reliefHeight(value: Float): Float {
    return (finiteHeight(value) - SEA_LEVEL) * RELIEF_HEIGHT_SCALE
}

/**
 * Adds the same brightness offset to each channel: 0.18 per block above or below SEA_LEVEL,
 * limited to -16..20 out of 255. Elevation 100 adds 6.66, 200 is held at 20, and 0 subtracts
 * 11.34.
 */
internal fun tintedBiomeColor(color: Int, elevation: Float): Rgba {
    val shade = ((elevation - SEA_LEVEL) * 0.18f).coerceIn(-16f, 20f)
    val red = (((color shr 16) and 255) + shade).coerceIn(0f, 255f)
    val green = (((color shr 8) and 255) + shade).coerceIn(0f, 255f)
    val blue = ((color and 255) + shade).coerceIn(0f, 255f)
    return Rgba(red / 255f, green / 255f, blue / 255f)
}

/**
 * The top byte of the Int is ignored; alpha comes only from the parameter, 1 by default.
 */
internal fun Int.toRgba(alpha: Float = 1f): Rgba = Rgba(
    red = ((this shr 16) and 255) / 255f,
    green = ((this shr 8) and 255) / 255f,
    blue = (this and 255) / 255f,
    alpha = alpha,
)

// FNV-1a over the decimal form of the seed.
private fun hashSeed(seed: Long): Int {
    var hash = 0x811C9DC5u
    // Hashes the decimal text, so a negative seed's minus sign takes part and -5 and 5 hash
    // differently.
    seed.toString().forEach { character ->
        hash = hash xor character.code.toUInt()
        // UInt multiplication wraps at 2^32, keeping the hash to 32 bits.
        hash *= 0x01000193u
    }
    return hash.toInt()
}

// Deterministic value in [0, 1] for a world cell, varied by salt.
private fun hashCell(
    seedHash: Int,
    x: Int,
    z: Int,
    salt: Int,
): Float {
    // Infix xor binds looser than *, so each coordinate is multiplied first and the products, each
    // wrapping in Int, are then xored with the seed hash and salt.
    var value = seedHash xor x * 0x1F123BB5 xor z * 0x5F356495 xor salt
    // The xor-shift and multiply rounds spread every input bit across the result, so neighbouring
    // cells and salts give unrelated values.
    value = value xor (value ushr 15)
    value *= 0x2C1B3C6D
    value = value xor (value ushr 12)
    value *= 0x297A2D39
    value = value xor (value ushr 15)
    // Dividing the unsigned value by UInt.MAX_VALUE maps it onto 0 to 1 with both ends included.
    return (value.toUInt().toDouble() / UInt.MAX_VALUE.toDouble()).toFloat()
}

/**
 * For a positive divisor the result is always in 0 until divisor. For example, -3 % 4 is -3, plus
 * 4 is 1, and 1 % 4 is 1.
 */
private fun positiveModulo(value: Int, divisor: Int): Int = ((value % divisor) + divisor) % divisor

/**
 * Needs a current GL context on the calling thread, as all GLES20 calls do. Shaders are deleted
 * right after linking; the linked program keeps working without them. A failed compile or link
 * throws IllegalStateException carrying the info log.
 */
internal fun createProgram(vertexSource: String, fragmentSource: String): Int {
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
    val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
    val program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    val status = IntArray(1)
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    check(status[0] == GLES20.GL_TRUE) {
        "OpenGL program link failed: ${GLES20.glGetProgramInfoLog(program)}"
    }
    return program
}

/**
 * Returns the shader handle only after a successful compile; otherwise it throws
 * IllegalStateException with the compile log.
 */
private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    check(status[0] == GLES20.GL_TRUE) {
        "OpenGL shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}"
    }
    return shader
}
