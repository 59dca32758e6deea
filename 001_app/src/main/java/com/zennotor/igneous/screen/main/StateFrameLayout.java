/*
 * Saves and restores its children's view state inside its own SavedState instead of letting the
 * framework reach the children directly. The dispatch overrides freeze and thaw only this layout,
 * and its onSaveInstanceState then writes every child's hierarchy into one SparseArray carried in
 * SavedState, which onRestoreInstanceState hands back to each child. Child ids therefore only need
 * to be distinct among this layout's children, not across the whole window.
 */
package com.zennotor.igneous.screen.main;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

public class StateFrameLayout extends FrameLayout {

	public StateFrameLayout(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {

		dispatchThawSelfOnly(container);
	}

	@Override
	public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {

		dispatchFreezeSelfOnly(container);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {

		// The cast requires the state produced by onSaveInstanceState below.
		final SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		for (int i = 0; i < getChildCount(); i++) {

			View view = getChildAt(i);
			view.restoreHierarchyState(ss.savedHierarchy);
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {

		final Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.savedHierarchy = new SparseArray<Parcelable>();

		for (int i = 0; i < getChildCount(); i++) {

			View view = getChildAt(i);
			view.saveHierarchyState(ss.savedHierarchy);
		}

		return ss;
	}

	public static class SavedState extends BaseSavedState {

		public SparseArray savedHierarchy;
		public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {

				return createFromParcel(in, null);
			}

			@Override
			public SavedState createFromParcel(Parcel source, ClassLoader loader) {

				return new SavedState(source, loader);
			}

			@Override
			public SavedState[] newArray(int size) {

				return new SavedState[size];
			}
		};

		public SavedState(Parcelable superState) {

			super(superState);
		}

		public SavedState(Parcel in, ClassLoader loader) {

			super(in);
			// Reads in the order writeToParcel writes, parent state first and then the array,
			// using the given class loader.
			savedHierarchy = in.readSparseArray(loader);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {

			super.writeToParcel(out, flags);
			out.writeSparseArray(savedHierarchy);
		}
	}
}
