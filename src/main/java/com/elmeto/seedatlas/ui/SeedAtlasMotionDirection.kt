/*
 * Lists the four kinds of motion a transition can use.
 */
package com.elmeto.seedatlas.ui

enum class SeedAtlasMotionDirection {
    Forward,
    Backward,
    Replace,
    Instant,
}
