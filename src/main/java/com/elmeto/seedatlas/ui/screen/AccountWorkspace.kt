/*
 * Drives the account area. AccountWorkspaceBody loads the session from SeedAtlasApiClient and
 * picks one of four views: loading, error, authentication or dashboard. Authentication hands a new
 * session back through a callback. The dashboard switches between summary, profile and membership
 * views, each built as items of one WorkspaceList. Each screen creates its MutableState holders at
 * the top and passes them into item helpers and suspend functions such as saveProfile, which write
 * to them. Because busy, error and notice are shared this way, every action reports its progress
 * and messages in the same list. Google Play billing parts appear only when a gateway is passed
 * in.
 */
package com.elmeto.seedatlas.ui.screen

import android.app.Activity
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway
import com.elmeto.seedatlas.data.SeedAtlasApiClient
import com.elmeto.seedatlas.data.SeedAtlasDashboard
import com.elmeto.seedatlas.data.SeedAtlasMinecraftPairingCode
import com.elmeto.seedatlas.data.SeedAtlasOnlineUser
import com.elmeto.seedatlas.data.SeedAtlasSession
import com.elmeto.seedatlas.i18n.SeedAtlasLanguagePreference
import com.elmeto.seedatlas.i18n.activeSeedAtlasLanguageTag
import com.elmeto.seedatlas.i18n.saFormat
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SeedAtlasMotionDirection
import com.elmeto.seedatlas.ui.seedAtlasContentTransform
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * The account workspace: asks the service for the session, then shows sign-in and registration or
 * the signed-in dashboard. Reloading forgets the shown session first, so the screen waits for the
 * service's answer.
 */
@Composable
internal fun AccountWorkspaceBody(googlePlayBilling: GooglePlayBillingGateway?, onOpenMap: (SeedAtlasMapLink) -> Unit) {
    val context = LocalContext.current
    // Keyed on the context, so a new client is built only if the composition's context changes.
    val api = remember(context) { SeedAtlasApiClient(context) }
    val scope = rememberCoroutineScope()
    // Null means nothing has loaded yet or a reload is running. The view choice below turns that,
    // with no error, into Loading.
    val session = remember { mutableStateOf<SeedAtlasSession?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Each increment changes the LaunchedEffect key below, which cancels any running load and
    // starts a new one.
    val reloads = remember { mutableIntStateOf(0) }
    // The old error is cleared before the request, so a retry does not keep the previous failure.
    // The session is cleared by onRefresh, not here.
    LaunchedEffect(reloads.intValue) {
        loadError.value = null
        // A failure with no message is stored as an empty string. The value is still non-null, so
        // the Error view is chosen with an empty notice.
        runCatching { api.session() }
            .onSuccess { session.value = it }
            .onFailure { loadError.value = it.message.orEmpty() }
    }
    // Remembered once, so every caller holds the same lambda. Clearing the session first means the
    // Dashboard cannot stay on screen while the reload runs.
    val onRefresh = remember { { session.value = null; reloads.intValue += 1 } }
    // No session (signed out or deleted) reloads, which shows the sign-in form again.
    val onSessionChange = remember { { changed: SeedAtlasSession? -> if (changed == null) onRefresh() else session.value = changed } }
    val current = session.value
    // The order matters. A session with both user and dashboard gives Dashboard, and any other
    // session gives Authentication, so a loaded session always wins over an error. For example, a
    // session with a user but a null dashboard shows the sign-in forms.
    val view = when {
        current?.user != null && current.dashboard != null -> AccountWorkspaceView.Dashboard
        current != null -> AccountWorkspaceView.Authentication
        loadError.value != null -> AccountWorkspaceView.Error
        else -> AccountWorkspaceView.Loading
    }
    when (view) {
        AccountWorkspaceView.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        AccountWorkspaceView.Error -> WorkspaceList {
            // loadError is nullable in type, although Error is chosen only when it is non-null.
            item { with(PlainNoticeItem(loadError.value.orEmpty())) { Content() } }
            item { OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text(saText("Try again")) } }
        }
        // A successful sign-in or registration sets the session directly, with no extra load.
        AccountWorkspaceView.Authentication -> AccountAuthentication(api, scope) { session.value = it }
        // The `!!` operators are backed by the when above, since Dashboard is chosen only when
        // user and dashboard are both non-null. current is a local val read once, so that check
        // still holds here.
        AccountWorkspaceView.Dashboard ->
            AccountDashboard(current!!.user!!, current.dashboard!!, api, scope, googlePlayBilling, onOpenMap, onRefresh, onSessionChange)
    }
}

/** Sign-in and registration; typed input survives switching between the two. */
@Composable
private fun AccountAuthentication(api: SeedAtlasApiClient, scope: CoroutineScope, onAuthenticated: (SeedAtlasSession) -> Unit) {
    // False shows sign-in and true shows registration. The switcher item and the AnimatedContent
    // below both read this flag.
    val registerMode = remember { mutableStateOf(false) }
    // identifier and loginPassword serve sign-in; username through confirmation serve
    // registration. All of them go to AccountAuthenticationAnimatedContent, which uses the
    // registering value to pick a form.
    val identifier = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    // Shared by both forms. The error state also goes to the switcher item.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    WorkspaceList {
        accountAuthenticationSwitcherItem(registerMode, error)
        item {
            // Moving to registration animates Forward and moving back animates Backward, which
            // matches the switcher's left-to-right order.
            AnimatedContent(
                targetState = registerMode.value,
                transitionSpec = {
                    seedAtlasContentTransform(if (targetState) SeedAtlasMotionDirection.Forward else SeedAtlasMotionDirection.Backward)
                },
                label = "authentication-mode",
            ) { registering ->
                AccountAuthenticationAnimatedContent(
                    identifier, loginPassword, scope, api, onAuthenticated, busy, error,
                    username, email, code, password, confirmation, notice,
                )(this, registering)
            }
        }
        // Both messages come after the form. When both are set, the notice is listed above the
        // error.
        notice.value?.let { accountPlainNoticeItem(it) }
        error.value?.let { accountErrorNoticeItem(it) }
    }
}

/** Sign in on the left, create an account on the right; the current one is filled. */
@Composable
internal fun AuthenticationModeSwitcher(registering: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each button takes weight 1f, so the two split the row evenly.
        MembershipTierButton(saText("Sign in", "登录"), !registering, Modifier.weight(1f)) { onChange(false) }
        MembershipTierButton(saText("Create account", "创建账号"), registering, Modifier.weight(1f)) { onChange(true) }
    }
}

/**
 * The signed-in account: the summary (identity, counts, membership, game pairing, actions, synced
 * markers and submissions), the profile editor with account deletion, and the membership plans.
 */
@Composable
private fun AccountDashboard(
    user: SeedAtlasOnlineUser,
    dashboard: SeedAtlasDashboard,
    api: SeedAtlasApiClient,
    scope: CoroutineScope,
    googlePlayBilling: GooglePlayBillingGateway?,
    onOpenMap: (SeedAtlasMapLink) -> Unit,
    onRefresh: () -> Unit,
    onSessionChange: (SeedAtlasSession?) -> Unit,
) {
    val context = LocalContext.current
    // profileMode is checked first, so if both flags are true, Profile shows. backToAccount clears
    // both.
    val profileMode = remember { mutableStateOf(false) }
    val membershipMode = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Stays null until a code is generated, and the pairing card shows its code section only once
    // it is set.
    val pairing = remember { mutableStateOf<SeedAtlasMinecraftPairingCode?>(null) }
    val pairingCopied = remember { mutableStateOf(false) }
    // The profile fields start from the account as the service last returned it.
    val displayName = remember(user) { mutableStateOf(user.displayName) }
    val email = remember(user) { mutableStateOf(user.email) }
    val localePreference = remember(user) { mutableStateOf(user.localePreference) }
    val newPassword = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    val usernameConfirmation = remember { mutableStateOf("") }
    // Starts at "plus". The chosen tier filters both the benefits card and the offer buttons.
    val selectedTier = remember { mutableStateOf("plus") }
    // Null exactly when there is no gateway. Otherwise the billing state is collected while this
    // dashboard is composed.
    val billingState = googlePlayBilling?.state?.collectAsState()
    val view = when {
        profileMode.value -> AccountDashboardView.Profile
        membershipMode.value -> AccountDashboardView.Membership
        else -> AccountDashboardView.Summary
    }
    // The effect exists only while the membership view shows. Leaving the view cancels it, and
    // coming back starts it again, so the catalog is fetched on each visit.
    if (view == AccountDashboardView.Membership && googlePlayBilling != null) {
        LaunchedEffect(googlePlayBilling) {
            // On success the catalog goes straight into the gateway. On failure a fixed text is
            // shown, not the exception's message.
            runCatching { api.googlePlayCatalog() }
                .onSuccess(googlePlayBilling::loadCatalog)
                .onFailure { error.value = saText("Could not load membership plans.") }
        }
    }
    // Clears both mode flags, which sends the view back to Summary.
    val backToAccount: () -> Unit = { profileMode.value = false; membershipMode.value = false }
    WorkspaceList {
        // Placed first, so messages appear at the top of every view.
        notice.value?.let { item { AccountDashboardNoticeItem(it) } }
        error.value?.let { accountErrorNoticeItem(it) }
        if (view != AccountDashboardView.Summary) {
            item { TextButton(onClick = backToAccount) { Text(saText("Back to account", "返回账号")) } }
        }
        when (view) {
            AccountDashboardView.Summary -> {
                item { AccountDashboardIdentityItem(user, dashboard) }
                item { AccountDashboardStatsItem(dashboard) }
                item { AccountDashboardMembershipItem(user, googlePlayBilling, membershipMode) }
                item { AccountDashboardPairingItem(scope, api, context, pairing, busy, pairingCopied, error) }
                item { AccountDashboardActionsItem(profileMode, scope, api, onRefresh, busy, error) }
                item { SyncedMarkersTitle(dashboard)(this) }
                // Items are indexed, and MarkerItemContent receives the whole list with each
                // index.
                items(dashboard.markers.size) { MarkerItemContent(dashboard.markers, onOpenMap, scope, api, onRefresh, busy, error)(this, it) }
                if (dashboard.markers.isEmpty()) item { WorkspaceMutedLine(saText("No synced markers yet", "还没有同步标记")) }
                item { AccountDashboardSubmissionsTitleItem(dashboard) }
                // A status of "approved" shows Published; any other status shows In review.
                items(dashboard.submissions) { seed ->
                    WorkspaceSectionTitle(seed.title, if (seed.status == "approved") saText("Published", "已发布") else saText("In review", "审核中"))
                }
                if (dashboard.submissions.isEmpty()) item { WorkspaceMutedLine(saText("No submissions yet", "还没有投稿")) }
            }
            AccountDashboardView.Profile -> {
                item {
                    with(
                        ProfileEditorItemContent(
                            displayName, email, newPassword, confirmation, scope, api,
                            localePreference, onSessionChange, busy, error, notice,
                        ),
                    ) { Content() }
                }
                // Receives the flag that opens DeleteAccountDialog at the end of this function.
                item { ProfileDangerZoneItem(usernameConfirmation, showDeleteConfirmation, busy) }
            }
            AccountDashboardView.Membership -> {
                item { MembershipPlansHeading(googlePlayBilling != null) }
                item { with(TierSelectorItem(selectedTier)) { Content() } }
                item { with(MembershipBenefitsItem(selectedTier)) { Content() } }
                // Checking billingState here also smart-casts it to non-null for the else branch.
                // The two values are null together, since billingState comes only from the
                // gateway.
                if (googlePlayBilling == null || billingState == null) {
                    // This build has no Google Play billing, so no purchase can start.
                    item { with(LocalizedInfoNoticeItem("Plans are not available yet")) { Content() } }
                    item { WorkspaceMutedLine(saText("Check that this app was installed from Google Play and try again.")) }
                } else {
                    billingState.value.error?.let { item { with(LocalizedNoticeItem(it)) { Content() } } }
                    billingState.value.notice?.let { item { with(LocalizedInfoNoticeItem(it)) { Content() } } }
                    // With "pro" selected, only offers whose plan tier is "pro" are listed. A
                    // button is enabled only when its offer is available and billing is not
                    // loading.
                    items(billingState.value.offers.filter { it.plan.tier == selectedTier.value }) { offer ->
                        Button(
                            onClick = PurchaseLaunchAction(context as? Activity, googlePlayBilling, offer),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = offer.available && !billingState.value.loading,
                        ) { Text(offer.formattedPrice) }
                    }
                    item { with(PurchaseButtonItem(googlePlayBilling, billingState)) { Content() } }
                }
            }
        }
    }
    // Composed outside the list, so the dialog shows above it and keeps its confirmation text in
    // dashboard state.
    if (showDeleteConfirmation.value) {
        DeleteAccountDialog(scope, api, user, usernameConfirmation, showDeleteConfirmation, onSessionChange, busy, error)
    }
}

/** A line of secondary text in a workspace list. */
@Composable
private fun WorkspaceMutedLine(text: String) {
    // The one muted style used for secondary lines in this file.
    Text(text, color = WorkspaceMuted, fontSize = 12.sp, lineHeight = 17.sp)
}

/** The display name, username and email of the signed-in account, with its marker count. */
@Composable
internal fun AccountIdentityCard(user: SeedAtlasOnlineUser, markerTotal: Int) {
    WorkspaceFormCard {
        // The subtitle joins the username, prefixed with @, and the email with a middle dot.
        FormSectionHeading("user.svg", user.displayName, "@${user.username} · ${user.email}")
        Text(saFormat("{count} markers", "{count} 个标记", "count" to markerTotal), color = DrawerPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** The account's submission and marker counts side by side. */
@Composable
internal fun DashboardStats(dashboard: SeedAtlasDashboard) {
    // Four counts, each shown with its label in its own tile.
    val stats = dashboard.stats
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tile takes weight 1f, so the four share the width equally. The labels are cut to a
        // single line.
        listOf(
            saText("Submissions", "投稿") to stats.submissions,
            saText("In review", "审核中") to stats.inReview,
            saText("Published", "已发布") to stats.published,
            saText("Markers", "标记") to stats.markers,
        ).forEach { (label, count) ->
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(14.dp), color = Color.White) {
                Column(Modifier.padding(10.dp)) {
                    Text("$count", color = DrawerText, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Text(label, color = WorkspaceMuted, fontSize = 10.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * The account's membership and the way to the plans. A website membership is billed there, which
 * matters only where Google Play could bill it a second time.
 */
@Composable
internal fun MembershipSummary(user: SeedAtlasOnlineUser, googlePlayAvailable: Boolean, onOpenPlans: () -> Unit) {
    // Active means lifetime access or a status of exactly "active"; any other status string counts
    // as inactive.
    val active = user.membershipLifetime || user.membershipStatus == "active"
    WorkspaceFormCard {
        // The second title text is empty for an active membership and reads Free otherwise.
        WorkspaceSectionTitle(saText("Membership"), if (active) "" else saText("Free"))
        Text(
            when {
                // Lifetime is checked first, then inactive, then an active membership with no
                // expiry. The expiry is cut to its first ten characters, and a shorter string is
                // shown whole.
                user.membershipLifetime -> saText("Lifetime access")
                !active -> saText("No active membership")
                user.membershipExpiresAt.isBlank() -> saText("Active")
                else -> saFormat("Active until {date}", "有效期至 {date}", "date" to user.membershipExpiresAt.take(10))
            },
            color = WorkspaceMuted,
            fontSize = 13.sp,
        )
        // Shown only when Google Play is available, the membership is active and its source is not
        // "google_play".
        if (googlePlayAvailable && active && user.membershipSource != "google_play") {
            Text(
                saText("Your active membership is billed on the website. Manage it at mapsite.example to avoid duplicate charges."),
                color = WorkspaceMuted,
                fontSize = 12.sp,
            )
        }
        OutlinedButton(onClick = onOpenPlans, modifier = Modifier.fillMaxWidth()) { Text(saText("View plans")) }
    }
}

/** The plans page's opening lines; the price note only where Google Play bills. */
@Composable
private fun MembershipPlansHeading(googlePlayAvailable: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(saText("SEEDATLAS MEMBERSHIP"), color = SeedAtlasLime, fontSize = 11.sp, fontWeight = FontWeight.Black)
        Text(saText("Keep every discovery with you"), color = DrawerText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        if (googlePlayAvailable) WorkspaceMutedLine(saText("Choose a plan below. Google Play shows and charges your local price."))
    }
}

/** A tier's choice button: filled while chosen, outlined otherwise. */
@Composable
internal fun MembershipTierButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // A selected tier uses a filled Button and an unselected one uses OutlinedButton, with the
    // same click handler either way.
    if (selected) {
        Button(onClick = onClick, modifier = modifier) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
    }
}

/** What a tier gives: Plus keeps markers private across devices, Pro shares a space with others. */
@Composable
internal fun MembershipBenefits(tier: String) {
    // Any tier other than "pro", "plus" included, gets the private list.
    val benefits = if (tier == "pro") {
        listOf("Cloud markers and favorites", "Invite up to 5 people to a shared space", "Everyone can view and contribute")
    } else {
        listOf("Cloud markers and favorites", "Private to your account", "Available across your devices")
    }
    WorkspaceFormCard {
        benefits.forEach { benefit ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                BenefitCheckIcon()
                // Each English line doubles as the key passed to saText.
                Text(saText(benefit), color = DrawerText, fontSize = 13.sp)
            }
        }
    }
}

/** Asks Google Play again for the purchases the account already holds. */
internal class GatewayAction(private val billing: GooglePlayBillingGateway) : () -> Unit {
    /**
     * As a () -> Unit, an instance can be passed straight to an onClick parameter.
     */
    override fun invoke() = billing.restorePurchases()
}

/**
 * Pairing with the game: a one-time code and the command to type in the game, which the copy
 * button puts on the clipboard.
 */
@Composable
internal fun MinecraftPairingCard(
    code: SeedAtlasMinecraftPairingCode?,
    busy: Boolean,
    copied: Boolean,
    onRefresh: () -> Unit,
    onCopy: (String) -> Unit,
) {
    WorkspaceFormCard {
        FormSectionHeading(
            "game-handle.svg",
            saText("Minecraft Java pairing", "Minecraft Java 配对"),
            saText(
                "Generate a one-time code, then enter the command in Minecraft with the SeedAtlas Mod.",
                "生成一次性配对码，然后在装有 SeedAtlas Mod 的 Minecraft 中输入命令。",
            ),
        )
        // The code, command and copy button appear only after a code has been generated.
        if (code != null) {
            Text(saText("Pairing code", "配对码"), color = WorkspaceMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(code.code, color = DrawerText, fontSize = 28.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            Text(code.command, color = DrawerText, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            WorkspaceMutedLine(saText("Valid for 10 minutes and can only be used once.", "10 分钟内有效，只能使用一次。"))
            // Copies the full command, not just the code.
            OutlinedButton(onClick = { onCopy(code.command) }, modifier = Modifier.fillMaxWidth()) {
                Text(if (copied) saText("Command copied", "命令已复制") else saText("Copy command", "复制命令"))
            }
        }
        // Disabled while busy. The label switches once a code exists.
        Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (code == null) saText("Generate pairing code", "生成配对码") else saText("Generate a new code", "重新生成配对码"))
        }
    }
}

/** The account language choices: following the app, or one of the app's languages. */
@Composable
internal fun LocalePreferenceChips(value: String, onChange: (String) -> Unit) {
    // "browser" is always the first choice. After it come only the preferences with a non-null
    // language, each keyed by its storageValue. A chip is selected when its id equals the current
    // value.
    val choices = listOf("browser" to saText("Follow app", "跟随应用")) +
        SeedAtlasLanguagePreference.entries.mapNotNull { preference ->
            preference.language?.let { preference.storageValue to saText(preference.labelKey) }
        }
    choices.forEach { (id, label) ->
        FilterChip(selected = value == id, onClick = { onChange(id) }, label = { Text(label) })
    }
}

/**
 * Sends the profile form. Clears the earlier messages first; on success the password fields empty,
 * the service's message shows (it asks to confirm a changed email, and then no session comes back)
 * and a returned session replaces the shown one.
 */
internal suspend fun saveProfile(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    api: SeedAtlasApiClient,
    displayName: MutableState<String>,
    email: MutableState<String>,
    localePreference: MutableState<String>,
    newPassword: MutableState<String>,
    confirmation: MutableState<String>,
    onSessionChange: (SeedAtlasSession) -> Unit,
) {
    // Progress is switched on and the old messages are cleared before the request starts.
    busy.value = true
    error.value = null
    notice.value = null
    runCatching {
        // Name and email are trimmed, while the passwords are sent as typed. The language tag is
        // lowercased with Locale.ROOT, so the result does not depend on the device's locale.
        api.updateProfile(
            displayName = displayName.value.trim(),
            email = email.value.trim(),
            localePreference = localePreference.value,
            newPassword = newPassword.value,
            passwordConfirmation = confirmation.value,
            locale = activeSeedAtlasLanguageTag().lowercase(Locale.ROOT),
        )
    }.onSuccess { update ->
        newPassword.value = ""
        // The password fields are cleared only on success, so a failed attempt keeps what was
        // typed.
        confirmation.value = ""
        notice.value = update.message
        // When the update returns no session, the shown session stays as it was.
        update.session?.let(onSessionChange)
    }.onFailure {
        error.value = it.message
    }
    // Runs after both outcomes, so busy is switched off whether the request succeeds or fails.
    busy.value = false
}

/** Asks for the username before the account is deleted; the delete button enables on a match. */
@Composable
private fun DeleteAccountDialog(
    scope: CoroutineScope,
    api: SeedAtlasApiClient,
    user: SeedAtlasOnlineUser,
    usernameConfirmation: MutableState<String>,
    showDeleteConfirmation: MutableState<Boolean>,
    onSessionChange: (SeedAtlasSession?) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // A tap outside is ignored while busy, so the dialog stays up during a running deletion.
    AlertDialog(
        onDismissRequest = { if (!busy.value) showDeleteConfirmation.value = false },
        title = { Text(saText("Delete your SeedAtlas account?")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(saText("This permanently removes your profile and synchronized map data. Data stored only on this device will remain."))
                WorkspaceMutedLine(
                    saText("Deleting your account does not cancel an active membership. Cancel it through the original billing service first to avoid future charges."),
                )
                // Typed text goes into the dashboard's usernameConfirmation state, which the
                // delete button reads.
                OutlinedTextField(
                    value = usernameConfirmation.value,
                    onValueChange = { usernameConfirmation.value = it },
                    label = { Text(saText("Type your username to confirm")) },
                    supportingText = { Text(saFormat("Type @{username} to enable deletion.", "输入 @{username} 才能启用删除。", "username" to user.username)) },
                    singleLine = true,
                )
            }
        },
        confirmButton = { ProfileEditorDeleteButton(scope, api, usernameConfirmation, onSessionChange, user, busy, error) },
        dismissButton = {
            TextButton(onClick = { showDeleteConfirmation.value = false }, enabled = !busy.value) { Text(saText("Cancel")) }
        },
    )
}
