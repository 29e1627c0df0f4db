package com.sydalor.eminstall.model

import com.google.gson.JsonObject
import java.io.Serializable

/**
 * A location as the locations API sends and receives it. Gson fills it through the no-argument
 * constructor, so every property has a default; parent and children are linked by LocationsTree.
 */
class LocationData(
    override var id: String = "",
    override var name: String = "",
    override var locationType: LocationType = LocationType.custom,
    var parentLocationId: String? = null,
    var organizationId: String? = null,
    var description: String? = null,
    var contact: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var address: Address? = null,
    override var permissions: ArrayList<LocationPermission> = arrayListOf()
) : LocationNode, Serializable {

    override var children: ArrayList<LocationNode> = arrayListOf()
    override var parent: LocationNode? = null

    override val hasCreateDevicePermission: Boolean
        get() = permissions.contains(LocationPermission.createDevice)

    override val hasCreateLocationPermission: Boolean
        get() = permissions.contains(LocationPermission.createLocation)

    class Address(
        var city: String? = null,
        var state: String? = null,
        var postalCode: String? = null,
        var street1: String? = null,
        var street2: String? = null
    ) : Serializable
}

/**
 * Adds the property only when the value holds text, so optional fields are left out of the body.
 */
fun encodeIfFilled(json: JsonObject, key: String, value: String?) {
    if (!value.isNullOrBlank()) {
        json.addProperty(key, value)
    }
}
