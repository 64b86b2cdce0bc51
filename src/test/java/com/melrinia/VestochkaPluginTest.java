/*
 * Checks the plugin's actions end to end through VestochkaHost. Each test sends actions as the
 * page would and drives FCM tokens, pushes and taps. It then asserts on the answers, on the
 * shadows of system services and on the JavaScript sent to the page. setUp gives each test a fresh
 * host and resets the plugin's static page state. value, notifications and publicKey turn answers
 * into strings, arrays and keys.
 */
package com.melrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.melrinia.vestochka.data.model.NotificationInfo;
import com.melrinia.vestochka.data.model.PushToken;
import com.melrinia.vestochka.utils.AutoStartSetting;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** Each job through the plugin as Cordova joins it, then the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class VestochkaPluginTest {
    private VestochkaHost host;

    @Before
    public void setUp() throws Exception {
        host = new VestochkaHost().start();
        // The plugin's page state is static: begin each test with no page registered and nothing held.
        host.call("registerNotification", "[]");
        host.call("deregisterNotification", "[]");
        // The register call may have delivered held payloads, so clearing keeps each test's counts
        // to its own statements.
        host.javascript.clear();
    }

    /** The string that an answer carries. */
    private String value(String action, String args) throws Exception {
        String answer = host.call(action, args);
        // The answer itself is the failure message, so a failed assertion shows what came back.
        assertTrue(answer, answer.startsWith("OK "));
        // Wrapping the answer in brackets lets JSONArray parse a bare JSON value, so OK "client-1"
        // gives client-1.
        return new JSONArray("[" + answer.substring(3) + "]").getString(0);
    }

    private JSONArray notifications() throws Exception {
        // getNotifications answers a string that itself holds a JSON array, hence the second
        // parse.
        return new JSONArray(value("getNotifications", "[]"));
    }

    private PublicKey publicKey() throws Exception {
        // Rebuilds the key from the Base64 X.509 text that getPublicKeyString answers, for
        // verifying signatures and encrypting.
        return KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(value("getPublicKeyString", "[]"), Base64.DEFAULT)));
    }

    @Test
    public void startRegistersThePushKeyAndSimpleActionsAnswer() throws Exception {
        assertEquals("OK \"OK\"", host.call("log", "[]"));
        // The first service intent that settle ran was the push key registration.
        assertEquals("com.melrinia.REGISTER_PUSH_KEY_INTENT",
                host.startedServices.get(0).getStringExtra("com.melrinia.vestochka.PUSH_OPERATION_TYPE_EXTRA"));
        assertEquals("OK \"OK\"", host.call("getSharedDirPath", "[]"));
        // An unknown action gets an error answer rather than no answer.
        assertEquals("ERROR \"Invalid action\"", host.call("noSuchAction", "[]"));
        assertEquals("client-1", value("setClientId", "[\"client-1\"]"));
    }

    @Test
    public void keysAreGeneratedReadAndDeleted() throws Exception {
        String key = value("generateKeyPair", "[]");
        assertEquals(key, value("getPublicKeyString", "[]"));
        // A second generateKeyPair deletes the pair first, so its key differs.
        assertTrue(!key.equals(value("generateKeyPair", "[]")));
        assertEquals("true", value("deleteKeys", "[]"));
        // With no pair, the public key reads as an empty string.
        assertEquals("", value("getPublicKeyString", "[]"));
        assertEquals("false", value("deleteKeys", "[]"));
    }

    @Test
    public void pushTokenIsSignedWithTheKeyAndThePagesMemoIsKept() throws Exception {
        // No token has been saved yet, so the list is empty.
        assertEquals("[]", value("getPushToken", "[]"));
        // The pair is made before the token arrives, so the token gets a signature.
        value("generateKeyPair", "[]");
        // registerPushKey saves abc inside the service that settle runs.
        host.token("abc");
        JSONObject token = new JSONArray(value("getPushToken", "[]")).getJSONObject(0);
        assertEquals("abc", token.getString("token"));
        assertEquals("Firebase", token.getString("type"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey());
        // The verifier feeds in the same UTF-8 bytes that KeyUtils signs.
        signature.update("abc".getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.decode(token.getString("sign"), Base64.DEFAULT)));

        // The old token is a separate value that the page sets with storePushToken, apart from the
        // FCM token.
        assertEquals("", value("getOldPushToken", "[]"));
        value("storePushToken", "[\"t1\"]");
        assertEquals("t1", value("getOldPushToken", "[]"));
    }

    @Test
    public void pushIsStoredFlaggedShownAndRead() throws Exception {
        assertEquals("false", value("isHasNotification", "[]"));
        // Every data value goes in as a string, as FCM delivers it, and deliveryTime is now, so
        // the date reads Today.
        host.push("{\"id\":\"7\",\"senderId\":\"3\",\"deliveryTime\":\"" + System.currentTimeMillis()
                + "\",\"content\":\"hello\",\"mime\":\"text/plain\"}");
        JSONObject stored = notifications().getJSONObject(0);
        assertEquals(7, stored.getLong("id"));
        assertEquals(3, stored.getLong("senderId"));
        assertEquals("hello", stored.getString("content"));
        // The payload's mime field comes back under mime.
        assertEquals("text/plain", stored.getString("mime"));
        // processPush stores every new row with status 0.
        assertEquals(0, stored.getInt("status"));
        assertTrue(stored.getString("date"), stored.getString("date").startsWith("Today "));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shown text is the content unchanged, since decodeMessage returns plain text as it
        // came.
        assertEquals("hello", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
        assertEquals("true", value("isHasNotification", "[]"));
        // readNotifications clears the flag that processPush raised.
        value("readNotifications", "[]");
        assertEquals("false", value("isHasNotification", "[]"));
    }

    @Test
    public void encryptedPushComesBackDecoded() throws Exception {
        value("generateKeyPair", "[]");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey());
        // Encrypted the way decodeMessage decrypts: the same transform, then Base64 without line
        // breaks.
        String secret = Base64.encodeToString(cipher.doFinal("secret".getBytes("UTF-8")), Base64.NO_WRAP);
        // encrypted true makes processPush keep encryptedContent and ignore content.
        host.push("{\"id\":\"9\",\"encrypted\":\"true\",\"content\":\"plain\",\"encryptedContent\":\"" + secret + "\"}");
        // The row holds the ciphertext, so getNotifications decodes it on the way out.
        assertEquals("secret", notifications().getJSONObject(0).getString("content"));
    }

    @Test
    public void notificationsComeNewestFirstAndAreRemoved() throws Exception {
        // 24 * 60 * 60 * 1000 is 86400000 ms, one day back from now.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        // Without deliveryTime the date falls back to acceptTime; the second push has neither and
        // takes the current time.
        host.push("{\"id\":\"1\",\"acceptTime\":\"" + yesterday + "\",\"content\":\"old\"}");
        host.push("{\"id\":\"2\",\"content\":\"new\"}");
        JSONArray list = notifications();
        // date DESC puts the newer push first.
        assertEquals(2, list.getJSONObject(0).getLong("id"));
        assertTrue(list.getJSONObject(1).getString("date").startsWith("Yesterday "));
        // The id goes in as a string.
        value("removeNotification", "[\"2\"]");
        assertEquals(1, notifications().getJSONObject(0).getLong("id"));
        value("removeAllNotifications", "[]");
        assertEquals(0, notifications().length());
    }

    @Test
    public void pushBeforeRegisterReachesThePageOnceOnRegister() throws Exception {
        // No page is registered, so the payload is held and nothing reaches the page.
        host.push("{\"id\":\"1\",\"content\":\"a\"}");
        assertEquals(0, host.javascript.size());
        // Registering delivers the held payload once, escaped inside a call to
        // onNotificationReceived.
        host.call("registerNotification", "[]");
        assertEquals("javascript:vestochkaplugin.onNotificationReceived(\"{\\\"id\\\":\\\"1\\\",\\\"content\\\":\\\"a\\\"}\")",
                host.javascript.get(0));
        host.call("registerNotification", "[]");
        // A second register finds nothing held and sends nothing.
        assertEquals(1, host.javascript.size());
        host.push("{\"id\":\"2\",\"content\":\"b\"}");
        // While a page is registered, a push reaches it at once.
        assertEquals(2, host.javascript.size());
        host.call("deregisterNotification", "[]");
        host.push("{\"id\":\"3\",\"content\":\"c\"}");
        // After deregister, pushes send no JavaScript.
        assertEquals(2, host.javascript.size());
    }

    @Test
    public void tapOnTheNotificationStartsTheAppWithThePayload() throws Exception {
        // A launch from the launcher carries no payload, so the answer is empty.
        assertEquals("", value("isStartByVsk", "[]"));
        host.push("{\"id\":\"5\",\"content\":\"x\"}");
        // The tap relaunches the app with the notification's intent, whose vskPush extra is the
        // raw payload.
        host.tap();
        assertEquals("{\"id\":\"5\",\"content\":\"x\"}", value("isStartByVsk", "[]"));
    }

    @Test
    public void channelIsCreatedOnceAndNotificationsCanBeOff() throws Exception {
        // The first call creates the channel and answers true, and the second finds it already
        // there and answers false.
        assertEquals("true", value("createNotificationChannel", "[]"));
        assertEquals("false", value("createNotificationChannel", "[]"));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel("id_product");
        assertEquals("Notifications", channel.getName());
        assertEquals(0xFF2E7D32, channel.getLightColor());
        assertEquals("true", value("isNotificationEnable", "[]"));
        // isNotificationEnable follows the notification setting held by the shadow.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("false", value("isNotificationEnable", "[]"));
    }

    @Test
    public void dozeIsCheckedRequestedAndRemembered() throws Exception {
        // Unknown keys such as x are left out of the answer.
        String both = "[\"KEY_AUTOSTART_DOZE\",\"KEY_AUTOSTART_SETTINGS\",\"x\"]";
        // substring(3) drops the leading "OK " to leave the JSON object.
        assertEquals("{\"KEY_AUTOSTART_DOZE\":false,\"KEY_AUTOSTART_SETTINGS\":false}", host.call("hasBeenRequested", both).substring(3));
        assertEquals("false", value("checkDozeMode", "[]"));
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        assertEquals("true", value("checkDozeMode", "[]"));
        // Once checkDozeMode has answered true, the doze key reads as requested.
        assertEquals("{\"KEY_AUTOSTART_DOZE\":true,\"KEY_AUTOSTART_SETTINGS\":false}", host.call("hasBeenRequested", both).substring(3));

        ComponentName settings = new ComponentName("com.android.settings", "RequestIgnoreBatteryOptimizations");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addDataScheme("package");
        // Implicit activity intents resolve only to filters with the DEFAULT category, and the
        // data needs the package scheme; without this activity safeStartActivity would start
        // nothing.
        filter.addCategory("android.intent.category.DEFAULT");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        // The system request resolved to the registered activity and was started.
        assertEquals("true", value("enableDozeMode", "[]"));
        assertEquals("package:com.melrinia.vestochka", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void autoStartIsOfferedForKnownBrandsOnly() throws Exception {
        // The mixed-case name still counts as a known brand.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("true", value("checkAutoStartBrand", "[]"));
        // Until the vendor activity exists, the action answers with an error and starts nothing.
        assertEquals("ERROR \"no_activities\"", host.call("showAutoStartSettings", "[]"));
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(AutoStartSetting.XIAOMI.getPckg(), AutoStartSetting.XIAOMI.getClss()));
        assertEquals("true", value("showAutoStartSettings", "[]"));
        assertEquals("com.miui.securitycenter", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
        // Showing the screen records the request under KEY_AUTOSTART_SETTINGS.
        assertEquals("{\"KEY_AUTOSTART_SETTINGS\":true}", host.call("hasBeenRequested", "[\"KEY_AUTOSTART_SETTINGS\"]").substring(3));
        // An unlisted manufacturer is not offered autostart, yet showAutoStartSettings still
        // answers true.
        ShadowBuild.setManufacturer("robolectric");
        assertEquals("false", value("checkAutoStartBrand", "[]"));
        assertEquals("true", value("showAutoStartSettings", "[]"));
    }

    @Test
    public void notificationsAndTokensComeBackFromAParcel() {
        NotificationInfo info = new NotificationInfo();
        info.senderId(3L);
        info.mimeType("text/plain");
        PushToken token = new PushToken();
        token.token("abc");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(info, 0);
        parcel.writeParcelable(token, 0);
        // Rewinding to the start lets the reads follow the same order as the writes.
        parcel.setDataPosition(0);
        // readParcelable needs a class loader that can find the written class.
        assertEquals(info, parcel.readParcelable(NotificationInfo.class.getClassLoader()));
        assertEquals(token, parcel.readParcelable(PushToken.class.getClassLoader()));
    }
}
