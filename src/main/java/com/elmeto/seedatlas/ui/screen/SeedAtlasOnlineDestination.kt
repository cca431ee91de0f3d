/*
 * Destinations of the online section, each with an icon file and a label that saText picks from
 * its English and Chinese text.
 */
package com.elmeto.seedatlas.ui.screen

import com.elmeto.seedatlas.i18n.saText

enum class SeedAtlasOnlineDestination(
    val icon: String,
    val englishLabel: String,
    val chineseLabel: String
) {
    Account("user.svg", "Account", "账号"),
    CommunitySeeds("world.svg", "Seed library", "种子库"),
    About("skin_editor_info.svg", "About SeedAtlas", "关于 SeedAtlas");

    val label: String
        get() = saText(englishLabel, chineseLabel)
}
