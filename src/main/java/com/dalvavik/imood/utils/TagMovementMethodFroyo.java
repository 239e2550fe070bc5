/*
 * Returns one lazily created instance of this LinkMovementMethod subclass, shared by every caller
 * after the first getInstance call.
 */
package com.dalvavik.imood.utils;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * TagMovementMethod's counterpart for API levels below 11.
 */
public class TagMovementMethodFroyo extends LinkMovementMethod {
	private static TagMovementMethodFroyo instance;

	public static MovementMethod getInstance() {
		if( instance == null ) {
			instance = new TagMovementMethodFroyo();
		}
		return instance;
	}
}
