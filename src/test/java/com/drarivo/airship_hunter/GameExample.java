/*
 * Drives one session in order: start, device facts, a welcome alert, billing set-up, a buy
 * answered unpaid, one touch, then the back key and a yes to leave.
 */
package com.drarivo.airship_hunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// The example: plays the game's Unity side against UnityActivity as Android (here Robolectric) starts it,
// and prints every message the game gets (tag Unity). Not a test: `mvn test` skips it; the README runs it.
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        activity.initActivity("");
        activity.AlertMessage("Welcome aboard");
        shadowOf(Looper.getMainLooper()).idle();
        // The key is never checked, since the buy below is cancelled and the helper verifies
        // signatures only on paid answers.
        activity.InAppInit_U("the store answers unpaid", false);
        activity.InAppBuyItem_U("gem_pack");
        // Answers the buy screen the activity started with RESULT_CANCELED, which the helper
        // reports as a cancelled purchase.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A single-pointer down at (120, 340) reaches the game through TouchEvent.
        activity.m_pUnityPlayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 340, 0));
        activity.onBackPressed();
        // Shows the exit question so its positive button exists to click.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
