package com.dalvavik.imood.utils;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Lets a tap on a TagSpan click it.
 */
public class TagMovementMethod extends LinkMovementMethod {
	private static TagMovementMethod instance;

	public static MovementMethod getInstance() {
		if( instance == null ) {
			instance = new TagMovementMethod();
		}
		return instance;
	}
}
