/*
 * Image view whose static loadDrawable helper returns the themed drawable that IconNodeHolder
 * resolves for a given context and resource id.
 */
package com.zennotor.igneous;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.treeview.IconNodeHolder;

public class CustomImageView extends AppCompatImageView {

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context,attrs);
	}

	/**
	 * Delegates to IconNodeHolder.getThemedDrawable with the same context and id.
	 */
	public static Drawable loadDrawable(Context context, int drawbleId) {
		return IconNodeHolder.getThemedDrawable(context, drawbleId);
	}
	
}
