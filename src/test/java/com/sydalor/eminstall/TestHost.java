package com.sydalor.eminstall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import emcbstub.EmcbServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the device and the login screen's JavaScript give the app in a real run: the server
 * stand-in, a native library folder for SoLoader, media info for the beep, and sign-in.
 */
public final class TestHost {
    public static final String PASSWORD = "Passw0rd!";
    public static final String INSTALLER = "installer@example.com";
    public static final String SOLO = "solo@example.com";

    private static EmcbServer server;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    private TestHost() {
    }

    public static EmcbServer server() {
        if (server == null) {
            try {
                server = EmcbServer.start(null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Takes the server away, as a lost connection would; the next prepare() starts it again. */
    public static void stopServer() {
        server().stop();
        server = null;
    }

    /**
     * Android sets these for an installed app; Robolectric leaves them out. Activities an earlier
     * test launched are destroyed first, as their broadcast receivers would hear this test.
     */
    public static EIApplication prepare() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the test itself
            }
        }
        launched.clear();
        EIApplication app = (EIApplication) RuntimeEnvironment.getApplication();
        File libs = new File(System.getProperty("java.io.tmpdir"), "eminstall-native-libs");
        libs.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // A fresh server for each test: no test sees what another created or accepted.
        if (server != null) {
            stopServer();
        }
        server();
        return app;
    }

    /** Creates, starts and resumes the activity, and destroys it before the next test. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    public static <T extends Activity> T start(Class<T> type) {
        return launch(type, null).get();
    }

    /** Runs the main looper until the condition holds, as callbacks from other threads arrive. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The sign-in the login screen's JavaScript makes: token, then its window, then the user id. */
    public static JsonObject signInAsJs(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("id", email);
        body.addProperty("password", PASSWORD);
        String token = call("POST", "tokens", null, body.toString()).get("access_token").getAsString();
        JsonObject session = call("GET", "tokens/my", token, null).getAsJsonObject("data");
        session.addProperty("id", call("GET", "users/my", token, null).getAsJsonObject("data").get("id").getAsString());
        return session;
    }

    /** Signs in and stores the session as the login screen does. */
    public static String signIn(String email) {
        JsonObject session = signInAsJs(email);
        EIApplication app = (EIApplication) RuntimeEnvironment.getApplication();
        try {
            java.text.SimpleDateFormat format = com.sydalor.eminstall.model.CustomDateAdapter.Companion.dateFormat();
            app.loginStore.saveTokens(session.get("token").getAsString(),
                    format.parse(session.get("expiresAt").getAsString()),
                    format.parse(session.get("refreshWindowStartsAt").getAsString()),
                    format.parse(session.get("refreshWindowEndsAt").getAsString()));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        app.loginStore.saveUser(session.get("id").getAsString(), email);
        return session.get("token").getAsString();
    }

    private static JsonObject call(String method, String path, String token, String json) {
        Request.Builder request = new Request.Builder().url(server().baseUrl() + path)
                .header("Em-Api-Subscription-Key", server().subscriptionKey());
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        request.method(method, json == null ? null : RequestBody.create(MediaType.get("application/json"), json));
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
