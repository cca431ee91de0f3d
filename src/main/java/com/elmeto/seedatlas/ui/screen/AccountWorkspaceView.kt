package com.elmeto.seedatlas.ui.screen

/**
 * The states the account screen can show. Being private, it is visible only in this file.
 */
private enum class AccountWorkspaceView {
    Loading,
    Error,
    Authentication,
    Dashboard
}
