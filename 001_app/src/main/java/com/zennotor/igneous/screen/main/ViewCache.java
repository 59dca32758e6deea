/*
 * Caches findViewById results by id. The cache ignores which activity is passed, so call clear
 * when the activity changes. A null lookup is stored but retried on the next call.
 */
package com.zennotor.igneous.screen.main;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewCache {
    public final Map<Integer, View> views;
    public ViewCache(){
        views = new HashMap<>();
    }
    public void clear(){views.clear();}
    public <T extends View> T getView(Activity context, int id){
        T t;
        if((t = (T)views.get(id))==null){
            views.put(id, t = context.findViewById(id));
        }
        return t;
    }
    public void removeView(int id){
        views.remove(id);
    }
}
