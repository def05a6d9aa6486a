// Host example: plays the Unity game's part for every job of the plug-in, under Robolectric with
// the stand-ins of stubs/, and prints what each job hands back. Run: mvn -q test -Dtest=HostExample
package com.htc.surfacehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.biservice.BIReceiver;
import com.htc.companionservice.CompanionService;
import com.htc.vr.companionservice.CompanionServiceInterface;
import com.unity3d.player.UnityPlayer;

import nativecodec.ShadowNativeCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs as one JUnit test under Robolectric, so the plug-in's listeners, broadcasts and service
 * binding all run on Robolectric's main looper, which the code drains with idle() wherever it
 * waits for delivery.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Prints every callback with its arguments, indented by two spaces, so each callback line sits
     * under the label printed for the step that caused it.
     */
    static class PrintingCallBack implements IPluginCallBack {
        public void CallBack(String msg) { System.out.println("  CallBack " + msg); }
        public void MouseScrollCallBack(int val) { System.out.println("  MouseScrollCallBack " + val); }
        public void MouseMoveCallBack(int x, int y) { System.out.println("  MouseMoveCallBack " + x + " " + y); }
        public void MouseInputCallBack(int val) { System.out.println("  MouseInputCallBack " + val); }
        public void KeyboardCallBack(int code, boolean down) { System.out.println("  KeyboardCallBack " + code + " " + down); }
        public void KeyboardRawCallBack(int code, boolean down) { System.out.println("  KeyboardRawCallBack " + code + " " + down); }
        public void KeyboardChangeStateCallBack(boolean num, boolean caps) { System.out.println("  KeyboardChangeStateCallBack num=" + num + " caps=" + caps); }
    }

    /**
     * Prints the label first, then dispatches a key event with down and event time 0, repeat 0 and
     * the given meta state; the meta state carries lock flags such as META_NUM_LOCK_ON.
     */
    static void key(View view, String what, int action, int code, int meta) {
        System.out.println(what);
        view.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, meta));
    }

    /** A mouse event as the system hands it to the view; x is also the scroll amount. */
    static MotionEvent mouse(int action, int source, int button, float x, float y) {
        // Builds a single-pointer event; the vertical scroll axis and both relative axes are set
        // from the same x and y, so one helper serves both scroll and move steps.
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, x);
        coords[0].setAxisValue(MotionEvent.AXIS_RELATIVE_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_RELATIVE_Y, y);
        // The arguments to obtain are down time 0, event time 0, one pointer, meta state 0, the
        // button as the button state, precision 1 on both axes, device 0, no edge flags, the given
        // source and no flags.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, props, coords, 0, button, 1, 1, 0, 0, source, 0);
        // obtain does not set the action button, which press and release events use to report
        // which button changed, so it is set here.
        event.setActionButton(button);
        return event;
    }

    /**
     * One action string serves both the receiver's intent filter and the package manager entry;
     * BIServiceTest reuses it.
     */
    static final String ANALYTICS = "com.htc.biservice.broadcast.internal";

    /** Lets the package manager find a BIReceiver of the given package for the analytics action. */
    static void findable(Activity activity, String packageName) {
        // Only the package and the receiver's class name are filled in, so a package manager query
        // for an intent with this action lists this package's BIReceiver.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = BIReceiver.class.getName();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(ANALYTICS), info);
    }

    @Test
    public void run() {
        // setup() carries the activity through create, start and resume, so it can take a content
        // view and focus.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        // Robolectric does not move focus by itself, so the view is made the current focus
        // explicitly; the listeners attach to the focused view of UnityPlayer.currentActivity.
        shadowOf(activity).setCurrentFocus(view);
        // This must be set before any SetListener call below.
        UnityPlayer.currentActivity = activity;
        PrintingCallBack callBack = new PrintingCallBack();

        System.out.println("== Keyboard");
        IKeyboardMotion keyboard = new IKeyboardMotion();
        keyboard.RegisterCallBack(callBack);
        keyboard.SetListener();
        key(view, "A down, A up", KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // The two-argument constructor gives a release of A with meta state 0.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // InputMotionTest expects keypad 7 to map to 103 with NumLock on and to 36 with it off.
        // The raw code stays 151 either way. A lock-state callback comes ahead of the key when the
        // lock flags change.
        key(view, "keypad 7 down, NumLock on", KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.META_NUM_LOCK_ON);
        key(view, "keypad 7 down, NumLock off", KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_7, 0);
        // InputMotionTest expects an unmapped key to give -1 as its mapped code, while the raw
        // callback still carries the Android key code, 27 here.
        key(view, "unmapped key (CAMERA) down", KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0);

        System.out.println("== Mouse");
        IMouseMotion mouse = new IMouseMotion();
        mouse.RegisterCallBack(callBack);
        mouse.SetListener();
        int src = InputDevice.SOURCE_MOUSE;
        System.out.println("scroll 2.7, move (5, -3)");
        // The scroll amount arrives truncated to a whole number: InputMotionTest expects 2 for
        // 2.7.
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, src, 0, 2.7f, 0));
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, src, 0, 5, -3));
        System.out.println("press and release: left, right, middle");
        // Each press and each release reports its own code; InputMotionTest expects 1 to 6 for
        // left, right and middle in this order.
        for (int button : new int[] { MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY }) {
            view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_PRESS, src, button, 0, 0));
            view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_BUTTON_RELEASE, src, button, 0, 0));
        }
        System.out.println("move (4, 6) with the left button held; a move from a touchscreen");
        // A move with a button held is ACTION_MOVE, not a hover, so it goes through touch
        // dispatch, not generic motion dispatch.
        view.dispatchTouchEvent(mouse(MotionEvent.ACTION_MOVE, src, MotionEvent.BUTTON_PRIMARY, 4, 6));
        // Events from a touchscreen are ignored, so this line prints nothing.
        view.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 0, 9, 9));

        System.out.println("== Analytics");
        BIReceiver receiver = new BIReceiver();
        // Without this entry nothing is broadcast, and the queued batch is still cleared, as
        // BIServiceTest shows.
        findable(activity, "com.htc.biservice");
        activity.getApplication().registerReceiver(receiver, new IntentFilter(ANALYTICS));
        IBIService bi = new IBIService();
        bi.PushBIData("scene", "lobby");
        bi.PushBIData("fps", "72");
        // The repeated "scene" key replaces the earlier value, so the batch carries "arena".
        bi.PushBIData("scene", "arena");
        bi.SendBIData();
        // Broadcasts are delivered on the main looper, so it is drained before the receiver is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("receiver got " + receiver.received);
        // With nothing queued, nothing is sent and an error is logged under VD_BIService, so the
        // receiver keeps one batch.
        bi.SendBIData();
        System.out.println("second send with nothing queued: receiver holds " + receiver.received.size() + " batch(es)");

        System.out.println("== Companion service");
        // Robolectric hands this stub's binder to any bindService call for this component; the
        // stub answers each request by echoing its data.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.htc.gatthmdservice", "com.htc.companionservice.CompanionService"), new CompanionService());
        CompanionServiceInterface companion = CompanionServiceInterface.getInstance();
        companion.setContext(activity);
        companion.setResponseListener(new CompanionServiceInterface.ResponseListener() {
            public void onResponse(int requestId, int cmdType, CompanionServiceInterface.ResponseData data) {
                System.out.println("  onResponse " + requestId + " " + cmdType + " " + new String(data.buffer));
            }
            public void onFailure(int requestId, int cmdType, int failure) {
                System.out.println("  onFailure " + requestId + " " + cmdType + " " + failure);
            }
        });
        System.out.println("request 1 before binding (dropped), then bind");
        // Until the service is connected a request is dropped, and no listener call follows.
        companion.sendRequest(1, 10, "before bind".getBytes());
        companion.bindCompanionService();
        // The connection callback runs on the main looper, so bindCompanionService only takes
        // effect after this drain.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("connected: " + companion.checkIsServiceConnected());
        // The stub echoes each request synchronously, so onResponse prints "hello" and then
        // "world" straight away.
        companion.sendRequest(2, 11, "hello".getBytes());
        companion.sendRequest(3, 12, "world".getBytes());

        System.out.println("== Surface bridge");
        ISurfaceHelper helper = new ISurfaceHelper();
        ISurfaceHelper.CreateSurfaceTexture(1);
        ISurfaceHelper.CreateSurfaceTexture(2);
        // Only handle 1 is updated. Handle 2 keeps size 0x0 and status false, as SurfaceHelperTest
        // expects for a texture not yet updated.
        ISurfaceHelper.UpdateSurfaceTexture(1, 42, 1280, 720);
        for (int handle = 1; handle <= 2; handle++) {
            System.out.println("handle " + handle + ": texture " + helper.GetSurfaceTexture(handle)
                    + ", " + helper.GetSurfaceTextureWidth(handle) + "x" + helper.GetSurfaceTextureHeight(handle)
                    + ", status " + helper.GetSurfaceTextureStatus(handle));
        }
        // The shadow records, by handle, each surface that CreateVideoCodec receives.
        System.out.println("codec got surfaces for handles " + ShadowNativeCodec.surfaces.keySet());
        // The shadow answers these three with the fixed values 1, 2 and 3.
        System.out.println("create/enqueue/dequeue funcs: " + helper.Java_GetCreateVideoCodecFunc() + " "
                + helper.Java_GetVideoCodecEnqueueDataFunc() + " " + helper.Java_GetVideoCodecDequeueDataFunc());
        // These three values end up in the shadow's static fields, printed next.
        helper.Java_SetVideoCodecEncodeHandle(1, 777L);
        helper.Java_SetVideoCodecOutputTextureFn(0x1000L);
        helper.Java_SetVideoCodecDequeueCallbackFn(0x2000L);
        System.out.println("codec got encode handles " + ShadowNativeCodec.encodeHandles + ", output texture fn "
                + ShadowNativeCodec.outputTextureFn + ", dequeue callback fn " + ShadowNativeCodec.dequeueCallbackFn);
        helper.SayHelloFromJava();
        helper.SayHelloFromJavaWithLong(5L);
        // SurfaceHelperTest expects 987654321 here.
        System.out.println("SayHelloFromJavaReturnLong: " + helper.SayHelloFromJavaReturnLong());
        // Destroying handle 1 removes its surface and encode handle from the shadow and releases
        // the surface.
        helper.Java_DestroyVideoCodec(1);
        System.out.println("after destroy, codec holds surfaces for " + ShadowNativeCodec.surfaces.keySet());
        // SurfaceHelperTest expects a recreated handle to get a texture different from its earlier
        // one.
        System.out.println("new texture for handle 1: " + ISurfaceHelper.CreateSurfaceTexture(1));
    }
}
