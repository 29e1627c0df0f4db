/*
 * Builds a form for a new location from the intent's location type, organization and optional
 * parent list, then posts the filled LocationData through serverConfig's API. onCreate reads the
 * extras and adds one input per field that belongsTo the type, recording it in inputs and
 * errorViews. submit walks those same maps to flag empty required fields, buildLocation reads them
 * back through textOf and parentOf, and createLocation sends the result. Spinner positions map
 * one-to-one onto parentLocations, so that list must stay unchanged once the fields are built. A
 * reply either finishes with the created location or spreads its messages over the fields and the
 * banner.
 */
package com.sydalor.eminstall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydalor.eminstall.AccessControl;
import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.LocationApi;
import com.sydalor.eminstall.Network;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.ServerConfig;
import com.sydalor.eminstall.model.CreateLocationResponse;
import com.sydalor.eminstall.model.ErrorResponse;
import com.sydalor.eminstall.model.ErrorResponseKt;
import com.sydalor.eminstall.model.LocationData;
import com.sydalor.eminstall.model.LocationFieldType;
import com.sydalor.eminstall.model.LocationType;
import com.sydalor.eminstall.model.NewLocationField;
import com.sydalor.eminstall.model.OrganizationData;
import com.sydalor.eminstall.ui.session.SessionStore;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a physical address or a loadcenter under one of the given parents. Started for result
 * 12345; on success it returns the created location under "newLocationData".
 */
public class NewLocationActivity extends ToolbarActivity {
    AccessControl accessControl;
    SessionStore loginStore;
    /**
     * Must be set before the first submit, since createLocation takes its API from it.
     */
    ServerConfig serverConfig;

    private LocationType locationType;
    private OrganizationData organization;
    /**
     * Stays empty when the intent carries no bundled list; a selection field then shows an empty
     * Spinner and can never count as filled.
     */
    private ArrayList<LocationData> parentLocations = new ArrayList<>();

    private TextView errorView;
    private View createButton;
    private ProgressBar progressBar;

    /**
     * The view that holds each field's value: an EditText for text fields, a Spinner for
     * selections. errorViews holds the view that shows its error: the EditText, or the
     * selection's label.
     */
    private final EnumMap<NewLocationField, View> inputs = new EnumMap<>(NewLocationField.class);
    private final EnumMap<NewLocationField, TextView> errorViews = new EnumMap<>(NewLocationField.class);

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_location);
        ((EIApplication) getApplication()).getComponent().injectNewLocationActivity(this);

        // valueOf throws for a missing extra or a name that matches no LocationType constant
        // exactly.
        locationType = LocationType.valueOf(getIntent().getStringExtra("locationType"));
        // Must be present: buildLocation reads its id with no null check.
        organization = (OrganizationData) getIntent().getSerializableExtra("organization");
        Bundle bundled = getIntent().getBundleExtra("bundled");
        // Either a missing bundle or a missing key keeps the empty list from the field
        // initializer.
        if (bundled != null && bundled.getSerializable("parentLocations") != null) {
            parentLocations = (ArrayList<LocationData>) bundled.getSerializable("parentLocations");
        }
        setTitle(getString(R.string.new_location_title, locationType.displayName()));

        errorView = findViewById(R.id.new_location_error);
        progressBar = findViewById(R.id.new_location_progress);
        createButton = findViewById(R.id.create_location_button);
        // submit validates first and only starts the network call if every required field is
        // filled.
        createButton.setOnClickListener(v -> submit());

        LinearLayout container = findViewById(R.id.new_location_fields);
        // The enum's declaration order decides the order in which the inputs are stacked.
        for (NewLocationField field : NewLocationField.values()) {
            if (belongsTo(field, locationType)) {
                addField(container, field);
            }
        }
    }

    /**
     * An address sits under a parent location and carries its street address; a loadcenter sits
     * under a physical address.
     */
    private static boolean belongsTo(NewLocationField field, LocationType type) {
        // For example, street1 belongs only to an address, physicalAddress only to equipment, and
        // locationName, which falls to default, to every type.
        switch (field) {
            case physicalAddress:
                return type == LocationType.equipment;
            case parentLocation:
            case city:
            case state:
            case postalCode:
            case street1:
            case street2:
                return type == LocationType.address;
            default:
                return true;
        }
    }

    private void addField(LinearLayout container, NewLocationField field) {
        String placeholder = field.placeholder(locationType);
        // A selection lists every parent by path name whatever the field. Its label takes the
        // error because errorViews holds TextViews and a Spinner is not one.
        if (field.fieldType() == LocationFieldType.selection) {
            TextView label = new TextView(this);
            label.setText(placeholder);
            List<String> names = new ArrayList<>();
            for (LocationData parent : parentLocations) {
                names.add(parent.getPathName());
            }
            Spinner spinner = new Spinner(this);
            // Adapter positions match parentLocations indices, which parentOf relies on.
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            container.addView(label);
            container.addView(spinner);
            inputs.put(field, spinner);
            errorViews.put(field, label);
        } else {
            EditText editText = new EditText(this);
            editText.setHint(placeholder);
            container.addView(editText);
            inputs.put(field, editText);
            errorViews.put(field, editText);
        }
    }

    /**
     * Trims the text and gives null when blank, or when the field has no EditText. For example, "
     * " gives null and " Main " gives "Main".
     */
    private String textOf(NewLocationField field) {
        View view = inputs.get(field);
        String text = view instanceof EditText ? ((EditText) view).getText().toString().trim() : "";
        return text.isEmpty() ? null : text;
    }

    /**
     * Turns the selected position into the matching parent. A position of -1, from an empty
     * Spinner, a non-Spinner or an absent field, gives null.
     */
    private LocationData parentOf(NewLocationField field) {
        View view = inputs.get(field);
        int position = view instanceof Spinner ? ((Spinner) view).getSelectedItemPosition() : -1;
        return position >= 0 && position < parentLocations.size() ? parentLocations.get(position) : null;
    }

    /**
     * Flags every required field left empty and sends nothing until all are filled.
     */
    private void submit() {
        // Hides the banner from an earlier attempt so only this attempt's errors show.
        errorView.setVisibility(View.GONE);
        boolean valid = true;
        for (NewLocationField field : inputs.keySet()) {
            // A selection counts as filled when a parent is chosen; any other field counts when
            // its trimmed text is non-empty.
            boolean filled = inputs.get(field) instanceof Spinner ? parentOf(field) != null : textOf(field) != null;
            boolean missing = !filled && !field.isOptional(locationType);
            // Passing null on filled fields clears marks left by an earlier submit or by server
            // validations.
            errorViews.get(field).setError(missing ? getString(R.string.required) : null);
            // The loop does not stop at a miss, so every empty required field is flagged at once.
            valid &= !missing;
        }
        if (valid) {
            createLocation(buildLocation());
        }
    }

    private LocationData buildLocation() {
        LocationData location = new LocationData();
        // The name falls back to an empty string; the other text fields stay null when blank.
        String name = textOf(NewLocationField.locationName);
        location.setName(name != null ? name : "");
        location.setLocationType(locationType);
        // Only one of the two parent fields exists for a type: an address reads parentLocation,
        // and any other type reads physicalAddress, which belongsTo adds only for equipment. For
        // other types parentOf returns null and no parent id is set.
        LocationData parent = parentOf(locationType == LocationType.address ? NewLocationField.parentLocation : NewLocationField.physicalAddress);
        location.setParentLocationId(parent != null ? parent.getId() : null);
        location.setOrganizationId(organization.getId());
        location.setDescription(textOf(NewLocationField.description));
        location.setContact(textOf(NewLocationField.contactName));
        location.setEmail(textOf(NewLocationField.contactEmail));
        location.setPhone(textOf(NewLocationField.contactPhone));
        // Only addresses get an Address; its blank parts go in as null.
        if (locationType == LocationType.address) {
            location.setAddress(new LocationData.Address(textOf(NewLocationField.city), textOf(NewLocationField.state),
                    textOf(NewLocationField.postalCode), textOf(NewLocationField.street1), textOf(NewLocationField.street2)));
        }
        return location;
    }

    private void createLocation(LocationData location) {
        // Disabling the button while the request runs keeps a second tap from sending a duplicate.
        setBusy(true);
        // The same Network is used again in onResponse to read the error body with its converters.
        final Network network = serverConfig.getApi();
        network.getRetrofit().create(LocationApi.class).createLocation(location).enqueue(new Callback<CreateLocationResponse>() {
            @Override
            public void onResponse(Call<CreateLocationResponse> call, Response<CreateLocationResponse> response) {
                setBusy(false);
                // A successful status with no body or no data still falls through to the error
                // path.
                LocationData created = response.body() != null ? response.body().getData() : null;
                if (response.isSuccessful() && created != null) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("newLocationData", created));
                    finish();
                    return;
                }
                // Each validation message goes to the field it names; the rest, and a failure
                // without validations, show above the form.
                ErrorResponse error = ErrorResponseKt.parseErrorResponse(network.getRetrofit(), response);
                // A missing error object or validation list leaves validations null, which the
                // banner check below treats like an empty list.
                List<ErrorResponse.Validation> validations = error.getError() != null ? error.getError().getValidations() : null;
                List<String> unplaced = new ArrayList<>();
                if (validations != null) {
                    for (ErrorResponse.Validation validation : validations) {
                        // A validation without a property, or whose property maps to no field in
                        // this form, goes to the banner instead. One with neither field nor
                        // message is dropped.
                        NewLocationField field = validation.getProperty() != null
                                ? NewLocationField.Companion.fieldFromValidationsProperty(validation.getProperty()) : null;
                        TextView view = field != null ? errorViews.get(field) : null;
                        if (view != null) {
                            view.setError(validation.getMessage());
                        } else if (validation.getMessage() != null) {
                            unplaced.add(validation.getMessage());
                        }
                    }
                }
                // Example: two validations placed on fields show no banner. One placed and one
                // unplaced show the general message above the unplaced one. No validations show
                // only the general message.
                if (validations == null || validations.isEmpty() || !unplaced.isEmpty()) {
                    // The general message goes first; nonNullMessage supplies a fallback text when
                    // the body carries none.
                    unplaced.add(0, error.nonNullMessage());
                    showError(TextUtils.join("\n", unplaced));
                }
            }

            @Override
            public void onFailure(Call<CreateLocationResponse> call, Throwable t) {
                // Retrofit calls this for transport failures such as no connection; error statuses
                // arrive in onResponse instead.
                setBusy(false);
                showError(getString(R.string.create_location_failed));
            }
        });
    }

    private void setBusy(boolean busy) {
        // Every path out of the request calls this with false, so the spinner and the button
        // always recover together.
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        createButton.setEnabled(!busy);
    }

    private void showError(String message) {
        // Replaces rather than appends to the banner text; the next submit hides it again.
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
