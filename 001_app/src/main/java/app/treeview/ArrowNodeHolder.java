/*
 * Builds and drives a directory-style row of the file tree: a label, a type icon, an expand arrow
 * and a selection checkbox, all bound in createNodeView, which must run before the other methods
 * because they use the widgets it finds. Checking a row goes through the checkbox listener into
 * setNodeChecked, which records the selection with the tree view and can push it down the subtree.
 * setChecked then asks the parent row's holder to recompute its box from its children. The
 * updating and bulkToggle flags, set around these calls, decide whether a change travels down, up
 * or both.
 */
package app.treeview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.unnamed.b.atv.IconTreeItem;
import com.unnamed.b.atv.model.TreeNode;
import com.zennotor.igneous.R;

public class ArrowNodeHolder extends NodeHolder<IconTreeItem> {

    // widgets
    public TextView label;
    public CheckBox checkBox;
    public AppCompatImageView arrow;
    public ArrowClickListener arrowListener;
    public FileTreeView container;
    /**
     * Set only during a long press, so the parent row is recomputed even while updating is also
     * set for that press.
     */
    public boolean bulkToggle;

    public ArrowNodeHolder(Context context, FileTreeView container) {
    	
        super(context); this.container = container;
        
    }

    @Override
    public boolean isChecked() {
    	
        // Reads the widget rather than the node, and reports false before createNodeView has found
        // the checkbox.
        if (checkBox != null) {
        	
            return checkBox.isChecked();
            
        }

        return false;
        
    }
    
    @Override
    public void setEnabled(boolean enabled) {
    	
        super.setEnabled(enabled);
        // Needs the checkbox, so this must not be called before createNodeView.
        checkBox.setEnabled(enabled);

    }

    public void showArrow() {
    	
        // Skips an arrow that is already shown, so a repeated call does not restart the fade.
        if (arrow != null && arrow.getVisibility() != View.VISIBLE) {

            AlphaAnimation fadeIn = new AlphaAnimation(0f,1f);
            fadeIn.setDuration(200);
            fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());

            // Made visible first, because a GONE view would not draw the fade-in.
            arrow.setVisibility(View.VISIBLE);
            arrow.startAnimation(fadeIn);
            
        }

    }

    public void hideArrow() {
    	
        if (arrow != null && arrow.getVisibility() != View.GONE) {

            // Hiding waits for the end of the fade: setting GONE at once would cut the animation
            // off, and without it the arrow would return to full opacity once the animation ends.
            AlphaAnimation fadeOut = new AlphaAnimation(1f,0f) {
            	
                @Override
                public void applyTransformation(float interpolatedTime, Transformation t) {
                	
                    super.applyTransformation(interpolatedTime, t);
                    
                    if (interpolatedTime == 1f) {
                    	
                        // The check keeps a later frame at the end value from setting the
                        // visibility again.
                        if (arrow.getVisibility() == View.VISIBLE) {
                        	
                            arrow.setVisibility(View.GONE);
                            
                        }
                        
                    }
                    
                }
                
            };
            
            fadeOut.setDuration(200);
            fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

            arrow.startAnimation(fadeOut);
            
        }

    }

    @Override
    public boolean setChecked(boolean checked) {
    	
        // Before a view is bound there is no checkbox, so false is returned as the previous state.
        if (!isInitialized()) {
        	
        	return false;
        	
        }
        
        boolean before = checkBox.isChecked();
        
        // The checkbox listener fires only when the state really changes, and it is what records
        // the change in the tree and may cascade to children.
        checkBox.setChecked(checked);

        // The climb stops below the root level, and the parent's holder is cast, so every non-root
        // parent must use this holder type. It runs for a direct change, or during a long press
        // even while updating is set.
        if (mNode.getParent().getLevel() != 0 && (!updating || bulkToggle)) {

            ((ArrowNodeHolder) mNode.getParent().getViewHolder()).updateParentCheck();
            
        }
        
        // Returns the state before the change, not the new one.
        return before;
        
    }

    // inspect all next level to see if any unchecked node
    
    public void updateParentCheck() {

        // Starts true, so a node with no children counts as fully checked.
        boolean checked = true;
        
    	for (TreeNode n: mNode.getChildren()) {
    		
            // Stops at the first unselected child; for example, children that are selected,
            // unselected, selected give false after two steps.
            checked = n.isSelected();

            if (!checked) {

                break;
                
            }
        	
        }
    	
        // updating keeps the parent's checkbox listener from pushing the new state back down to
        // its other children; whether the parent climbs further depends on its own flags.
        updating = true;	setChecked(checked);		updating = false;
        
    }

    @Override
    public void setExpanded(final boolean value, boolean animate) {
    	
        if (animate) {

            // Sets the rotation itself on each frame instead of using the transformation, so the
            // angle stays where it ends; for example, at half time the arrow is at 45 degrees,
            // whether expanding from 0 or collapsing from 90.
            Animation rotate = new Animation() {
            	
            	@Override
                public void applyTransformation(float interpolatedTime, Transformation t) {
                    
            		final float from = (value) ? 0f : 90f, to = (value) ? 90f : 0f;
                    final float palpha = from + (to - from) * interpolatedTime;
            		
            		arrow.setRotation(palpha);						// rotate arrow

                    arrow.requestLayout();
                    
                }
            	
            };
            
            rotate.setDuration(200); rotate.setInterpolator(new AccelerateDecelerateInterpolator());

            arrow.startAnimation(rotate);

        } else {
        	
            // Without animation the arrow jumps straight to 90 degrees when expanded and 0 when
            // collapsed.
            arrow.setRotation((value)? 90f : 0f);
            
        }
        
    }

    @Override
    public void setSelectionMode(boolean value) {
    	
        super.setSelectionMode(value);

        checkBox.setVisibility((value)? View.VISIBLE : View.GONE);
        // The checkbox shows the node's selection: none when the mode is switched on or off, all
        // after a select-all.
        checkBox.setChecked(mNode.isSelected());
        
    }

    @Override
    public View createNodeView(final TreeNode treeNode, IconTreeItem item, ViewGroup parent) {
    	
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout must hold label, icon, arrow and checkbox ids; the view is not attached to
        // parent here.
        final View view = inflater.inflate(R.layout.tree_node_arrow, parent, false);

        // Spoken descriptions use the last path segment; for example, a folder with text
        // "src/main/java" gives "folder java". Types not tested here get no description.
        if (item.type == IconTreeItem.Type.SOURCE || item.type == IconTreeItem.Type.SOURCE_PARENT) {
        	
        	view.setContentDescription("source directory");
        	
        } if (item.type == IconTreeItem.Type.PACKAGE) {
        	
        	view.setContentDescription("package " + item.text.substring(item.text.lastIndexOf('/') + 1));
        	
        } if (item.type == IconTreeItem.Type.LIBRARY) {
        	
        	view.setContentDescription("library " + item.text.substring(item.text.lastIndexOf('/') + 1));
        	
        }

        if (item.type == IconTreeItem.Type.FOLDER) {
        	
        	view.setContentDescription("folder " + item.text.substring(item.text.lastIndexOf('/') + 1));
        	
        }
        
        // labels

        label = (TextView) view.findViewById(R.id.label);
        
        // Text without a slash is shown whole; otherwise only what follows the last slash.
        String tree = (item.text.contains("/")) ? item.text.substring(item.text.lastIndexOf('/') + 1) : item.text;
        
        label.setText(tree);
        
        // icons

        AppCompatImageView iconView = (AppCompatImageView) view.findViewById(R.id.icon);
        
        // Only these three types get an icon set by this method.
        if (item.type == IconTreeItem.Type.SOURCE || item.type == IconTreeItem.Type.SOURCE_PARENT) {
        	
            iconView.setImageDrawable(IconNodeHolder.getThemedDrawable(context, R.attr.sourceDrawable));
            
        }
        
        if (item.type == IconTreeItem.Type.PACKAGE) {
        	
            iconView.setImageDrawable(IconNodeHolder.getThemedDrawable(context, R.attr.packageDrawable));
            
        }
        
        if (item.type == IconTreeItem.Type.LIBRARY) {
        	
            iconView.setImageDrawable(IconNodeHolder.getThemedDrawable(context, R.attr.libraryDrawable));
            
        }

        // arrow

        setArrowListener(container.arrowListener);
        // The listener was copied from the container just above, so a later change to the
        // container's listener does not reach rows already built.
        arrow = (AppCompatImageView) view.findViewById(R.id.arrow);
        
        arrow.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		// Reports the holder's node at click time together with the item this view was
        		// built from.
        		arrowListener.onArrowClick(mNode, item);
        		
        	}
        	
        });
        
        // Leaves have nothing to expand, so their arrow is hidden from the start.
        if (treeNode.isLeaf()) {
        	
            arrow.setVisibility(View.GONE);
            
        }
        
        // checkbox
        
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        
        // Every change of the box, from a tap or from setChecked, passes through here; the third
        // argument is true whenever the node has a child list, even an empty one.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setNodeChecked(mNode, isChecked, mNode.getChildren() != null);

            }

        });

        checkBox.setOnLongClickListener(new View.OnLongClickListener() {
        	
            @Override
            public boolean onLongClick(View arg0) {

            	// A long press flips the node. When unchecking, updating is true, so the children
            	// keep their state and only the parent is recomputed; when checking, updating is
            	// false and the whole subtree follows.
            	updating = mNode.isSelected();

            	bulkToggle = true;   setChecked(!mNode.isSelected());   updating = false;	bulkToggle = false;

                // Returning true consumes the long press, so no click toggle follows it.
                return true;
                
            }
            
        });
        
        checkBox.setId(R.id.checkBox);
        // The listener is already attached, so if this changes the box the selection is recorded
        // again through setNodeChecked.
        checkBox.setChecked(treeNode.isSelected());
        // Every row gives its checkbox the same id, so saving from the parent is switched off to
        // keep restored state from one row landing on another.
        checkBox.setSaveFromParentEnabled(false);
        
        // Unselectable nodes get a disabled row and checkbox.
        setEnabled(treeNode.isSelectable());
        
        checkBox.setEnabled(enabled);
        
        return view;
        
    }

	public final void setNodeChecked(TreeNode node, boolean isChecked, boolean propagateToChildren) {
    	
        // Through the tree, so a child's row, once shown, takes the state too.
        tView.selectNode(node, isChecked);

        // A change made while updating, such as a parent recomputed from its children, is not
        // pushed back down.
        if (propagateToChildren && !updating) {
        	
        	propagateChecked(node, isChecked);
        	
        }
        
    }

    public final void propagateChecked(TreeNode treeNode, boolean checked) {
    	
        // Recurses through setNodeChecked, so the whole subtree is visited depth first, each node
        // before its own children.
        for (TreeNode n: treeNode.getChildren()) {

            setNodeChecked(n, checked, n.getChildren() != null);
            
        }
        
    }
    
    public void setArrowListener(ArrowClickListener arrowListener) {
    	
    	this.arrowListener = arrowListener;
    	
    }

	/**
	 * Supplied by the container as its arrowListener; receives the clicked node and the item its
	 * row was built from.
	 */
	public interface ArrowClickListener {
		
	    void onArrowClick(TreeNode node, Object value);
	    
	}
	
}
