package com.htc.surfacehelper;

/**
 * Wrapper class for application resource IDs.
 */
public final class R {
	private R() {
		// not instantiate Resource class
	}
}
