/*
 * Drives TutorialActivity against the test server through its organization and location pages,
 * after TestHost.signIn has stored a real session. Each test launches through TestHost.launch,
 * which creates, starts and resumes the activity and records it so the next prepare() destroys it.
 * Server answers reach the views only when the main looper runs, so the tests wait with
 * TestHost.idleUntil, which fails after 20 seconds. statusOnPage reads a page's status label by
 * finding the pager child that holds a known view.
 */
package com.drarevel.blinkup;

import static com.drarevel.blinkup.TutorialActivityTest.tutorial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tutorial's organization and location pages, as the server answers them. */
@RunWith(RobolectricTestRunner.class)
public class TutorialPickersTest {
    private EIApplication app;

    @Before
    public void setUp() {
        // prepare() destroys activities an earlier test left running and restarts the server, so
        // no earlier test's activities or server data carry into this one.
        app = TestHost.prepare();
    }

    /**
     * Returns the status text of the attached pager page that contains viewIdOnPage. It returns
     * null when no attached child holds that id or when the label is hidden, and the callers poll
     * it until it is non-null.
     */
    private static String statusOnPage(TutorialActivity activity, int viewIdOnPage) {
        ViewGroup pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The page is found by a view it holds, so the lookup does not depend on which index
            // the page has among the pager's children.
            if (child.findViewById(viewIdOnPage) != null) {
                TextView status = child.findViewById(R.id.status_label);
                // A hidden label counts as no message, so a page that loaded without error reads
                // as null.
                return status.isShown() ? status.getText().toString() : null;
            }
        }
        return null;
    }

    /**
     * With the installer account, confirming the Training Mode dialog moves the pager to page 1,
     * and the location list then loads two rows, the second being the training loadcenter.
     */
    @Test
    public void theTrainingButtonOffersTheInstallerOrganization() {
        TestHost.signIn(TestHost.INSTALLER);
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, tutorial(app, false, 0)).get();
        View training = activity.findViewById(R.id.bottom_training_button);
        // The click waits until the button is shown, and idleUntil fails the test if that takes
        // more than 20 seconds.
        TestHost.idleUntil(training::isShown);
        training.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Training Mode", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the page change is applied before the pager is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        ListView locations = activity.findViewById(R.id.location_list);
        // The count of 2 is awaited before row 1 is read, so getView is not asked for a row that
        // has not loaded yet.
        TestHost.idleUntil(() -> locations.getAdapter().getCount() == 2);
        assertEquals("Training Loadcenter", ((TextView) locations.getAdapter().getView(1, null, locations)).getText().toString());
    }

    /**
     * With an account that has a single organization, the test expects the tutorial to move to
     * page 1 and load that organization's two locations with no tap at all.
     */
    @Test
    public void aSingleOrganizationIsChosenAndPassedAtOnce() {
        TestHost.signIn(TestHost.SOLO);
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, tutorial(app, false, 0)).get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TestHost.idleUntil(() -> pager.getCurrentItem() == 1);
        ListView locations = activity.findViewById(R.id.location_list);
        TestHost.idleUntil(() -> locations.getAdapter().getCount() == 2);
    }

    /**
     * Starting on page 3, Next moves the indicator to 4, and a click on the indicator container
     * steps both the pager and the indicator back to 3.
     */
    @Test
    public void theIndicatorFollowsNextAndATapGoesBackAPage() {
        TestHost.signIn(TestHost.INSTALLER);
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, tutorial(app, true, 3)).get();
        com.sydalor.eminstall.widget.CirclePageIndicatorContainer indicator = activity.findViewById(R.id.indicator);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, indicator.indicator.getCurrentPage());
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(4, indicator.indicator.getCurrentPage());

        indicator.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, indicator.indicator.getCurrentPage());
    }

    @Test
    public void failedLoadsShowTheServersMessage() {
        TestHost.signIn(TestHost.INSTALLER);
        TutorialActivity activity = TestHost.launch(TutorialActivity.class, tutorial(app, false, 0)).get();
        ListView organizations = activity.findViewById(R.id.organization_list);
        TestHost.idleUntil(() -> organizations.getAdapter() != null);
        // Picks row 0 so that Next has an organization to advance with.
        organizations.performItemClick(null, 0, 0);
        // Maintenance is switched on only after the organizations have loaded, so the first
        // failure lands on the location request.
        TestHost.server().setMaintenance(true);
        activity.findViewById(R.id.next_button).performClick();
        TestHost.idleUntil(() -> statusOnPage(activity, R.id.location_list) != null);
        assertEquals("Sorry, there was a problem loading physical addresses: The service is down for maintenance.",
                statusOnPage(activity, R.id.location_list));

        // The maintenance flag is still set, so the new activity's organization request fails as
        // well.
        TutorialActivity again = TestHost.launch(TutorialActivity.class, tutorial(app, false, 0)).get();
        TestHost.idleUntil(() -> statusOnPage(again, R.id.organization_list) != null);
        assertEquals("Sorry, there was a problem loading your organizations: The service is down for maintenance.",
                statusOnPage(again, R.id.organization_list));
        // With no organizations loaded, Next stays disabled.
        assertTrue(!again.findViewById(R.id.next_button).isEnabled());
    }
}
