/*
 * Picks which share of the shared nether region candidates a type keeps.
 */
package com.elmeto.seedatlas.data

internal enum class NetherVariant {
    Fortress,
    Bastion,
}
