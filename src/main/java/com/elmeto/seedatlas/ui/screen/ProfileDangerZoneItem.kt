/*
 * Places the danger zone content inside a workspace form card as one lazy list item. It hands that
 * content the caller's confirmation text, dialog flag and busy flag.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ProfileDangerZoneItem(
    usernameConfirmation: MutableState<String>,
    showDeleteConfirmation: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The same state holders are passed straight through, so form edits land in states the caller
    // also holds.
    WorkspaceFormCard {
        // with makes the DangerZoneContent instance the receiver, so its Content member composes
        // here inside the card.
        with(
            DangerZoneContent(
                usernameConfirmation = usernameConfirmation,
                showDeleteConfirmation = showDeleteConfirmation,
                busy = busy,
            ),
        ) { Content() }
    }
}
