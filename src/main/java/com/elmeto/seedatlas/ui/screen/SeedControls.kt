/*
 * Builds the Seed menu as one lazy column whose items are recomputed from the caller's state on
 * every recomposition. It keeps only the invalid-input flag itself and sends every action out
 * through callbacks. The saved-seed button label comes from matching the active seed, version key
 * and dimension against the favorites. The saved list appears only when there is at least one
 * favorite.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SEED_MAP_DIMENSIONS
import com.elmeto.seedatlas.data.SEED_MAP_VERSIONS
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.i18n.saText

/**
 * The Seed menu: the seed field with Apply and Random, sharing, the saved-seed toggle for the
 * current world, the community seed submission and the list of saved seeds. Apply reports false
 * for an empty field, which shows the hint under the field until the text changes.
 */
@Composable
internal fun SeedControls(
    seedInput: String,
    activeSeed: Long,
    version: SeedMapVersion,
    dimension: Int,
    favorites: Set<FavoriteSeed>,
    onSeedInputChange: (String) -> Unit,
    onApplySeed: () -> Boolean,
    onRandomSeed: () -> Unit,
    onShare: () -> Unit,
    onSubmitSeed: () -> Unit,
    onToggleFavorite: () -> Unit,
    onOpenFavorite: (FavoriteSeed) -> Unit,
    onDeleteFavorite: (FavoriteSeed) -> Unit,
) {
    // Set only when Apply reports failure, and cleared by the next text edit or a successful
    // Apply. Being remembered here, it resets whenever this menu leaves composition.
    var invalidInput by remember { mutableStateOf(false) }
    // A favorite counts as the current world only when all three fields match, so the same seed
    // saved under another version or dimension still leaves the button on Save seed.
    val saved = favorites.any { it.seed == activeSeed && it.versionKey == version.key && it.dimension == dimension }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Clearing the flag before forwarding the text hides the error hint as soon as the user
        // edits the field.
        seedInputItem(seedInput) {
            invalidInput = false
            onSeedInputChange(it)
        }
        if (invalidInput) {
            item { Text(saText("Enter a numeric or text seed."), color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // An Apply that returns false sets the flag and shows the hint; one that returns
                // true clears it.
                Button(onClick = { invalidInput = !onApplySeed() }, modifier = Modifier.weight(1f)) { Text(saText("Apply")) }
                OutlinedButton(onClick = onRandomSeed, modifier = Modifier.weight(1f)) { Text(saText("Random")) }
            }
        }
        item { Text(saText("Save a seed or create a polished map image to share it."), fontSize = 12.sp) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onShare, modifier = Modifier.weight(1f)) { Text(saText("Share")) }
                OutlinedButton(onClick = onToggleFavorite, modifier = Modifier.weight(1f)) {
                    // The label follows the saved check above, so this one button reads as either
                    // add or remove for the current world, and the toggling itself is left to
                    // onToggleFavorite.
                    Text(if (saved) saText("Remove saved seed") else saText("Save seed"), maxLines = 1)
                }
            }
        }
        item {
            OutlinedButton(onClick = onSubmitSeed, modifier = Modifier.fillMaxWidth()) { Text(saText("Submit seed", "投稿种子")) }
        }
        if (favorites.isNotEmpty()) {
            item { Text(saText("Saved seeds"), fontWeight = FontWeight.Bold) }
            // Listed by seed value, highest first, so negative seeds come last: seeds 12, 5 and -3
            // appear in that order.
            items(favorites.sortedByDescending { it.seed }) { favorite ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpenFavorite(favorite) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted column takes the width left over after the delete button, so
                    // long labels do not push the button off the row.
                    Column(Modifier.weight(1f)) {
                        Text(favorite.seed.toString(), fontWeight = FontWeight.SemiBold)
                        // A version key or dimension value missing from the known lists gives
                        // null, and listOfNotNull drops it. The line then shows only the labels
                        // found, and it is blank when neither is found.
                        val versionLabel = SEED_MAP_VERSIONS.firstOrNull { it.key == favorite.versionKey }?.displayLabel
                        val dimensionLabel = SEED_MAP_DIMENSIONS.firstOrNull { it.value == favorite.dimension }?.label
                        Text(listOfNotNull(versionLabel, dimensionLabel).joinToString(" · "), fontSize = 11.sp)
                    }
                    // Only the owner may delete a seed; shared ones are read-only here.
                    if (favorite.ownedByCurrentUser) {
                        IconButton(onClick = { onDeleteFavorite(favorite) }) {
                            Icon(Icons.Rounded.Delete, contentDescription = saText("Delete"))
                        }
                    }
                }
            }
        }
    }
}
