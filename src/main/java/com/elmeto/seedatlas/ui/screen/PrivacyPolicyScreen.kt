/*
 * Shows a full-screen, read-only privacy policy built with Compose: a fixed header with a close
 * button and title sits above a scrolling list of text cards, followed by a centred footer. The
 * policy text is a private, hard-coded list of title and body pairs, and nothing is loaded at
 * runtime. PrivacyPolicyScreen walks that list in order, hands each entry to PrivacySectionItem to
 * draw one card, and then adds the footer as the last item. The screen keeps no state of its own.
 * Closing it is left entirely to the onBack callback that the caller passes in, and the header
 * button calls it when tapped. Changing the wording means editing the list and the header and
 * footer strings by hand.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.ui.SvgIcon

/**
 * The caller owns navigation. The screen never closes itself and calls onBack from one place only,
 * the header button, so an empty onBack leaves that button doing nothing.
 */
@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // The background modifier comes before statusBarsPadding, so the tint is drawn under the
    // status bar while the header and list are pushed below it. Swapping the two would leave the
    // status bar area untinted.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF8FAFD))
            .statusBarsPadding(),
    ) {
        // The header lives outside the LazyColumn, so it stays fixed at the top while only the
        // sections scroll beneath it. The 3 dp shadow marks that edge.
        Surface(
            Modifier.fillMaxWidth(),
            color = Color.White,
            shadowElevation = 3.dp,
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is the clickable Surface overload, so the whole 42 dp square is the touch
                // target and a tap calls onBack directly, with no confirmation step. Its shape,
                // white fill and 1 dp border match the section cards.
                Surface(
                    onClick = onBack,
                    modifier = Modifier.size(42.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.White,
                    border = BorderStroke(1.dp, Color(0xFFD7DDE8)),
                ) { closeButtonContent() }
                // The 13 dp start padding keeps the title block clear of the square button.
                Column(Modifier.padding(start = 13.dp)) {
                    Text(
                        "Privacy Policy",
                        fontSize = 19.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 22.sp,
                    )
                    // The subtitle is a fixed string, joined by a middle-dot escape. It is not
                    // derived from the section data, so it must be updated by hand whenever the
                    // policy text changes.
                    Text(
                        "Effective August 4, 2026 \u00B7 English",
                        color = DrawerMuted,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        // A Column hands each later child only the height left over, so fillMaxSize here takes
        // whatever space remains below the header. The content padding sits inside the scroll
        // area, so the first card starts 20 dp down and the last item keeps 30 dp beneath it once
        // scrolled to the end.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each section becomes its own lazy item, in list order, so cards that are off screen
            // are not composed. No keys are given, so items are identified by position. The 19
            // sections plus the footer make 20 items, with 12 dp between each pair.
            for (section in privacySections) {
                item { PrivacySectionItem(section) }
            }
            // The footer is an ordinary item rather than a pinned one, so it only appears after
            // scrolling past the last section.
            item { footerContent() }
        }
    }
}

/**
 * This list is a top-level value, built once and shared by every composition of the screen, and
 * its order is the display order. Each body is joined from string pieces with +, so every piece
 * must end with a space, or the next one start with one, or words run together. Bodies are plain
 * strings passed to Text, so web addresses and email addresses inside them show as ordinary,
 * non-clickable text.
 */
private val privacySections = listOf(
    PrivacySection(
        "Overview",
        "This policy covers the SeedAtlas Android app and mapworkspace.example. It explains local map " +
            "processing, optional camera-based QR scanning, device storage, accounts, synchronized " +
            "map data, community submissions, and Google Play membership purchases. The native map " +
            "does not require an account. The app contains no advertising, analytics, or " +
            "cross-site tracking.",
    ),
    PrivacySection(
        "Local map tools",
        "World seeds, biome maps, structure searches, terrain estimates, and route calculations " +
            "run locally in the browser or Android app. They do not send a seed or coordinates to " +
            "SeedAtlas unless you choose the signed-in Minecraft Mod connection described below.",
    ),
    PrivacySection(
        "QR code scanning",
        "The Android QR scanner requests camera access only while the scanner screen is open. " +
            "Camera frames are processed on the device to recognise SeedAtlas map links and are not " +
            "saved or sent to the SeedAtlas application server. Other QR content is rejected.",
    ),
    PrivacySection(
        "Android permissions and network",
        "The Android app requests Internet access for the optional mapworkspace.example workspace and " +
            "Camera access only while the QR scanner is open. It does not request location, " +
            "contacts, phone, photo, or notification permission. Requests to SeedAtlas use HTTPS. " +
            "Google Play handles Play Billing and in-app update requests for the Google Play edition.",
    ),
    PrivacySection(
        "Browser and device storage",
        "Guests and regular members keep favorites and markers in browser storage; the Android " +
            "app uses its private SQLite database and private app storage. Preferences also remain " +
            "local. These items stay on that browser or device until removed, site or app data is " +
            "cleared, or the app is uninstalled. Android backup and device-transfer backup are disabled.",
    ),
    PrivacySection(
        "Account details",
        "If you create or manage an optional account, SeedAtlas processes your username, email " +
            "address, display name, locale preference, and account timestamps for authentication " +
            "and account management. Passwords are stored as password hashes, not as readable passwords.",
    ),
    PrivacySection(
        "Email verification",
        "Registration uses a six-digit email verification code. SeedAtlas temporarily processes " +
            "the email address, a hash of the code, its expiry, send-rate limit, and attempt count " +
            "to confirm the address and protect the registration flow.",
    ),
    PrivacySection(
        "Account sessions",
        "Account sync, community seeds, and submissions connect securely to mapworkspace.example. " +
            "Signed-in requests use session and CSRF values stored in private app storage. You can " +
            "remove the app session by signing out, clearing app data, or uninstalling the app.",
    ),
    PrivacySection(
        "Optional Minecraft Mod connection",
        "After you pair the SeedAtlas Mod with your account, opening the signed-in Android map " +
            "can temporarily relay the paired Java player’s seed, game version, dimension, " +
            "coordinates, and facing direction through the SeedAtlas realtime service. Live " +
            "positions remain only in server memory while the game and map are connected, are " +
            "discarded when the connection ends, and are not written to the position database. " +
            "When you choose Send to game, the selected seed, dimension, and up to 48 route " +
            "waypoints are sent to that paired game. Leaving the map or moving the app to the " +
            "background ends the viewer connection.",
    ),
    PrivacySection(
        "Cloud favorites and map markers",
        "Plus and Pro accounts store favorites and marker details in MySQL for cross-device " +
            "access. Plus data remains private. A Pro space is created by its Pro owner, who can " +
            "invite up to 5 regular, Plus, or Pro members by user ID, username, or email. Invitees " +
            "can add and view shared content only after accepting. Every shared item includes its " +
            "creator’s display name.",
    ),
    PrivacySection(
        "Optional community seed submissions",
        "When you submit a community seed, SeedAtlas receives the seed code, selected edition " +
            "and version, submitted coordinates, title, description, your profile display name or " +
            "username when signed in (or the attribution you enter as a guest), a clean cropped " +
            "map screenshot, your account association when signed in, a one-way anti-abuse hash " +
            "derived from the requester address, and submission time. Pending submissions are " +
            "reviewed by authorised site administrators; approved content is public.",
    ),
    PrivacySection(
        "Membership payments",
        "Plus and Pro payments may be completed through Google Play in the Google Play edition " +
            "or through Stripe-hosted Checkout on mapworkspace.example. Google Play or Stripe processes " +
            "payment credentials under its own privacy policy; SeedAtlas does not receive or store " +
            "complete card numbers. For a Google Play purchase, the app includes an obfuscated " +
            "account identifier with the Play Billing request and sends the purchase token, product" +
            " ID, base-plan ID, and product type to mapworkspace.example for server verification. " +
            "SeedAtlas stores the product, base plan, order, purchase token, status, " +
            "acknowledgement, and entitlement details needed for verification, restoration, " +
            "renewal, and access control. The Google Play edition can open Google Play’s " +
            "subscription-management page. Stripe identifiers and entitlement details remain stored " +
            "for website billing and the Stripe billing portal.",
    ),
    PrivacySection(
        "Seed detail analysis and AI recommendations",
        "After a seed is submitted, the SeedAtlas server calculates supported biomes and " +
            "estimated structure coordinates within 500 blocks in the background and stores them " +
            "for the seed detail page. SeedAtlas may send the approved seed metadata and this " +
            "nearby analysis to the administrator-selected AI provider to generate multilingual " +
            "recommendations. API credentials remain on the server; the selected provider " +
            "processes the supplied seed facts under its own terms and privacy policy.",
    ),
    PrivacySection(
        "Public content",
        "Only authorised site administrators can review pending submissions. Approved submission " +
            "content is public; do not submit content that you do not want to share.",
    ),
    PrivacySection(
        "Sharing and external links",
        "If you create an Android share image, the app locally captures the framed map and adds " +
            "a separate information plate containing the app logo, version, seed, coordinate, and " +
            "a SeedAtlas QR code. The image is saved only when you choose Save; Share sends the " +
            "generated image through Android system sharing to the app you choose. Non-SeedAtlas " +
            "links open outside the app. Those recipients and external services process " +
            "information under their own policies.",
    ),
    PrivacySection(
        "Retention and deletion",
        "SeedAtlas keeps account records, synchronized map data, submissions, and payment " +
            "entitlement records while they are needed to provide the service, verify purchases, " +
            "prevent abuse, resolve disputes, or meet legal obligations. You can use local map " +
            "tools without an account, remove local data, delete individual synced markers, clear " +
            "app storage, and choose not to submit to the community library. A non-administrator " +
            "can delete their server account from Account > Edit profile after entering the " +
            "current username again. This deletes the account and its synchronized map data and " +
            "signs the person out; data stored only on the device remains. It does not cancel an " +
            "active Google Play or Stripe membership, so cancel that membership through its " +
            "original billing service first. Approved community submissions may remain public " +
            "without an account association; email support@mapworkspace.example to request removal of a " +
            "submission. Some payment or security records may remain when retention is required " +
            "for the reasons above.",
    ),
    PrivacySection(
        "Children and age",
        "SeedAtlas is a general-audience utility and is not directed to children. Do not create " +
            "an online account unless you are permitted to provide the requested account information.",
    ),
    PrivacySection(
        "Third-party services",
        "The Android app contains no advertising, analytics, or tracking SDK. Map generation and " +
            "bundled QR recognition run locally. Online SeedAtlas features connect to " +
            "mapworkspace.example; Google Play processes membership payments and Play services, Stripe " +
            "processes optional website payments, and the selected AI provider processes approved " +
            "seed facts for recommendations. Apps selected through Android sharing and non-SeedAtlas " +
            "links process information under their own policies.",
    ),
    PrivacySection(
        "Changes and contact",
        "If SeedAtlas changes how it processes personal, seed, device, or purchase data, this " +
            "policy and the Google Play Data safety declaration will be updated before that " +
            "behaviour is released. The current policy is available at " +
            "https://mapworkspace.example/privacy. For help with account deletion or a request to " +
            "remove a submission, email support@mapworkspace.example.",
    ),
)

/** One titled section of the policy. */
private data class PrivacySection(val title: String, val body: String)

/** The close icon, centred in the header's square button. */
@Composable
private fun closeButtonContent() {
    // fillMaxSize makes the Box span the whole 42 dp button, which is why Center alignment places
    // the icon in the middle of the square rather than at its corner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The icon is 18 dp inside a 42 dp button, which leaves (42 − 18) / 2 = 12 dp on each
        // side. "Close" is passed as the icon's content description, so it is the only text label
        // the button carries.
        SvgIcon("close.svg", contentDescription = "Close", size = 18.dp)
    }
}

/** A white card with the section's title over its body. */
@Composable
private fun PrivacySectionItem(section: PrivacySection) {
    // The shape, white fill and border colour here repeat those of the header close button. To
    // keep one outline style, change both places together.
    Surface(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFD7DDE8)),
    ) {
        // The 14 dp padding applies on all four sides, and the 6 dp spacing only separates the
        // title from the body.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(section.title, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            // The 17 sp line height on 12 sp text opens up the long multi-sentence bodies. The
            // fixed body colour sets them apart from the title, which uses the default text
            // colour.
            Text(section.body, color = Color(0xFF38445A), fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

/** Where the current policy is published. */
@Composable
private fun footerContent() {
    // fillMaxWidth is needed for TextAlign.Center to take effect across the list. Lazy items are
    // start-aligned by default, so a text that only wraps its content would sit at the left edge.
    // The 6 dp top padding adds to the list's 12 dp spacing, giving an 18 dp gap above the footer.
    Text(
        "SeedAtlas \u00B7 https://mapworkspace.example/privacy",
        Modifier.fillMaxWidth().padding(top = 6.dp),
        color = DrawerMuted,
        fontSize = 10.sp,
        textAlign = TextAlign.Center,
    )
}
