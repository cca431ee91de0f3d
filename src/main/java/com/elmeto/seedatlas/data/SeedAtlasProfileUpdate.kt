/*
 * The result of a profile update: a nullable session, an email-verification flag, and a message.
 */
package com.elmeto.seedatlas.data

data class SeedAtlasProfileUpdate(
    val session: SeedAtlasSession?,
    val requiresEmailVerification: Boolean,
    val message: String,
)
