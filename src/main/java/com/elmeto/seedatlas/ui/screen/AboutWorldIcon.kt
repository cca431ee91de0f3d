/*
 * Draws world.svg through SvgIcon at 17 dp with no content description.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.ui.SvgIcon

val AboutWorldIcon: @Composable () -> Unit = { SvgIcon("world.svg", contentDescription = null, size = 17.dp) }
