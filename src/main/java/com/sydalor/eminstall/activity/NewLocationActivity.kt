package com.sydalor.eminstall.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.sydalor.eminstall.AccessControl
import com.sydalor.eminstall.EIApplication
import com.sydalor.eminstall.LocationApi
import com.sydalor.eminstall.R
import com.sydalor.eminstall.ServerConfig
import com.sydalor.eminstall.model.CreateLocationResponse
import com.sydalor.eminstall.model.LocationData
import com.sydalor.eminstall.model.LocationFieldType
import com.sydalor.eminstall.model.LocationType
import com.sydalor.eminstall.model.NewLocationField
import com.sydalor.eminstall.model.OrganizationData
import com.sydalor.eminstall.model.parseErrorResponse
import com.sydalor.eminstall.ui.session.SessionStore
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Creates a physical address or a loadcenter under one of the given parents. Started for result
 * 12345; on success it returns the created location under "newLocationData".
 */
class NewLocationActivity : ToolbarActivity() {

    lateinit var appComponent: AccessControl
    lateinit var presenter: SessionStore
    lateinit var serverConfig: ServerConfig

    private lateinit var locationType: LocationType
    private lateinit var organization: OrganizationData
    private var parentLocations: ArrayList<LocationData> = arrayListOf()

    private lateinit var errorView: TextView
    private lateinit var createButton: View
    private lateinit var progressBar: ProgressBar

    /**
     * The view that holds each field's value: an EditText for text fields, a Spinner for
     * selections.
     */
    private val inputs = LinkedHashMap<NewLocationField, View>()
    /**
     * The view that shows each field's error: the EditText itself, or a selection's label.
     */
    private val errorViews = HashMap<NewLocationField, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_location)
        (application as EIApplication).component.injectNewLocationActivity(this)

        locationType = LocationType.valueOf(intent.getStringExtra("locationType") ?: LocationType.address.name)
        organization = intent.getSerializableExtra("organization") as OrganizationData
        @Suppress("UNCHECKED_CAST")
        intent.getBundleExtra("bundled")?.getSerializable("parentLocations")?.let {
            parentLocations = it as ArrayList<LocationData>
        }
        title = getString(R.string.new_location_title, locationType.displayName())

        errorView = findViewById(R.id.new_location_error)
        progressBar = findViewById(R.id.new_location_progress)
        createButton = findViewById(R.id.create_location_button)
        createButton.setOnClickListener { submit() }

        val container: LinearLayout = findViewById(R.id.new_location_fields)
        for (field in fieldsFor(locationType)) {
            addField(container, field)
        }
    }

    /**
     * An address sits under a parent location and carries its street address; a loadcenter sits
     * under a physical address.
     */
    private fun fieldsFor(type: LocationType): List<NewLocationField> = NewLocationField.values().filter {
        when (it) {
            NewLocationField.parentLocation -> type == LocationType.address
            NewLocationField.physicalAddress -> type == LocationType.equipment
            NewLocationField.city, NewLocationField.state, NewLocationField.postalCode,
            NewLocationField.street1, NewLocationField.street2 -> type == LocationType.address
            else -> true
        }
    }

    private fun addField(container: LinearLayout, field: NewLocationField) {
        val placeholder = field.placeholder(locationType)
        if (field.fieldType() == LocationFieldType.selection) {
            val label = TextView(this).apply { text = placeholder }
            val spinner = Spinner(this).apply {
                adapter = ArrayAdapter(this@NewLocationActivity, android.R.layout.simple_spinner_dropdown_item,
                    parentLocations.map { it.pathName })
            }
            container.addView(label)
            container.addView(spinner)
            inputs[field] = spinner
            errorViews[field] = label
        } else {
            val editText = EditText(this).apply { hint = placeholder }
            container.addView(editText)
            inputs[field] = editText
            errorViews[field] = editText
        }
    }

    private fun textOf(field: NewLocationField): String? =
        (inputs[field] as? EditText)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    private fun parentOf(field: NewLocationField): LocationData? =
        (inputs[field] as? Spinner)?.selectedItemPosition?.let { parentLocations.getOrNull(it) }

    /**
     * Flags every required field left empty and sends nothing until all are filled.
     */
    private fun submit() {
        errorView.visibility = View.GONE
        var valid = true
        for ((field, view) in inputs) {
            val filled = if (view is Spinner) parentOf(field) != null else textOf(field) != null
            errorViews[field]?.error = if (!filled && !field.isOptional(locationType)) {
                valid = false
                getString(R.string.required)
            } else {
                null
            }
        }
        if (valid) {
            createLocation(buildLocation())
        }
    }

    private fun buildLocation(): LocationData {
        val location = LocationData(
            name = textOf(NewLocationField.locationName) ?: "",
            locationType = locationType,
            parentLocationId = (parentOf(NewLocationField.parentLocation) ?: parentOf(NewLocationField.physicalAddress))?.id,
            organizationId = organization.id,
            description = textOf(NewLocationField.description),
            contact = textOf(NewLocationField.contactName),
            email = textOf(NewLocationField.contactEmail),
            phone = textOf(NewLocationField.contactPhone)
        )
        if (locationType == LocationType.address) {
            location.address = LocationData.Address(
                textOf(NewLocationField.city),
                textOf(NewLocationField.state),
                textOf(NewLocationField.postalCode),
                textOf(NewLocationField.street1),
                textOf(NewLocationField.street2)
            )
        }
        return location
    }

    private fun createLocation(location: LocationData) {
        setBusy(true)
        val network = serverConfig.api
        network.retrofit.create(LocationApi::class.java).createLocation(location)
            .enqueue(object : Callback<CreateLocationResponse> {
                override fun onResponse(call: Call<CreateLocationResponse>, response: Response<CreateLocationResponse>) {
                    setBusy(false)
                    val created = response.body()?.data
                    if (response.isSuccessful && created != null) {
                        setResult(Activity.RESULT_OK, Intent().putExtra("newLocationData", created))
                        finish()
                        return
                    }
                    // Each validation message goes to the field it names; the rest, and a failure
                    // without validations, show above the form.
                    val error = parseErrorResponse(network.retrofit, response)
                    val unplaced = ArrayList<String>()
                    for (validation in error.error?.validations.orEmpty()) {
                        val view = validation.property
                            ?.let { NewLocationField.Companion.fieldFromValidationsProperty(it) }
                            ?.let { errorViews[it] }
                        if (view != null) {
                            view.error = validation.message
                        } else {
                            validation.message?.let { unplaced.add(it) }
                        }
                    }
                    if (unplaced.isNotEmpty() || error.error?.validations.isNullOrEmpty()) {
                        showError(TextUtils.join("\n", listOf(error.nonNullMessage()) + unplaced))
                    }
                }

                override fun onFailure(call: Call<CreateLocationResponse>, t: Throwable) {
                    setBusy(false)
                    showError(getString(R.string.create_location_failed))
                }
            })
    }

    private fun setBusy(busy: Boolean) {
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        createButton.isEnabled = !busy
    }

    private fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }
}
