/*
 * Builds the app's side drawer as one scrolling list and supplies shared building blocks: the
 * drawer palette, the section label, the navigation row and the language selector. Every row only
 * calls back. Selection, language and update state all come in as parameters, so the caller owns
 * what the drawer shows. The list runs header, Explore section, online section, preferences,
 * optional update check and version column, with 1dp outline lines between some groups. The
 * language selector keeps one piece of local state: whether its dropdown is open.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.SeedAtlasLanguagePreference
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * The background behind OnlineWorkspaceScreen and the marker sheets' containers uses this same
 * value, written inline.
 */
private val DrawerBackground = Color(0xFFF8FAFD)
/**
 * Primary, text and muted colors are internal so other screens in the module can match the drawer
 * palette.
 */
internal val DrawerPrimary = Color(0xFF2F6BFF)
/**
 * The fill for selected rows and the language icon tile. It is private, so PlaceSheetHeader's tile
 * repeats the same value inline.
 */
private val DrawerPrimarySoft = Color(0xFFE8EEFF)
internal val DrawerText = Color(0xFF172033)
/**
 * Used for subtitles, section labels, unselected icon tint and the delete buttons in MarkerCard
 * and SavedAtlasRow.
 */
internal val DrawerMuted = Color(0xFF647084)

/**
 * Side drawer listing local screens, online destinations, the language picker, privacy policy, an
 * optional update check and the app version. It only reports taps through the callbacks and holds
 * no navigation state of its own.
 */
@Composable
fun SeedAtlasNavigationDrawer(
    selectedLanguagePreference: SeedAtlasLanguagePreference,
    onClose: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenSaved: () -> Unit,
    onOpenSeedFinder: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNavigation: () -> Unit,
    onLanguageChange: (SeedAtlasLanguagePreference) -> Unit,
    onPrivacyPolicy: () -> Unit,
    onOpenOnline: (SeedAtlasOnlineDestination) -> Unit,
    updateInProgress: Boolean,
    showUpdateCheck: Boolean,
    onCheckForUpdates: () -> Unit
) {
    // A lazy column lets the drawer scroll when its items are taller than the screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(DrawerBackground)
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Only the header's close tile calls onClose. Taps on other rows do not close the drawer
        // here, so each open callback must close it if that is wanted.
        item { DrawerBrandHeader(onClose = onClose) }
        // A 1dp Box filled with the theme's outline color serves as the divider, full width inside
        // the 12dp content padding.
        item { Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline)) }
        // DrawerExploreLabel, like the other item(content = ...) values, is a ready LazyItemScope
        // content lambda passed straight to item.
        item(content = DrawerExploreLabel)
        item {
            // This row and the others built directly here leave selected false, so none of them is
            // shown as the current screen.
            DrawerNavigationItem(
                icon = "map.svg",
                title = saText("Seed Map"),
                onClick = onOpenMap
            )
        }
        // SavedAtlasItem(onOpenSaved) returns a function, which is applied at once to this item's
        // LazyItemScope; the same pattern repeats on the rows below.
        item { SavedAtlasItem(onOpenSaved)(this) }
        item { SeedFinderItem(onOpenSeedFinder)(this) }
        item { SettingsItem(onOpenSettings)(this) }
        item { RoutePlannerItem(onOpenNavigation)(this) }
        item(content = DrawerOnlineWorkspaceLabel)
        // AccountItem and SeedLibraryItem receive onOpenOnline itself, while the About row below
        // passes its destination explicitly.
        item { AccountItem(onOpenOnline)(this) }
        item { SeedLibraryItem(onOpenOnline)(this) }
        // The About row takes the destination's own icon and label, the same values
        // OnlineWorkspaceScreen shows in its header, so the two always match.
        item {
            DrawerNavigationItem(
                icon = SeedAtlasOnlineDestination.About.icon,
                title = SeedAtlasOnlineDestination.About.label,
                onClick = { onOpenOnline(SeedAtlasOnlineDestination.About) }
            )
        }
        item(content = DrawerSectionDivider)
        item(content = DrawerPreferencesLabel)
        // The selector reports a choice through onLanguageChange. The new language appears only
        // once the caller passes it back as selectedLanguagePreference.
        item { LanguageItem(selectedLanguagePreference, onLanguageChange)(this) }
        item {
            // Among the rows built directly here, this is the only one with a subtitle, so it gets
            // the 8dp vertical padding instead of 10dp.
            DrawerNavigationItem(
                icon = "privacy.svg",
                title = saText("Privacy policy"),
                subtitle = saText("How user data is processed"),
                onClick = onPrivacyPolicy
            )
        }
        item {
            Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
        }
        // When hidden, no item is emitted at all, so the divider above runs straight into the
        // version line.
        if (showUpdateCheck) {
            item {
                // While updateInProgress is true, the row stays tappable but the click is ignored,
                // so repeated taps cannot start a second check. Only the title changes to show
                // progress.
                DrawerNavigationItem(
                    icon = "refresh.svg",
                    title = if (updateInProgress) saText("Checking update...") else saText("Check for updates"),
                    selected = false,
                    onClick = {
                        if (!updateInProgress) {
                            onCheckForUpdates()
                        }
                    }
                )
            }
        }
        // The version column is always the last item and is the same lambda the About screen ends
        // with.
        item(content = AboutVersionColumn)
    }
}

/**
 * Shows a logo tile, the app name with its tagline, and a close tile. The name column takes
 * weight(1f), so the close tile stays pinned to the far end. The logo is labelled "SeedAtlas" and
 * the close icon is labelled Close, so both are announced by screen readers.
 */
@Composable
private fun DrawerBrandHeader(onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        Surface(
            modifier = Modifier.size(48.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color.White,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                SvgIcon(
                    assetName = "logo.svg",
                    contentDescription = "SeedAtlas",
                    size = 30.dp
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "SeedAtlas",
                color = DrawerText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 22.sp
            )
            Text(
                text = saText("World seeds, mapped clearly."),
                color = DrawerMuted,
                fontSize = 10.sp,
                lineHeight = 14.sp
            )
        }
        // The close tile is 40dp, smaller than the 48dp logo tile, and is the only clickable part
        // of the header.
        Surface(
            modifier = Modifier.size(40.dp),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            onClick = onClose,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                SvgIcon(
                    assetName = "close.svg",
                    contentDescription = saText("Close"),
                    size = 18.dp
                )
            }
        }
    }
}

/**
 * The label has 11dp of top padding and 3dp of bottom padding, on top of the list's 4dp item
 * spacing. This pulls each label toward the rows it heads and away from the group above.
 */
@Composable
internal fun DrawerSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 10.dp, top = 11.dp, bottom = 3.dp),
        color = DrawerMuted,
        fontSize = 9.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.1.sp
    )
}

/**
 * A full-width tappable row with an icon tile, a one-line title and an optional one-line
 * subtitle. When selected is true, it switches to the soft primary background and shows a dot
 * at the end.
 */
@Composable
internal fun DrawerNavigationItem(
    icon: String,
    title: String,
    subtitle: String? = null,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // onClick sits on the Surface, so the whole rounded row, icon tile included, is the touch
    // target.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) DrawerPrimarySoft else Color.Transparent,
        contentColor = if (selected) DrawerPrimary else DrawerText,
        onClick = onClick
    ) {
        // A row with a subtitle uses 8dp of vertical padding and a row without uses 10dp, so the
        // extra line adds less height than it takes.
        Row(
            modifier = Modifier.padding(
                horizontal = 11.dp,
                vertical = if (subtitle == null) 10.dp else 8.dp
            ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            // On a selected row the tile turns white, and the icon is tinted DrawerPrimary through
            // contentColor.
            Surface(
                modifier = Modifier.size(34.dp),
                shape = RoundedCornerShape(10.dp),
                color = if (selected) Color.White else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (selected) DrawerPrimary else DrawerMuted
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    SvgIcon(
                        assetName = icon,
                        contentDescription = null,
                        size = 18.dp
                    )
                }
            }
            // weight(1f) keeps the text between the tile and the optional dot. The one-line limit
            // with ellipsis keeps a long title or subtitle from growing the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = if (selected) DrawerPrimary else DrawerText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.ExtraBold,
                    lineHeight = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = DrawerMuted,
                        fontSize = 10.sp,
                        lineHeight = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The 7dp dot uses a 100dp corner radius, which on a 7dp box rounds it into a circle.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .background(DrawerPrimary, RoundedCornerShape(100.dp))
                )
            }
        }
    }
}

/**
 * Card that shows the current language preference and opens a dropdown listing every preference.
 * The choice is passed to onLanguageChange and is not stored here.
 */
@Composable
internal fun DrawerLanguageSelector(
    selectedPreference: SeedAtlasLanguagePreference,
    onLanguageChange: (SeedAtlasLanguagePreference) -> Unit
) {
    // Plain remember, not rememberSaveable, so the open/closed state is lost on recreation and the
    // menu comes back closed.
    var expanded by remember { mutableStateOf(false) }

    // The Box is the DropdownMenu's parent, so the menu opens anchored to this card.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // Tapping the card only ever opens the menu and never toggles it closed. The menu closes
        // on dismissal or when a choice is made.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = Color.White,
            onClick = { expanded = true },
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 11.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Surface(
                    modifier = Modifier.size(34.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = DrawerPrimarySoft,
                    contentColor = DrawerPrimary
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        SvgIcon(
                            assetName = "language.svg",
                            contentDescription = null,
                            size = 18.dp
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = saText("Language preference"),
                        color = DrawerMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp
                    )
                    // labelKey is a key for saText, which turns it into display text in the
                    // current language.
                    Text(
                        text = saText(selectedPreference.labelKey),
                        color = DrawerText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The arrow is the only element here with a content description, "Choose
                // language", which names the card's action for screen readers.
                SvgIcon(
                    assetName = "arrow-down.svg",
                    contentDescription = saText("Choose language"),
                    size = 17.dp
                )
            }
        }
        // The menu width is bounded between 280dp and 302dp whatever the label lengths.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.widthIn(min = 280.dp, max = 302.dp)
        ) {
            // One item per enum entry, in declaration order, so adding a preference adds a menu
            // row with no other change here.
            SeedAtlasLanguagePreference.entries.forEach { preference ->
                val isSelected = preference == selectedPreference
                // Choosing an item closes the menu first and then reports the preference. Picking
                // the entry that is already selected still calls onLanguageChange.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = saText(preference.labelKey),
                            color = if (isSelected) DrawerPrimary else DrawerText,
                            fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium
                        )
                    },
                    onClick = {
                        expanded = false
                        onLanguageChange(preference)
                    },
                    leadingIcon = {
                        SvgIcon(
                            assetName = "language.svg",
                            contentDescription = null,
                            size = 18.dp
                        )
                    },
                    trailingIcon = if (isSelected) {
                        {
                            // Only the selected entry gets a check mark. The others pass null as
                            // trailingIcon, so no empty trailing slot is drawn.
                            SvgIcon(
                                assetName = "check.svg",
                                contentDescription = null,
                                size = 16.dp
                            )
                        }
                    } else {
                        null
                    }
                )
            }
        }
    }
}
