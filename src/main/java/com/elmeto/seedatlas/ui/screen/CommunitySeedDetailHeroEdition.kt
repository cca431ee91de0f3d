/*
 * Draws a small, heavy-weight label for a community seed that joins its edition, in upper case, to
 * its version.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed

internal class CommunitySeedDetailHeroEdition(
    private val seed: SeedAtlasCommunitySeed
) {
    @Composable
    operator fun invoke() {
        // For example, edition "abc" and version "1.0" render as "ABC · 1.0". Kotlin's uppercase()
        // applies locale-independent rules.
        Text(
            text = "${seed.edition.uppercase()} · ${seed.version}",
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp),
            fontSize = 9.sp,
            fontWeight = FontWeight.Black
        )
    }
}
