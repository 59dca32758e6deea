/*
 * Visits every window instead of one view tree: collectRootViews gathers the root view of each
 * visible view tracked by ViewRegistry, once per window, ordered by ascending elevation. Each root
 * is then visited with the delegate as the traversal, so the visitor descends through the
 * delegate. The rootView and checkHostView arguments are ignored, and getBounds always returns an
 * all-zero rectangle.
 */
package ui.viewtree;

import android.view.View;

import tracking.TrackedView;

import registry.ViewRegistry;

import viewutils.BoundsJson;
import viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WindowTraversal implements ViewTraversal {
   public final ViewTraversal delegate;

   public WindowTraversal(ViewTraversal delegate) {
      this.delegate = delegate;
   }

   @Override
   public JSONObject getBounds(View v) {
      return BoundsJson.create(0, 0, 0, 0);
   }

   @Override
   public void traverse(View rootView, JSONObject rootViewPath, ViewTraversal.ViewVisitor visitor, boolean checkHostView, boolean useXPath) {
      ArrayList viewRoots = this.collectRootViews();
      int count = viewRoots.size();

      for(int i = 0; i < count; ++i) {
         View v = (View)viewRoots.get(i);
         visitor.visit(v, this.delegate, rootViewPath, useXPath);
      }

   }

   public ArrayList<View> collectRootViews() {
      ArrayList<View> rootViews = new ArrayList();
      ViewRegistry viewRegistry = ViewRegistry.getInstance();
      // Without a registry, the list is empty and traverse calls the visitor zero times.
      if (viewRegistry == null) {
         return rootViews;
      } else {
         Collection<TrackedView> expectedViews = viewRegistry.getViews();
         // An expected-size hint for the map, which holds at most one entry per tracked view.
         int mapSize = 3 + expectedViews.size() * 2;
         // Identity comparison ensures each window root is added once, even when many tracked
         // views share it.
         IdentityHashMap windowViewsMap = new IdentityHashMap(mapSize);
         Iterator viewIterator = expectedViews.iterator();

         while(viewIterator.hasNext()) {
            TrackedView expectedView = (TrackedView)viewIterator.next();
            View v = expectedView.getView();
            if (v != null && ViewUtils.isVisible(v)) {
               View rootView = v.getRootView();
               if (rootView != null && !windowViewsMap.containsKey(rootView)) {
                  windowViewsMap.put(rootView, rootView);
                  float windowElevation = ViewUtils.getElevation(rootView);
                  // keep the list ordered by ascending elevation
                  int insertPosition;
                  // Scans back from the end and stops at the first root whose elevation is less
                  // than or equal to the new one. For example, for elevations [0, 8] and a new 4,
                  // the insert lands at index 1, giving [0, 4, 8]; equal elevations keep their
                  // discovery order.
                  for(insertPosition = rootViews.size(); insertPosition > 0; --insertPosition) {
                     View other = rootViews.get(insertPosition - 1);
                     float otherElevation = ViewUtils.getElevation(other);
                     if (otherElevation <= windowElevation) {
                        break;
                     }
                  }

                  rootViews.add(insertPosition, rootView);
               }
            }
         }

         return rootViews;
      }
   }
}
