/*
 * Contract for a node in the location tree, with a type, a parent link, children and permission
 * flags. pathName follows parent links up to the root and joins the names root-first with " > ",
 * so node B under A gives "A > B". viableLoadcenterChildren returns children only for address
 * nodes, keeping those that allow device creation, sorted case-insensitively by name and limited
 * to LocationData instances.
 */
package com.sydalor.eminstall.model

import java.util.Locale

interface LocationNode {

    var children: ArrayList<LocationNode>
    val hasCreateDevicePermission: Boolean
    val hasCreateLocationPermission: Boolean

    var id: String

    var locationType: LocationType

    val name: String

    val pathName: String
        get() {
            val pathComponents = mutableListOf<String>()
            var temp: LocationNode? = this
            while (temp != null) {
                pathComponents.add(temp.name)
                temp = temp.parent
            }
            return pathComponents.asReversed().joinToString(" > ")
        }

    var parent: LocationNode?

    var permissions: ArrayList<LocationPermission>

    fun viableLoadcenterChildren(): ArrayList<LocationData> {
        // Any non-address node returns a new empty list.
        if (locationType != LocationType.address) {
            return arrayListOf()
        }

        fun comparator(): Comparator<LocationNode> {
            return Comparator { lhs, rhs ->

                compareValues(lhs.name.toLowerCase(Locale.getDefault()), rhs.name.toLowerCase(Locale.getDefault()))
            }
        }

        return ArrayList(children.filter {
            it.hasCreateDevicePermission
        }.sortedWith(comparator()).filterIsInstance<LocationData>())
    }
}
