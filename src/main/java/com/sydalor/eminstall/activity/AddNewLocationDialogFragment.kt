/*
 * Dialog that lets the user start creating a physical address or a loadcenter for an organization,
 * offering only the choices that permissions allow. onCreateDialog reads the organization and an
 * optional locations tree from the fragment arguments and inflates the layout. Based on
 * permissions, it sets the description text and makes one or both buttons visible. Each button
 * removes this dialog, then launches NewLocationActivity with the location type, the organization
 * and a bundle of candidate parent locations. showDialog shows the fragment and ignores
 * IllegalStateException.
 */
package com.sydalor.eminstall.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.sydalor.eminstall.R
import com.sydalor.eminstall.model.LocationType
import com.sydalor.eminstall.model.LocationsTree
import com.sydalor.eminstall.model.OrganizationData

class AddNewLocationDialogFragment : DialogFragment() {

    // region Methods

    private fun addLoadcenterButton(
        view: View,
        organization: OrganizationData,
        locationsTree: LocationsTree
    ) {
        val chooseLoadcenterButton: Button = view.findViewById(R.id.chose_loadcenter)
        chooseLoadcenterButton.visibility = View.VISIBLE
        chooseLoadcenterButton.setOnClickListener {
            // Removes this dialog in a committed transaction before the launch below; commit is
            // asynchronous, so the fragment stays attached until the transaction runs.
            activity?.let { activity ->
                activity.supportFragmentManager?.let { supportFragmentManager ->
                    supportFragmentManager.beginTransaction()?.let { transaction ->
                        transaction.remove(this@AddNewLocationDialogFragment)?.let { transaction ->
                            transaction.commit()
                        }
                    }
                }
            }
            // Pass parent locationTypes, organization
            val newLocationIntent = Intent(view.context, NewLocationActivity::class.java)
            // Loadcenters are requested under the equipment location type.
            newLocationIntent.putExtra("locationType", LocationType.equipment.name)
            newLocationIntent.putExtra("organization", organization)
            val bundle = Bundle()
            // Candidate parents are nested in a separate Bundle under "bundled", so the receiver
            // must read that bundle and then its "parentLocations" entry.
            val possibleParents = locationsTree.getPossibleParentsForNewLoadcenter()
            bundle.putSerializable("parentLocations", possibleParents)
            newLocationIntent.putExtra("bundled", bundle)
            // Started from the host activity, so the result with request code 12345 goes to the
            // activity's onActivityResult, not to this fragment.
            activity?.startActivityForResult(newLocationIntent, 12345)
        }
    }

    private fun addPhysicalAddressButton(
        view: View,
        organization: OrganizationData,
        locationsTree: LocationsTree
    ) {
        val choosePhysicalAddressButton: Button =
            view.findViewById(R.id.chose_physical_address)
        choosePhysicalAddressButton.visibility = View.VISIBLE
        choosePhysicalAddressButton.setOnClickListener {
            activity?.let { activity ->
                activity.supportFragmentManager?.let { supportFragmentManager ->
                    supportFragmentManager.beginTransaction()?.let { transaction ->
                        transaction.remove(this@AddNewLocationDialogFragment)?.let { transaction ->
                            transaction.commit()
                        }
                    }
                }
            }
            // Pass parent locationTypes, organization
            val newLocationIntent =
                Intent(view.context, NewLocationActivity::class.java)
            // Same flow as the loadcenter button, with the address type and parents suited to a
            // physical address.
            newLocationIntent.putExtra("locationType", LocationType.address.name)
            newLocationIntent.putExtra("organization", organization)
            val bundle = Bundle()
            val possibleParents = locationsTree.getPossibleParentsForNewPhysicalAddress()
            bundle.putSerializable("parentLocations", possibleParents)
            newLocationIntent.putExtra("bundled", bundle)
            activity?.startActivityForResult(newLocationIntent, 12345)
        }
    }

    private var viewCache: HashMap<Any, Any>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // SELECTED_ORGANIZATION is required: if it is missing or the arguments are null, this
        // non-null cast throws.
        val organization: OrganizationData =
            arguments?.getSerializable("SELECTED_ORGANIZATION") as OrganizationData
        // The tree is optional; when it is null, no button is made visible and the description
        // keeps its layout text.
        val locationsTree: LocationsTree? =
            arguments?.getSerializable("LOCATIONSTREE") as LocationsTree?

        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.add_new_location_dialog, null)
        val alertDialog = AlertDialog.Builder(activity).setView(view).create()

        if (locationsTree != null) {
            // Address creation is allowed by either the organization's location permission or the
            // tree's address permission; loadcenter creation depends on the tree alone.
            val canCreateAddress: Boolean = organization.hasCreateLocationPermission ||
                locationsTree.getHasCreateAddressPermission()
            val canCreateLoadcenter: Boolean =
                locationsTree.getHasCreateLoadcenterPermission()
            val description: TextView = view.findViewById(R.id.add_new_description)
            // Example: address true and loadcenter false shows only the address button; false and
            // true shows only the loadcenter button; both false shows the no-permissions text;
            // both true goes to the else branch and shows both buttons.
            if (!canCreateAddress || !canCreateLoadcenter) {
                if (canCreateAddress) {
                    description.text = "Add a new physical address."
                    addPhysicalAddressButton(view, organization, locationsTree)
                } else if (!canCreateAddress && canCreateLoadcenter) {
                    description.text = "Add a new loadcenter."
                    addLoadcenterButton(view, organization, locationsTree)
                } else {
                    description.text =
                        "No permissions to create new physical addresses or loadcenters" +
                        " for this organization."
                }
            } else {
                description.text = "Add a new physical address or loadcenter."
                addPhysicalAddressButton(view, organization, locationsTree)
                addLoadcenterButton(view, organization, locationsTree)
            }
        }
        return alertDialog
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    // endregion

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    /**
     * A null fragmentManager throws NullPointerException at the !! and is not caught; only
     * IllegalStateException from show, such as after the host's state is saved, is ignored.
     */
    fun showDialog(fragmentManager: FragmentManager?, tag: String?) {
        try {
            show(fragmentManager!!, tag)
        } catch (ex: java.lang.IllegalStateException) {
            // ignoring this
        }
    }
}
