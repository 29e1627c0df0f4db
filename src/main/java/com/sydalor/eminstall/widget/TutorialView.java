/*
 * Builds a paged, non-swipeable setup walkthrough that gathers Wi-Fi details, optional static IP
 * and proxy settings, an organization and a location, then hands them to a finish listener.
 * TutorialView wires listeners into TutorialPagerAdapter, which inflates each page and creates the
 * matching form when a typed page is instantiated. Form state is cached in both the adapter and
 * the view's fields: the adapter's getters refresh the cache from a live form, and its setters
 * push values into a form if one exists. Callers must run setup (or setPages) before restoreState,
 * saveState, selectLocation or any dialog result, since all of them use the adapter.
 */
package com.sydalor.eminstall.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sydalor.eminstall.EIApplication;
import com.sydalor.eminstall.R;
import com.sydalor.eminstall.UrlProber;
import com.sydalor.eminstall.activity.ConnectivityBlockedDialogFragment;
import com.sydalor.eminstall.activity.ProgressDialogFragment;
import com.sydalor.eminstall.activity.ResultListener;
import com.sydalor.eminstall.model.AppState;
import com.sydalor.eminstall.model.LocationData;
import com.sydalor.eminstall.model.LocationsTree;
import com.sydalor.eminstall.model.OrganizationData;
import com.drarevel.blinkup.IpSettings;
import com.drarevel.blinkup.ProxySettings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hosts the pager, the Next and close buttons and a page indicator, and also receives dialog
 * results, routing them by request code.
 */
public class TutorialView extends LinearLayout implements ResultListener {

    /**
     * Receives the final Wi-Fi state plus static IP and proxy settings; notifyFinish passes null
     * for either when its use flag is false.
     */
    public interface FinishListener {
        void onFinish(WifiFormController.WifiFormState wifiFormState, IpSettings staticIp, ProxySettings proxy);
    }

    /**
     * Called when Next is pressed on a LOCATION page while a location is selected.
     */
    public interface LocationSelectionListener {
        void onLocationSelected(final LocationData locationData);
    }

    /**
     * Describes one page by resource IDs; a resource value of 0 means the page has no such image,
     * footer or footer icon.
     */
    public static class TutorialPage {

        public enum PageType {
            NORMAL,
            WIFI_INFO,
            CONNECTIVITY,
            STATIC_IP,
            PROXY,
            ORGANIZATION,
            LOCATION,
            START_BLINKUP
        }

        /**
         * Title and message are always required and are fixed once the page exists; every other
         * attribute is optional and set through PageBuilder.
         */
        final int titleRes;
        final int messageRes;
        /**
         * Image, footer text and footer icon are each treated as present only when greater than 0,
         * which instantiateItem checks per field.
         */
        int imageRes = 0;
        int footerRes = 0;
        int footerIconRes = 0;
        /**
         * Type picks which form, if any, instantiateItem inflates into the page; NORMAL pages show
         * only text, image and footer.
         */
        PageType type = PageType.NORMAL;

        private TutorialPage(int titleRes, int messageRes) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
        }

        /**
         * Mutates a single page instance, so build returns that same object and any setter called
         * after build still changes it.
         */
        public static class PageBuilder {
            final private TutorialPage page;

            public PageBuilder(int titleRes, int messageRes) {
                this.page = new TutorialPage(titleRes, messageRes);
            }

            public PageBuilder setType( PageType type ) {
                page.type = type;
                return this;
            }

            public PageBuilder setImage(int resId) {
                page.imageRes = resId;
                return this;
            }

            /**
             * The icon and the text are independent: setFooter(icon, 0) sets an icon but leaves
             * the footer INVISIBLE, because visibility depends only on the text resource.
             */
            public PageBuilder setFooter(int iconResId, int resId) {
                page.footerIconRes = iconResId;
                page.footerRes = resId;
                return this;
            }

            /**
             * Returns the builder's own page rather than a copy.
             */
            public TutorialPage build() {
                return page;
            }
        }
    }

    /**
     * Inflates pages on demand and owns the live form controllers for the Wi-Fi, static IP, proxy
     * and location pages, keeping the last known values of each so they survive page destruction
     * and can be applied to forms created later.
     */
    private static class TutorialPagerAdapter extends PagerAdapter implements ResultListener {

        /**
         * Held weakly so the adapter does not keep the view alive; pickers receive this reference,
         * and the START_BLINKUP summary dereferences it.
         */
        private final WeakReference<TutorialView> tutorialRef;
        private final List<TutorialPage> pages;
        private WifiFormController wifiForm;
        private final TextWatcher wifiListener;
        private final WifiFormController.WifiStateListener wifiFormListener;
        /**
         * Cached Wi-Fi, static IP and proxy values; each is refreshed from its form by the
         * matching getter and reapplied when the form is recreated in instantiateItem.
         */
        private WifiFormController.WifiFormState wifiInfo;
        private StaticIpSettingsForm staticIpForm;
        private IpSettings staticIp;
        private final StaticIpSettingsForm.StaticIpChangeListener staticIpListener;
        private ProxySettingsForm proxyForm;
        private ProxySettings proxy;
        private final ProxySettingsForm.ProxyChangeListener proxyListener;
        private final OrganizationPicker.OnOrganizationChangeListener organizationListener;
        private final LocationListView.OnLocationChangeListener locationListener;
        private LocationListView locationForm;

        /**
         * The listeners are created in TutorialView.setup and are handed unchanged to each form as
         * its page is instantiated.
         */
        TutorialPagerAdapter(TutorialView tutorialView, List<TutorialPage> pages,
                                    final TextWatcher wifiListener,
                             final WifiFormController.WifiStateListener wifiFormListener,
                             final StaticIpSettingsForm.StaticIpChangeListener staticIpListener,
                             final ProxySettingsForm.ProxyChangeListener proxyListener,
                             final OrganizationPicker.OnOrganizationChangeListener organizationListener,
                             final LocationListView.OnLocationChangeListener locationListener) {
            this.tutorialRef = new WeakReference<>(tutorialView);
            this.pages = pages;
            this.wifiListener = wifiListener;
            this.wifiFormListener = wifiFormListener;
            this.staticIpListener = staticIpListener;
            this.proxyListener = proxyListener;
            this.organizationListener = organizationListener;
            this.locationListener = locationListener;
        }

        /**
         * Prefills the static IP form from the string stored under "eimp:staticIp"; a missing
         * entry passes null to parseSettings. Goes through setStaticIp, so the value reaches the
         * form only if it already exists, otherwise it is cached for later.
         */
        private void applyStaticIpPrefs(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("eimpPreferences",
                    Context.MODE_PRIVATE);
            String staticIpString = prefs.getString("eimp:staticIp", null);
            setStaticIp(StaticIpSettingsForm.parseSettings(staticIpString));
        }

        /**
         * Same as applyStaticIpPrefs, but for the proxy string stored under "eimp:proxy".
         */
        private void applyProxyPrefs(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("eimpPreferences",
                    Context.MODE_PRIVATE);
            String proxyString = prefs.getString("eimp:proxy", null);
            setProxy(ProxySettingsForm.parseSettings(proxyString));
        }

        /**
         * Does nothing until the Wi-Fi page has been instantiated and wifiForm exists.
         */
        void persistWifiNetwork() {
            if( wifiForm != null )
                wifiForm.persistCurrentNetwork();
        }

        /**
         * One pager position per TutorialPage, in list order.
         */
        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Inflates the shared page layout, fills in the common text, image and footer, then
         * inflates the stub and form for the page's type. The page view itself is returned as the
         * pager's key object, matching isViewFromObject.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            LinearLayout page = (LinearLayout) inflater.inflate(R.layout.tutorial_page, container, false);
            final TutorialPage pageInfo = this.pages.get(position);
            final TextView title = page.findViewById(R.id.title);
            final TextView message = page.findViewById(R.id.msg);
            final ImageView image = page.findViewById(R.id.image);
            final TextView footer = page.findViewById(R.id.footer);

            // If the layout lacks any of the four common views, the page is returned without being
            // filled or added to the container.
            if (title == null || message == null || image == null || footer == null )
                return page;

            title.setText(pageInfo.titleRes);

            // The message resource is read with getText and flattened to a String, then parsed as
            // HTML, so markup written in the resource string becomes styled text.
            message.setText(Html.fromHtml(message.getContext().getText(pageInfo.messageRes).toString()));
            message.setVisibility(View.VISIBLE);

            // With no image the view is GONE and takes no space.
            image.setVisibility(pageInfo.imageRes > 0 ? View.VISIBLE : View.GONE);
            if (pageInfo.imageRes > 0) {
                image.setImageResource(pageInfo.imageRes);
            }

            // With no footer text the footer is INVISIBLE, so it still takes its space and page
            // layouts stay aligned; form pages below override this with GONE.
            footer.setVisibility(pageInfo.footerRes > 0 ? View.VISIBLE : View.INVISIBLE);
            if( pageInfo.footerRes > 0) {
                footer.setText(Html.fromHtml(footer.getContext().getString(pageInfo.footerRes)));
            }

            // The icon goes on the footer's left side, with no drawables on the other three sides.
            if( pageInfo.footerIconRes > 0 ) {
                footer.setCompoundDrawablesWithIntrinsicBounds(pageInfo.footerIconRes, 0,0,0);
            }

            // The picker is created for its side effects only and keeps no reference here;
            // selections arrive through organizationListener.
            if (pageInfo.type == TutorialPage.PageType.ORGANIZATION) {
                ViewStub organizationStub = page.findViewById(R.id.select_organization);
                if (organizationStub != null) {
                    organizationStub.inflate();
                }
                // The picker receives the weak reference to the view, not the view itself.
                new OrganizationPicker(page, tutorialRef, organizationListener);
            }

            // The location form is kept in locationForm so the view can add locations and refresh
            // it later; each new instantiation replaces the previous reference.
            if (pageInfo.type == TutorialPage.PageType.LOCATION) {
                ViewStub locationStub = page.findViewById(R.id.select_location);
                if (locationStub != null) {
                    locationStub.inflate();
                }
                locationForm = new LocationListView(page, tutorialRef, locationListener);
            }

            // Form pages hide the image and footer. The Wi-Fi form gets the cached state if one
            // exists, so a recreated page shows what was entered before.
            if (pageInfo.type == TutorialPage.PageType.WIFI_INFO) {
                image.setVisibility(View.GONE);
                footer.setVisibility( View.GONE );

                final ViewStub stub = page.findViewById(R.id.add_wifi_info);
                if (stub != null)
                    stub.inflate();
                wifiForm = new WifiFormController(page, wifiFormListener, wifiListener );
                if( wifiInfo != null )
                    wifiForm.applyState(wifiInfo);

                Resources res = message.getResources();
                // Whether the message stays above the Wi-Fi form is decided by a boolean resource,
                // so it can vary by resource configuration.
                boolean showWifiStepMessage = res.getBoolean(R.bool.show_tutorial_message_on_wifi_form);
                message.setVisibility(showWifiStepMessage ? View.VISIBLE : View.GONE);
            }

            // A new static IP form replaces any earlier one; cached settings from a previous form
            // or from saved preferences are applied to it.
            if (pageInfo.type == TutorialPage.PageType.STATIC_IP) {
                image.setVisibility(View.GONE);
                footer.setVisibility( View.GONE );

                final ViewStub stub = page.findViewById(R.id.static_ip_info);
                if (stub != null)
                    stub.inflate();
                staticIpForm = new StaticIpSettingsForm(page, staticIpListener );
                if( staticIp != null )
                    staticIpForm.setSettings(staticIp);

                message.setVisibility(View.VISIBLE);
            }

            // Mirrors the static IP branch for the proxy form.
            if (pageInfo.type == TutorialPage.PageType.PROXY) {
                image.setVisibility(View.GONE);
                footer.setVisibility( View.GONE );

                final ViewStub stub = page.findViewById(R.id.proxy_info);
                if (stub != null)
                    stub.inflate();
                proxyForm = new ProxySettingsForm(page, proxyListener );
                if( proxy != null )
                    proxyForm.setSettings(proxy);

                message.setVisibility(View.VISIBLE);
            }

            // The summary shows the organization name and the location's path name on two lines,
            // read from the view's public fields at the moment the page is built.
            if (pageInfo.type == TutorialPage.PageType.START_BLINKUP) {
                final TextView summary = page.findViewById(R.id.summary);
                if (summary != null) {
                    // Organization and location are set by the pickers or by restoreState. The
                    // view itself must still be reachable through the weak reference.
                    final String summaryText = tutorialRef.get().organization.getName() + "\n" + tutorialRef.get().location.getPathName();

                    summary.setText(summaryText);
                    summary.setVisibility(View.VISIBLE);
                }
            }

            // The page is added to the container only after every type-specific form is set up.
            container.addView(page);
            return page;
        }

        /**
         * The object passed in is the page view returned by instantiateItem, so it can be removed
         * directly.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Pages are their own key objects, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Only the existing-Wi-Fi dialog result is handled here; it goes to the Wi-Fi form, which
         * exists only once the Wi-Fi page has been instantiated.
         */
        @Override
        public void onDialogResult(int requestCode, int resultCode, Intent data) {
            if( requestCode == TutorialView.REQ_CODE_DLG_EXISTING_WIFI ) {
                wifiForm.onDialogResult(requestCode, resultCode, data);
            }
        }

        /**
         * When the Wi-Fi form exists, its current state overwrites the cache; otherwise the last
         * cached or restored value is returned, which may be null.
         */
        WifiFormController.WifiFormState getWifiInfo() {
            if( wifiForm != null )
                wifiInfo = wifiForm.getCurrentState();
            return wifiInfo;
        }

        ProxySettings getProxy() {
            if (proxyForm != null)
                proxy = proxyForm.getSettings();
            return proxy;
        }

        IpSettings getStaticIp() {
            if (staticIpForm != null)
                staticIp = staticIpForm.getSettings();
            return staticIp;
        }

        /**
         * Stores the state first so a form created later still receives it in instantiateItem.
         */
        void setWifiInfo(WifiFormController.WifiFormState wifiInfo) {
            this.wifiInfo = wifiInfo;
            if( wifiForm != null )
                wifiForm.applyState(wifiInfo);
        }

        void setProxy(ProxySettings proxy) {
            this.proxy = proxy;
            if (proxyForm != null)
                proxyForm.setSettings(proxy);
        }

        void setStaticIp(IpSettings staticIp) {
            this.staticIp = staticIp;
            if (staticIpForm != null)
                staticIpForm.setSettings(staticIp);
        }
    }

    /**
     * Request codes used to route dialog results in onDialogResult; the loading dialog is built
     * with REQ_CODE_DLG_CONNECTIVITY_LOADING so its result cancels the probe.
     */
    static final private int REQ_CODE_DLG_SEIZURE_INTRO = 1000;
    static final private int REQ_CODE_DLG_EXISTING_WIFI = 1001;
    static final private int REQ_CODE_DLG_CONNECTIVITY_LOADING = 1002;

    /**
     * Created in init from the application object; checkConnectivity starts a probe with it and
     * the loading dialog result cancels it.
     */
    private UrlProber connectivityClient;

    private TutorialPagerAdapter adapter;
    private ToggleSwipeViewPager pager;
    private CirclePageIndicatorContainer indicator;
    /**
     * Public and assigned in setup; setNextEnabled dereferences it without a null check, so the
     * layout is expected to provide it.
     */
    public Button nextButton;

    // return values from connectivity tutorial page
    private WifiFormController.WifiFormState wifiInfo = null;
    private IpSettings staticIp = null;
    private ProxySettings proxy = null;
    /**
     * Must be set before Next is pressed on the last page, since notifyFinish calls it
     * unconditionally; showSeizureWarning checks it first.
     */
    private FinishListener finishListener = null;

    /**
     * Set through setOnLoadcenterSelectionListener; setup declares a local listener with the same
     * name, so code inside setup uses TutorialView.this to reach this field.
     */
    private LocationSelectionListener locationListener = null;

    // return values from Organization/Location
    public ArrayList<OrganizationData> organizations;
    /**
     * organization and location are written by the page listeners, saved and restored through
     * Bundles, and read by the START_BLINKUP summary.
     */
    public OrganizationData organization;
    /**
     * When its ID equals the selected organization's ID, entering the ORGANIZATION page clears the
     * selection, so Next stays disabled until a different organization is picked.
     */
    public OrganizationData currentOrganization;
    public LocationsTree locationsTree;
    public LocationData location;

    /**
     * Kept so the probe callbacks can dismiss it; it stays null until showConnectivityLoading has
     * run once.
     */
    private ProgressDialogFragment loadingDialog;

    public TutorialView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Reads fresh values from the adapter rather than the view's fields, so edits on a visible
     * form are included.
     */
    private void notifyFinish() {
        IpSettings staticIp = adapter.getStaticIp();
        ProxySettings proxy = adapter.getProxy();

        // Settings whose useStaticIp or useProxy is false are passed on as null.
        if( staticIp != null && !staticIp.useStaticIp )
            staticIp = null;
        if( proxy != null && !proxy.useProxy )
            proxy = null;
        // The Wi-Fi state is passed as is and may be null if no Wi-Fi form or state ever existed.
        finishListener.onFinish(adapter.getWifiInfo(), staticIp, proxy);
    }

    /**
     * The Next button's window token is used to close the soft keyboard; before setup assigns the
     * button there is nothing to hide, so the method returns early.
     */
    private void hideKeyboard() {
        if( nextButton == null )
            return;

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if( imm != null )
            imm.hideSoftInputFromWindow(nextButton.getWindowToken(), InputMethodManager
                .HIDE_NOT_ALWAYS);
    }

    /**
     * The single gate for moving forward; listeners and page selection call it after checking
     * their page's validity.
     */
    private void setNextEnabled( boolean enabled ) {
        nextButton.setEnabled(enabled);
    }

    /**
     * Inflates the tutorial layout into this view and makes it vertical; pager, buttons and
     * indicator are found later in setup.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.tutorial,
                this);
        setOrientation(VERTICAL);

        // The application context must be an EIApplication, since it is cast directly to create
        // the URL prober.
        connectivityClient = ((EIApplication) context.getApplicationContext()).createUrlProber();
    }

    /**
     * Returns true and shows a progress dialog only when the Wi-Fi form is not in WPS mode and its
     * SSID exactly matches the network the device is on now. Any other case returns false, and the
     * caller then skips the probe.
     */
    private boolean showConnectivityLoading() {
        WifiFormController.WifiFormState wifiState = adapter.getWifiInfo();
        // No state, or WPS mode (which has no typed SSID to compare), means there is nothing to
        // check.
        if( wifiState == null || wifiState.mode == R.id.wps_form )
            return false;

        // A null entered SSID, or one that differs from the current SSID, for example "Office"
        // entered while connected to "Guest", skips the check.
        String eiNetwork = com.drarevel.blinkup.CloudLaunchConfig.getCurrentWifiSSID(getContext());
        String ssid = wifiState.ssid;
        if( ssid == null || !ssid.equals(eiNetwork))
            return false;

        // The context must be a FragmentActivity to reach its support fragment manager.
        FragmentActivity activity = (FragmentActivity)getContext();
        loadingDialog = new ProgressDialogFragment.Builder()
                .setMessageId(R.string.connectivity_loading_msg)
                .setRequestCode(REQ_CODE_DLG_CONNECTIVITY_LOADING)
                .build();
        loadingDialog.showSafely(activity.getSupportFragmentManager(), "connectivityLoading");
        return true;
    }

    /**
     * Returns 0 before setup has found the pager.
     */
    public int getPosition() {
        if( this.pager == null )
            return 0;
        return this.pager.getCurrentItem();
    }

    /**
     * Routes dialog results by request code; codes not listed here are ignored.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // The seizure-intro result moves forward one page only when the user confirmed.
        switch (requestCode) {
            case REQ_CODE_DLG_SEIZURE_INTRO:
                if (resultCode == Activity.RESULT_OK && pager != null) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
                break;
            // Needs the adapter, so setup must have run.
            case TutorialView.REQ_CODE_DLG_EXISTING_WIFI:
                this.adapter.onDialogResult(requestCode, resultCode, data);
                break;
            // Cancelling the loading dialog stops the probe and re-enables Next so the user is not
            // stuck waiting.
            case REQ_CODE_DLG_CONNECTIVITY_LOADING:
                connectivityClient.cancel();
                setNextEnabled(true);
                break;
        }
    }

    /**
     * Works only after the LOCATION page has been instantiated, because locationForm is set there.
     */
    public void selectLocation(LocationData locationData) {
        adapter.locationForm.addLocation(locationData);
    }

    public void setOnFinishListener(FinishListener listener) {
        finishListener = listener;
    }

    public void setOnLoadcenterSelectionListener(LocationSelectionListener listener) {
        locationListener = listener;
    }

    /**
     * Same as setup starting at the first page.
     */
    public void setPages(List<TutorialPage> pages) {
        setup(pages, 0);
    }

    /**
     * Does nothing without a finish listener. If the warning was accepted before, it finishes at
     * once; otherwise it shows a dialog whose positive button records acceptance and then
     * finishes, while cancel just closes it.
     */
    public void showSeizureWarning() {
        if (finishListener != null) {
            if( AppState.understandsBlinkUpWarning() ) {
                notifyFinish();
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                adb.setTitle(R.string.seizure_warning_title)
                        .setMessage(R.string.seizure_warning_text)
                        .setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppState.saveUserUnderstandsBlinkUpWarning();

                                notifyFinish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .setIcon(android.R.drawable.ic_dialog_alert);
                // The dialog must be shown before its icon view can be found and tinted.
                AlertDialog dialog = adb.show();

                // Tints the alert icon with a fixed color, using SRC_IN so only the icon's shape
                // keeps the new color.
                ImageView iconView = dialog.findViewById(android.R.id.icon);
                if( iconView != null ) {
                    iconView.setColorFilter(Color.parseColor("#f47721"), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Reads the same keys saveState writes and skips any that are absent. Existing objects are
     * reused, and each restored value is passed to the adapter so a form that already exists, or
     * is created later, shows it.
     */
    public void restoreState(Bundle inState) {
        final Parcelable blinkupState = inState.getParcelable("blinkupInfo");
        if( blinkupState != null ) {
            // The Wi-Fi state is created empty when needed, then filled from the saved Parcelable.
            if( wifiInfo == null )
                wifiInfo = new WifiFormController.WifiFormState();

            wifiInfo.restoreState(blinkupState);
            adapter.setWifiInfo(wifiInfo);
        }

        // Static IP and proxy follow the same pattern as the Wi-Fi state.
        final Parcelable staticIpState = inState.getParcelable("staticIpInfo");
        if( staticIpState != null ) {
            // A fresh object starts with useStaticIp false before the saved state is applied with restoreFromParcel().
            if( staticIp == null ) {
                staticIp = new IpSettings();
                staticIp.useStaticIp = false;
            }
            staticIp.restoreFromParcel(staticIpState);
            adapter.setStaticIp(staticIp);
        }

        final Parcelable proxyState = inState.getParcelable("proxyInfo");
        if( proxyState != null ) {
            if( proxy == null ) {
                proxy = new ProxySettings();
                proxy.useProxy = false;
            }
            proxy.restoreFromParcel(proxyState);
            adapter.setProxy(proxy);
        }

        // Organization and location are replaced only when their keys exist, so state set earlier
        // is kept otherwise.
        if( inState.containsKey("organization") )
            organization = (OrganizationData)inState.getSerializable("organization");
        if( inState.containsKey("location") )
            location = (LocationData)inState.getSerializable("location");
    }

    /**
     * Pulls the latest values from the adapter into the fields first, then writes only the
     * non-null ones, so restoreState sees a missing key for anything never entered.
     */
    public void saveState(Bundle outState) {

        wifiInfo = adapter.getWifiInfo();
        if( wifiInfo != null )
            outState.putParcelable("blinkupInfo", wifiInfo.toBundle());

        staticIp = adapter.getStaticIp();
        if( staticIp != null )
            outState.putParcelable("staticIpInfo", staticIp.saveToParcel());

        proxy = adapter.getProxy();
        if( proxy != null )
            outState.putParcelable("proxyInfo", proxy.saveToParcel());

        if( organization != null )
            outState.putSerializable("organization", organization);
        if( location != null )
            outState.putSerializable("location", location);
    }

    /**
     * Wires everything together: finds views, builds the per-form listeners, creates the adapter
     * and installs the navigation handlers, then moves to initialPos. Each form listener stores
     * its value in a view field and enables Next according to that value's validity.
     */
    public void setup(List<TutorialPage> pages, int initialPos ) {
        final View closeButton = findViewById(R.id.close_button);
        this.pager = findViewById(R.id.viewpager);
        this.nextButton = findViewById(R.id.next_button);

        // Only onTextChanged matters: after each edit, Next is enabled when the adapter can
        // produce a Wi-Fi state.
        TextWatcher wifiListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                WifiFormController.WifiFormState wifiState = adapter.getWifiInfo();
                setNextEnabled(wifiState != null);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        // Fired by the Wi-Fi form itself; a null state means the form is incomplete and disables
        // Next.
        WifiFormController.WifiStateListener wifiFormListener = new WifiFormController.WifiStateListener() {
            @Override
            public void onStateChanged(final WifiFormController.WifiFormState newState) {
                wifiInfo = newState;
                setNextEnabled(newState != null);
            }
        };

        // Next is enabled only when the new settings have no validation errors.
        StaticIpSettingsForm.StaticIpChangeListener staticIpListener = new StaticIpSettingsForm.StaticIpChangeListener() {
            @Override
            public void onSettingsChanged(IpSettings ipSettings) {
                TutorialView.this.staticIp = ipSettings;
                setNextEnabled(ipSettings.getValidationErrors().isEmpty());
            }
        };

        ProxySettingsForm.ProxyChangeListener proxyListener = new ProxySettingsForm.ProxyChangeListener() {
            @Override
            public void onSettingsChanged(ProxySettings proxy) {
                TutorialView.this.proxy = proxy;
                setNextEnabled(proxy.getValidationErrors().isEmpty());
            }
        };

        // Choosing an organization enables Next; a null choice disables it.
        OrganizationPicker.OnOrganizationChangeListener organizationListener = new OrganizationPicker.OnOrganizationChangeListener() {
            @Override
            public void onOrganizationSelected(OrganizationData orgData) {
                TutorialView.this.organization = orgData;
                setNextEnabled(orgData != null);
            }
        };

        // Local listener that also shadows the field locationListener inside setup; the Next
        // handler calls it with null to clear the selection.
        LocationListView.OnLocationChangeListener locationListener = new LocationListView.OnLocationChangeListener() {
            @Override
            public void onLocationChanged(LocationData locationData) {
                TutorialView.this.location = locationData;
                setNextEnabled(locationData != null);
            }
        };


        // All listeners above are created once here and passed to the adapter, which attaches them
        // to each form as it is built.
        this.adapter = new TutorialView.TutorialPagerAdapter(this, pages, wifiListener, wifiFormListener, staticIpListener, proxyListener, organizationListener, locationListener);

        indicator = findViewById(R.id.indicator);
        // Without an indicator no adapter or page listener is installed, so the pager stays empty.
        if( indicator != null) {
            if( pager != null ) {
                pager.setAdapter(this.adapter);
                indicator.indicator.setViewPager(pager);
                // Swiping is turned off, so pages change only through Next, the indicator's back
                // tap, a confirmed seizure-intro dialog or initialPos.
                pager.setSwipeable(false);

                // Tapping the indicator goes back one page and does nothing on the first page.
                indicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = pager.getCurrentItem();
                        if( position > 0 ) {
                            pager.setCurrentItem(position - 1, true);
                        }
                    }
                });
            }
            // Runs on each page change and re-derives the Next button's state and label from the
            // selected page.
            indicator.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Highest page index reached so far; it gates the loading of saved preferences.
                private int maxPosition = 0;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}

                private FragmentManager fragmentManager() {
                    FragmentActivity activity = (FragmentActivity) getContext();
                    return activity.getSupportFragmentManager();
                }

                // Starts the connectivity probe; both outcomes hop to the UI thread to close the
                // loading dialog and re-enable Next, and a failure also shows the
                // blocked-connectivity dialog.
                private void checkConnectivity() {
                    connectivityClient.probe(new Callback() {
                        private void runOnUi(Runnable action) {
                            Activity activity = (Activity) getContext();
                            activity.runOnUiThread(action);
                        }

                        // Also runs if the loading dialog is already gone, and Next is re-enabled
                        // either way.
                        private void finishLoading() {
                            if( loadingDialog != null )
                                loadingDialog.dismiss();
                            setNextEnabled(true);
                        }

                        // An IOException from the probe is taken as blocked connectivity.
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            // Turn off loading
                            runOnUi( new Runnable() {
                                @Override
                                public void run() {
                                    finishLoading();
                                    final ConnectivityBlockedDialogFragment fragment = new ConnectivityBlockedDialogFragment();
                                    fragment.showSafely(fragmentManager(), "connectivityBlocked");
                                }
                            });
                        }

                        // Any response at all counts as success, whatever its status code.
                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // Only the answer counts; its body is not read.
                            response.close();
                            // Turn off loading
                            runOnUi( new Runnable() {
                                @Override
                                public void run() {
                                    finishLoading();
                                }
                            });
                        }
                    });
                }

                // Order matters: the keyboard is hidden, the furthest position is updated, state
                // is pulled from the adapter, Next is set for the page type, and only then may a
                // connectivity probe disable Next again.
                @Override
                public void onPageSelected(int position) {
                    hideKeyboard();
                    // maxPosition is raised before the checks below, so "position == maxPosition"
                    // holds on the first arrival at a page and on returning to the furthest page
                    // reached.
                    if (position > maxPosition) {
                        maxPosition = position;
                    }

                    final TutorialPage page = pages.get(position);

                    // The Wi-Fi network is persisted only when the connectivity page is at index
                    // 3.
                    if (page.type == TutorialPage.PageType.CONNECTIVITY && position == 3) {
                        adapter.persistWifiNetwork();
                    }

                    // Refreshes the view's copies so later saveState calls and the checks below
                    // use current form values.
                    wifiInfo = adapter.getWifiInfo();
                    staticIp = adapter.getStaticIp();
                    proxy = adapter.getProxy();

                    switch (page.type) {
                        case WIFI_INFO:
                            setNextEnabled(wifiInfo != null);
                            break;
                        // Next is enabled only when getValidationErrors() returns an empty result.
                        case STATIC_IP:
                            // If no static IP form is given, then it is assumed to be valid (the user
                            // is not using static IP addresses)
                            setNextEnabled(staticIp == null || staticIp.getValidationErrors().isEmpty());

                            // Saved static IP settings are loaded only when this is the furthest
                            // page reached, which keeps returning to an earlier page from
                            // overwriting edits there.
                            if( position == maxPosition )
                                adapter.applyStaticIpPrefs(nextButton.getContext());
                            break;
                        case PROXY:
                            // If no proxy form is given, then it is assumed to be valid (the user
                            // is not using a proxy)
                            setNextEnabled(proxy == null || proxy.getValidationErrors().isEmpty());

                            if( position == maxPosition )
                                adapter.applyProxyPrefs(nextButton.getContext());
                            break;
                        // Re-entering the page with the organization matching currentOrganization
                        // clears it, which disables Next.
                        case ORGANIZATION:
                            if (organization != null
                                    && currentOrganization != null
                                    && Objects.equals(organization.getId(), currentOrganization.getId())) {
                                organization = null;
                            }
                            setNextEnabled(organization != null);
                            break;
                        case LOCATION:
                            setNextEnabled(location != null);
                            break;
                        default:
                            setNextEnabled(true);
                            break;
                    }

                    // The last page's button reads as the start action; all others read as next.
                    nextButton.setText(position == pages.size() - 1 ? R.string.start_blinkup : R.string.next);
                    nextButton.setBackgroundResource(R.drawable.blue_button_bg);

                    // Block moving on while the connectivity probe runs
                    if (page.type == TutorialPage.PageType.CONNECTIVITY && showConnectivityLoading()) {
                        // The probe runs only when showConnectivityLoading found the entered SSID
                        // is the current network, and Next stays disabled until a callback or
                        // dialog cancel re-enables it.
                        setNextEnabled(false);
                        checkConnectivity();
                    }
                }
            });
        }
        // Closing persists the Wi-Fi network, then finishes the hosting activity, which must be an
        // Activity.
        if( closeButton != null ) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.persistWifiNetwork();
                    Activity activity = (Activity)getContext();
                    activity.finish();
                }
            });
        }

        // Next either starts the finish flow on the last page or advances one page, then handles
        // what the page just left requires.
        if(nextButton != null) {
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( pager == null )
                        return;

                    // The index is captured before advancing, so the checks below refer to the
                    // page being left.
                    final int currentItem = pager.getCurrentItem();
                    if( currentItem == pages.size() - 1 ) {
                        // at the final screen, start the main blinkup process
                        showSeizureWarning();
                    } else {
                        pager.setCurrentItem(currentItem + 1);
                    }

                    // Clear out existing location selection when leaving the organization page
                    if (pages.get(currentItem).type == TutorialPage.PageType.ORGANIZATION) {
                        // Leaving the organization page discards the location tree and location,
                        // clears the form, and leaves Next disabled until a location is chosen for
                        // the new organization.
                        locationsTree = null;
                        location = null;
                        locationListener.onLocationChanged(null);
                        adapter.locationForm.refresh();
                        nextButton.setEnabled(false);
                    } else if (pages.get(currentItem).type == TutorialPage.PageType.LOCATION
                            && TutorialView.this.locationListener != null && location != null) {
                        // Leaving a LOCATION page with a selection reports it to the external
                        // listener, if one is set.
                        TutorialView.this.locationListener.onLocationSelected(location);
                    }
                }
            });
        }

        // Out-of-range positions are ignored and the pager stays on its current page.
        if( initialPos >= 0 && initialPos < pages.size() && pager != null) {
            pager.setCurrentItem(initialPos);
        }
    }
}
