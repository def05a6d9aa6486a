// Stand-in for the Unity game's UnityPlayer: only the activity field that the plug-in reads by
// reflection. Set it to the activity whose focused view takes the input listeners.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
