package com.elmeto.seedatlas.data

/**
 * A failed API call. status is the HTTP status, 0 for an I/O failure, or the client-chosen status
 * of a reply it could not use.
 */
class SeedAtlasApiException(message: String, val status: Int) : Exception(message)
