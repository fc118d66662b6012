// Stand-in for the Unity engine's player view (the engine is not rebuilt here):
// a plain view, and UnitySendMessage writes each message for the game to the log under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    /**
     * Starts no engine; the real view loads and runs the game.
     */
    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
