/*
 * Shows the community seed library as either a paged list or one seed's details, never both at
 * once. CommunitySeedsWorkspaceBody keeps the page number, the fetched page, the search text, the
 * edition filter and the opened seed as remembered state. Changing the page number reruns the
 * fetch, and setting the opened seed swaps the list for CommunitySeedDetails. That view loads its
 * own SeedAtlasSeedDetails, keyed by the seed id and a retry counter, and passes them to the
 * nearby-analysis and recommendation cards, which turn server status strings into fixed messages.
 * Filtering runs on the device over the fetched page only.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasCommunitySeed
import com.elmeto.seedatlas.data.SeedAtlasSeedDetails
import com.elmeto.seedatlas.data.SeedAtlasSeedPage
import com.elmeto.seedatlas.i18n.saFormat
import com.elmeto.seedatlas.i18n.saText

/**
 * The community seed library: one page of the service's seeds at a time, narrowed on the device
 * by the search text and the edition, and a seed's details with its nearby analysis.
 */
@Composable
internal fun CommunitySeedsWorkspaceBody(onOpenMap: (SeedAtlasMapLink) -> Unit) {
    val context = LocalContext.current
    // Keyed on the context, so one client is reused across recompositions and replaced only when
    // the context changes.
    val api = remember(context) { SeedAtlasApiClient(context) }
    // One-based page number, changed only by the pager buttons, which take the server's reported
    // page plus or minus one.
    val page = remember { mutableIntStateOf(1) }
    // Null until the first fetch succeeds; a later page change keeps the previous page on screen
    // until the new one arrives.
    val seedPage = remember { mutableStateOf<SeedAtlasSeedPage?>(null) }
    // Null means no error; an exception without a message is stored as an empty string.
    val listError = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    // "all" turns the edition check off; any other value must equal a seed's edition exactly, as
    // the chip ids "java" and "bedrock" do.
    val editionFilter = remember { mutableStateOf("all") }
    // While this is non-null, the details view replaces the whole list.
    val openSeed = remember { mutableStateOf<SeedAtlasCommunitySeed?>(null) }
    // Keyed on the page number: a new page cancels the running fetch and starts another, and the
    // effect also runs once on first composition for page 1.
    LaunchedEffect(page.intValue) {
        // Cleared first so that a retried first load can show the spinner again instead of the old
        // error.
        listError.value = null
        runCatching { api.seeds(page.intValue) }
            .onSuccess { seedPage.value = it }
            .onFailure { listError.value = it.message.orEmpty() }
    }
    // The effect and all list state sit above this early return and stay in composition, so going
    // back shows the same page, search and filter without a refetch.
    val seed = openSeed.value
    if (seed != null) {
        CommunitySeedDetails(api, seed, onBack = { openSeed.value = null }, onOpenMap = onOpenMap)
        return
    }
    // An empty text matches every seed, because every string contains the empty string; " ender "
    // becomes "ender" and matches a title "Ender Island" regardless of case.
    val text = query.value.trim()
    // A seed passes only when both the edition rule and the text rule hold, and the text may sit
    // in any of the four fields.
    val shown = seedPage.value?.seeds.orEmpty().filter {
        (editionFilter.value == "all" || it.edition == editionFilter.value) &&
            listOf(it.title, it.seed, it.description, it.submitterName).any { field -> field.contains(text, ignoreCase = true) }
    }
    WorkspaceList {
        item { with(CommunitySeedLibraryControls(query, editionFilter)) { invoke() } }
        listError.value?.let { item { with(CommunitySeedLibraryNotice(it)) { invoke() } } }
        val loaded = seedPage.value
        when {
            // The spinner shows only before any page has loaded and while there is no error, so a
            // failed first load leaves just the error notice.
            loaded == null -> if (listError.value == null) item { CircularProgressIndicator() }
            // This also covers a loaded page with no seeds at all; when nothing is loaded the
            // first branch wins, even though shown is empty then too.
            shown.isEmpty() -> item {
                WorkspaceFormCard {
                    Text(saText("No matching seeds", "没有匹配的种子"), color = DrawerText, fontWeight = FontWeight.Bold)
                    Text(saText("Try another keyword or edition filter.", "换个关键词或版本筛选试试。"), color = WorkspaceMuted, fontSize = 12.sp)
                }
            }
        }
        // Keyed by seed id so rows keep their identity as the filter changes; the lazy list
        // rejects duplicate keys, so ids must be unique within a page.
        items(shown, key = { it.id }) {
            CommunitySeedCard(it, CommunitySeedLibraryOpenDetails({ chosen -> openSeed.value = chosen }, it), CommunitySeedLibraryOpenMap(it, onOpenMap))
        }
        // The pager reads loaded.page, not the page state; for page 3 of 3, Previous requests page
        // 2 and Next is disabled.
        if (loaded != null) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(onClick = { page.intValue = loaded.page - 1 }, enabled = loaded.page > 1) { Text(saText("Previous", "上一页")) }
                    Text(
                        saFormat("Page {page} of {total}", "第 {page} / {total} 页", "page" to loaded.page, "total" to loaded.totalPages),
                        Modifier.weight(1f),
                        color = WorkspaceMuted,
                        fontSize = 12.sp,
                    )
                    OutlinedButton(onClick = { page.intValue = loaded.page + 1 }, enabled = loaded.page < loaded.totalPages) { Text(saText("Next", "下一页")) }
                }
            }
        }
    }
}

/** The library's search field (this page only) and its edition filter: all, Java or Bedrock. */
@Composable
internal fun SeedLibraryControls(
    query: String,
    editionFilter: String,
    onQueryChange: (String) -> Unit,
    onEditionFilterChange: (String) -> Unit,
) {
    // Stateless: the caller owns both values and must write the callbacks' results back for the
    // field and the chips to change.
    WorkspaceFormCard {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(saText("Search this page", "搜索本页")) },
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These ids are the values the library's edition filter compares with seed.edition;
            // only the Java label skips saText.
            listOf("all" to saText("All", "全部"), "java" to "Java", "bedrock" to saText("Bedrock", "基岩版")).forEach { (id, label) ->
                FilterChip(selected = editionFilter == id, onClick = { onEditionFilterChange(id) }, label = { Text(label) })
            }
        }
    }
}

/** A library seed: title, world, description and author, with its details and its map. */
@Composable
private fun CommunitySeedCard(seed: SeedAtlasCommunitySeed, onOpenDetails: () -> Unit, onOpenMap: () -> Unit) {
    WorkspaceFormCard {
        Text(seed.title, color = DrawerText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // The edition is upper-cased for display, so "java" shows as JAVA before the version and
        // the seed.
        Text("${seed.edition.uppercase()} · ${seed.version} · ${seed.seed}", color = WorkspaceMuted, fontSize = 12.sp)
        Text(seed.description, color = DrawerText, fontSize = 13.sp, lineHeight = 18.sp)
        Text(saFormat("Submitted by {name}", "投稿者：{name}", "name" to seed.submitterName), color = WorkspaceMuted, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = onOpenDetails, modifier = Modifier.weight(1f)) { Text(saText("View details", "查看详情")) }
            Button(onClick = onOpenMap, modifier = Modifier.weight(1f)) { Text(saText("Open map", "打开地图")) }
        }
    }
}

/** A seed's page: what it is, where, the nearby analysis and the recommendation; a failed load retries. */
@Composable
private fun CommunitySeedDetails(
    api: SeedAtlasApiClient,
    seed: SeedAtlasCommunitySeed,
    onBack: () -> Unit,
    onOpenMap: (SeedAtlasMapLink) -> Unit,
) {
    // All three states are remembered per seed.id, so opening another seed starts with no details
    // and no error.
    val refreshKey = remember(seed.id) { mutableIntStateOf(0) }
    val details = remember(seed.id) { mutableStateOf<SeedAtlasSeedDetails?>(null) }
    val error = remember(seed.id) { mutableStateOf<String?>(null) }
    // Reruns when the seed changes or refreshKey changes; refreshKey is handed to the error
    // notice, which is how a retry can start.
    LaunchedEffect(seed.id, refreshKey.intValue) {
        // Details from an earlier successful load are kept during a retry, so their cards stay
        // visible rather than the spinner.
        error.value = null
        runCatching { api.seedDetails(seed.id) }
            .onSuccess { details.value = it }
            .onFailure { error.value = it.message.orEmpty() }
    }
    WorkspaceList {
        item { TextButton(onClick = onBack) { Text(saText("Back to seed library", "返回种子库")) } }
        item {
            WorkspaceFormCard {
                Surface(shape = RoundedCornerShape(8.dp), color = SeedAtlasLime.copy(alpha = 0.16f), contentColor = SeedAtlasLime) {
                    CommunitySeedDetailHeroEdition(seed)()
                }
                Text(seed.title, color = DrawerText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                // These values come from the list entry, so the header shows before the details
                // request finishes.
                Text("${saText("WORLD SEED")} ${seed.seed} · X ${seed.x}  Z ${seed.z}", color = WorkspaceMuted, fontSize = 12.sp)
                Text(seed.description, color = DrawerText, fontSize = 13.sp, lineHeight = 18.sp)
                Text(saFormat("Submitted by {name}", "投稿者：{name}", "name" to seed.submitterName), color = WorkspaceMuted, fontSize = 11.sp)
                Button(onClick = CommunitySeedLibraryOpenMap(seed, onOpenMap), modifier = Modifier.fillMaxWidth()) {
                    Text(saText("Open map", "打开地图"))
                }
            }
        }
        // The error notice sits above the cards and can appear alongside details loaded earlier.
        error.value?.let { item { with(CommunitySeedDetailErrorNotice(it, refreshKey)) { invoke() } } }
        val loaded = details.value
        if (loaded != null) {
            item { with(CommunitySeedDetailNearbyAnalysis(loaded)) { invoke() } }
            item { with(CommunitySeedDetailRecommendation(loaded)) { invoke() } }
        } else if (error.value == null) {
            item { CircularProgressIndicator() }
        }
    }
}

/**
 * The biomes sampled around the seed's spot and the structures found within the radius, nearest
 * first, or what the analysis is waiting for.
 */
@Composable
internal fun CommunitySeedNearbyAnalysis(seedDetails: SeedAtlasSeedDetails) {
    val analysis = seedDetails.analysis
    WorkspaceFormCard {
        WorkspaceSectionTitle(
            saText("Nearby structures and biomes", "附近的结构与生物群系"),
            saFormat("{radius}-BLOCK RADIUS", "半径 {radius} 格", "radius" to analysis.radius),
        )
        // Until analysis.ready is true, one status line replaces the lists; "pending" and "queued"
        // share a message, and any other unmatched status reads as unavailable.
        if (!analysis.ready) {
            Text(
                when (analysis.status) {
                    "pending", "queued" -> saText("Nearby analysis is queued.", "附近分析正在排队。")
                    "running" -> saText("Background nearby analysis is running.", "正在后台分析附近区域。")
                    else -> saText("Nearby analysis is temporarily unavailable.", "附近分析暂时不可用。")
                },
                color = WorkspaceMuted,
                fontSize = 13.sp,
            )
            // This return leaves only the card's content lambda, so the section title with the
            // radius is still drawn.
            return@WorkspaceFormCard
        }
        Text(saText("Nearby analysis complete", "附近分析已完成"), color = DrawerPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(saText("Biomes", "生物群系"), color = DrawerText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Biomes print with their sample counts in the order the analysis lists them.
        analysis.biomes.forEach { Text("${it.name} · ${it.sampleCount}", color = DrawerText, fontSize = 13.sp) }
        Text(saText("Structures"), color = DrawerText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // With no structures this message stands in for the list, and the loop below draws
        // nothing.
        if (analysis.structures.isEmpty()) {
            Text(saText("No supported structures were identified in this radius.", "此半径内没有识别到支持的结构。"), color = WorkspaceMuted, fontSize = 13.sp)
        }
        analysis.structures.forEach {
            Text("${it.name} · X ${it.x}  Z ${it.z} · ${it.distance} ${saText("blocks")}", color = DrawerText, fontSize = 13.sp)
        }
    }
}

/** The written recommendation for the seed, or where its writing stands. */
@Composable
internal fun CommunitySeedRecommendation(seedDetails: SeedAtlasSeedDetails) {
    val recommendation = seedDetails.recommendation
    WorkspaceFormCard {
        Text(saText("Why this seed is worth exploring", "为什么值得探索这个种子"), color = DrawerText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            when {
                // Non-blank text wins whatever the status; blank text falls through to the status
                // messages, and any unmatched status gets the generic preparing message.
                recommendation.text.isNotBlank() -> recommendation.text
                recommendation.status == "waiting_analysis" ->
                    saText("The AI recommendation starts after nearby analysis.", "AI 推荐会在附近分析完成后开始。")
                recommendation.status == "queued" -> saText("AI recommendation is queued.", "AI 推荐正在排队。")
                recommendation.status == "generating" -> saText("AI is generating the recommendation.", "AI 正在生成推荐。")
                recommendation.status == "failed" -> saText("The AI recommendation is temporarily unavailable.", "AI 推荐暂时不可用。")
                else -> saText("The AI recommendation is being prepared.", "AI 推荐正在准备中。")
            },
            color = DrawerText,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}
