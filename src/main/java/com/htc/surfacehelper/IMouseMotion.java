/*
 * Forwards mouse input on the Unity activity's focused view to the registered IPluginCallBack.
 * SetListener attaches two listeners: a generic-motion listener for hover movement, scroll and
 * button press/release, and a touch listener for movement. Both accept only events whose source
 * equals SOURCE_MOUSE exactly, and both report movement as relative axis deltas truncated to int.
 * RegisterCallBack must come first, because the listeners call the static callback without
 * checking it.
 */
package com.htc.surfacehelper;

import android.app.Activity;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

public class IMouseMotion {

	static IPluginCallBack mCallBackContainer;
	/**
	 * Codes passed to MouseInputCallBack come in pairs per button: the odd value for press and the
	 * even value for release.
	 */
	private final int KeyCode_LEFT_DOWN = 1;
	private final int KeyCode_LEFT_UP = 2;
	private final int KeyCode_RIGHT_DOWN = 3;
	private final int KeyCode_RIGHT_UP = 4;
	private final int KeyCode_MIDDLE_DOWN = 5;
	private final int KeyCode_MIDDLE_UP = 6;

	// Debug
	private static final String TAG = "LocalCursor";
	// Mouse Motion flag
	private static int RelativeX;
	/**
	 * The last relative deltas; static, so shared by every instance and by both listeners.
	 */
	private static int RelativeY;
	private static boolean mLDownFlag;
	private static boolean mMDownFlag;
	private static boolean mRDownFlag;

	private Activity _unityActivity;

	/**
	 * Cached reflective lookup of UnityPlayer.currentActivity; it logs and returns null on
	 * failure, and retries on the next call.
	 */
	Activity getActivity() {

		if (_unityActivity == null) {
			try {
				Class<?> classtype = Class
						.forName("com.unity3d.player.UnityPlayer");
				Field activityField = classtype
						.getDeclaredField("currentActivity");
				_unityActivity = (Activity) activityField.get(classtype);
			} catch (ClassNotFoundException e) {
				Log.e(TAG,
						"ClassNotFoundException: [com.unity3d.player.UnityPlayer]");
			} catch (IllegalAccessException e) {
				Log.e(TAG,
						"IllegalAccessException: [com.unity3d.player.UnityPlayer]");
			} catch (NoSuchFieldException e) {
				Log.e(TAG,
						"NoSuchFieldException: [com.unity3d.player.UnityPlayer]");
			}
		}
		return _unityActivity;
	}

	public IMouseMotion() {

	}

	public void RegisterCallBack(IPluginCallBack thiscallbackcontainer) {
		mCallBackContainer = thiscallbackcontainer;
	}

	public void SetListener() {
		// Get Activity View
		View mcurrView = getActivity().getCurrentFocus();

		mcurrView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				// Handle mouse events on click and move.

				// Check mouse source only
				if (event.getSource() == InputDevice.SOURCE_MOUSE) {
					int action = event.getAction();
					// getActionButton names the button whose state changed; buttons other than the
					// three checked produce no callback.
					int mbutton = event.getActionButton();
					switch (action) {
					case MotionEvent.ACTION_SCROLL:
						// Truncation to int means a fractional scroll such as 0.5 reports 0.
						int val = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
						mCallBackContainer.MouseScrollCallBack(val);
						break;
					case MotionEvent.ACTION_HOVER_MOVE:
						RelativeX = (int) event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
						RelativeY = (int) event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
						// Zero-movement hover events are dropped, so the callback sees only real
						// motion.
						if( RelativeX != 0 || RelativeY != 0 ) {
							mCallBackContainer.MouseMoveCallBack(RelativeX, RelativeY);
						}
						break;
					case MotionEvent.ACTION_BUTTON_PRESS:
						if( mbutton == MotionEvent.BUTTON_PRIMARY ) {
							mCallBackContainer.MouseInputCallBack(KeyCode_LEFT_DOWN);
						}
						else if ( mbutton == MotionEvent.BUTTON_TERTIARY ) {
							mCallBackContainer.MouseInputCallBack(KeyCode_MIDDLE_DOWN);
						}
						else if ( mbutton == MotionEvent.BUTTON_SECONDARY ) {
							mCallBackContainer.MouseInputCallBack(KeyCode_RIGHT_DOWN);
						}						
						break;
					case MotionEvent.ACTION_BUTTON_RELEASE:
						if( mbutton == MotionEvent.BUTTON_PRIMARY ) {
							mCallBackContainer.MouseInputCallBack(KeyCode_LEFT_UP);
						}
						else if ( mbutton == MotionEvent.BUTTON_TERTIARY ) {
							mCallBackContainer.MouseInputCallBack(KeyCode_MIDDLE_UP);
						}
						else if ( mbutton == MotionEvent.BUTTON_SECONDARY ) {
							mCallBackContainer.MouseInputCallBack(KeyCode_RIGHT_UP);
						}							
						break;
					default:
						break;
					}
				}
				// Returning false leaves generic motion events unconsumed.
				return false;
			}
		});

		// Among mouse-source touch events, only ACTION_MOVE reports anything, using the same
		// zero-delta filter as hover.
		mcurrView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getSource() == InputDevice.SOURCE_MOUSE) {

					int action = event.getAction();
					
					switch (action) {
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_OUTSIDE:
						break;
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						RelativeX = (int) event.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
						RelativeY = (int) event.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
						if( RelativeX != 0 || RelativeY != 0 ) {
							mCallBackContainer.MouseMoveCallBack(RelativeX, RelativeY);
						}
						else {
							return true;
						}
						break;
					default:
						break;
					}
					// Every mouse-source touch event is consumed, including DOWN and UP, which
					// report nothing, so the view's own touch handling never sees them.
					return true;
				}
				
				return false;
			}
		});
	};
}
