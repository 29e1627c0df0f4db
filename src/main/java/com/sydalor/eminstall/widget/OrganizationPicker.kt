/*
 * Builds an organization chooser inside a given layout, filling a list either from a server fetch
 * or from values already kept on the tutorial, and reporting each choice to the listener. The
 * constructor picks one of three paths from the tutorial's stored organization and organizations,
 * and `fetchOrganizations` hands sorted results back through success and failure lambdas. The
 * installer organization is kept out of the list and is offered only through a training dialog
 * opened by one of two buttons. The tutorial is held weakly, so every read or write through it
 * does nothing once it is gone.
 */
package com.sydalor.eminstall.widget

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.Network
import com.sydalor.eminstall.OrganizationApi
import com.sydalor.eminstall.R
import com.sydalor.eminstall.model.OrganizationData
import com.sydalor.eminstall.model.OrganizationResponse
import com.sydalor.eminstall.model.parseErrorResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.lang.ref.WeakReference

/**
 * Wraps an inflated layout and holds the tutorial weakly, so this picker does not keep it alive;
 * all child views are looked up once in init.
 */
class OrganizationPicker(private val linearLayout: LinearLayout, private val tutorialRef: WeakReference<TutorialView>, private val listener: OnOrganizationChangeListener) {

    private var organizationList: ListView
    private var progressBar: ProgressBar
    private var emptyStateTrainingButton: Button
    private var bottomTrainingButton: Button
    private var bottomTrainingButtonWrapper: RelativeLayout
    private var statusLabel: TextView
    private var statusLabelWrapper: RelativeLayout
    private lateinit var app: EIApplication

    init {
        organizationList = linearLayout.findViewById(R.id.organization_list)
        progressBar = linearLayout.findViewById(R.id.organization_list_progressbar)
        emptyStateTrainingButton = linearLayout.findViewById(R.id.empty_state_training_button)
        bottomTrainingButton = linearLayout.findViewById(R.id.bottom_training_button)
        bottomTrainingButtonWrapper = linearLayout.findViewById(R.id.bottom_training_button_wrapper)
        statusLabel = linearLayout.findViewById(R.id.status_label)
        statusLabelWrapper = linearLayout.findViewById(R.id.status_label_wrapper)
        app = linearLayout.context.applicationContext as EIApplication
        val organization = tutorialRef.get()?.organization
        val organizations = tutorialRef.get()?.organizations
        val currentOrganization = tutorialRef.get()?.currentOrganization

        // Reports the stored organization, possibly null, before any list is built, so the
        // listener starts from the tutorial's current state.
        notifyOrganizationSelected(organization)
        statusLabelWrapper.visibility = View.GONE

        // Fetches only when nothing is stored; storing the filtered list below, and the
        // organization on a single result, lets a later picker take the restore path instead.
        if (organizations == null && organization == null) {
            progressBar.visibility = View.VISIBLE

            fetchOrganizations({
                progressBar.visibility = View.GONE

                if (it.isNotEmpty()) {
                    // Presence is checked on the full result before filtering, because filtering
                    // drops the installer organization that the training buttons need.
                    val hasInstaller = it.any { org -> org.isInstallerOrganization() }

                    // Remove the installer organization from the results.
                    val filteredResults = it.filterNot { o -> o.isInstallerOrganization() }
                    tutorialRef.get()?.organizations = ArrayList(filteredResults)

                    organizationList.adapter = ArrayAdapter(linearLayout.context, R.layout.list_row, filteredResults.map { m -> m.name })

                    // Positions map into filteredResults, the same list the adapter was built
                    // from, so row and organization stay aligned.
                    organizationList.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
                        notifyOrganizationSelected(filteredResults[pos])
                    }

                    if (hasInstaller) {
                        // The installer organization is used as the current organization.
                        val installer = it.first { o -> o.isInstallerOrganization() }
                        tutorialRef.get()?.currentOrganization = installer

                        updateActionButtons(installer, filteredResults)
                    } else {
                        updateActionButtons(null, filteredResults)
                    }

                    // Example: a response of [installer, Acme] gives filteredResults [Acme], so
                    // Acme is selected, checked and the tutorial advanced at once;
                    // updateActionButtons shows no training button for a single entry.
                    if (filteredResults.size == 1) {
                        tutorialRef.get()?.organization = filteredResults.single()
                        notifyOrganizationSelected(filteredResults.single())
                        organizationList.setItemChecked(0, true)
                        tutorialRef.get()?.nextButton?.performClick()
                    }
                } else {
                    val statusText = app.getString(R.string.no_organization_install_permission)
                    showStatus(statusText)
                    // Keeps an empty list on the tutorial, so the stored organizations are
                    // non-null after this branch.
                    tutorialRef.get()?.organizations = it.toCollection(ArrayList())
                }

            }, {
                progressBar.visibility = View.GONE
                showStatus(it)
            })
        } else if (organizations != null && organization != null) {
            val mappedValues = organizations.map { item -> item.name }
            organizationList.adapter = ArrayAdapter(linearLayout.context, R.layout.list_row, mappedValues)
            // Rows are matched by name, so -1 (name not in the list) leaves nothing checked and
            // skips the extra notification.
            val index = mappedValues.indexOf(organization.name)

            if (index != -1) {
                organizationList.setItemChecked(index, true)
                organizationList.setSelection(index)
                notifyOrganizationSelected(organization)
            }

            // Handles click listener off list view items
            organizationList.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
                notifyOrganizationSelected(organizations[pos])
            }

            if (currentOrganization != null) {
                tutorialRef.get()?.currentOrganization = currentOrganization
                updateActionButtons(currentOrganization, organizations)
            } else {
                updateActionButtons(null, organizations)
            }
        } else {
            showStatus("Sorry, there was a problem, please try again.")
        }
    }

    private fun notifyOrganizationSelected(organization: OrganizationData?) {
        listener.onOrganizationSelected(organization)
    }

    /**
     * Both lambdas are called from the Retrofit callback once the enqueued request finishes; the
     * call runs asynchronously, so init returns before either runs.
     */
    private fun fetchOrganizations(success: (organizations: Array<OrganizationData>) -> Unit, failure: (message: String) -> Unit) {
        val network = app.serverConfig.api
        val service = network.retrofit.create(OrganizationApi::class.java)
        val call = OrganizationApi.ApiRequests.`getOrganization$default`(service, false, false, 3, null)
        call.enqueue(OrganizationFetchCallback(success, network, failure))
    }

    /**
     * Turns a Retrofit result into one of the two lambdas: a name-sorted array on success, or a
     * user-facing message on transport or HTTP failure.
     */
    private class OrganizationFetchCallback(private val onSuccess: (organizations: Array<OrganizationData>) -> Unit,
                                            private val network: Network,
                                            private val onError: (message: String) -> Unit) : Callback<OrganizationResponse> {
        /**
         * Transport-level failure such as no connection; the throwable is only logged and the user
         * gets a fixed message.
         */
        override fun onFailure(call: Call<OrganizationResponse>, t: Throwable) {
            Log.e(TAG, Log.getStackTraceString(t), t)
            onError("Error retrieving organizations.")
        }

        override fun onResponse(call: Call<OrganizationResponse>, response: Response<OrganizationResponse>) {
            val fetched = response.body()?.organizations

            // Success needs both a successful status and a non-null organizations list; a
            // successful response with no list still goes to the error branch.
            if (response.isSuccessful && fetched != null) {
                val organizations = fetched.sortedWith(NameComparator()).toTypedArray()
                Log.i(TAG, "Successfully fetched ${organizations.size} organizations")
                onSuccess(organizations)
            } else {
                Log.e(TAG, "Unable to get organizations: ${response.message()}")
                // Error body is parsed with the same Retrofit instance that made the call, and its
                // message is appended to the text shown.
                val errorResponse = parseErrorResponse(network.retrofit, response)
                onError("Sorry, there was a problem loading your organizations: ${errorResponse.nonNullMessage()}")
            }
        }

        private class NameComparator : Comparator<OrganizationData> {
            override fun compare(o1: OrganizationData, o2: OrganizationData): Int {
                // compareValues orders by the natural ordering of name, so sorting is
                // case-sensitive.
                return compareValues(o1.name, o2.name)
            }
        }
    }

    private fun showStatus(text: String) {
        linearLayout.findViewById<TextView>(R.id.status_label).text = text
        statusLabelWrapper.visibility = View.VISIBLE
    }

    /**
     * Shows at most one of the status label, the empty-state button and the bottom button;
     * everything is hidden first so a previous state never lingers.
     */
    private fun updateActionButtons(current: OrganizationData?, organizations: List<OrganizationData>) {
        statusLabelWrapper.visibility = View.GONE
        emptyStateTrainingButton.visibility = View.GONE
        bottomTrainingButtonWrapper.visibility = View.GONE

        // No selectable organizations: the permission message is always shown, and the empty-state
        // training button only appears when an installer organization exists.
        if (organizations.isEmpty()) {
            val statusText = app.getString(R.string.no_organization_install_permission)
            showStatus(statusText)

            if (current == null) {
                return
            }

            emptyStateTrainingButton.visibility = View.VISIBLE
            emptyStateTrainingButton.setOnClickListener {
                showTestOrganizationDialog(linearLayout.context, current)
            }

        } else if (organizations.size >= 2) {
            if (current == null) {
                return
            }

            bottomTrainingButtonWrapper.visibility = View.VISIBLE
            bottomTrainingButton.setOnClickListener {
                showTestOrganizationDialog(linearLayout.context, current)
            }
        }
    }

    /**
     * Clears checked rows first, so the list no longer shows a user choice while the training
     * organization is offered; requestLayout redraws the cleared state.
     */
    private fun showTestOrganizationDialog(context: Context, organization: OrganizationData) {
        organizationList.clearChoices()
        organizationList.requestLayout()

        val dialogBuilder = AlertDialog.Builder(context)
        val dialog = dialogBuilder.create()
        dialog.setTitle("Training Mode")
        dialog.setMessage("Would you like to commission a device to a test organization?")
        // Accepting reports the installer organization as the selection and advances the tutorial
        // through its next button.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.use_test_organization)) { _, _ ->
            notifyOrganizationSelected(organization)
            tutorialRef.get()?.nextButton?.performClick()
        }
        // Cancelling only closes the dialog; list choices cleared above stay cleared.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            // Do nothing
        }
        dialog.show()
    }

    /**
     * Receives every selection, including null when no organization is stored and the installer
     * organization chosen through the dialog.
     */
    interface OnOrganizationChangeListener {
        fun onOrganizationSelected(organization: OrganizationData?)
    }

    companion object {
        private const val TAG = "EMCBInstall"
    }
}
