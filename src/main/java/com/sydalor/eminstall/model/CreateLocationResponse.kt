package com.sydalor.eminstall.model

/**
 * The location the server created, with its new id and permissions.
 */
data class CreateLocationResponse(val data: LocationData?)
