package com.unnamed.b.atv;

/**
 * The value of a project tree node: what kind of entry it is and its absolute path. Its text is
 * the path, so a node's value reads back as that path.
 */
public class IconTreeItem {

    public final Type type;
    public final String text;

    public IconTreeItem(Type type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * The names of Directory.Kind and JavaFile.Kind are among these: the tree maps them by name.
     */
    public enum Type {
        FOLDER, SOURCE, SOURCE_PARENT, PACKAGE, LIBRARY, CLASS, INTERFACE, ENUM, JAVAFILE, JARFILE, GRADLE, FILE
    }
}
