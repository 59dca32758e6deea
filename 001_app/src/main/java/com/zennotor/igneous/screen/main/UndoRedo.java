/*
 * Keeps a linear history of edits for undo and redo. position points at the last applied entry and
 * is -1 when nothing can be undone; recordEdit drops any undone tail, trims the oldest entries
 * past maxHistory and stores the new edit after position. undo passes the entry at position to the
 * listener's applyUndo and steps back, while redo steps forward and passes the change chained to
 * that entry through chainEdit. Neither does anything until a listener is set, and isApplying is
 * true only while the listener runs.
 */
package com.zennotor.igneous.screen.main;

import app.io.DebugLog;

import java.util.Stack;

public class UndoRedo {

	public Stack<Change> edits;
	public int maxHistory, position;
	public boolean isApplying;
	public EditApplier listener;

	public UndoRedo() {

		edits = new Stack<>();
		maxHistory = 60;
		position = -1;
	}

	public boolean canRedo() {

		return listener != null && position < edits.size() - 1;
	}

	public boolean canUndo() {

		return listener != null && position >= 0;
	}

	public void clear() {

		edits.clear();
		position = -1;
	}

	public void chainEdit(CharSequence text, int start, int end, Operation operation) {

		// Must follow recordEdit: peek throws on an empty stack, and the chained change is what
		// redo later applies.
		Change topEdit = edits.peek();
		Change.setNext(topEdit, new Change(text, start, end, operation));
	}

	public void recordEdit(CharSequence text, int start, int end, Operation operation) {

		// Drop the edits that were undone before this one
		while (!edits.isEmpty() && position < edits.size() - 1) {
			edits.pop();
		}

		// A maxHistory of 0 means no limit. Otherwise the oldest entries are dropped, and
		// position moves down with them.
		if (maxHistory != 0) {
			while (edits.size() >= maxHistory) {
				edits.remove(0);
				position--;
			}
		}

		// Example: maxHistory 60 with 60 edits and position 59 trims to 59 edits at position 58,
		// then position becomes 59 and the new edit is added last.
		if (position >= edits.size()) {
			position = edits.size();
		} else {
			position++;
		}
		DebugLog.logInfo("UNDO1", position + "\t" + edits.size());
		edits.add(position, new Change(text, start, end, operation));
	}

	public void redo() {

		if (canRedo()) {

			isApplying = true;

			// The redo data is the change chained to the next entry
			Change currentEdit = Change.getNext(edits.get(++position));
			listener.applyRedo(Change.getText(currentEdit), Change.getStart(currentEdit), Change.getEnd(currentEdit),
					Change.getOperation(currentEdit));

			isApplying = false;
		}
	}

	public void setMaxHistory(int maxHistory) {

		this.maxHistory = maxHistory;
	}

	public void undo() {

		if (canUndo()) {
			isApplying = true;
			// Post-decrement: the entry at the old position is undone, then position points at the
			// one before it.
			Change currentEdit = edits.get(position--);
			DebugLog.logInfo("QQ", Change.getText(currentEdit) + "\t" + Change.getOperation(currentEdit) + "\tT");
			listener.applyUndo(Change.getText(currentEdit), Change.getStart(currentEdit), Change.getEnd(currentEdit),
					Change.getOperation(currentEdit));
			isApplying = false;
		}
	}

	public enum Operation {
		INSERT, REPLACE
	}

	public static class Change {

		public final CharSequence text;
		public final int start;
		public final int end;
		public final Operation operation;
		public Change next;

		public Change(CharSequence text, int start, int end, Operation operation) {

			this.text = text;
			this.start = start;
			this.end = end;
			this.operation = operation;
		}

		public static Change getNext(Change instance) {

			return instance.next;
		}

		public static Change setNext(Change instance, Change value) {

			return instance.next = value;
		}

		public static CharSequence getText(Change instance) {
			return instance.text;
		}

		public static Operation getOperation(Change instance) {
			return instance.operation;
		}

		public static int getStart(Change instance) {
			return instance.start;
		}

		public static int getEnd(Change instance) {
			return instance.end;
		}
	}

	public interface EditApplier {

		/**
		 * Both methods receive the change's end offset in the count parameter.
		 */
		void applyRedo(CharSequence text, int start, int count, Operation operation);

		void applyUndo(CharSequence text, int start, int count, Operation operation);
	}
}
