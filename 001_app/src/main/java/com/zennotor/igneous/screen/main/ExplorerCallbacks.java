/*
 * Operations an explorer view needs from its host: the file tree, navigation by path, and adding
 * file nodes.
 */
package com.zennotor.igneous.screen.main;

import com.unnamed.b.atv.IconTreeItem;

import java.io.File;

import com.unnamed.b.atv.model.TreeNode;

public interface ExplorerCallbacks {
    TreeNode getTree();
    void navigateTo(String path);
    void addNode(File file, IconTreeItem.Type type);
}
