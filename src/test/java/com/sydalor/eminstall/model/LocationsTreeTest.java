/*
 * Checks how LocationsTree.buildTree turns a flat, unordered array of locations into a
 * parent-linked tree. It also checks which addresses the tree keeps as viable, and which create
 * permissions and candidate parents it derives from the organization and the locations. Every test
 * uses the fixture from the tree helper: one root "site" with three addresses, equipment under two
 * of them, and an orphan whose parent id matches nothing. Only the organization's createLocation
 * permission varies between calls. Tests read derived lists, change a permission after the tree is
 * built, or insert new leaves.
 */
package com.sydalor.eminstall.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class LocationsTreeTest {
    /**
     * The permissions go into an ArrayList so that a test can add to the list in place later; the
     * list from Arrays.asList alone is fixed-size and would throw on add.
     */
    private static LocationData location(String id, String name, LocationType type, String parent, LocationPermission... permissions) {
        LocationData location = new LocationData();
        location.setId(id);
        location.setName(name);
        location.setLocationType(type);
        location.setParentLocationId(parent);
        location.setPermissions(new ArrayList<>(Arrays.asList(permissions)));
        return location;
    }

    /**
     * Reduces nodes to their ids in order, so the assertions check ordering as well as membership.
     */
    private static List<String> ids(List<LocationData> locations) {
        List<String> ids = new ArrayList<>();
        for (LocationData location : locations) {
            ids.add(location.getId());
        }
        return ids;
    }

    private static LocationsTree tree(boolean organizationMayCreate) {
        OrganizationData organization = new OrganizationData();
        // Only when true does the organization get createLocation; otherwise its permissions are
        // left at whatever OrganizationData starts with.
        if (organizationMayCreate) {
            organization.setPermissions(new LocationPermission[]{LocationPermission.createLocation});
        }
        // Children come before their parents in the list, and one names a parent that does not exist.
        return LocationsTree.Companion.buildTree(organization, new LocationData[]{
                location("e2", "b panel", LocationType.equipment, "a2", LocationPermission.createDevice),
                location("e1", "Z Panel", LocationType.equipment, "a1", LocationPermission.createDevice),
                location("e0", "No devices", LocationType.equipment, "a1"),
                location("a1", "Oak", LocationType.address, "site", LocationPermission.createLocation),
                location("a2", "elm", LocationType.address, "site"),
                location("a3", "Empty", LocationType.address, "site"),
                location("site", "Site", LocationType.custom, null),
                location("lost", "Lost", LocationType.address, "missing", LocationPermission.createLocation)});
    }

    @Test
    public void buildsTheTreeAndKeepsViableAddressesSorted() {
        LocationsTree tree = tree(false);
        // The only root is "site"; "lost" names a parent missing from the array and does not
        // become a second root.
        assertEquals(1, tree.getChildren().size());
        // Index 1 of the viable list is a1 ("Oak"), because the list is ordered by name regardless
        // of case: "elm" comes first even though 'O' sorts before 'e' in plain string order. Its
        // first viable child is e1, and the path name joins ancestor names with " > ".
        LocationData e1 = (LocationData) tree.getViablePhysicalAddresses().get(1).getChildren().get(0);
        assertEquals("Site > Oak > Z Panel", e1.getPathName());
        assertNull(tree.getChildren().get(0).getParent());

        // An address is viable when it may create locations or holds a loadcenter that may create devices.
        assertEquals(List.of("a2", "a1"), ids(tree.getViablePhysicalAddresses()));
        // Under a1, e0 has no createDevice and is left out, so only e1 remains. The adapter's flat
        // list then interleaves each viable address with its viable equipment in that same order.
        assertEquals(List.of("e1"), ids(tree.getViablePhysicalAddresses().get(1).viableLoadcenterChildren()));
        assertEquals(List.of("a2", "e2", "a1", "e1"), ids(new LocationListAdapter(
                org.robolectric.RuntimeEnvironment.getApplication(), tree).getFlatList()));
    }

    @Test
    public void createPermissionsComeFromTheOrganizationAndTheLocations() {
        LocationsTree tree = tree(false);
        // The organization lacks createLocation, so no address may be created. a1's createLocation
        // still allows a new loadcenter, which makes a1 the only candidate parent for one. No
        // location that could hold an address carries the permission, so there are no candidate
        // parents for a new address.
        assertFalse(tree.getHasCreateAddressPermission());
        assertTrue(tree.getHasCreateLoadcenterPermission());
        assertEquals(List.of("a1"), ids(tree.getPossibleParentsForNewLoadcenter()));
        assertEquals(List.of(), ids(tree.getPossibleParentsForNewPhysicalAddress()));
        assertTrue(tree(true).getHasCreateAddressPermission());

        // The tree holds the same LocationData objects it was given. Adding createLocation to
        // site's list after the build shows up on the next read, so these permissions and
        // candidate lists reflect the nodes' current state.
        LocationData site = (LocationData) tree.getChildren().get(0);
        site.getPermissions().add(LocationPermission.createLocation);
        assertTrue(tree.getHasCreateAddressPermission());
        assertEquals(List.of("site"), ids(tree.getPossibleParentsForNewPhysicalAddress()));
    }

    @Test
    public void insertLeafNeedsAKnownParent() {
        LocationsTree tree = tree(false);
        LocationData panel = location("e3", "New", LocationType.equipment, "a2", LocationPermission.createDevice);
        // insertLeaf links the node through parentLocationId, so under a2 it gets the full path
        // name. A parent id that matches no node returns false. A null parent adds the node as a
        // new root, which raises the root count from one to two.
        assertTrue(tree.insertLeaf(panel));
        assertEquals("Site > elm > New", panel.getPathName());
        assertFalse(tree.insertLeaf(location("e4", "Nowhere", LocationType.equipment, "missing")));
        assertTrue(tree.insertLeaf(location("top", "Top", LocationType.custom, null)));
        assertEquals(2, tree.getChildren().size());
    }
}
