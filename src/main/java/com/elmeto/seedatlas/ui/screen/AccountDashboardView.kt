package com.elmeto.seedatlas.ui.screen

/**
 * The account dashboard's sub-pages. Being private, it is visible only in this file.
 */
private enum class AccountDashboardView {
    Summary,
    Profile,
    Membership
}
