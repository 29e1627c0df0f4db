package com.drarevel.blinkup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/*
    Singleton launch configuration: once an activity returns RESULT_OK, it starts
    either the clear intent or the default intent, depending on the configured action.
 */
public class CloudLaunchConfig extends LaunchConfig {
    /**
     * Created lazily by the first getInstance() call and reused for the life of the process.
     */
    private static CloudLaunchConfig instance;

    // Singleton: only getInstance() creates an instance.
    private CloudLaunchConfig(String baseUrl) {
        super(baseUrl);
    }

    public static String getConfigString(Context context) {
        return LaunchConfig.getConfigString(context);
    }

    public static CloudLaunchConfig getInstance() {
        if (instance == null) {
            instance = new CloudLaunchConfig("https://api.drarevel.com/");
        }

        return instance;
    }

    /**
     * Reads the action and intents from the shared instance, not from this object. It only acts
     * when resultCode is Activity.RESULT_OK.
     */
    public void handleActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent intent) {
        LaunchConfig launchConfig = CloudLaunchConfig.getInstance();
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String action = launchConfig.action;
        if (action == null) {
            return;
        }

        Intent launchIntent = null;
        // Any non-null action other than "clear" selects the default intent.
        if (action.equals("clear")) {
            launchIntent = launchConfig.clearIntent;
        } else {
            launchIntent = launchConfig.defaultIntent;
        }
        if (launchIntent == null)
            return;

        currentActivity.startActivity(launchIntent);
    }
}
