/*
 * Creates locations from the tutorial's location page against the test server. setUp signs in,
 * opens TutorialActivity in wireless mode, picks the first organization and waits for its four
 * locations. openForm taps Add and then a button in the selectLoadcenter dialog, which starts
 * NewLocationActivity for a result. create fills that form by field hint, submits it and passes
 * the result back to the tutorial. The tests check where new rows land and which row is checked,
 * that Next follows the checked row's type, and that local and server validation errors show on
 * their fields.
 */
package com.sydalor.eminstall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarevel.blinkup.TutorialActivity;
import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;
import com.sydalor.eminstall.model.LocationData;
import com.sydalor.eminstall.model.LocationType;
import com.sydalor.eminstall.widget.TutorialView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Creating a location from the tutorial's location page. */
@RunWith(RobolectricTestRunner.class)
public class NewLocationActivityTest {
    private EIApplication app;
    /**
     * tutorial and locations are set again in each setUp and are shared by the helpers below.
     */
    private TutorialActivity tutorial;
    private ListView locations;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        TestHost.signIn(TestHost.INSTALLER);
        // Mode WIRELESS is given straight to TutorialActivity rather than going through
        // ConnectActivity.
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("mode", TutorialActivity.Mode.WIRELESS);
        tutorial = TestHost.launch(TutorialActivity.class, intent).get();
        ListView organizations = tutorial.findViewById(R.id.organization_list);
        TestHost.idleUntil(() -> organizations.getAdapter() != null);
        organizations.performItemClick(null, 0, 0);
        tutorial.findViewById(R.id.next_button).performClick();
        locations = tutorial.findViewById(R.id.location_list);
        // Four rows is what the first organization loads; each create in the tests adds one row,
        // bringing the count to 5 and then 6.
        TestHost.idleUntil(() -> locations.getAdapter().getCount() == 4);
    }

    /** Add, then the dialog's button: the new-location screen opens for a result. */
    private ShadowActivity.IntentForResult openForm(int dialogButton) {
        tutorial.findViewById(R.id.add_new_location).performClick();
        // Makes the dialog fragment added by the click findable by its tag at once.
        tutorial.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ((DialogFragment) tutorial.getSupportFragmentManager().findFragmentByTag("selectLoadcenter")).getDialog();
        dialog.findViewById(dialogButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(tutorial).getNextStartedActivityForResult();
        // create later answers through receiveResult with this same intent, which Robolectric
        // matches to this request.
        assertEquals(12345, started.requestCode);
        return started;
    }

    /**
     * Returns the EditText among new_location_fields whose hint equals the given text exactly. It
     * throws AssertionError when none matches, so a renamed hint fails the test by name.
     */
    private static EditText field(Activity activity, String hint) {
        ViewGroup fields = activity.findViewById(R.id.new_location_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof EditText && hint.equals(((EditText) fields.getChildAt(i)).getHint().toString())) {
                return (EditText) fields.getChildAt(i);
            }
        }
        throw new AssertionError("no field " + hint);
    }

    /** Fills the form, creates, and hands the result back to the tutorial as Android would. */
    private LocationData create(ShadowActivity.IntentForResult started, String... hintsAndValues) {
        NewLocationActivity form = TestHost.launch(NewLocationActivity.class, started.intent).get();
        // Arguments alternate hint and value. An odd count throws ArrayIndexOutOfBoundsException
        // at the last hint.
        for (int i = 0; i < hintsAndValues.length; i += 2) {
            field(form, hintsAndValues[i]).setText(hintsAndValues[i + 1]);
        }
        form.findViewById(R.id.create_location_button).performClick();
        // The form finishes only after the server has answered the create, so the test polls
        // isFinishing.
        TestHost.idleUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        shadowOf(tutorial).receiveResult(started.intent, Activity.RESULT_OK, result);
        // With a condition that is always true, idleUntil runs the main looper once, which lets
        // the tutorial handle the result.
        TestHost.idleUntil(() -> true);
        return (LocationData) result.getSerializableExtra("newLocationData");
    }

    /**
     * Returns the text of the row at the list's checked position, as the adapter renders it.
     */
    private String checkedRow() {
        return ((TextView) locations.getAdapter().getView(locations.getCheckedItemPosition(), null, locations)).getText().toString();
    }

    @Test
    public void anAddressThenALoadcenterUnderItAppearSelected() {
        ShadowActivity.IntentForResult addressForm = openForm(R.id.chose_physical_address);
        assertEquals(LocationType.address.name(), addressForm.intent.getStringExtra("locationType"));
        LocationData address = create(addressForm, "Name", "1 New Road", "City", "Springfield",
                "State", "IL", "Postal Code", "62701", "Street 1", "1 New Road");
        // The new address is created under loc-101, not under the checked row.
        assertEquals("loc-101", address.getParentLocationId());
        // The 4 loaded rows plus the new address give 5.
        assertEquals(5, locations.getAdapter().getCount());
        // The new row is checked, and its label is the parent's name, then " > ", then its own
        // name.
        assertEquals("Bright Spark Main Site > 1 New Road", checkedRow());
        // With an address checked, Next stays disabled.
        assertFalse(tutorial.findViewById(R.id.next_button).isEnabled());

        LocationData loadcenter = create(openForm(R.id.chose_loadcenter), "Name", "New Panel");
        // The loadcenter's parent is the address just created, because that address was the
        // checked row.
        assertEquals(address.getId(), loadcenter.getParentLocationId());
        TestHost.idleUntil(() -> locations.getAdapter().getCount() == 6);
        assertEquals("New Panel", checkedRow());
        // With the new loadcenter checked, Next is enabled.
        assertTrue(tutorial.findViewById(R.id.next_button).isEnabled());

        // Another loadcenter, then the new one again: clicks read the list as it now stands.
        TutorialView view = (TutorialView) ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
        // Looks up loc-104 and then the new loadcenter by id when each click is made, so the
        // positions shifted by the inserts do not matter. After each click, the TutorialView's
        // location must be that row.
        for (String id : new String[]{"loc-104", loadcenter.getId()}) {
            for (int i = 0; i < locations.getAdapter().getCount(); i++) {
                if (id.equals(((LocationData) locations.getAdapter().getItem(i)).getId())) {
                    locations.performItemClick(null, i, i);
                }
            }
            assertEquals(id, view.location.getId());
        }
    }

    @Test
    public void aRequiredFieldLeftEmptyIsFlaggedAndNothingIsSent() {
        // Only City is filled, so Name is the required field that is left empty.
        NewLocationActivity form = TestHost.launch(NewLocationActivity.class, openForm(R.id.chose_physical_address).intent).get();
        field(form, "City").setText("Springfield");
        form.findViewById(R.id.create_location_button).performClick();

        // Name gets the required error, while City has a value and Description is optional, so
        // neither is flagged.
        assertEquals(form.getString(R.string.required), field(form, "Name").getError().toString());
        assertNull(field(form, "City").getError());
        assertNull(field(form, "Description (optional)").getError());
        // The button stays enabled and the activity keeps running, so nothing was submitted.
        assertTrue(form.findViewById(R.id.create_location_button).isEnabled());
        assertFalse(form.isFinishing());
    }

    @Test
    public void aServerValidationErrorShowsOnItsField() {
        NewLocationActivity form = TestHost.launch(NewLocationActivity.class, openForm(R.id.chose_loadcenter).intent).get();
        field(form, "Name").setText("Panel B");
        // The email is optional, so the form does not block it and the invalid value goes to the
        // server.
        field(form, "Contact Email (optional)").setText("not-an-email");
        form.findViewById(R.id.create_location_button).performClick();

        // The error is set only after the server replies, so the test polls for it on the email
        // field.
        TestHost.idleUntil(() -> field(form, "Contact Email (optional)").getError() != null);
        assertNull(field(form, "Name").getError());
        assertFalse(form.isFinishing());
    }
}
