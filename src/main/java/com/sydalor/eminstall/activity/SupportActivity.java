/*
 * Shows the support screen with a navigation menu whose logout item is hidden, then lets
 * MenuHelper attach the menu item listeners.
 */
package com.sydalor.eminstall.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sydalor.eminstall.R;
import com.sydalor.eminstall.model.MenuHelper;
import com.google.android.material.navigation.NavigationView;

public final class SupportActivity extends AppCompatActivity {
    /**
     * The layout's menu must contain action_logout, because findItem's result is used without a
     * null check; hiding happens before MenuHelper attaches listeners.
     */
    private final void setupNavigationView() {
        NavigationView navigationView = this.findViewById(R.id.support_navigation_view);
        navigationView.getMenu().findItem(R.id.action_logout).setVisible(false);
        MenuHelper.INSTANCE.setupMenuItemListeners(this, navigationView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_support);
        this.setupNavigationView();
    }
}
