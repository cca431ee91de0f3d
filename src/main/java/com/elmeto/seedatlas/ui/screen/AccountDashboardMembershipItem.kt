/*
 * Shows the membership summary, reporting Google Play as available only when a billing gateway is
 * supplied; opening plans sets membershipMode to true for the caller to react to.
 */
package com.elmeto.seedatlas.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway
import com.elmeto.seedatlas.data.SeedAtlasOnlineUser

@Composable
internal fun LazyItemScope.AccountDashboardMembershipItem(
    user: SeedAtlasOnlineUser,
    googlePlayBilling: GooglePlayBillingGateway?,
    membershipMode: MutableState<Boolean>,
) {
  MembershipSummary(
    user = user,
    googlePlayAvailable = googlePlayBilling != null,
    onOpenPlans = {membershipMode.value = true},
  )
}
