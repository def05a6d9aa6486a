package com.htc.surfacehelper;

/**
 * Receiver that the keyboard and mouse forwarders call with translated input, lock-state changes
 * and status messages.
 */
public interface IPluginCallBack {
	
	 void CallBack( String msg );
	 void MouseScrollCallBack( int val );
	 void MouseMoveCallBack( int x, int y );	
	 void MouseInputCallBack( int val );
	 void KeyboardCallBack( int thiskeycode, boolean thisaction );
	 void KeyboardRawCallBack( int thiskeycode, boolean thisaction );
	 void KeyboardChangeStateCallBack( boolean numlock, boolean capslock );
	 
}
