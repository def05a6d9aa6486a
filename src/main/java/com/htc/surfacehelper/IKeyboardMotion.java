/*
 * Forwards hardware key events from the Unity activity's focused view to a registered
 * IPluginCallBack, translating each Android key code through lookup tables. RegisterCallBack must
 * run before SetListener. SetListener fills the tables, reports the current lock state and
 * installs a key listener on whichever view holds focus at that moment. The listener tracks
 * CapsLock and NumLock in static fields and reports any change before the key itself. It then
 * sends both the translated code and the raw Android code. The callback, the tables and the lock
 * flags are static, so every instance shares them.
 */
package com.htc.surfacehelper;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Field;

public class IKeyboardMotion {

	/**
	 * Shared by all instances; the last RegisterCallBack call replaces any earlier one.
	 */
	static IPluginCallBack mCallBackContainer;
	private static int[] mKeycodeLookup;
	private static int[] mKeycodeLookupNumlockOff;
	private static boolean bCapsLock = false;
	/**
	 * Starts false, so SetListener reports false for both locks until a key event has updated the
	 * flags.
	 */
	private static boolean bNumLock;
	private static final String TAG = "LocalKeyboard";
	
	public IKeyboardMotion() {
		
	}
	
	private Activity _unityActivity;

	/**
	 * Reads the static UnityPlayer.currentActivity field by reflection and caches it. On any of
	 * the three caught exceptions it logs and returns null, and the lookup is tried again on the
	 * next call.
	 */
	Activity getActivity() {

		if (_unityActivity == null) {
			try {
				Class<?> classtype = Class
						.forName("com.unity3d.player.UnityPlayer");
				Field activityField = classtype
						.getDeclaredField("currentActivity");
				_unityActivity = (Activity) activityField
						.get(classtype);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "ClassNotFoundException: [com.unity3d.player.UnityPlayer]");
			} catch (IllegalAccessException e) {
				Log.e(TAG, "IllegalAccessException: [com.unity3d.player.UnityPlayer]");
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "NoSuchFieldException: [com.unity3d.player.UnityPlayer]");
			}
		}
		return _unityActivity;
	}
	
	/**
	 * Stores the callback and at once sends a greeting string through CallBack, so the argument
	 * must be non-null.
	 */
	public void RegisterCallBack( IPluginCallBack thiscallbackcontainer ) {
		mCallBackContainer = thiscallbackcontainer;
		mCallBackContainer.CallBack("SayHelloFromJavaCallBack()");
	}
	
	// Set the Key callback
	public void SetListener() {
		// Init Look function
		InitLookUp();
		// Get Activity View
		View mcurrView = getActivity().getCurrentFocus();
		// Check NumLock and CapsLock
		mCallBackContainer.KeyboardChangeStateCallBack(bNumLock, bCapsLock);
		// Hook up KeyCode
		mcurrView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int action = event.getAction();

            	boolean capsLockOn =  event.isCapsLockOn();
            	boolean numLockOn =  event.isNumLockOn();
            	// Check NumLock and CapsLock
        		if( capsLockOn != bCapsLock || numLockOn != bNumLock ) {
        				bCapsLock = capsLockOn;
        				bNumLock = numLockOn;
        				mCallBackContainer.KeyboardChangeStateCallBack(bNumLock, bCapsLock);
        		}
            	
            	// Keypad keys map to navigation keys while NumLock is off
            	int kcode = keyCode < mKeycodeLookup.length ? mKeycodeLookup[keyCode] : -1;
            	// With NumLock off, keypad codes are remapped. For example, keyCode 148 gives
            	// index 148 - 144 = 4, so 37 is sent instead of the table's 100.
            	if(!bNumLock){
            		if(KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_NUMPAD_DOT)
            			kcode = mKeycodeLookupNumlockOff[keyCode-KeyEvent.KEYCODE_NUMPAD_0];
            	}
            	// Codes without an entry, and keyCodes of 256 or above, arrive as -1. Every action
            	// except ACTION_DOWN is reported as a release.
            	mCallBackContainer.KeyboardCallBack(kcode, (action == KeyEvent.ACTION_DOWN));
            	
            	// The untranslated Android code is also sent, so keys with no table entry still
            	// reach the callback.
            	mCallBackContainer.KeyboardRawCallBack(keyCode, (action == KeyEvent.ACTION_DOWN));

            	// Returning false leaves the event unconsumed, so the view's normal key handling
            	// still runs.
            	return false;
            }
        });
	}
	
	// Maps Android key codes to Windows virtual-key codes
	private void InitLookUp(){
		// Rebuilt on every SetListener call. Every slot starts at -1, and the listener checks the
		// length before indexing, so unmapped codes report -1.
		mKeycodeLookup = new int[256];
			
			for(int i=0; i< 256; i++){
				mKeycodeLookup[i] = -1;
			}
			mKeycodeLookup[111] = 27;
			mKeycodeLookup[131] = 112;
			mKeycodeLookup[132] = 113;
			mKeycodeLookup[133] = 114;
			mKeycodeLookup[134] = 115;
			mKeycodeLookup[135] = 116;
			mKeycodeLookup[136] = 117;
			mKeycodeLookup[137] = 118;
			mKeycodeLookup[138] = 119;
			mKeycodeLookup[139] = 120;
			mKeycodeLookup[140] = 121;
			mKeycodeLookup[141] = 122;
			mKeycodeLookup[142] = 123;
			
			mKeycodeLookup[68] = 192;
			mKeycodeLookup[8] = 49;
			mKeycodeLookup[9] = 50;
			mKeycodeLookup[10] = 51;
			mKeycodeLookup[11] = 52;
			mKeycodeLookup[12] = 53;
			mKeycodeLookup[13] = 54;
			mKeycodeLookup[14] = 55;
			mKeycodeLookup[15] = 56;
			mKeycodeLookup[16] = 57;
			mKeycodeLookup[7] = 48;
			mKeycodeLookup[69] = 189;
			mKeycodeLookup[70] = 187;
			mKeycodeLookup[67] = 8;
			
			mKeycodeLookup[61] = 9;
			mKeycodeLookup[71] = 219;
			mKeycodeLookup[72] = 221;
			mKeycodeLookup[73] = 220;
			
			mKeycodeLookup[115] = 20;
			mKeycodeLookup[74] = 186;
			mKeycodeLookup[75] = 222;
			mKeycodeLookup[66] = 13;
			
			mKeycodeLookup[59] = 160;
			mKeycodeLookup[55] = 188;
			mKeycodeLookup[56] = 190;
			mKeycodeLookup[76] = 191;
			
			mKeycodeLookup[60] = 161;
			mKeycodeLookup[113] = 162;
			mKeycodeLookup[57] = 164;
			
			mKeycodeLookup[62] = 32;
			mKeycodeLookup[58] = 165;
			mKeycodeLookup[82] = 93;
			mKeycodeLookup[114] = 163;
							
			// Letters are contiguous: code 29 stores 65, and each following code stores one more,
			// up to code 54 storing 90.
			mKeycodeLookup[29] = 65;
			mKeycodeLookup[30] = 66;
			mKeycodeLookup[31] = 67;
			mKeycodeLookup[32] = 68;
			mKeycodeLookup[33] = 69;
			mKeycodeLookup[34] = 70;
			mKeycodeLookup[35] = 71;
			mKeycodeLookup[36] = 72;
			mKeycodeLookup[37] = 73;
			mKeycodeLookup[38] = 74;
			mKeycodeLookup[39] = 75;
			mKeycodeLookup[40] = 76;
			mKeycodeLookup[41] = 77;
			mKeycodeLookup[42] = 78;
			mKeycodeLookup[43] = 79;
			mKeycodeLookup[44] = 80;
			mKeycodeLookup[45] = 81;
			mKeycodeLookup[46] = 82;
			mKeycodeLookup[47] = 83;
			mKeycodeLookup[48] = 84;
			mKeycodeLookup[49] = 85;
			mKeycodeLookup[50] = 86;
			mKeycodeLookup[51] = 87;
			mKeycodeLookup[52] = 88;
			mKeycodeLookup[53] = 89;
			mKeycodeLookup[54] = 90;

			
			mKeycodeLookup[124] = 45;
			mKeycodeLookup[122] = 36;
			mKeycodeLookup[92] = 33;
			mKeycodeLookup[112] = 46;
			mKeycodeLookup[123] = 35;
			mKeycodeLookup[93] = 34;
			
			mKeycodeLookup[19] = 38;
			mKeycodeLookup[20] = 40;
			mKeycodeLookup[21] = 37;
			mKeycodeLookup[22] = 39;
			
			mKeycodeLookup[143] = 144;
			mKeycodeLookup[154] = 111;
			mKeycodeLookup[155] = 106;
			mKeycodeLookup[156] = 109;
			mKeycodeLookup[157] = 107;
			mKeycodeLookup[158] = 110;
			// Code 160 stores 13, the same value as code 66, so both keys report the same
			// translated code.
			mKeycodeLookup[160] = 13;
			mKeycodeLookup[144] = 96;
			mKeycodeLookup[145] = 97;
			mKeycodeLookup[146] = 98;
			mKeycodeLookup[147] = 99;
			mKeycodeLookup[148] = 100;
			mKeycodeLookup[149] = 101;
			mKeycodeLookup[150] = 102;
			mKeycodeLookup[151] = 103;
			mKeycodeLookup[152] = 104;
			mKeycodeLookup[153] = 105;
			
			// Keypad keys while Num Lock is off
			mKeycodeLookupNumlockOff = new int[15];
			// Fifteen entries, one for each code from KEYCODE_NUMPAD_0 to KEYCODE_NUMPAD_DOT in
			// order. For example, index 5 is KEYCODE_NUMPAD_5 and holds 12.
			mKeycodeLookupNumlockOff[0] = 45;
			mKeycodeLookupNumlockOff[1] = 35;
			mKeycodeLookupNumlockOff[2] = 40;
			mKeycodeLookupNumlockOff[3] = 34;
			mKeycodeLookupNumlockOff[4] = 37;
			mKeycodeLookupNumlockOff[5] = 12;
			mKeycodeLookupNumlockOff[6] = 39;
			mKeycodeLookupNumlockOff[7] = 36;
			mKeycodeLookupNumlockOff[8] = 38;
			mKeycodeLookupNumlockOff[9] = 33;
			mKeycodeLookupNumlockOff[10] = 111;
			mKeycodeLookupNumlockOff[11] = 106;
			mKeycodeLookupNumlockOff[12] = 109;
			mKeycodeLookupNumlockOff[13] = 107;
			mKeycodeLookupNumlockOff[14] = 46;
			
	}
}
