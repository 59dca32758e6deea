/*
 * Maps keys to UndoRedo stacks, creating one lazily per key on first request. getCurrent returns
 * the stack for currentKey, or null when none was created or the key was removed.
 */
package com.zennotor.igneous.screen.main;

import java.util.HashMap;

public class UndoRedoRegistry {

    public final HashMap<String, UndoRedo> undoStacks = new HashMap<>();
    public String currentKey;

    public UndoRedo getOrCreate(String key) {
        UndoRedo stack = undoStacks.get(key);
        if (stack != null) return stack;
        stack = new UndoRedo();
        undoStacks.put(key, stack);
        return stack;
    }

    public UndoRedo getCurrent() {
        return undoStacks.get(currentKey);
    }

    public void remove(String key) {
        undoStacks.remove(key);
    }

    public void setCurrentKey(String key) {
        this.currentKey = key;
    }
}
