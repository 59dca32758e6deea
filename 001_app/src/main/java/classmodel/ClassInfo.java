/*
 * Describes a class by its name bytes, access flags, fields and methods, and holds four arrays of
 * links to other ClassInfo objects. The links are dependents and providers, each split into a
 * plain list and a flagged list. Each add appends into a fresh array, so every add copies the
 * whole list. unlinkAll walks this class's dependents and asks each one to drop this class from
 * its provider lists. toString turns the slash-separated name into a dotted one before taking the
 * simple name.
 */
package classmodel;

import com.zennotor.igneous.screen.main.AutoCompletePresenter;

import logging.Logger;

public class ClassInfo implements Type2 {
    public byte[] nameBytes;
    public FieldInfo[] fields;
    public MethodInfo[] methods;
    public short accessFlags;
    public ClassInfo[] dependents;
    public ClassInfo[] dependentsIfFlagged;
    public ClassInfo[] providers;
    public ClassInfo[] providersIfFlagged;

    public ClassInfo(String name) {
        this.nameBytes = name.getBytes();
    }

    public ClassInfo(String name, short accessFlags, FieldInfo[] fields, MethodInfo[] methods) {
        this(name);
        this.accessFlags = accessFlags;
        this.fields = fields;
        this.methods = methods;
    }

    /**
     * Returns a new array one longer than map, with dep last; a null map counts as empty. Example:
     * a two-element map gives three elements, with dep at index 2.
     */
    public final ClassInfo[] append(ClassInfo[] map, ClassInfo dep) {
        int idx = 0;
        int size = map == null?0:map.length;
        ClassInfo[] newDeps = new ClassInfo[size + 1];
        if (size > 0) {
            for (ClassInfo d : map) {
                newDeps[idx++] = d;
            }
        }
        newDeps[idx] = dep;
        return newDeps;
    }
    /**
     * The flag only picks which list grows; nothing checks for duplicates, so adding the same
     * class twice stores it twice.
     */
    public void addDependency(ClassInfo dep, boolean collectionClass) {
        if (!collectionClass) {
            dependents = append(dependents, dep);
        } else {
            dependentsIfFlagged = append(dependentsIfFlagged, dep);
        }
    }
    public void addProvider(ClassInfo dep, boolean collectionClass) {
        if (!collectionClass) {
            providers = append(providers, dep);
        } else {
            providersIfFlagged = append(providersIfFlagged, dep);
        }
    }
    /**
     * Only the other side of each link changes, and this object's own dependent arrays stay as
     * they are. Bit 0x200 of this class's accessFlags, not the dependent's, picks whether the
     * plain or the flagged provider list is searched.
     */
    public void unlinkAll() {
        if (dependents != null) {
            for (ClassInfo d : dependents) {
                d.removeLink(this, (accessFlags & 0x200) != 0);
            }
        }
        if (dependentsIfFlagged != null) {
            for (ClassInfo d : dependentsIfFlagged) {
                d.removeLink(this, (accessFlags & 0x200) != 0);
            }
        }
    }
    /**
     * A null or empty map comes back as given, and a one-element map becomes null. Otherwise dep
     * is first looked up with equals. If it is absent, an exception goes to the Logger and map
     * returns unchanged; if it is present, a copy one shorter keeps every element not equal to
     * dep.
     */
    public final ClassInfo[] removeFrom(ClassInfo[] map, ClassInfo dep) {
        int size = map == null?0:map.length;
        if (size == 0) {
            return map;
        } else if (size == 1) {
            return null;
        }
        boolean found = false;
        for (ClassInfo provider : map) {
            if (!found) {
                found = provider != null && provider.equals(dep);
            }
        }
        if (!found) {
            Logger.getInstance().reportException(new Exception());
            return map;
        }
        ClassInfo[] newProviders = new ClassInfo[size-1];
        int idx = 0;
        for (ClassInfo provider : map) {
            if (!provider.equals(dep)) {
                newProviders[idx++] = provider;
            }
        }
        return newProviders;
    }
    public final void removeLink(ClassInfo dep, boolean collectionClass) {
        if (!collectionClass) {
            providers = removeFrom(providers, dep);
        } else {
            providersIfFlagged = removeFrom(providersIfFlagged, dep);
        }
    }
    /**
     * Example: the name bytes "a/b/C" become "a.b.C" before the simple-name lookup.
     */
    public String toString() {
        return AutoCompletePresenter.simpleNameOf(new String(nameBytes).replaceAll("/", "."));
    }
}
