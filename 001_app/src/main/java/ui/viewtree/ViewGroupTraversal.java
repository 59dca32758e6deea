/*
 * Walks the direct children of a ViewGroup and gives each to a ViewVisitor, passing this traversal
 * along so the visitor can descend further. traverse picks plain child order or, when sort is
 * requested on API 21 and later, grouping by each child's Z value. getBounds reports a view's
 * on-screen position and size through BoundsJson. A root that is not a ViewGroup visits nothing.
 */
package ui.viewtree;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import viewutils.BoundsJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ViewGroupTraversal implements ViewTraversal {
   /**
    * One buffer reused by every getBounds call, so concurrent calls on the same instance would
    * share it.
    */
   public final int[] coordBuffer = new int[2];

   public ViewGroupTraversal() {
   }

   @Override
   public JSONObject getBounds(View view) {
      // A null view yields an all-zero rectangle rather than an exception.
      if(view == null) {
         return BoundsJson.create(0, 0, 0, 0);
      } else {
         int width = view.getWidth();
         int height = view.getHeight();
         view.getLocationOnScreen(this.coordBuffer);
         return BoundsJson.create(this.coordBuffer[0], this.coordBuffer[1], width, height);
      }
   }

   @Override
   public void traverse(View rootView, JSONObject rootViewPath, ViewTraversal.ViewVisitor viewVisitor, boolean sort, boolean useXPath) {
      if(rootView instanceof ViewGroup) {
         ViewGroup rootViewGroup = (ViewGroup)rootView;
         // View.getZ exists only from API 21, so below that the sort flag is ignored and child
         // order is used.
         if(!sort || android.os.Build.VERSION.SDK_INT < 21) {
            this.traverseChildren(rootViewGroup, rootViewPath, viewVisitor, useXPath);
         } else {
            this.traverseChildrenByZ(rootViewGroup, rootViewPath, viewVisitor, useXPath);
         }
      }

   }

   public final void traverseChildren(ViewGroup viewGroup, JSONObject rootViewPath, ViewTraversal.ViewVisitor viewVisitor, boolean useXpath) {
      int count = viewGroup.getChildCount();

      for(int i = 0; i < count; ++i) {
         View child = viewGroup.getChildAt(i);
         viewVisitor.visit(child, this, rootViewPath, useXpath);
      }

   }

   // visits children grouped by Z value, lowest first, keeping child order within a group
   @TargetApi(21)
   public final void traverseChildrenByZ(ViewGroup viewGroup, JSONObject rootViewPath, ViewTraversal.ViewVisitor viewVisitor, boolean useXPath) {
      HashMap<Float, ArrayList<View>> zLayersToChildren = new HashMap();

      int count;
      for(count = 0; count < viewGroup.getChildCount(); ++count) {
         View child = viewGroup.getChildAt(count);
         Float z = Float.valueOf(child.getZ());
         ArrayList<View> children = (ArrayList)zLayersToChildren.get(z);
         if(children == null) {
            children = new ArrayList();
            zLayersToChildren.put(z, children);
         }

         children.add(child);
      }

      // Example: children A with z 0, B with z 4 and C with z 0 are visited A, C, B. Float keys
      // compare with Float.equals, so 0.0 and -0.0 form separate groups, and sorting places -0.0
      // first.
      ArrayList<Float> orderedZIndices = new ArrayList(zLayersToChildren.keySet());
      Collections.sort(orderedZIndices);
      Iterator zIterator = orderedZIndices.iterator();

      while(zIterator.hasNext()) {
         Float z = (Float)zIterator.next();
         ArrayList<View> children = (ArrayList)zLayersToChildren.get(z);
         Iterator childIterator = children.iterator();

         while(childIterator.hasNext()) {
            View child = (View)childIterator.next();
            viewVisitor.visit(child, this, rootViewPath, useXPath);
         }
      }

   }
}
