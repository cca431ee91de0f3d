/*
 * Draws check.svg through SvgIcon at 17 dp, with its content description "Selected" passed through
 * saText.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elmeto.seedatlas.i18n.saText
import com.elmeto.seedatlas.ui.SvgIcon

val BenefitCheckIcon: @Composable () -> Unit = { SvgIcon("check.svg", contentDescription = saText("Selected"), size = 17.dp) }
