/*
 * Runs the whole app through runApp against SeedAtlasService to test the online workspace: account
 * registration, sign-in and sign-out, profile edits, account deletion, the pairing code, the plans
 * page, and the seed library's search, filters, paging and details. Helpers open a drawer row and
 * find fields and buttons by their visible text. register() creates a fresh account, reading the
 * verification code from the service's mailbox, and waits for the dashboard. Most account tests
 * start with it.
 */
@file:OptIn(ExperimentalTestApi::class)

package com.elmeto.seedatlas.ui.screen

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.elmeto.seedatlas.frameFromSeedMenu
import com.elmeto.seedatlas.openDrawer
import com.elmeto.seedatlas.runApp
import com.elmeto.seedatlas.service.SeedAtlasService
import com.elmeto.seedatlas.waitForText
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The online workspace's account and seed library against the web service stand-in, opened from the drawer. */
@RunWith(RobolectricTestRunner::class)
class OnlineWorkspaceTest {
    /**
     * A nanoTime-based name keeps each run's account distinct, so repeated runs do not collide
     * with accounts the service already has; the email is built from it too.
     */
    private val username = "user${System.nanoTime() % 1_000_000_000}"
    private val email = "$username@mail.example"
    private val password = "correct horse battery"

    /**
     * Runs before every test, so the service is running whichever test runs first or alone.
     */
    @Before
    fun startService() = SeedAtlasService.startOnce()

    private fun SkikoComposeUiTest.open(row: String) {
        openDrawer()
        // Requiring a click action picks the drawer row rather than any other node with the same
        // text.
        onNode(hasText(row) and hasClickAction()).performClick()
        waitForIdle()
    }

    /**
     * A text field is matched by its label plus a set-text action, so plain text with the same
     * words is never hit.
     */
    private fun SkikoComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    private fun SkikoComposeUiTest.button(label: String) = onNode(hasText(label) and hasClickAction())

    /** Scrolls the workspace's list, the last scrolling list on the screen, until [target] is composed. */
    private fun SkikoComposeUiTest.scrollTo(target: String, substring: Boolean = false) {
        // performScrollToNode lets a lazy list compose an item that is off screen before the test
        // acts on it.
        onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(target, substring))
        waitForIdle()
    }

    /** Registers a new account with the code the stand-in mailed and waits for its dashboard. */
    private fun SkikoComposeUiTest.register() {
        open("Account and sync")
        waitForText("Welcome back")
        button("Create account").performClick()
        field("Username").performTextReplacement(username)
        field("Email").performTextReplacement(email)
        button("Send code").performClick()
        waitForText("We sent a 6-digit code to $email.")
        // Takes the last mailbox line for this email, in case several codes were sent, and keeps
        // its final six characters as the code.
        val code = SeedAtlasService.mailbox.readLines().last { it.startsWith("$email ") }.takeLast(6)
        field("Verification code").performTextReplacement(code)
        field("Password").performTextReplacement(password)
        field("Confirm password").performTextReplacement(password)
        button("Verify and register").performClick()
        // The dashboard shows "@username · email" only once registration has signed the user in.
        waitForText("@$username · $email")
    }

    @Test
    fun registeringSignsInAndAfterSigningOutTheEmailAndPasswordSignIn() = runApp {
        register()
        onNodeWithText(username).assertExists()
        // The Sign out button sits below the fold, so the list is scrolled to it first.
        scrollTo("Sign out")
        button("Sign out").performClick()
        waitForText("Welcome back")
        field("Email or username").performTextReplacement(email)
        field("Password").performTextReplacement(password)
        button("Login").performClick()
        waitForText("@$username · $email")
    }

    @Test
    fun anAccountMadeInTheWorkspaceReachesTheMapWhenTheWorkspaceCloses() = runApp {
        register()
        // Back closes the workspace. The submit dialog then shows the new username, so the
        // signed-in account is visible outside the workspace.
        onNodeWithContentDescription("Back").performClick()
        frameFromSeedMenu("Submit seed", "Use this view")
        waitForText("Submitting with your profile name: $username")
    }

    @Test
    fun savingTheProfileShowsTheNewNameAndAChangedEmailAsksForConfirmation() = runApp {
        register()
        scrollTo("Edit profile")
        button("Edit profile").performClick()
        field("Display name").performTextReplacement("Explorer Nine")
        button("Save account changes").performClick()
        waitForText("Profile saved.")
        button("Back to account").performClick()
        waitForText("Explorer Nine")

        scrollTo("Edit profile")
        button("Edit profile").performClick()
        field("Email").performTextReplacement("new-$email")
        button("Save account changes").performClick()
        // A changed email is not applied at once; the message asks the user to confirm the new
        // address.
        waitForText("Profile saved. Open the link sent to new-$email to confirm it.")
    }

    @Test
    fun deletingTheAccountNeedsItsUsernameTypedAndThenSignsOut() = runApp {
        register()
        scrollTo("Edit profile")
        button("Edit profile").performClick()
        scrollTo("Delete account")
        button("Delete account").performClick()
        waitForText("Delete your SeedAtlas account?")
        button("Delete permanently").assertIsNotEnabled()
        // The confirmation match is case-sensitive, so the upper-cased name leaves the delete
        // button disabled.
        field("Type your username to confirm").performTextReplacement(username.uppercase())
        button("Delete permanently").assertIsNotEnabled()
        field("Type your username to confirm").performTextReplacement(username)
        button("Delete permanently").assertIsEnabled().performClick()
        waitForText("Welcome back")
        // The old credentials now fail with the general wrong-credentials message.
        field("Email or username").performTextReplacement(username)
        field("Password").performTextReplacement(password)
        button("Login").performClick()
        waitForText("The username, email or password is wrong.")
    }

    @Test
    fun thePairingCodeShowsAndCopyingPutsItsCommandOnTheClipboardForAMoment() = runApp { activity ->
        register()
        scrollTo("Generate pairing code")
        button("Generate pairing code").performClick()
        waitForText("Copy command")
        button("Copy command").performClick()
        // The button label switches to "Command copied" right after the click.
        onNodeWithText("Command copied").assertExists()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds the full command text that is shown on screen.
        val command = clipboard.primaryClip!!.getItemAt(0).text.toString()
        onNodeWithText(command).assertExists()
        // The command's last word is also shown on its own.
        onNodeWithText(command.substringAfterLast(' ')).assertExists()
        // The label must change back to "Copy command" after a while.
        waitForText("Copy command")
    }

    @Test
    fun thePlansShowTheTiersAndThatNoPurchaseIsAvailable() = runApp {
        register()
        button("View plans").performClick()
        waitForText("Plans are not available yet")
        onNodeWithText("Private to your account").assertExists()
        button("Pro").performClick()
        onNodeWithText("Invite up to 5 people to a shared space").assertExists()
        // There is no purchase button on any tier.
        onNodeWithText("Buy").assertDoesNotExist()
    }

    @Test
    fun theLibraryListsTheServiceSeedsFiltersThisPageAndPages() = runApp {
        // The library needs no sign-in, so this test does not register.
        open("Seed library")
        waitForText("Forest spawn with a ruined portal")
        // The search ignores case, and a matching seed can show a title without the word, so the
        // filter looks beyond the visible title.
        field("Search this page").performTextReplacement("TEMPLE")
        onNodeWithText("Desert temple beside a jungle").assertExists()
        onNodeWithText("Desert well and village").assertExists()
        onNodeWithText("Forest spawn with a ruined portal").assertDoesNotExist()
        // The Bedrock chip narrows the results on top of the text filter that is still active.
        onNode(hasText("Bedrock") and isSelectable()).performClick()
        onNodeWithText("Desert well and village").assertExists()
        onNodeWithText("Desert temple beside a jungle").assertDoesNotExist()
        field("Search this page").performTextReplacement("no such seed")
        waitForText("No matching seeds")
        // Clearing the search and choosing All brings back the full page before the paging checks.
        field("Search this page").performTextReplacement("")
        onNode(hasText("All") and isSelectable()).performClick()
        // The page indicator sits at the bottom of the list.
        scrollTo("Page 1 of 2")
        button("Next").performClick()
        waitForText("Page 2 of 2")
        onNodeWithText("Village on a cherry ridge").assertExists()
    }

    @Test
    fun aSeedOpensItsDetailsWithTheNearbyAnalysisAndThenTheMap() = runApp {
        open("Seed library")
        field("Search this page").performTextReplacement("Mushroom")
        waitForText("Mushroom island start")
        button("View details").performClick()
        // Opening details starts a nearby analysis, and the test waits for it to finish.
        waitForText("Nearby analysis complete")
        scrollTo("Start in the", substring = true)
        // Both phrases must appear in the same node, tying the start description to X 0, Z 0.
        onNode(hasText("Start in the", substring = true) and hasText("at X 0, Z 0", substring = true)).assertExists()
        scrollTo("Open map")
        button("Open map").performClick()
        waitForIdle()
        // The map replaces the library; its active-seed tag must show this seed's number.
        onNodeWithText("Back to seed library").assertDoesNotExist()
        onNodeWithTag("seed-map-active-seed").assertTextContains("73219", substring = true)
    }
}
