/*
 * Draws the app's logo drawable as an image that fills whatever box the caller gives it, inset 3
 * dp on every side.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.R
import com.elmeto.seedatlas.i18n.saText

/**
 * Crop scales the logo to cover the padded area while keeping its aspect ratio, so a non-square
 * slot trims the edges rather than leaving empty bands.
 */
val AboutPixelLogo: @Composable () -> Unit = {
    Image(
        painter = painterResource(R.drawable.seed_atlas_logo),
        contentDescription = saText("SeedAtlas pixel logo"),
        modifier = Modifier.fillMaxSize().padding(3.dp),
        contentScale = ContentScale.Crop,
    )
}
