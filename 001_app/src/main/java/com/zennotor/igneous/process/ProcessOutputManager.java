package com.zennotor.igneous.process;

import android.text.SpannableString;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles operations dedicated to the management of process output.
 */
public class ProcessOutputManager {
    /** Maps output names to their IDs. */
    public final HashMap<String, Integer> idsByName = new HashMap<>();
    /** A map of <code>[IDs, outputs]</code>. */
    public final HashMap<Integer, Pair<String, List<SpannableString>>> outputs =
            new HashMap<Integer, Pair<String, List<SpannableString>>>(){
        @Override
        public synchronized Pair<String, List<SpannableString>> put(Integer id, Pair<String, List<SpannableString>> pair){
            // Every put also records name to ID, so a later output with the same name points the
            // name lookup at the newer ID. This put is synchronized on the map itself, the same
            // monitor that console lists hold while adding lines.
            idsByName.put(pair.first, id);
            return super.put(id, pair);
        }
    };
    /** A map of flags. */
    public final HashMap<Integer, ProcessFlag> flags = new HashMap<>();
    /** Holds the process ID counter. */
    public static int idCounter;

    /**
     * Returns a new process ID, thread-safe.
     *
     * @return The next ID.
     */
    public static synchronized int nextId(){
        // Post-increment: the first ID handed out equals the starting counter, 0 by default, and
        // the counter stays one ahead.
        return idCounter++;
    }

    /**
     * Decreases the counter, thread-safe.
     *
     * @return The counter value before decreasing it.
     */
    public static synchronized int releaseId(){
        // Post-decrement: a counter of 5 returns 5 and is left at 4.
        return idCounter--;
    }

    /**
     * Adds an {@link ArrayList} to the observed outputs map.
     *
     * @param id The process ID.
     * @param name The process name.
     * @param list Holds the console lines.
     */
    public void addOutput(int id, String name, ArrayList<SpannableString> list){
        outputs.put(id, new Pair<>(name, list));
    }

    /**
     * Returns the current outputs map.
     *
     * @return The map containing all outputs.
     */
    public HashMap<Integer, Pair<String, List<SpannableString>>> getOutputs(){
        return outputs;
    }

    /**
     * Returns the current flags map.
     *
     * @return The map containing all process flags.
     */
    public HashMap<Integer, ProcessFlag> getFlags(){
        return flags;
    }

    /**
     * Checks if the given ID has an output.
     *
     * @param procId The process ID.
     */
    public boolean hasOutput(int procId){
        return outputs.containsKey(procId);
    }

    /**
     * Sets a flag on the given process ID. If the ID already has a flag, that flag is modified,
     * otherwise a new instance is created and added.
     */
    public synchronized void setFlag(int procId, boolean enabled){
        // Synchronized so the lookup and the insert for one ID happen together.
        if(flags.containsKey(procId)){
            flags.get(procId).enabled = enabled;
        }else{
            flags.put(procId, new ProcessFlag());
            flags.get(procId).enabled = enabled;
        }
    }

    /**
     * Wraps the enabled state so it can change in place while stored in the flags map. New
     * instances start enabled.
     */
    public static class ProcessFlag {
        /** Volatile, since the flag is read and written from several threads. */
        public volatile boolean enabled = true;
    }
}
