/*
 * Holds an organization's locations as a forest of LocationNode trees under an OrganizationData
 * root, and answers permission and parent-choice queries over that forest. buildTree links a flat
 * array into parent/child lists, and insertLeaf adds one node later. Each query flattens every
 * tree through allNodes, filters by location type and permission flags, and sorts by lowercased
 * name.
 */
package com.sydalor.eminstall.model

import java.io.Serializable
import java.util.Locale

class LocationsTree(root: OrganizationData, children: ArrayList<LocationNode>) :
    Serializable {
    companion object {
        fun buildTree(
            root: OrganizationData,
            locations: Array<LocationData>
        ): LocationsTree {
            // The first loop indexes every location by id before any linking, so a child listed
            // before its parent still finds it. A node whose parentLocationId matches no id gets a
            // null siblings list, so it is attached nowhere.
            val tree = LocationsTree(root, arrayListOf())
            val locationDictionary = mutableMapOf<String?, LocationNode>()

            for (loc in locations) {
                locationDictionary[loc.id] = loc
            }

            for (loc in locations) {
                val siblings: ArrayList<LocationNode>?

                if (loc.parentLocationId != null) {
                    loc.parent = locationDictionary[loc.parentLocationId]
                    siblings = locationDictionary[loc.parentLocationId]?.children
                } else {
                    siblings = tree.children
                }

                siblings?.add(loc)
            }

            return tree
        }

        /**
         * Returns a tree with a default OrganizationData root and no locations.
         */
        fun getEmpty(): LocationsTree {
            return LocationsTree(OrganizationData(), arrayListOf())
        }

        /**
         * Concatenates the pre-order flattening of each top-level node, covering every node in the
         * forest.
         */
        private fun allNodes(arr: ArrayList<LocationNode>): ArrayList<LocationNode> {
            val result = arrayListOf<LocationNode>()
            for (loc in arr) {
                result.addAll(recurseFlatten(loc))
            }

            return result
        }

        /**
         * Pre-order walk that emits the node, then each child's subtree in list order; e.g. A with
         * children B (child D) and C yields A, B, D, C.
         */
        private fun recurseFlatten(node: LocationNode): ArrayList<LocationNode> {
            val result = arrayListOf<LocationNode>()
            result.add(node)
            for (child in node.children) {
                result.addAll(recurseFlatten(child))
            }

            return result
        }
    }

    var root: OrganizationData = root
    var children: ArrayList<LocationNode> = children

    fun insertLeaf(node: LocationData): Boolean {
        if (node.parentLocationId != null) {
            try {
                // Searches the whole forest on each call; first throws NoSuchElementException when
                // no id matches, which becomes a false return with nothing added.
                val parent = allNodes(children).first { loc -> loc.id == node.parentLocationId }
                parent.children.add(node)
                node.parent = parent

                return true
            } catch (ex: NoSuchElementException) {
                return false
            }
        }

        // Nodes without a parent id go to the top level and always succeed.
        children.add(node)
        return true
    }

    fun getHasCreateAddressPermission(): Boolean {
        // Root permission short-circuits; otherwise any custom-type node with create permission is
        // enough, the same test used by getPossibleParentsForNewPhysicalAddress.
        if (root.getHasCreateLocationPermission()) {
            return true
        }

        val flattened = allNodes(children)
        return flattened.any { loc -> loc.locationType == LocationType.custom && loc.hasCreateLocationPermission }
    }

    fun getHasCreateLoadcenterPermission(): Boolean {
        // No root check here: only an address-type node with create permission counts.
        val flattened = allNodes(children)
        return flattened.any { loc -> loc.locationType == LocationType.address && loc.hasCreateLocationPermission }
    }

    fun getPossibleParentsForNewPhysicalAddress(): ArrayList<LocationData> {
        val flattened = allNodes(children)
        val withCreate =
            flattened.filter { loc -> loc.locationType == LocationType.custom && loc.hasCreateLocationPermission }
        // Lowercasing makes the order case-insensitive, e.g. "alpha" before "Beta".
        val sorted = withCreate.sortedBy { loc -> loc.name.lowercase(Locale.getDefault()) }

        // Keeps only LocationData entries, dropping any other LocationNode kinds from the result.
        return ArrayList(sorted.filterIsInstance<LocationData>())
    }

    fun getPossibleParentsForNewLoadcenter(): ArrayList<LocationData> {
        val flattened = allNodes(children)
        val withCreate =
            flattened.filter { loc -> loc.locationType == LocationType.address && loc.hasCreateLocationPermission }
        val sorted = withCreate.sortedBy { loc -> loc.name.lowercase(Locale.getDefault()) }

        return ArrayList(sorted.filterIsInstance<LocationData>())
    }

    fun getViablePhysicalAddresses(): ArrayList<LocationData> {
        val flattened = allNodes(children)
        // Only address-type nodes are candidates; the check below searches each address's entire
        // subtree, so equipment nested below intermediate nodes still counts.
        val filtered =
            flattened.filter { loc -> loc.locationType == LocationType.address }

        // An address is viable if it allows creating locations or holds equipment that allows creating devices
        val viable = filtered.filter { loc -> loc.hasCreateLocationPermission || allNodes(loc.children).any { inner -> inner.locationType == LocationType.equipment && inner.hasCreateDevicePermission } }
        for (loc in viable) {
            val locSorted = loc.children.sortedBy { childLoc -> childLoc.name.lowercase(Locale.getDefault()) }
        }

        // Viable addresses are returned ordered by lowercased name.
        val viableSorted = viable.sortedBy { loc -> loc.name.lowercase(Locale.getDefault()) }

        return ArrayList(viableSorted.filterIsInstance<LocationData>())
    }
}
