/*
 * Lists the seed map's display modes: flat, relief and first person.
 */
package com.elmeto.seedatlas.ui.screen

enum class SeedMapDisplayMode {
    Flat,
    Relief,
    FirstPerson
}
