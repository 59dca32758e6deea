/*
 * Turns a scanned project's element tree into tree-view nodes. build stores the context and hands
 * off to runChildren, which runs under KeyedLocks for a Project and runs directly for any other
 * element. addChildren walks each element's children under that element's monitor, creates a node
 * with an icon and a view holder for each visible child, recurses into it and attaches it to the
 * parent node. Directly under a project, unless restricted, only source and library folders and
 * the build file are shown.
 */
package com.zennotor.igneous.project;

import android.content.Context;

import app.io.LocalizedStrings;
import app.treeview.ArrowNodeHolder;
import app.treeview.FileTreeView;
import app.treeview.IconNodeHolder;
import app.treeview.NodeHolder;

import classmodel.KeyedLocks;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.unnamed.b.atv.IconTreeItem;
import com.unnamed.b.atv.model.TreeNode;

public class TreeBuilder {

    public Context context;
    public FileTreeView adapter;

    public TreeBuilder(FileTreeView adapter) {
        this.adapter = adapter;
    }

    public static TreeBuilder create(FileTreeView adapter) {
        return new TreeBuilder(adapter);
    }


    /**
     * The Maven and Gradle flags are computed once from the root and passed down unchanged through
     * the recursion.
     */
    public TreeNode build(TreeNode root, Project rootData, Context context, boolean isRestricted) {
        this.context = context;
        runChildren(root, rootData, isRestricted, rootData instanceof MavenProject, rootData
                instanceof GradleProject);
        return root;
    }

    public final void runChildren(TreeNode root, Element rootData, boolean isRestricted, boolean
            isMaven, boolean isGradle) {
        Runnable runnable = () -> addChildren(rootData, isRestricted, isMaven, isGradle, root);
        if (rootData instanceof Project) {
            KeyedLocks.runLocked(rootData, runnable);
        } else runnable.run();

    }


    /**
     * Filtering applies only when the parent element is the project itself; deeper levels show
     * every child.
     */
    private void addChildren(Element element, boolean isRestricted, boolean isMaven, boolean isGradle, TreeNode treeNode) {
        synchronized (element) {
            for (Element child : element.getChildren()) {
                NodeHolder<IconTreeItem> holder;
                TreeNode node;


                if (child instanceof Directory) {

                    // Any directory is shown when restricted or below project level; at project
                    // level only SOURCE, SOURCE_PARENT and LIBRARY kinds, plus the source folder
                    // of a Maven or Gradle project.
                    if (isRestricted || !(element instanceof Project)
                            || ((Directory) child).getKind() == Directory.Kind.SOURCE ||
                            ((Directory) child).getKind() == Directory.Kind.SOURCE_PARENT ||
                            ((Directory) child).getKind() == Directory.Kind.LIBRARY ||
                            (isMaven || isGradle) && child.getDisplayPath().equals(LocalizedStrings
                                    .srcFolder)) {
                        // Needs an IconTreeItem.Type constant with the same name as the directory
                        // kind; valueOf throws IllegalArgumentException otherwise.
                        IconTreeItem.Type type = Enum.valueOf(IconTreeItem.Type.class, ((Directory) child).getKind()
                                .toString());
                        node = new TreeNode(new IconTreeItem(type, child.path))
                                .setViewHolder(holder = new ArrowNodeHolder(context, adapter));


                    } else continue;
                } else if (child instanceof File) {
                    // At project level only the pom of a Maven project or the build file of a
                    // Gradle project is shown.
                    if (isRestricted || !(element instanceof Project)
                            || isMaven && child.getName().equals(BaseActivity.appContext.getString(R.string
                            .project_maven_pom))
                            || isGradle && child.getName().equals(BaseActivity
                            .appContext.getString(R.string.project_gradle_file)))


                        node = new TreeNode(new IconTreeItem((child instanceof JavaFile ?
                                ((JavaFile) child).getKind() != null ?
                                        Enum.valueOf(IconTreeItem.Type.class, ((JavaFile) child).getKind().name()) :
                                        IconTreeItem.Type.JAVAFILE : child instanceof JavaLibrary ? IconTreeItem.Type
                                .JARFILE : child instanceof GradleFile ? IconTreeItem.Type.GRADLE : IconTreeItem.Type.FILE),
                                child.path))
                                .setViewHolder(holder = new IconNodeHolder(context, adapter));
                    else continue;

                } else continue;

                // Children are built before the node is attached, so each subtree is complete when
                // it is added.
                runChildren(node, child, isRestricted, isMaven, isGradle);
                treeNode.addChild(node);
            }
        }
    }


}
