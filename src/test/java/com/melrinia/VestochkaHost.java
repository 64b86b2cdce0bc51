/*
 * Hosts the plugin under Robolectric the way a Cordova app would. start registers and launches a
 * launcher activity, launch builds a Cordova web view that captures answers and JavaScript, and
 * call sends an action and waits for its first answer. settle drives every step: it runs the main
 * looper and then each started service to the end, so work begun by an action, token or push is
 * done before the next line. token, push and tap act as FCM and the user, and run reads a script
 * of such lines.
 */
package com.melrinia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.melrinia.stubs.AndroidKeyStoreProvider;
import com.melrinia.vestochka.firebase.VestochkaMessagingService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does a Cordova app's part around the plugin under Robolectric and plays the calls file
 * named by -Dcalls=FILE (examples/calls.txt by default), printing each answer as it reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class VestochkaHost {
    /** The app's activity, its launcher. */
    public static class MainActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service intent that settle ran, in start order; tests read index 0 as the first
     * service started after the launch.
     */
    final List<Intent> startedServices = new ArrayList<>();
    /**
     * The plugin appends here and run drains it; the copy-on-write list lets run iterate while
     * another thread appends.
     */
    final List<String> javascript = new CopyOnWriteArrayList<>();
    /**
     * Keyed by callback id, and only the first result per id is kept, so a later result for the
     * same callback cannot replace the answer that call returns.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    /**
     * Replaced on every launch, so after a tap, calls reach the plugin of the new web view.
     */
    private PluginManager pluginManager;
    /**
     * Numbers the callback ids, so each exec gets its own id, such as VestochkaPlugin1.
     */
    private int calls;

    /** Installs the keystore stand-in and launches the app as the launcher does. */
    public VestochkaHost start() {
        // Installed before the launch, so it is in place for anything the launch does.
        AndroidKeyStoreProvider.install();
        ComponentName main = new ComponentName(app, MainActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter lets getLaunchIntentForPackage in NotificationUtils find this
        // activity, which is what gives notifications a tap intent.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        launch(new Intent(Intent.ACTION_MAIN).setComponent(main));
        return this;
    }

    /** The activity starts with the intent, and Cordova joins the plugin to its new web view. */
    void launch(Intent intent) {
        // setup runs the activity through create, start and resume, and the activity keeps this
        // intent as its own, which is how a tap's payload reaches the new activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        CordovaPreferences prefs = new CordovaPreferences();
        prefs.set("ResolveServiceWorkerRequests", false);
        // The subclass captures what would otherwise go to the page.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.putIfAbsent(callbackId, result);
            }

            @Override
            public void sendJavascript(String statement) {
                javascript.add(statement);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("VestochkaPlugin", "com.melrinia.VestochkaPlugin", false)), prefs);
        pluginManager = webView.getPluginManager();
    }

    /** The page's cordova.exec: answers the first result's status and message, as the page takes it. */
    public String call(String action, String args) throws InterruptedException {
        String callbackId = "VestochkaPlugin" + ++calls;
        // exec may answer at once or later from another thread, hence the polling below.
        pluginManager.exec("VestochkaPlugin", action, callbackId, args);
        // Up to 2000 rounds of settle plus a 5 ms sleep, about 10 seconds on top of settle time,
        // before giving up with no answer.
        for (int i = 0; i < 2000 && !results.containsKey(callbackId); i++) {
            settle();
            Thread.sleep(5);
        }
        // A last settle runs services that the action started after it answered.
        settle();
        PluginResult result = results.get(callbackId);
        // getStatus is an ordinal of Status and getMessage is JSON text, so a string answer reads
        // e.g. OK "OK".
        return result == null ? "no answer" : PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
    }

    /** Runs each service that the code started, as Android would, until its work is done. */
    void settle() {
        // Idling the main looper first runs posted work that may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The loop also picks up services that a service it just ran has started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(intent);
            try {
                Class<? extends Service> service =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Each run gets a higher startId. For an IntentService, startCommand only posts
                // the work to its worker looper, and the idling below runs it.
                Robolectric.buildService(service, intent).create().startCommand(0, startedServices.size());
            } catch (ClassNotFoundException e) {
                // A component whose class is not on the classpath stops the run instead of being
                // skipped.
                throw new IllegalStateException(e);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Firebase delivers a new token. */
    public void token(String token) {
        // A fresh service each time; onNewToken only queues an intent, which settle then runs.
        Robolectric.buildService(VestochkaMessagingService.class).create().get().onNewToken(token);
        settle();
    }

    /** Firebase delivers a data message with the JSON object's keys and string values. */
    public void push(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns any value into a string, so {"id":7} arrives as "7", matching FCM
            // data.
            data.put(key, object.getString(key));
        }
        Robolectric.buildService(VestochkaMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("vestochka@fcm.googleapis.com").setData(data).build());
        settle();
    }

    /** The user taps the last system notification, which launches the app's activity. */
    public void tap() {
        List<android.app.Notification> shown =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // getSavedIntent gives the activity intent inside the notification's PendingIntent, extras
        // included, so launch builds a new activity and plugin with that payload. With no
        // notification shown this throws.
        launch(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent());
    }

    @Test
    public void run() throws Exception {
        start();
        // Without -Dcalls the path examples/calls.txt is read relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            // Only lines with # in the first column count as comments.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The first word is the command and the rest, kept whole, is its argument; for
            // setClientId ["c"] the action is setClientId and the arguments are ["c"].
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if ("fcm:token".equals(words[0])) {
                token(rest);
            } else if ("fcm:push".equals(words[0])) {
                push(rest);
            } else if ("manufacturer".equals(words[0])) {
                // Sets Build.MANUFACTURER for later actions that look at the brand.
                ShadowBuild.setManufacturer(rest);
            } else if ("tap".equals(words[0])) {
                tap();
            } else {
                // Any other word is a plugin action, and a missing argument becomes an empty JSON
                // array.
                System.out.println("  " + call(words[0], rest.isEmpty() ? "[]" : rest));
            }
            for (String statement : javascript) {
                System.out.println("  page runs " + statement);
            }
            // Clearing after each line means each line prints only the statements it caused.
            javascript.clear();
        }
    }
}
