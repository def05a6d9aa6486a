/*
 * Checks how IKeyboardMotion and IMouseMotion turn key and mouse events on the focused view into
 * IPluginCallBack calls. Each callback is appended to calls as a short string, so a test compares
 * whole sequences. The keyboard tests cover lock-state reports, mapped and raw codes and unmapped
 * keys. The mouse tests cover scroll, moves, button codes, ignored sources and moves under one
 * unit.
 */
package com.htc.surfacehelper;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputMotionTest {
    private final List<String> calls = new ArrayList<String>();
    private final IPluginCallBack callBack = new IPluginCallBack() {
        public void CallBack(String msg) { calls.add(msg); }
        public void MouseScrollCallBack(int val) { calls.add("scroll " + val); }
        public void MouseMoveCallBack(int x, int y) { calls.add("move " + x + " " + y); }
        public void MouseInputCallBack(int val) { calls.add("button " + val); }
        public void KeyboardCallBack(int code, boolean down) { calls.add("key " + code + " " + down); }
        public void KeyboardRawCallBack(int code, boolean down) { calls.add("raw " + code + " " + down); }
        public void KeyboardChangeStateCallBack(boolean num, boolean caps) { calls.add("lock " + num + " " + caps); }
    };
    private View view;

    @Before
    public void focusedUnityView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new View(activity);
        activity.setContentView(view);
        shadowOf(activity).setCurrentFocus(view);
        UnityPlayer.currentActivity = activity;
    }

    /**
     * The list is cleared first and copied afterwards, so the result holds only this event's
     * calls.
     */
    private List<String> key(int action, int code, int meta) {
        calls.clear();
        view.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, meta));
        return new ArrayList<String>(calls);
    }

    /** Hands a mouse event to the view as the system does; x is also the scroll amount. */
    private void mouse(int action, int source, int button, float x, float y) {
        MotionEvent event = HostExample.mouse(action, source, button, x, y);
        if (action == MotionEvent.ACTION_MOVE) {
            view.dispatchTouchEvent(event);
        } else {
            view.dispatchGenericMotionEvent(event);
        }
    }

    private void listen(boolean keyboard) {
        if (keyboard) {
            IKeyboardMotion motion = new IKeyboardMotion();
            motion.RegisterCallBack(callBack);
            motion.SetListener();
        } else {
            IMouseMotion motion = new IMouseMotion();
            motion.RegisterCallBack(callBack);
            motion.SetListener();
        }
    }

    @Test
    public void keyboardReportsLockStateThenMappedAndRawCodes() {
        listen(true);
        // SetListener itself causes two callbacks, the first being SayHelloFromJavaCallBack(),
        // before any event is sent.
        assertEquals("SayHelloFromJavaCallBack()", calls.get(0));
        assertEquals(2, calls.size());
        // A first press is sent and its calls dropped; the check below uses the second, identical
        // press.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // 29 is Android's KEYCODE_A, passed unchanged to the raw callback, while 65 is the mapped
        // code.
        assertEquals(asList("key 65 true", "raw 29 true"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        int locks = KeyEvent.META_NUM_LOCK_ON | KeyEvent.META_CAPS_LOCK_ON;
        // Turning on NumLock and CapsLock together gives one lock-state report ahead of the key
        // callbacks.
        assertEquals(asList("lock true true", "key 65 true", "raw 29 true"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, locks));
        // The lock flags match the last event, so no lock report comes, and the release gives
        // false.
        assertEquals(asList("key 65 false", "raw 29 false"), key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, locks));
    }

    @Test
    public void keypadFollowsNumLockAndUnmappedKeysGiveMinusOne() {
        listen(true);
        // This sets NumLock on as the last-seen state, so the next press reports no lock change.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.META_NUM_LOCK_ON);
        assertEquals(asList("key 103 true", "raw 151 true"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.META_NUM_LOCK_ON));
        // Clearing NumLock gives a lock report, and keypad 7 maps to 36 instead of 103; the raw
        // code 151 does not change.
        assertEquals(asList("lock false false", "key 36 true", "raw 151 true"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_7, 0));
        assertEquals(asList("key -1 true", "raw 27 true"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0));
        // COPY, Android code 278, is another unmapped key, so its mapped code is -1.
        assertEquals(asList("key -1 true", "raw 278 true"), key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_COPY, 0));
    }

    @Test
    public void mouseReportsScrollMovesAndMovesWithAButtonHeld() {
        listen(false);
        // A scroll of 2.7 is expected as 2.
        mouse(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 2.7f, 0);
        mouse(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 5, -3);
        mouse(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY, 4, 6);
        assertEquals(asList("scroll 2", "move 5 -3", "move 4 6"), calls);
    }

    @Test
    public void mouseButtonsGiveCodesOneToSix() {
        listen(false);
        for (int button : new int[] { MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY }) {
            mouse(MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, button, 0, 0);
            mouse(MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, button, 0, 0);
        }
        // Each button reports one code on press and the next code on release: left gives 1 and 2,
        // right 3 and 4, middle 5 and 6.
        assertEquals(asList("button 1", "button 2", "button 3", "button 4", "button 5", "button 6"), calls);
    }

    @Test
    public void mouseIgnoresOtherSourcesAndMovesTruncatedToZero() {
        listen(false);
        mouse(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 0, 5, 5);
        mouse(MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.BUTTON_PRIMARY, 0, 0);
        mouse(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 0, 5, 5);
        // Moves of 0.4 and -0.6 truncate to 0 on both axes and give no callback, whether hovering
        // or with a button held.
        mouse(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 0.4f, -0.6f);
        mouse(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_PRIMARY, 0.4f, -0.6f);
        assertEquals(asList(), calls);
    }
}
