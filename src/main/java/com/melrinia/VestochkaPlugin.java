/*
 * Bridges a Cordova web page to native push-notification features: encryption keys, push tokens,
 * stored notifications, battery-optimisation and auto-start settings, and a notification channel.
 * initialize starts the push service with a register operation and builds the notification
 * repository. execute then routes each action string from the page to a branch or helper, which
 * answers through the CallbackContext. Push payloads reach the page through the static
 * sendNotificationPayload. It shares the static WebView, readiness flag and held payload with the
 * registerNotification and deregisterNotification actions, so a payload that arrives before the
 * page registers is kept and delivered at registration. Several actions write preference flags
 * that isHasNotification and hasBeenRequested read back later.
 */
package com.melrinia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.melrinia.vestochka.data.db.entity.Notification;
import com.melrinia.vestochka.data.repository.datasource.notification.NotificationDataSource;
import com.melrinia.vestochka.data.repository.notification.INotificationRepository;
import com.melrinia.vestochka.data.repository.notification.NotificationRepository;
import com.melrinia.vestochka.firebase.PushProcessingIntentService;
import com.melrinia.vestochka.utils.AutoStartSetting;
import com.melrinia.vestochka.utils.BindUtils;
import com.melrinia.vestochka.utils.DozeUtils;
import com.melrinia.vestochka.utils.FormatUtils;
import com.melrinia.vestochka.utils.IntentUtils;
import com.melrinia.vestochka.utils.KeyUtils;
import com.melrinia.vestochka.utils.NotificationUtils;
import com.melrinia.vestochka.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VestochkaPlugin extends CordovaPlugin {
    private Context context;
    public static final String TAG = "VestochkaPlugin";
    /**
     * Replaced at the start of every execute call, so the one-argument handleError always answers
     * the most recent call.
     */
    private CallbackContext currentContext;
    /**
     * Static so that sendNotificationPayload, which needs no plugin instance, can reach the page;
     * the WebView of the most recently initialized plugin wins.
     */
    private static CordovaWebView gWebView;
    /**
     * JavaScript function on the page that is called with each push payload as its single string
     * argument.
     */
    private static String notificationCallBack = "vestochkaplugin.onNotificationReceived";
    /**
     * True between registerNotification and deregisterNotification; while false, payloads are held
     * in lastPush instead of being sent.
     */
    private static Boolean notificationCallBackReady = false;
    /**
     * Holds a single undelivered payload; a newer one overwrites an older one, and
     * registerNotification clears it after sending.
     */
    private static String lastPush = null;
    private INotificationRepository notificationRepository;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        gWebView = webView;
        Log.d(TAG, "Init Vestochka plugin context");
        // The application context is kept rather than the activity; later calls use it for
        // preferences, system services and starting activities.
        this.context = cordova.getActivity().getApplicationContext();

        // Asks PushProcessingIntentService to run its register-push-key operation each time the
        // plugin is initialized.
        Intent intent = new Intent(context, PushProcessingIntentService.class);
        intent.putExtra(PushProcessingIntentService.OPERATION_EXTRA, PushProcessingIntentService.REGISTER_PUSH_KEY);
        context.startService(intent);

        // Built once here; the notification actions below use it from thread-pool threads.
        notificationRepository = new NotificationRepository(new NotificationDataSource(context), this.context);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stored first so that handleError(String) in the fallback branch reports to this call.
        this.currentContext = callbackContext;
        try {
            if ("generateKeyPair".equals(action)) {
                // Key generation runs on the Cordova thread pool. If it fails, the exception is
                // printed and sent to the page as the error.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            callbackContext.success(KeyUtils.INSTANCE.generateKey(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                            handleError(e.toString(), callbackContext);
                        }
                    }
                });
            } else if ("deleteKeys".equals(action)) {
                callbackContext.success(KeyUtils.INSTANCE.deleteKeys(context));
            } else if ("getPublicKeyString".equals(action)) {
                callbackContext.success(KeyUtils.INSTANCE.getPublicKeyAsString(context));
            } else if ("getPushToken".equals(action)) {
                callbackContext.success(KeyUtils.INSTANCE.getInitialPushTokensStr(context));
            } else if ("storePushToken".equals(action)) {
                // The token is the first argument; a missing argument throws JSONException, which
                // the outer catch reports as "N/A".
                storePushToken(callbackContext, args.getString(0));
            } else if ("getOldPushToken".equals(action)) {
                getOldPushToken(callbackContext);
            } else if ("setClientId".equals(action)) {
                callbackContext.success(BindUtils.INSTANCE.setClientId(context, args.getString(0)));
            } else if ("log".equals(action)) {
                callbackContext.success();
            } else if ("removeNotification".equals(action)) {
                // Runs off the WebView thread; the first argument is an id string parsed to a
                // long, for example "42" becomes 42.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            notificationRepository.removeNotification(Long.parseLong(args.getString(0)));
                            callbackContext.success();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("removeAllNotifications".equals(action)) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        notificationRepository.removeAllNotifications();
                        callbackContext.success();
                    }
                });
            } else if ("getNotifications".equals(action)) {

                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        // blockingGet waits for the repository's list on this pool thread, not on
                        // the caller's thread; transformNotifications turns the list into a JSON
                        // array for the page.
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, transformNotifications(notificationRepository.getNotificationList().blockingGet())));
                    }
                });

            } else if ("registerNotification".equals(action)) {
                // Set before the UI task is posted, so any payload arriving after this point is
                // sent straight to the page rather than stored.
                notificationCallBackReady = true;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Delivers the payload held while the page was not registered, then clears
                        // it so it is not delivered twice.
                        if (lastPush != null) {
                            VestochkaPlugin.sendNotificationPayload(lastPush);
                        }
                        lastPush = null;
                        callbackContext.success();
                    }
                });
            } else if ("deregisterNotification".equals(action)) {
                notificationCallBackReady = false;
                callbackContext.success();
            } else if ("getSharedDirPath".equals(action)) {
                callbackContext.success();
            } else if ("checkDozeMode".equals(action)) {
                checkDozeMode(callbackContext);
            } else if ("enableDozeMode".equals(action)) {
                enableDozeMode(callbackContext);
            } else if ("checkAutoStartBrand".equals(action)) {
                checkAutoStartBrand(callbackContext);
            } else if ("showAutoStartSettings".equals(action)) {
                showAutoStartSettings(callbackContext);
            } else if ("isNotificationEnable".equals(action)) {
                isNotificationEnable(callbackContext);
            } else if ("hasBeenRequested".equals(action)) {
                hasBeenRequested(callbackContext, args);
            } else if ("isHasNotification".equals(action)) {
                isHasNotification(callbackContext);
            } else if ("readNotifications".equals(action)) {
                readNotifications(callbackContext);
            } else if ("isStartByVsk".equals(action)) {
                // Reports the "vskPush" extra of the intent that launched the activity, letting
                // the page tell whether it was opened from a push.
                Intent intent = cordova.getActivity().getIntent();
                String data = intent.getStringExtra("vskPush");
                callbackContext.success(data);
            } else if ("createNotificationChannel".equals(action)) {
                // The page receives "true" only when this call created the channel; otherwise it
                // receives "false".
                callbackContext.success(String.valueOf(createNotificationChannel()));
            } else {
                // An unknown action is reported as an error to this call, and false is returned to
                // Cordova.
                handleError("Invalid action");
                return false;
            }
        } catch (Exception e) {
            // Catches exceptions thrown synchronously in the branches above; exceptions inside the
            // thread-pool tasks are not caught here.
            callbackContext.error("N/A");
            return false;
        }
        return true;
    }

    /**
     * Static so that code without a plugin instance can raise the flag; isHasNotification reads it
     * and readNotifications clears it. A failure is only logged.
     */
    public static void setNotificationFlag(boolean value, Context context) {
        try {
            PrefUtils.INSTANCE.saveToPrefs(context, "KEY_NOTIFICATION_FLAG", value);

        } catch (Exception e) {
            Log.d(TAG, "\tERROR setNotificationFlag.  " + e.getMessage());
        }
    }

    public static void sendNotificationPayload(String payload) {
        //gWebView inited in VestochkaPlugin -> initialize
        try {
            // JSONObject.quote turns the payload into a quoted JavaScript string. For example,
            // {"a":1} becomes vestochkaplugin.onNotificationReceived("{\"a\":1}"), so the page
            // receives text it must parse itself.
            String js = "javascript:" + notificationCallBack + "(" + JSONObject.quote(payload) + ")";
            // If the page has not registered or no WebView is set yet, the payload is held in
            // lastPush, which registerNotification delivers, and a log line is written.
            if (notificationCallBackReady && gWebView != null) {
                Log.d(TAG, "\tSent PUSH to view: " + js);
                gWebView.sendJavascript(js);
            } else {
                lastPush = payload;
                Log.d(TAG, "\tView not ready. SAVED NOTIFICATION:");
            }
        } catch (Exception e) {
            // A failure while sending also keeps the payload, so the next registerNotification
            // retries it.
            lastPush = payload;
            Log.d(TAG, "\tERROR sendPushToView. SAVED NOTIFICATION: " + e.getMessage());
        }

    }


    private boolean createNotificationChannel() {
        Log.d(TAG, "   VSK create notificationManager");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions nothing is created
        // and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = manager.getNotificationChannel("id_product");
            // A channel is created only when "id_product" is missing, so once it exists every
            // later call returns false.
            if (notificationChannel == null) {
                // The channel name and light colour are looked up by resource name at run time, in
                // the app's own package.
                int stringId = context.getResources()
                        .getIdentifier("chanel_name", "string", context.getPackageName());
                String channelName = context.getString(stringId);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel("id_product", channelName, importance);
                notificationChannel.enableLights(true);
                int colorId = context.getResources().getIdentifier("colorNotification", "color", context.getPackageName());
                notificationChannel.setLightColor(ContextCompat.getColor(context, colorId));
                manager.createNotificationChannel(notificationChannel);

                return true;
            }
        }
        return false;
    }

    private void isHasNotification(CallbackContext callbackContext) {
        // Returns "false" when the flag has never been stored.
        callbackContext.success(String.valueOf(PrefUtils.INSTANCE.getFromPrefs(context, "KEY_NOTIFICATION_FLAG", false)));
    }

    private void readNotifications(CallbackContext callbackContext) {
        setNotificationFlag(false, context);
        callbackContext.success();
    }

    private void storePushToken(CallbackContext callbackContext, String pushToken) {
        PrefUtils.INSTANCE.saveToPrefs(context, "KEY_OLD_PUSH_TOKEN", pushToken);
        callbackContext.success();
    }

    private void getOldPushToken(CallbackContext callbackContext) {
        callbackContext.success(PrefUtils.INSTANCE.getFromPrefs(context, "KEY_OLD_PUSH_TOKEN", ""));
    }

    private void checkDozeMode(CallbackContext callbackContext) {
        boolean dozeMode = DozeUtils.INSTANCE.checkWhiteList(this.context);
        // Records that the doze check has been shown; hasBeenRequested reads this key back.
        PrefUtils.INSTANCE.saveToPrefs(this.context, "KEY_AUTOSTART_DOZE", true);
        callbackContext.success(String.valueOf(dozeMode));
    }

    private void enableDozeMode(CallbackContext callbackContext) {
        Intent intent = DozeUtils.INSTANCE.getDozeEnableIntent(context);
        // NEW_TASK is required because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch goes through IntentUtils.safeStartActivity, and the page is answered "true"
        // whatever that call does.
        IntentUtils.INSTANCE.safeStartActivity(context, intent);
        callbackContext.success("true");
    }

    private void checkAutoStartBrand(CallbackContext callbackContext) {
        PrefUtils.INSTANCE.saveToPrefs(context, "KEY_AUTOSTART_SETTINGS", true);
        // The manufacturer is lower-cased before the brand lookup; a null manufacturer becomes an
        // empty string. The page gets "true" only when a setting is known for the brand.
        String brand = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        AutoStartSetting setting = AutoStartSetting.Companion.getByBrand(brand);
        callbackContext.success(String.valueOf(setting != null));
    }

    private void showAutoStartSettings(CallbackContext callbackContext) {
        String brand = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        AutoStartSetting setting = AutoStartSetting.Companion.getByBrand(brand);
        if (setting != null) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(setting.getPckg(), setting.getClss()));
                // NEW_TASK is needed because the activity is started from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Checks that some activity resolves the target component before starting it; when
                // none does, the page gets the error "no_activities".
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.isEmpty()) {
                    callbackContext.error("no_activities");
                } else {
                    context.startActivity(intent);
                    callbackContext.success("true");
                }
            } catch (Exception e) {
                Log.d(TAG, "Error");
                callbackContext.error("");
            }
        }
        callbackContext.success("true");
    }

    private void isNotificationEnable(CallbackContext callbackContext) {
        callbackContext.success(String.valueOf(NotificationUtils.INSTANCE.isNotificationEnabled(context)));
    }

    /**
     * Only the two autostart keys are copied, with false as the default; any other key is skipped.
     * For example, ["KEY_AUTOSTART_DOZE","x"] yields {"KEY_AUTOSTART_DOZE":false} until
     * checkDozeMode has run.
     */
    private void hasBeenRequested(CallbackContext callbackContext, JSONArray keys) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.getString(i);
            if ("KEY_AUTOSTART_DOZE".equals(key) || "KEY_AUTOSTART_SETTINGS".equals(key)) {
                json.put(key, PrefUtils.INSTANCE.getFromPrefs(context, key, false));
            }
        }
        callbackContext.success(json);
    }

    /**
     * Each notification becomes a map whose content is decoded through KeyUtils and whose date is
     * formatted. A JSONArray built from the list of maps gives an array of objects, and an empty
     * list gives [].
     */
    private JSONArray transformNotifications(List<Notification> list) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        for (Notification notification : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", notification.getId());
            map.put("date", formatDate(notification.getDate()));
            map.put("content", KeyUtils.INSTANCE.decodeMessage(notification.getContent()));
            map.put("senderId", notification.getSenderId());
            map.put("status", notification.getStatus());
            map.put("mime", notification.getMimeType());
            resultList.add(map);
        }
        return new JSONArray(resultList);
    }

    /**
     * The value is read as milliseconds since the epoch; the result is the relative date, then a
     * space, then the relative time.
     */
    private String formatDate(Long date) {
        Date dateTime = new Date(date);
        return FormatUtils.INSTANCE.formatDateRelative(context, dateTime) + " " + FormatUtils.INSTANCE.formatTimeRelative(context, dateTime);
    }

    private void handleError(String trace) {
        handleError(trace, currentContext);
    }

    /**
     * The error is logged and sent to the given callback; if sending fails, that failure is only
     * logged, so the caller never sees an exception.
     */
    private void handleError(String trace, CallbackContext currentContext) {
        try {
            Log.e(TAG, trace);
            currentContext.error(trace);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
