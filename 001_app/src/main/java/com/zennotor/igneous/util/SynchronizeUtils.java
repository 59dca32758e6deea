package com.zennotor.igneous.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * New empty collections that are safe to share between threads.
 */
public class SynchronizeUtils {

    public static <K, V> Map<K, V> newSynchronizedMap() {
        return Collections.synchronizedMap(new HashMap<>());
    }

    public static <T> List<T> synchronizedList() {
        return Collections.synchronizedList(new ArrayList<>());
    }
}
