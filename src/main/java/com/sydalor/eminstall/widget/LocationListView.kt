/*
 * Shows an organization's locations in a list inside a given layout and reports the picked
 * location to a listener. It fetches the locations from the server only when the TutorialView
 * behind the weak reference has no locations tree yet. State is shared through that TutorialView:
 * refresh reads its organization and locationsTree and stores a freshly built tree back on it, and
 * addLocation inserts into that same tree before rebuilding the adapter. Server results arrive
 * through LocationsCallback, whose success and error lambdas switch the progress bar, status
 * label, list and add button. The add button opens a dialog fragment seeded with the organization
 * and the current tree.
 */
package com.sydalor.eminstall.widget

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.LocationApi
import com.sydalor.eminstall.R
import com.sydalor.eminstall.activity.AddNewLocationDialogFragment
import com.sydalor.eminstall.model.LocationData
import com.sydalor.eminstall.model.LocationListAdapter
import com.sydalor.eminstall.model.LocationType
import com.sydalor.eminstall.model.LocationsTree
import com.sydalor.eminstall.model.OrganizationData
import com.facebook.react.bridge.UiThreadUtil
import java.lang.ref.WeakReference

/**
 * The layout must contain every view id looked up below, and its context must be a
 * FragmentActivity whose application is an EIApplication, or construction throws.
 */
class LocationListView(private val linearLayout: LinearLayout,
                       private val tutorialRef: WeakReference<TutorialView>,
                       private val listener: OnLocationChangeListener) {
    private val listView: ListView = linearLayout.findViewById(R.id.location_list)
    private val addButton: Button = linearLayout.findViewById(R.id.add_new_location)
    private val progressBar: ProgressBar = linearLayout.findViewById(R.id.location_list_progressbar)
    private val fragmentActivity: FragmentActivity = linearLayout.context as FragmentActivity
    private val statusLabel: TextView = linearLayout.findViewById(R.id.status_label)
    private val app: EIApplication = linearLayout.context.applicationContext as EIApplication
    /**
     * Replaced by a new fragment on every click of the add button.
     */
    private var addLocationDialog: AddNewLocationDialogFragment? = null

    interface OnLocationChangeListener {
        /**
         * Receives the tapped or newly added equipment location, or null after an address is
         * added.
         */
        fun onLocationChanged(location: LocationData?)
    }

    companion object {
        private const val TAG = "LocationList"
    }

    /**
     * The filter quotes the organization id, so id 42 gives organizationId eq '42'; if the
     * TutorialView is gone the id renders as null inside the quotes.
     */
    private fun loadLocations(onLoaded: (Array<LocationData>) -> Unit, onError: (String) -> Unit) {
        val network = app.serverConfig.api
        val locationApi = network.retrofit.create(LocationApi::class.java)
        val filter = "'${tutorialRef.get()?.organization?.id}'"
        val call = LocationApi.ApiRequests.`getLocations$default`(locationApi, "organizationId eq $filter", false, 2, null)
        call.enqueue(LocationsCallback(onLoaded, network, onError))
    }

    private fun notifyListener(data: LocationData?) {
        listener.onLocationChanged(data)
    }

    /**
     * The index in the flattened list is used as the list row, so callers pass the current
     * adapter's flatList; an id not in the list leaves the selection unchanged.
     */
    private fun selectLocation(list: ArrayList<LocationData>, locationId: String?) {
        val locationIds = list.map { it.id }
        val index = locationIds.indexOf(locationId)
        if (index != -1) {
            listView.setItemChecked(index, true)
            listView.setSelection(index)
        }
    }

    /**
     * Runs after the view fields above are initialised, giving the list an empty adapter before
     * refresh either loads data or swaps in a stored tree.
     */
    init {
        val locationsTree = LocationsTree.getEmpty()
        val applicationContext = app.applicationContext
        listView.adapter = LocationListAdapter(applicationContext, locationsTree)
        refresh()
    }

    private fun setStatus(message: String) {
        linearLayout.findViewById<TextView>(R.id.status_label).apply {
            text = message
            visibility = View.VISIBLE
        }
    }

    /**
     * Shown when the organization may create locations or the tree allows creating an address or a
     * loadcenter, otherwise hidden; each call installs a fresh click listener that replaces the
     * previous one.
     */
    private fun configureAddButton(organization: OrganizationData, tree: LocationsTree) {
        val hasOrgPermission = organization.hasCreateLocationPermission
        val hasAddressPermission = tree.getHasCreateAddressPermission()
        val showAddButton = hasOrgPermission || hasAddressPermission
        addButton.visibility = when {
            showAddButton -> View.VISIBLE
            tree.getHasCreateLoadcenterPermission() -> View.VISIBLE
            else -> View.GONE
        }
        addButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addLocationDialog = AddNewLocationDialogFragment()
                // Read at click time rather than using the tree parameter, so a tree rebuilt by a
                // later refresh is the one passed; it is null if the TutorialView is gone.
                val locationsTree = tutorialRef.get()?.locationsTree

                val bundle = Bundle()
                bundle.putSerializable("SELECTED_ORGANIZATION", organization)
                bundle.putSerializable("LOCATIONSTREE", locationsTree)
                addLocationDialog?.arguments = bundle
                addLocationDialog?.show(fragmentActivity.supportFragmentManager, "selectLoadcenter")
            }
        })
    }

    /**
     * Does nothing when the TutorialView or its tree is gone. An added address clears the
     * listener's selection and then selects the new row. Added equipment becomes the listener's
     * selection, and the row selected is the TutorialView's current location.
     */
    fun addLocation(newLocation: LocationData) {
        val locationsTree = tutorialRef.get()?.locationsTree ?: return
        when (newLocation.locationType) {
            LocationType.address -> {
                locationsTree.insertLeaf(newLocation)
                notifyListener(null)
                // Adapter and view changes are queued on the UI thread through UiThreadUtil.
                UiThreadUtil.runOnUiThread {
                    (listView.adapter as? LocationListAdapter)?.updateList(locationsTree)
                    (listView.adapter as? LocationListAdapter)?.notifyDataSetChanged()
                    // With a stored tree, refresh takes its second branch and installs a new
                    // adapter, so the flatList read next comes from that adapter.
                    refresh()
                    val flatList = (listView.adapter as? LocationListAdapter)?.flatList ?: ArrayList<LocationData>()
                    selectLocation(flatList, newLocation.id)
                }
            }
            LocationType.equipment -> {
                locationsTree.insertLeaf(newLocation)
                notifyListener(newLocation)
                UiThreadUtil.runOnUiThread {
                    (listView.adapter as LocationListAdapter).updateList(locationsTree)
                    (listView.adapter as? LocationListAdapter)?.notifyDataSetChanged()
                    UiThreadUtil.runOnUiThread {
                        // Selects whatever location the TutorialView holds now, which is not
                        // necessarily newLocation.
                        tutorialRef.get()?.location?.id?.let {
                            val flatList = (listView.adapter as LocationListAdapter).flatList
                            selectLocation(flatList, it)
                        }
                    }
                }
            }
            else -> {
                val message = "Unhandled locationType ${newLocation.locationType.displayName()}"
            }
        }
    }

    /**
     * With an organization but no tree it fetches and builds one. With both it shows the stored
     * tree at once. Otherwise it shows a generic error. The add button and status label are hidden
     * first and shown again only by the paths that need them.
     */
    fun refresh() {
        addButton.visibility = View.GONE
        statusLabel.visibility = View.GONE
        val organization = tutorialRef.get()?.organization
        val tree = tutorialRef.get()?.locationsTree
        if (tree == null && organization != null) {
            progressBar.visibility = View.VISIBLE
            listView.visibility = View.GONE
            loadLocations({ locations: Array<LocationData> ->
                progressBar.visibility = View.GONE
                // Storing the tree lets later refresh and addLocation calls reuse it without
                // another request.
                val tree = LocationsTree.buildTree(organization, locations)
                tutorialRef.get()?.locationsTree = tree
                // With no viable physical address the list stays hidden and the message depends on
                // the organization's create permission; the add button can still appear through
                // tree permissions.
                if (tree.getViablePhysicalAddresses().isEmpty()) {
                    configureAddButton(organization, tree)
                    val statusText = if (organization.hasCreateLocationPermission) {
                        "No physical addresses found.\nPlease create a physical address."
                    } else {
                        "No physical addresses found.\n" +
                                "You do not have permission to create a physical address for this organization."
                    }
                    setStatus(statusText)
                } else {
                    configureAddButton(organization, tree)
                    val applicationContext = app.applicationContext
                    listView.adapter = LocationListAdapter(applicationContext, tree)
                    listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // Rows follow the flattened tree order; a position outside it is
                            // caught and ignored.
                            val flatList = (listView.adapter as LocationListAdapter).flatList
                            try {
                                notifyListener(flatList[position])
                            } catch (e: IndexOutOfBoundsException) {
                                val message = "Error: ${e.localizedMessage}"
                            }
                        }
                    }
                    listView.visibility = View.VISIBLE
                }
            }) { errorMessage: String ->
                progressBar.visibility = View.GONE
                setStatus(errorMessage)
            }
        } else if (tree != null && organization != null) {
            val applicationContext = app.applicationContext
            listView.adapter = LocationListAdapter(applicationContext, tree)
            val flatList = (listView.adapter as LocationListAdapter).flatList
            tutorialRef.get()?.location?.id?.let {
                selectLocation(flatList, it)
            }
            listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    try {
                        notifyListener((listView.adapter as LocationListAdapter).flatList[position])
                    } catch (e: IndexOutOfBoundsException) {
                        val message = "Error: ${e.localizedMessage}"
                    }
                }
            }
            listView.visibility = View.VISIBLE
            configureAddButton(organization, tree)
        } else {
            // Reached when the TutorialView is gone or has no organization.
            setStatus("Sorry, there was a problem, please try again.")
        }
    }
}
