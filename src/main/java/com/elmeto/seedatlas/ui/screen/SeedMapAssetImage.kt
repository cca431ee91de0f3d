/*
 * Loads an asset image once per context and path and draws it without smoothing. When the image
 * cannot be decoded, it draws an empty box carrying the same modifier instead.
 */
package com.elmeto.seedatlas.ui.screen

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext

/**
 * Draws a bundled PNG or JPG from the app's assets, such as a structure or dimension picture. An
 * asset that cannot be read leaves the space empty.
 */
@Composable
internal fun SeedMapAssetImage(
    asset: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context and asset, so the image is decoded once and again only when either of them
    // changes, not on every recomposition.
    val image = remember(context, asset) { seedMapAssetBitmap(context, asset) }
    if (image == null) {
        Box(modifier)
    } else {
        // FilterQuality.None scales without smoothing, keeping hard edges when small pictures are
        // drawn large.
        Image(image, contentDescription, modifier, filterQuality = FilterQuality.None)
    }
}

/** The asset picture decoded, or null when it cannot be read. */
internal fun seedMapAssetBitmap(context: Context, asset: String): ImageBitmap? =
    runCatching { context.assets.open(asset).use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
