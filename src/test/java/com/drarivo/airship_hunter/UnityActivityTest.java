/*
 * Checks UnityActivity under Robolectric by comparing, as a list from sent(), the messages it
 * sends the game. UnityPlayer here logs each message under the tag Unity. Each test starts the
 * activity as Android would, then drives it with the calls the game or the system makes. Purchases
 * are signed with a key pair made once per class. Its public half is the activity's billing key,
 * so IabHelper accepts or rejects a purchase by its signature.
 */
package com.drarivo.airship_hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    /**
     * Its public half, X.509-encoded and in Base64, is the billing key given to the activity and
     * to IabHelper; the private half signs purchases in signed().
     */
    static final KeyPair KEYS = keys();
    static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    /**
     * Its productId gem is the sku every buy uses, and its orderId GPA.1 is what the consume
     * messages echo back.
     */
    static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"developerPayload\":\"Cash\"}";

    // what the game got, as "object method text"
    static List<String> sent() {
        // The list holds every message since the log was last cleared, which is why each expected
        // list begins with the OnResume that start() causes.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    // UnityActivity as Android creates, starts and resumes it
    static ActivityController<UnityActivity> start() {
        // setup() runs create, start, postCreate, resume and visible in turn.
        return Robolectric.buildActivity(UnityActivity.class).setup();
    }

    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // keys() runs in a static initializer, which can't throw checked exceptions; an error
            // here stops the class loading, so every test in it fails.
            throw new AssertionError(e);
        }
    }

    // the store's buy screen answering with a purchase signed by the test's private key
    static Intent signed(String json, String signedJson) throws Exception {
        // The helper verifies the signature against json, so passing different signedJson, such as
        // {}, makes verification fail while the data still reads as a purchase.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(signedJson.getBytes(StandardCharsets.UTF_8));
        // These extra names are the ones IabHelper.handleActivityResult reads.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signer.sign()));
    }

    // the dialog the game's call led to, with its button clicked
    static AlertDialog click(String message, int button) {
        // Idles the main looper first so that anything the game's call posted, the dialog
        // included, has run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idles again so that whatever the click posted, such as a message to the game or
        // finishing, has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startFindsUnityViewBindsBillingAndResumes() {
        UnityActivity activity = start().get();
        // start() alone must set the activity's TouchEvent as the Unity view's touch listener.
        assertEquals(activity.m_pTouchEvent, shadowOf(activity.m_pUnityPlayer).getOnTouchListener());
        // Billing is reached by a service intent for the store's package, and exactly one
        // connection must stay bound.
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedService().getPackage());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(List.of("MainCamera OnResume Resume"), sent());
    }

    @Test
    public void touchesReachTheGameForEachPointerConcerned() {
        UnityActivity activity = start().get();
        // Two pointers with ids 0 and 1, the first at (10, 20) and the second at (30, 40).
        PointerProperties[] ids = {new PointerProperties(), new PointerProperties()};
        ids[1].id = 1;
        PointerCoords[] at = {new PointerCoords(), new PointerCoords()};
        at[0].x = 10; at[0].y = 20; at[1].x = 30; at[1].y = 40;
        // Pointer count 1 puts only the first pointer in the event, giving TouchEvent_0_0_10_20:
        // action 0 (down), index 0, x 10, y 20.
        activity.m_pUnityPlayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Index 1 shifted into the action gives masked action 5 and action index 1, so only the
        // second pointer is sent: TouchEvent_5_1_30_40.
        activity.m_pUnityPlayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[0].x = 11; at[1].y = 41;
        // A move sends every pointer: action 2 for index 0 at (11, 20) and for index 1 at (30,
        // 41).
        activity.m_pUnityPlayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // An up with one pointer sends action 1 for index 0 at its moved place, (11, 20).
        activity.m_pUnityPlayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(List.of("MainCamera OnResume Resume", "MainCamera OnAndroidTouchEvent TouchEvent_0_0_10_20",
                "MainCamera OnAndroidTouchEvent TouchEvent_5_1_30_40", "MainCamera OnAndroidTouchEvent TouchEvent_2_0_11_20",
                "MainCamera OnAndroidTouchEvent TouchEvent_2_1_30_41", "MainCamera OnAndroidTouchEvent TouchEvent_1_0_11_20"), sent());
    }

    @Test
    public void sensorsReachTheGameWhileResumedOnly() {
        // Sensors are added before start() so that the activity finds them while starting.
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor gyroscope = SensorBuilder.newBuilder().setType(Sensor.TYPE_GYROSCOPE).build();
        Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        sensors.addSensor(gyroscope);
        sensors.addSensor(accelerometer);
        ActivityController<UnityActivity> controller = start();
        assertTrue(sensors.hasListener(controller.get(), gyroscope) && sensors.hasListener(controller.get(), accelerometer));
        // The expected GYRO_500_-250_1000 is each value times 1000.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {0.5f, -0.25f, 1}).build());
        // The expected ACCEL_10_20_400 is each value times 40.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(1_000_000_000L).setValues(new float[] {0.25f, 0.5f, 10}).build());
        // After pause the gyroscope event below must send nothing, so the list ends at OnPause.
        controller.pause();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] {1, 1, 1}).build());
        assertEquals(List.of("MainCamera OnResume Resume", "MainCamera OnGyroEvent GYRO_500_-250_1000",
                "MainCamera OnAccelEvent ACCEL_10_20_400", "MainCamera OnPause Pause"), sent());
    }

    @Test
    public void leavingAsksFirst() {
        UnityActivity activity = start().get();
        activity.onBackPressed();
        // Yes to the back key's question only sends OnFinish with the text Fisnish; the activity
        // stays open, as checked below.
        click("Exit?", AlertDialog.BUTTON_POSITIVE);
        activity.OnQuit("Quit now?");
        // No to OnQuit's question sends OnBackKeyPressCancel.
        click("Quit now?", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("MainCamera OnResume Resume", "MainCamera OnFinish Fisnish", "MainCamera OnBackKeyPressCancel Cancel"), sent());
        assertFalse(activity.isFinishing());

        activity.OnQuitMsg("Leave?");
        // No to OnQuitMsg closes the dialog and leaves the activity open.
        assertFalse(click("Leave?", AlertDialog.BUTTON_NEGATIVE).isShowing() || activity.isFinishing());
        activity.OnQuitMsg("Leave?");
        // Yes to OnQuitMsg both finishes the activity and sends OnFinish.
        click("Leave?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("MainCamera OnFinish Fisnish", sent().get(sent().size() - 1));
    }

    @Test
    public void alertMessageShowsTheText() {
        UnityActivity activity = start().get();
        activity.AlertMessage("Saved");
        // The neutral button dismisses the alert.
        assertFalse(click("Saved", AlertDialog.BUTTON_NEUTRAL).isShowing());
    }

    @Test
    public void initActivityTellsDeviceFacts() {
        UnityActivity activity = start().get();
        // Set before initActivity, which must send country code, model and Android ID in that
        // order.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setModel("Tablet 7");
        activity.initActivity("");
        assertEquals(List.of("MainCamera OnResume Resume", "MainCamera SetCountryCode USA",
                "MainCamera SetDeviceModel Tablet 7", "MainCamera SetDeviceID a1b2"), sent());
    }

    @Test
    public void billingSetUpConsumesWhatTheStoreOwns() throws Exception {
        UnityActivity activity = start().get();
        // A second helper buys gem before billing is set up, so the store already owns it when
        // InAppInit_U queries, since IabHelper keeps owned items in one static map.
        IabHelper earlier = new IabHelper(activity, PUBLIC_KEY);
        // Request code 7 must match the code passed to handleActivityResult next, or the helper
        // ignores the result.
        earlier.launchPurchaseFlow(activity, "gem", 7, (result, purchase) -> { }, "Cash");
        assertTrue(earlier.handleActivityResult(7, Activity.RESULT_OK, signed(PURCHASE, PURCHASE)));
        // Set-up finds gem owned and consumes it, so the consume message comes before
        // InAppInitResult Success.
        activity.InAppInit_U(PUBLIC_KEY, false);
        String consumed = sent().get(1);
        assertTrue(consumed, consumed.startsWith("MainCamera InAppConsumeResult {\"Result\":0,\"OrderId\":\"GPA.1\",\"Sku\":\"gem\""));
        assertEquals("MainCamera InAppInitResult Success", sent().get(2));
        // Consuming removed gem, so a second set-up finds nothing and adds one message, making
        // four.
        activity.InAppInit_U(PUBLIC_KEY, false);
        assertEquals(4, sent().size());
    }

    // the game buys a gem and the store's buy screen answers; the last message the game got
    static String buy(UnityActivity activity, int resultCode, Intent data) {
        activity.InAppBuyItem_U("gem");
        // Answers the buy screen that InAppBuyItem_U started, with the given code and data, as the
        // store would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        return sent().get(sent().size() - 1);
    }

    @Test
    public void buyingReportsUnpaidPaidAndBadPurchases() throws Exception {
        UnityActivity activity = start().get();
        activity.InAppInit_U(PUBLIC_KEY, false);
        // Cancelling gives 1, IabHelper.RESULT_CANCELLED.
        assertEquals("MainCamera InAppBuyItemResult 1", buy(activity, Activity.RESULT_CANCELED, null));
        // Signed over {} rather than the purchase, so verification fails and gives 3.
        assertEquals("MainCamera InAppBuyItemResult 3", buy(activity, Activity.RESULT_OK, signed(PURCHASE, "{}")));
        Intent paid = signed(PURCHASE, PURCHASE);
        // A good signature makes the purchase owned, and the game then gets a consume result with
        // the order, the sku, the purchase JSON and the signature.
        assertEquals("MainCamera InAppConsumeResult " + new JSONObject().put("Result", 0).put("OrderId", "GPA.1").put("Sku", "gem")
                .put("purchaseData", PURCHASE).put("signature", paid.getStringExtra("INAPP_DATA_SIGNATURE")), buy(activity, Activity.RESULT_OK, paid));

        // Clearing makes the indices below count from here.
        ShadowLog.clear();
        activity.InAppBuyItem_U("gem");
        // The first buy gets no answer, so this second launch finds a purchase still waiting and
        // throws IllegalStateException; the game is expected to get that at index 2 and buy result
        // 2 at index 4.
        activity.InAppBuyItem_U("gem");
        assertTrue(sent().get(2).startsWith("MainCamera InAppInitResult Billing  : IllegalStateException"));
        assertEquals("MainCamera InAppBuyItemResult 2", sent().get(4));
    }

    @Test
    public void pauseResumeAndDestroyTellTheGameAndReleaseBilling() {
        // Pause and resume each send a message; destroy sends none.
        start().pause().resume().destroy();
        assertEquals(List.of("MainCamera OnResume Resume", "MainCamera OnPause Pause", "MainCamera OnResume Resume"), sent());
        ActivityController<UnityActivity> controller = start();
        // With true, the helper's debug lines are expected under the tag IAB: set-up and the
        // inventory query log first, so the line from dispose on destroy is the third.
        controller.get().InAppInit_U(PUBLIC_KEY, true);
        controller.destroy();
        assertEquals("Disposing.", ShadowLog.getLogsForTag("IAB").get(2).msg);
    }
}
