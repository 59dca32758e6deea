package app.treeview;

import android.content.Context;
import android.text.TextUtils;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The project tree's view: atv's tree, plus finding a node by the path it shows, a saved state
 * kept by paths, and the listener that the rows' arrows report to.
 */
public class FileTreeView extends AndroidTreeView {

    public ArrowNodeHolder.ArrowClickListener arrowListener;

    public FileTreeView(Context context, TreeNode root) {
        super(context, root);
    }

    /**
     * The node whose value is the path (the root's is the project's), or null.
     */
    public TreeNode findNode(String path) {
        return String.valueOf(mRoot.getValue()).equals(path) ? mRoot : findNode(mRoot, path);
    }

    /**
     * The paths of the expanded nodes: a rebuilt tree has new nodes, which atv's saved ids would
     * not find.
     */
    @Override
    public String getSaveState() {
        StringBuilder builder = new StringBuilder();
        saveState(mRoot, builder);
        return builder.toString();
    }

    @Override
    public void restoreState(String saveState) {
        if (!TextUtils.isEmpty(saveState)) {
            collapseAll();
            restoreState(mRoot, new HashSet<>(Arrays.asList(saveState.split("\n"))));
        }
    }

    private static void saveState(TreeNode parent, StringBuilder builder) {
        for (TreeNode node : parent.getChildren()) {
            if (node.isExpanded()) {
                builder.append(node.getValue()).append('\n');
                saveState(node, builder);
            }
        }
    }

    private void restoreState(TreeNode parent, Set<String> paths) {
        for (TreeNode node : parent.getChildren()) {
            if (paths.contains(String.valueOf(node.getValue()))) {
                expandNode(node);
                restoreState(node, paths);
            }
        }
    }

    private static TreeNode findNode(TreeNode parent, String path) {
        for (TreeNode node : parent.getChildren()) {
            if (String.valueOf(node.getValue()).equals(path)) {
                return node;
            }
            TreeNode found = findNode(node, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
