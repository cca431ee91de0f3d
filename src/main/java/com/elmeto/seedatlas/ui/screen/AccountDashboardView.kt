package com.elmeto.seedatlas.ui.screen

/**
 * The account dashboard's sub-pages.
 */
internal enum class AccountDashboardView {
    Summary,
    Profile,
    Membership
}
