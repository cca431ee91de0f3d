/*
 * Holds the workspace screens' shared colours and layout pieces: a heading row, a padded scrolling
 * list, a bordered form card and a form heading with an icon. Screens place headings and form
 * cards as items of WorkspaceList. The list's 18 dp padding and 12 dp gaps space those items, and
 * each card adds its own 16 dp inner padding and 10 dp gaps between fields. Colours not set here
 * come from the drawer's palette.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

/** Secondary text of the workspace forms and cards. */
internal val WorkspaceMuted = DrawerMuted

/** Text and outlines of irreversible account actions. */
internal val WorkspaceDanger = Color(0xFFC62828)

/** The green of actions that publish something, such as submitting a seed. */
internal val SeedAtlasLime = Color(0xFF5E9E1E)

/**
 * A workspace list heading with a short count or note at its end.
 */
@Composable
internal fun WorkspaceSectionTitle(title: String, meta: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all the width the meta text leaves, so a long title wraps
        // instead of pushing the meta text off the row.
        Text(title, Modifier.weight(1f), color = DrawerText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text(meta, color = DrawerMuted, fontSize = 12.sp)
    }
}

/** The workspace's scrolling list with its usual padding and spacing. */
@Composable
internal fun WorkspaceList(content: LazyListScope.() -> Unit) {
    // fillMaxSize makes the list take all the space it is given. content is a LazyListScope
    // builder, so callers write item and items calls into it directly.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** A white card holding a form's fields one under another. */
@Composable
internal fun WorkspaceFormCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFD7DDE8)),
    ) {
        // The padding is applied inside the Surface, so the white fill and border reach the card's
        // edge while the fields sit 16 dp in.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/** A form's opening line: an icon beside its title and a short explanation. */
@Composable
internal fun FormSectionHeading(icon: String, title: String, subtitle: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription gives the icon no spoken label; the title Text beside it
        // carries the section's name.
        SvgIcon(icon, contentDescription = null, size = 26.dp)
        Column {
            Text(title, color = DrawerText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(subtitle, color = WorkspaceMuted, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

/** A service error in the current language when the tables know it, otherwise as the service wrote it. */
internal fun localizedApiError(message: String): String = saText(message)
