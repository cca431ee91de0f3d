/*
 * Hosts the online workspace: a fixed header bar above a body chosen by destination. About is
 * rendered in this file, while Account and Community Seeds are delegated to their own bodies. Back
 * works two ways, through the header's back tile and through a BackHandler, and both call the same
 * onBack. The billing gateway and the map-opening callback pass through untouched to the bodies
 * that use them. InfoCard is an internal card layout of an icon tile, a title and a body.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * Frame of the online workspace: a header naming the destination with a back button, and the
 * destination's body beneath it. System back leaves the workspace like the header button.
 */
@Composable
internal fun OnlineWorkspaceScreen(
    destination: SeedAtlasOnlineDestination,
    googlePlayBilling: GooglePlayBillingGateway?,
    onBack: () -> Unit,
    onOpenMap: (SeedAtlasMapLink) -> Unit,
) {
    // The handler is always enabled, so while this screen is composed it receives system back
    // ahead of handlers registered before it.
    BackHandler(onBack = onBack)
    // statusBarsPadding comes after background, so the color also fills the area behind the status
    // bar while the header starts below it.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF8FAFD))
            .statusBarsPadding(),
    ) {
        Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 3.dp) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // The clickable Surface gives a 42dp touch target, and its onClick is the same
                // onBack the BackHandler uses.
                Surface(
                    onClick = onBack,
                    modifier = Modifier.size(42.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFD7DDE8)),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, saText("Back"), Modifier.size(20.dp))
                    }
                }
                SvgIcon(destination.icon, contentDescription = null, size = 20.dp)
                Text(destination.label, color = DrawerText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // Each destination maps to one body. Account gets both the billing gateway and onOpenMap,
        // Community Seeds gets only onOpenMap, and About gets neither.
        when (destination) {
            SeedAtlasOnlineDestination.About -> AboutWorkspaceBody()
            SeedAtlasOnlineDestination.Account -> AccountWorkspaceBody(googlePlayBilling, onOpenMap)
            SeedAtlasOnlineDestination.CommunitySeeds -> CommunitySeedsWorkspaceBody(onOpenMap)
        }
    }
}

/** The app's logo and line, what it does, and the work it is built on. */
@Composable
private fun AboutWorkspaceBody() {
    // The list runs in a fixed order: the logo header item, then the entries built by aboutItems,
    // then the version column last.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The fixed 64dp Box bounds the logo to the same height as the two text lines
                // beside it.
                Box(Modifier.size(64.dp)) { AboutPixelLogo() }
                Column {
                    Text("SeedAtlas", color = DrawerText, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        AboutWorldIcon()
                        Text(saText("World seeds, mapped clearly."), color = DrawerMuted, fontSize = 12.sp)
                    }
                }
            }
        }
        // Each Triple is title, body and icon asset, in that order. The library names are passed
        // as plain strings, while the other titles and all bodies go through saText.
        aboutItems(
            listOf(
                Triple(
                    saText("Explore every world"),
                    saText("Open Java and Bedrock maps, inspect structures, and switch between 2D, 3D, and first-person terrain."),
                    "map.svg",
                ),
                Triple(
                    saText("Save your journey"),
                    saText("Keep favorite seeds and map markers together so important places are easy to revisit."),
                    "bookmark.svg",
                ),
                Triple("Jetpack Compose", saText("Android native user interface toolkit."), "settings.svg"),
                Triple("Coil", saText("Image loading for Compose and SVG assets."), "add.svg"),
                Triple("Native map engine", saText("Minecraft biome and structure generation engine."), "world.svg"),
                Triple("Interface icons", saText("Localized interface icons bundled with the app."), "check.svg"),
            ),
        )
        // AboutVersionColumn is passed directly as an item content lambda, the same one the
        // navigation drawer ends with.
        item(content = AboutVersionColumn)
    }
}

/** A white card with an icon tile beside a title and its body. */
@Composable
internal fun InfoCard(icon: String, title: String, body: String) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFD7DDE8)),
    ) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The tile sets contentColor to DrawerPrimary, so the SvgIcon inside picks up that
            // tint.
            Surface(Modifier.size(34.dp), shape = MaterialTheme.shapes.small, contentColor = DrawerPrimary) {
                Box(contentAlignment = Alignment.Center) { SvgIcon(icon, contentDescription = null, size = 18.dp) }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = DrawerText, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                Text(body, color = DrawerMuted, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}
