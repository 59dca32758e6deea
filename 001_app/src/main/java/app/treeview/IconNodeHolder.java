/*
 * Builds the leaf rows of the file tree: a label with the file's name, an icon chosen by item type
 * and a selection checkbox. Icons come from theme attributes through a static cache shared by all
 * holders, with an optional tint. Checking a row stores the state on the node directly, then asks
 * the parent row's holder, which must be an ArrowNodeHolder, to recompute its box from its
 * children. createNodeView must run before setEnabled, setChecked or setSelectionMode, which use
 * the checkbox it finds.
 */
package app.treeview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.unnamed.b.atv.IconTreeItem;

import java.util.HashMap;
import java.util.Map;

import com.unnamed.b.atv.model.TreeNode;
import com.zennotor.igneous.R;

public class IconNodeHolder extends NodeHolder<IconTreeItem> {

	public TextView label;
    public CheckBox checkBox;
    public FileTreeView container;
    
	/**
	 * Static and keyed only by resolved resource id, so one Drawable instance is handed to every
	 * view asking for the same resource.
	 */
	public static final Map<Integer, Drawable> drawableCache = new HashMap<>();	 
	
    public IconNodeHolder(Context context, FileTreeView container) {
    	
        super(context); this.container = container;
        
    }
    
    // drawables are cached by their resolved resource id
    
    public static Drawable getThemedDrawable(Context context, int attrId) {
    	
        // -1 means no tint.
        return getTintedDrawable(context, attrId, -1);
        
    }

    
    public static Drawable getTintedDrawable(Context context, int resId, int tintAttrId) {
    	
        TypedValue typedValue = new TypedValue();
        
        Resources.Theme theme = context.getTheme();
        
        // The attribute resolves through the theme, so themes that point it at different drawables
        // fill separate cache entries.
        theme.resolveAttribute(resId, typedValue, true);
        
        if (drawableCache.containsKey(typedValue.resourceId)) {
        	
            return drawableCache.get(typedValue.resourceId);
            
        }

        Drawable drawable = context.getResources().getDrawable(typedValue.resourceId);
        
        // The tint attribute is read as a raw color value and applied for every state of the
        // drawable.
        if (tintAttrId != -1) {
        	
            TypedValue tintAttrValue = new TypedValue();
            
            theme.resolveAttribute(tintAttrId, tintAttrValue, true);
            
            drawable.setTintList(ColorStateList.valueOf(tintAttrValue.data));
            
        }

        drawableCache.put(typedValue.resourceId, drawable);
        
        return drawable;
        
    }

    @Override
    public boolean isChecked() {
    	
        if (checkBox != null) {
        	
            return checkBox.isChecked();
            
        }
        
        return false;
        
    }

    @Override
    public void setEnabled(boolean enabled) {
    	
        super.setEnabled(enabled);
        
        checkBox.setEnabled(enabled);
        
    }

    @Override
    public boolean setChecked(boolean checked) {
    	
        if (!isInitialized()) {
        	
        	return false;
        	
        }
        
        boolean before = checkBox.isChecked();
        
        checkBox.setChecked(checked);

        // Same upward step as in ArrowNodeHolder, but with no bulk flag: it is skipped while
        // updating and for rows whose parent is at level 0.
        if (mNode.getParent().getLevel() != 0 && !updating) {

            ((ArrowNodeHolder) mNode.getParent().getViewHolder()).updateParentCheck();
            
        }

        return before;
        
    }

    @Override
    public void setSelectionMode(boolean visible) {
    	
        super.setSelectionMode(visible);

        checkBox.setVisibility((visible)? View.VISIBLE : View.GONE);

        // The checkbox shows the node's selection: none when the mode is switched on or off, all
        // after a select-all.
        checkBox.setChecked(mNode.isSelected());
        
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem item, ViewGroup parent) {
    	
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.tree_node_icon, parent, false);

        final IconNodeHolder holder = IconNodeHolder.this;

        // labels
        
        label = (TextView) view.findViewById(R.id.label);

        // Text without a slash is used whole; otherwise only the part after the last slash.
        String tree = (item.text.contains("/")) ? item.text.substring(item.text.lastIndexOf('/') + 1) : item.text;
        
        // icons

        final AppCompatImageView iconView = (AppCompatImageView) view.findViewById(R.id.icon);

        boolean isPadded = false, hasSuffix = false;
        
        // what is the icon type?
        
        if (item.type == IconTreeItem.Type.CLASS) {

            hasSuffix = true;
            
            iconView.setImageDrawable(getThemedDrawable(context, R.attr.classDrawable));
            
        } else if (item.type == IconTreeItem.Type.INTERFACE) {
        	
        	hasSuffix = true;
        	
        	iconView.setImageDrawable(getThemedDrawable(context, R.attr.interfaceDrawable));
            
        } else if (item.type == IconTreeItem.Type.ENUM) {
        	
        	hasSuffix = true;
        	
            iconView.setImageDrawable(getThemedDrawable(context, R.attr.enumDrawable));
            
        } else if (item.type == IconTreeItem.Type.GRADLE) {
        	
        	// Gradle files are the only type that is padded and tinted.
        	isPadded = hasSuffix = true;
        	
            iconView.setImageDrawable(getTintedDrawable(context, R.attr.gradleDrawable, R.attr.gradleTint));
            
        } else if (item.type == IconTreeItem.Type.JAVAFILE) {
        	
        	hasSuffix = true;
        	
            iconView.setImageDrawable(getThemedDrawable(context, R.attr.javaFileDrawable));
            
        } else if (item.type == IconTreeItem.Type.JARFILE) {
        	
        	hasSuffix = true;
        	
            iconView.setImageDrawable(getThemedDrawable(context, R.attr.jarFileDrawable));
            
        } else {
        	
            // Any other type keeps its full name, extension included, because hasSuffix stays
            // false.
            iconView.setImageDrawable(getThemedDrawable(context, R.attr.fileDrawable));
            
        }

        // strip the file extension from the label
        
        if (hasSuffix) {
        	
        	// Cuts at the last dot: "build.gradle" gives "build" and "a.b.java" gives "a.b"; a
        	// name without a dot is left alone.
        	if (tree.contains(".")) {
            	
        		tree = tree.substring(0, tree.lastIndexOf('.'));
            	
            }
        	
        }

        label.setText(tree);

        final float density = context.getResources().getDisplayMetrics().density;
        // 10 dp in pixels, rounded: density 2.0 gives 20.5, which casts to 20, and 1.5 gives 15.
        final int p = (int)(10f * density + 0.5f);
        
        iconView.setPadding(
        		
    		(isPadded)? p : 0, (isPadded)? p : 0,	(isPadded)? p : 0, (isPadded)? p : 0
        	
        );

        // checkbox
        
        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        
        // Goes straight to the node's setSelected, with no selectNode call and no cascade to other
        // nodes.
        checkBox.setOnCheckedChangeListener((compoundButton, bool) -> {

        	holder.syncNodeChecked(compoundButton, bool);
        	
        });

        checkBox.setId(R.id.checkBox);
        // The listener is attached first, so a change of the box here reaches the node through it.
        checkBox.setChecked(node.isSelected());

        // All rows share the checkbox id, and this keeps saved view state from being restored onto
        // the wrong row.
        checkBox.setSaveFromParentEnabled(false);
        
        setEnabled(node.isSelectable());
        
        checkBox.setEnabled(enabled);

        return view;
        
    }

    private void syncNodeChecked(CompoundButton compoundButton, boolean bool) {
        
    	mNode.setSelected(bool);
    	
    }

}
