package com.elmeto.seedatlas.ui.screen

/**
 * The states the account screen can show.
 */
internal enum class AccountWorkspaceView {
    Loading,
    Error,
    Authentication,
    Dashboard
}
