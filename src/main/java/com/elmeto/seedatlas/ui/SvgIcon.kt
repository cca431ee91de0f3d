/*
 * Draws one SVG icon from the bundled assets icons folder through Coil at a fixed size, tinted
 * with the current content colour unless keepColors is set.
 */
package com.elmeto.seedatlas.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

/**
 * Modifier.size comes before the caller's modifier in the chain, so a size passed in through
 * modifier can't override the size parameter (22 dp by default).
 */
@Composable
fun SvgIcon(
    assetName: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    // 设为 true 时渲染图标自带颜色,不套用 LocalContentColor 染色
    keepColors: Boolean = false
) {
    val context = LocalContext.current
    // ImageLoader 按 context 记住,避免每次重组都重新构造
    val imageLoader = remember(context) {
        // SvgDecoder.Factory is added so this loader can decode the .svg asset files.
        ImageLoader.Builder(context)
            .components { add(SvgDecoder.Factory()) }
            .build()
    }
    val request = ImageRequest.Builder(context)
        .data("file:///android_asset/icons/$assetName")
        .crossfade(false)
        .build()
    // keepColors 的图标本身带色,无需 tint;否则套用当前内容色使单色 SVG 跟随主题
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = Modifier
            .size(size)
            .then(modifier),
        colorFilter = if (keepColors) null
        else androidx.compose.ui.graphics.ColorFilter.tint(LocalContentColor.current)
    )
}
