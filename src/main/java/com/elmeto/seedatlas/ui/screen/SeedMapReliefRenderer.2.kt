package com.elmeto.seedatlas.ui.screen

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import com.elmeto.seedatlas.data.SeedMapEdition
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saText
import kotlin.math.roundToInt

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
    // floorDiv rounds down for negatives: centerX -5 gives -2, where plain division would give -1.
    val x = Math.floorDiv(centerX.intValue, 4)
    val z = Math.floorDiv(centerZ.intValue, 4)
    // The window is 136 samples wide, with 68 on each side of the center sample.
    val minX = x - 68
    val minZ = z - 68
    // The key holds raw block centers, not x and z, so each block position is cached separately.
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

    renderCache.get(key)?.let { return it }

    if (dimensionValue.intValue != 0) {
        throw IllegalStateException(saText("3D terrain is available in the Overworld only.").toString())
    }

    // Native result holds heights followed by per-sample altitude biome ids.
    val relief = SeedMapNative.nativeGenerateRelief(
        version.nativeValue,
        activeSeed.longValue,
        minX,
        minZ,
        136,
        136
    )
    // The size must be exactly 136 * 136 * 2 = 36992: 18496 heights, then 18496 biome values.
    if (relief.size != 136 * 136 * 2) {
        throw IllegalStateException(saText("Terrain generation failed.").toString())
    }

    val heightCount = 136 * 136
    val heights = relief.copyOfRange(0, heightCount)
    // Bedrock with a biome version takes priority whatever the altitude setting.
    val biomes = if (version.edition == SeedMapEdition.Bedrock && version.bedrockBiomeVersion != null) {
        SeedMapNative.nativeGenerateBedrockBiomes(
            version.bedrockBiomeVersion,
            activeSeed.longValue,
            minX,
            minZ,
            136,
            136,
            dimensionValue.intValue,
            yHeight.intValue
        )
    } else if (!altitudeBiomes.value) {
        // Without altitude biomes, reuses the biome values stored after the heights, rounded to
        // ints.
        IntArray(heightCount) { index -> relief[heightCount + index].roundToInt() }
    } else {
        SeedMapNative.nativeGenerateBiomes(
            version.nativeValue,
            activeSeed.longValue,
            minX,
            minZ,
            136,
            136,
            dimensionValue.intValue,
            yHeight.intValue
        )
    }
    if (biomes.size != heightCount) {
        throw IllegalStateException(saText("Map generation failed.").toString())
    }

    val palette = SeedMapNative.nativeBiomeColors()
    val pixels = IntArray(biomes.size) { index ->
        val biome = biomes[index]
        // Ids outside the palette get an opaque dark fallback colour.
        if (biome in palette.indices) palette[biome] else 0xFF111827.toInt()
    }
    // Pixels are row-major, 136 per row.
    val bitmap = Bitmap.createBitmap(pixels, 136, 136, Bitmap.Config.ARGB_8888).asImageBitmap()
    return SeedMapRender(
        image = bitmap,
        biomes = biomes,
        heights = heights,
        samples = 136,
        minX = minX,
        minZ = minZ
    ).also { renderCache.put(key, it) }
}
