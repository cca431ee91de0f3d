/*
 * Searches for a seed whose world meets the chosen biome and structure targets. It runs the native
 * seed test in fixed-size batches on a background dispatcher and publishes progress into Compose
 * state after each batch. The searching flag drives the whole search: startSearch sets it true,
 * which launches the batch loop, and Stop or a match sets it false, which ends the loop. The next
 * untested seed is kept between runs, so a later start resumes where the last run ended unless
 * advanced mode supplies a new start. The biome and structure pickers are dialogs that write their
 * choice straight back into the target state.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SEED_MAP_BIOMES
import com.elmeto.seedatlas.data.SeedMapDimension
import com.elmeto.seedatlas.data.SeedMapEdition
import com.elmeto.seedatlas.data.SeedMapNative
import com.elmeto.seedatlas.data.SeedMapStructure
import com.elmeto.seedatlas.data.SeedMapVersion
import com.elmeto.seedatlas.data.availableSeedMapStructures
import com.elmeto.seedatlas.data.biomeName
import com.elmeto.seedatlas.data.parseMinecraftSeed
import com.elmeto.seedatlas.i18n.saFormat
import com.elmeto.seedatlas.i18n.saText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Candidates tested per native call; one batch stays well under a frame budget's worth of waiting. */
private const val SEED_FINDER_BATCH = 256

/**
 * The radius choices offered as chips. The first is the default, and the largest gets a label
 * warning that it is slower.
 */
private val SEED_FINDER_RADII = listOf(500, 1000, 2000)

/**
 * The Seed finder menu (Java only): target biomes and an optional structure that must all lie
 * within the search radius of the origin, tested seed by seed from the starting seed (the map's
 * seed + 1, or a chosen one in advanced mode) with the map's version, dimension and height. A match
 * can be opened on the map; the search can go on after it or be stopped at any time.
 */
@Composable
internal fun SeedFinderControls(
    version: SeedMapVersion,
    dimension: SeedMapDimension,
    currentHeight: Int,
    activeSeed: Long,
    onFoundSeed: (Long) -> Unit,
) {
    // Other editions get only a notice and return before any state is remembered, so none of the
    // finder's state exists for them.
    if (version.edition != SeedMapEdition.Java) {
        Text(saText("Seed finder is available for Java Edition only"), Modifier.padding(16.dp), color = DrawerMuted)
        return
    }
    var targetBiomes by remember { mutableStateOf(emptySet<Int>()) }
    var targetStructure by remember { mutableStateOf<SeedMapStructure?>(null) }
    var radius by remember { mutableStateOf(SEED_FINDER_RADII.first()) }
    var advanced by remember { mutableStateOf(false) }
    // Keyed on activeSeed, so opening a different map refills the field with that map's seed plus
    // one, for example 42 gives "43". Edits to the field survive other recompositions.
    var startingSeedText by remember(activeSeed) { mutableStateOf((activeSeed + 1).toString()) }
    var choosingBiomes by remember { mutableStateOf(false) }
    var choosingStructure by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var stopped by remember { mutableStateOf(false) }
    var foundSeed by remember { mutableStateOf<Long?>(null) }
    // Also keyed on activeSeed, so a new map restarts from its seed + 1. For the same map the
    // value persists between runs, so Start or Keep searching continues from where the last batch
    // ended.
    val nextSeed = remember(activeSeed) { mutableLongStateOf(activeSeed + 1) }
    // checked counts the seeds tested in the current run; speed is seeds per second since that run
    // began.
    var checked by remember { mutableLongStateOf(0L) }
    var speed by remember { mutableLongStateOf(0L) }
    val structures = availableSeedMapStructures(version, dimension.value)

    // Keyed on searching. Turning it true starts this loop. Turning it false cancels the running
    // coroutine, and the result of a batch still in withContext is dropped when the native call
    // returns.
    LaunchedEffect(searching) {
        if (!searching) return@LaunchedEffect
        val startedAt = System.nanoTime()
        // This is the baseline for the speed figure. startSearch has already reset checked to 0,
        // so it is normally 0.
        val checkedBefore = checked
        while (searching) {
            // Each batch runs on Dispatchers.Default so the main thread keeps drawing.
            // targetBiomes, targetStructure and radius are read from state for every batch, so a
            // change made mid-search applies from the next batch. When no structure is chosen, 0
            // is sent.
            val batch = withContext(Dispatchers.Default) {
                SeedMapNative.findMatchingSeedBatch(
                    version.nativeValue,
                    nextSeed.longValue,
                    targetBiomes.toIntArray(),
                    targetStructure?.value ?: 0,
                    radius,
                    dimension.value,
                    currentHeight,
                    SEED_FINDER_BATCH,
                )
            }
            checked += batch.checked
            val seconds = (System.nanoTime() - startedAt) / 1e9
            // The seconds > 0 check avoids dividing by zero. For example, 2,560 seeds in 2 seconds
            // gives 1,280/sec.
            speed = if (seconds > 0) ((checked - checkedBefore) / seconds).toLong() else 0L
            // On a match, seedOrNext is the matching seed, and the next start moves one past it so
            // Keep searching does not report the same seed again. Otherwise seedOrNext is the
            // first seed the batch did not test.
            if (batch.found) {
                foundSeed = batch.seedOrNext
                nextSeed.longValue = batch.seedOrNext + 1
                // Clearing the flag ends this loop and shows the found row together with Keep
                // searching.
                searching = false
            } else {
                nextSeed.longValue = batch.seedOrNext
            }
        }
    }

    // Resets the run counters and sets searching, which the LaunchedEffect above picks up. In
    // advanced mode the typed start replaces nextSeed, while text that parseMinecraftSeed returns
    // null for keeps the previous position.
    fun startSearch() {
        if (advanced) {
            nextSeed.longValue = parseMinecraftSeed(startingSeedText) ?: nextSeed.longValue
        }
        foundSeed = null
        stopped = false
        checked = 0L
        searching = true
    }

    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            MenuValueRow(
                saText("Target biomes"),
                if (targetBiomes.isEmpty()) saText("Any biome") else saFormat("{count} selected", "已选 {count} 项", "count" to targetBiomes.size),
            ) { choosingBiomes = true }
        }
        item { MenuValueRow(saText("Target structure"), targetStructure?.label ?: saText("Any structure")) { choosingStructure = true } }
        menuSectionLabel(saText("Search radius"))
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SEED_FINDER_RADII.forEach { option ->
                    FilterChip(
                        selected = radius == option,
                        onClick = { radius = option },
                        label = { Text(if (option == 2000) saText("2,000 (slower)") else "%,d".format(option)) },
                    )
                }
            }
        }
        item { MenuSwitchRow(saText("Advanced mode"), null, advanced) { advanced = it } }
        if (advanced) {
            item {
                OutlinedTextField(
                    value = startingSeedText,
                    onValueChange = { startingSeedText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(saText("Starting seed")) },
                    singleLine = true,
                )
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (searching) {
                    // Stopping keeps nextSeed and checked, so the count stays on screen until the
                    // next start and that start continues from the next untested seed.
                    OutlinedButton(onClick = { searching = false; stopped = true }, Modifier.weight(1f)) { Text(saText("Stop")) }
                } else {
                    Button(onClick = ::startSearch, Modifier.weight(1f)) {
                        // After a match, this same button continues from the seed after that
                        // match.
                        Text(if (foundSeed == null) saText("Start search") else saText("Keep searching"))
                    }
                }
            }
        }
        item {
            // The status line appears while searching, after Stop, or whenever seeds have been
            // counted. After a match, for example, only the count and speed show.
            val status = when {
                searching -> saText("Searching…")
                stopped -> saText("Search stopped")
                else -> null
            }
            if (status != null || checked > 0) {
                Text(
                    listOfNotNull(
                        status,
                        saFormat("{checked} checked · {speed}/sec", "已检查 {checked} 个 · {speed}/秒", "checked" to checked, "speed" to speed),
                    ).joinToString(" · "),
                    color = DrawerMuted,
                    fontSize = 11.sp,
                )
            }
        }
        // Shown until the next start clears foundSeed; Map this seed hands the seed to the caller.
        foundSeed?.let { seed ->
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(saFormat("Seed found: {seed}", "找到种子：{seed}", "seed" to seed), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    TextButton(onClick = { onFoundSeed(seed) }) { Text(saText("Map this seed")) }
                }
            }
        }
    }

    if (choosingBiomes) {
        // Done and dismiss both call onDone, so tapping outside the dialog also keeps the biomes
        // ticked in it.
        BiomePickerDialog(targetBiomes, onDone = { targetBiomes = it; choosingBiomes = false })
    }
    if (choosingStructure) {
        AlertDialog(
            onDismissRequest = { choosingStructure = false },
            confirmButton = { TextButton(onClick = { choosingStructure = false }) { Text(saText("Close")) } },
            title = { Text(saText("Choose target structure")) },
            text = {
                val onSelect: (SeedMapStructure?) -> Unit = { targetStructure = it; choosingStructure = false }
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    item { with(StructurePickerAnyItem(targetStructure, onSelect)) { Content(0) } }
                    // The rows come from the structures available for this version and dimension,
                    // keyed by each structure's value.
                    items(
                        count = structures.size,
                        key = StructurePickerKey({ it.value }, structures),
                        contentType = StructurePickerContentType({ null }, structures),
                        itemContent = LazyItemContentFactory.create(StructurePickerItem(structures, targetStructure, onSelect)),
                    )
                }
            },
        )
    }
}

/**
 * Multi-select list of every biome, filtered by the search text; Done hands back the selection.
 */
@Composable
private fun BiomePickerDialog(initial: Set<Int>, onDone: (Set<Int>) -> Unit) {
    // A working copy seeded from the current targets. It is remembered only while the dialog is
    // shown, so each opening starts from the targets in force at that moment.
    var selection by remember { mutableStateOf(initial) }
    var query by remember { mutableStateOf("") }
    // Pairs every biome id with its name and keeps a pair when the name contains the trimmed
    // query, ignoring case. An empty or blank query keeps all of them.
    val biomes = SEED_MAP_BIOMES.keys.map { it to biomeName(it) }
        .filter { (_, name) -> name.contains(query.trim(), ignoreCase = true) }
    AlertDialog(
        onDismissRequest = { onDone(selection) },
        confirmButton = { TextButton(onClick = { onDone(selection) }) { Text(saText("Done")) } },
        title = { Text(saText("Choose target biomes")) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(saText("Search biomes")) },
                        singleLine = true,
                    )
                }
                // Keyed by biome id, so a row keeps its identity as filtering changes the list.
                items(biomes, key = { it.first }) { (id, name) ->
                    val toggle = { selection = if (id in selection) selection - id else selection + id }
                    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = id in selection, onCheckedChange = { toggle() })
                        Text(name)
                    }
                }
            }
        },
    )
}
