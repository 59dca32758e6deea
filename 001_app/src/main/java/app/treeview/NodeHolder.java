package app.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.unnamed.b.atv.model.TreeNode;

import settings.Prefs;

/**
 * What the project tree's rows add to atv's holder: a checkbox kept in step with the node's
 * selection, an enabled flag, and hooks for expanding and for the selection mode, which atv
 * reports through toggle and toggleSelectionMode.
 */
public abstract class NodeHolder<E> extends TreeNode.BaseNodeViewHolder<E> {

    public boolean enabled;
    /**
     * Set while a parent is recomputed from its children, so the change is not pushed back down.
     */
    public boolean updating;
    /**
     * The node's selection from before a long click, while the click is handled.
     */
    public boolean wasSelected;

    public NodeHolder(Context context) {
        super(context);
    }

    public abstract boolean isChecked();

    public abstract boolean setChecked(boolean checked);

    public abstract View createNodeView(TreeNode node, E value, ViewGroup parent);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExpanded(boolean value, boolean animate) {
    }

    public void setSelectionMode(boolean value) {
    }

    @Override
    public View createNodeView(TreeNode node, E value) {
        return createNodeView(node, value, null);
    }

    @Override
    public void toggle(boolean active) {
        setExpanded(active, Prefs.isAnimationEnabled());
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        setSelectionMode(editModeEnabled);
    }
}
