package com.dalvavik.imood.utils;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable #tag in an entry's text. A click reports the tag, without its '#'.
 */
public class TagSpan extends ClickableSpan {

	public interface OnTagClickListener {
		void onTagClicked( String tag );
	}

	private String tag;
	private OnTagClickListener listener;

	public TagSpan( Context context, String tag, OnTagClickListener listener ) {
		this.tag = tag;
		this.listener = listener;
	}

	@Override
	public void onClick( View widget ) {
		if( listener != null ) {
			listener.onTagClicked( tag );
		}
	}
}
