/*
 * Contract for walking views: getBounds gives a view's bounds as JSON, and traverse feeds views to
 * a ViewVisitor, which receives the traversal so it can continue.
 */
package ui.viewtree;

import android.view.View;

import org.json.JSONObject;

public interface ViewTraversal {
   JSONObject getBounds(View view);

   void traverse(View rootView, JSONObject rootViewPath, ViewVisitor visitor, boolean sort, boolean useXPath);

   public interface ViewVisitor {
      void visit(View view, ViewTraversal traversal, JSONObject parentPath, boolean useXPath);
   }
}
