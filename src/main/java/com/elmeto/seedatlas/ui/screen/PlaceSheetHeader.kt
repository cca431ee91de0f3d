/*
 * Builds the top row of the map place sheets: a 46dp tinted tile holding an SVG icon, beside a
 * one-line bold title and a subtitle that wraps freely. Callers pass a ready asset name and
 * finished strings, and the header formats nothing itself. Both the marker details sheet and the
 * marker editor sheet use it.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * Private to this file, so only the title uses it. It holds the same value as DrawerText.
 */
private val NavigationText = Color(0xFF172033)

/**
 * icon can be a bare asset name such as "add.svg" or a path under "waypoints/". Only the prefix
 * decides whether the icon keeps its own colors.
 */
@Composable
internal fun PlaceSheetHeader(icon: String, title: String, subtitle: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFE8EEFF),
            contentColor = NavigationBlue,
            modifier = Modifier.size(46.dp),
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Icons under "waypoints/" keep their own colours; all other icons take the blue
                // contentColor from the Surface. The description is null because the title text
                // beside the icon already labels the header.
                SvgIcon(
                    assetName = icon,
                    contentDescription = null,
                    size = 21.dp,
                    keepColors = icon.startsWith("waypoints/"),
                )
            }
        }
        // weight(1f) gives the text the width left after the 46dp icon and 12dp gap, so a long
        // title is cut with an ellipsis instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = NavigationText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no maxLines, the subtitle wraps onto further lines.
            Text(text = subtitle, color = NavigationMuted, fontSize = 11.sp)
        }
    }
}
