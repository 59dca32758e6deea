/*
 * Turns class files read by BCEL into a graph of ClassInfo nodes keyed by normalized names, stored
 * in a map that is passed to each builder and shared between them. registerClass drives the visit
 * of one class. visitJavaClass gathers its non-private, non-synthetic fields and methods through
 * visitField and visitMethod, stores or completes its node, and links it to its supertype and
 * interfaces, creating placeholder nodes for types not seen yet. Nested types wait in innerTypes,
 * and types with supertypes or interfaces wait in superTypeLinks, until collectTypes adds the
 * reachable nested types, spreads the links transitively and loads the root object type's methods;
 * it must run after every class is registered. The static collections are shared by every builder
 * and are emptied by reset and, in part, by a successful collectTypes.
 */
package app.classgraph;

import app.io.DebugLog;
import app.io.LocalizedStrings;
import app.io.TextUtils2;
import app.visitor.TreeVisitor;

import classmodel.ArrayType;
import classmodel.ClassInfo;
import classmodel.FieldInfo;
import classmodel.MethodInfo;
import classmodel.ParameterInfo;
import classmodel.PrimitiveType;
import classmodel.Type2;
import classmodel.VoidType;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.util.SynchronizeUtils;

import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import logging.Logger;

/**
 * Builds an in-memory class hierarchy from parsed class files.
 */
public class ClassGraphBuilder extends TreeVisitor {

    /////////////
    // METHODS //
    /////////////

    /**
     * Registers the package of a normalized class name together with its parent packages and their last segments.
     */
    public static void registerPackages(String qualifiedPath) {
        // A name with no dot has no package, so nothing is recorded.
        if (qualifiedPath.indexOf('.') == -1) {
            return;
        }
        // Starts after the first character and stops before the last dot, so for "Xa.b.c.D;" the
        // package is "a.b.c".
        String packagePath = qualifiedPath.substring(1, qualifiedPath.lastIndexOf('.'));
        if (!packageNames.contains(packagePath)) {
            packageNames.add(packagePath);
        }
        // Walks up one level per pass while at least two dots remain, adding each parent path and
        // its last segment, each only once; for "a.b.c" this adds "a.b" and "b", then stops at one
        // dot, so neither "a" nor "c" is added as a segment on its own.
        while (TextUtils2.countChar(packagePath, '.') > 1) {
            packagePath = packagePath.substring(0, packagePath.lastIndexOf('.'));
            if (!packageNames.contains(packagePath)) {
                packageNames.add(packagePath);
            }
            String segment = packagePath.substring(packagePath.lastIndexOf('.') + 1);
            if (!packageNames.contains(segment)) {
                packageNames.add(segment);
            }
        }
    }

    /**
     * Clears the placeholder, package and visited-type state
     */
    public static void reset() {
        // rootMembers, innerTypes and superTypeLinks are not cleared here; collectTypes empties
        // the last two when it succeeds.
        placeholderTypes.clear();
        packageNames.clear();
        hashedTypes.clear();
        hashedRoots.clear();
    }

    /**
     * Links the collected types and resolves their relationships; returns false when the root object type is missing
     */
    public static boolean collectTypes(Map<String, ClassInfo> typeMap) {
        // Collect inner and anonymous classes
        synchronized (innerTypes) {
            DebugLog.logInfo(ProjectBuilder.class.getSimpleName(), "Visitor 1");
            for (Map.Entry<String, ClassInfo> in : innerTypes.entrySet()) {
                // A key without '^' is not a nested name; it is reported through Logger with the
                // key attached and left out of typeMap.
                if (in.getKey().indexOf('^') == -1) {
                    Logger.getInstance().setFlag(BaseActivity.appContext.getString(R.string.bundle_extra), in.getKey());
                    Logger.getInstance().recordException(new Exception());
                    continue;
                }
                // Only the last '^' is cut, so "P.Outer^A^B;" needs "P.Outer^A;" in typeMap. A
                // type two levels deep is also kept when its direct outer type waits in innerTypes
                // and that type's own outer type can be found.
                String outerKey = in.getKey().substring(0, in.getKey().lastIndexOf('^')) + LocalizedStrings.semicolon;
                if (typeMap.containsKey(outerKey) || isInnerResolvable(typeMap, outerKey)) {
                    // A kept type is stored under its normalized name and its packages are
                    // recorded; a type whose outer chain cannot be found is dropped without a
                    // report.
                    String normalizedName = escapeName(in.getKey());
                    typeMap.put(normalizedName, in.getValue());
                    registerPackages(normalizedName);
                }
            }
        }
        DebugLog.logInfo(ProjectBuilder.class.getSimpleName(), "Visitor 2");

        // Link inherited types and implemented interfaces
        synchronized (superTypeLinks) {
            DebugLog.logInfo(ProjectBuilder.class.getSimpleName(), "Visitor 3");
            // Each queued type gets its dependents and flagged dependents spread transitively
            // through linkBases and linkOuters.
            for (Map.Entry<String, ClassInfo> type : superTypeLinks.entrySet()) {
                linkBases(type.getValue());
                linkOuters(type.getValue());
            }
        }

        // Find the root class type object
        DebugLog.logInfo(ProjectBuilder.class.getSimpleName(), "Visitor 4");
        // The root's methods are loaded only once; later calls keep the list even if typeMap has
        // changed.
        if (rootMembers.isEmpty()) {
            ClassInfo rootClass = typeMap.get(BaseActivity.appContext.getString(R.string.misc_object));
            // Without the root type, the size of typeMap is reported and the call fails, leaving
            // the pending maps in place.
            if (rootClass == null) {
                Logger.getInstance().setFlag(BaseActivity.appContext.getString(R.string.bundle_id), typeMap.size());
                Logger.getInstance().recordException(new Exception());
                return false;
            }
            DebugLog.logInfo(ProjectBuilder.class.getSimpleName(), "Visitor 5");
            // Placeholders made in visitJavaClass have null methods, so this means the root type was
            // referenced but never visited itself.
            if (rootClass.methods == null) {
                for (Exception exception : ProjectBuilder.getErrors()) {
                    Logger.getInstance().recordException(exception);
                }
                return false;
            } else {
                rootMembers.addAll(Arrays.asList(rootClass.methods));
            }
        }
        // Clean up
        placeholderTypes.clear();
        // Reached only on success; the pending queues are emptied so a later call works only on
        // new registrations, while typeMap keeps every linked node.
        innerTypes.clear();
        superTypeLinks.clear();
        System.gc();
        return true;
    }

    /**
     * Follows the outer chain one '^' at a time through types waiting in innerTypes until one
     * outer type is in typeMap; a key that is not pending or has no '^' ends the search with
     * false. For "P.O^A^B;" it needs "P.O^A;" pending and then "P.O;" in typeMap.
     */
    private static boolean isInnerResolvable(Map<String, ClassInfo> typeMap, String key) {
        if (!innerTypes.containsKey(key) || key.indexOf('^') == -1) {
            return false;
        }
        String outerKey = key.substring(0, key.lastIndexOf('^')) + LocalizedStrings.semicolon;
        return typeMap.containsKey(outerKey) || isInnerResolvable(typeMap, outerKey);
    }

    /**
     * Normalize type name for storage compatibility
     */
    public static String escapeName(String name) {
        // Both replacements use regular expressions: the first turns each '$' into '^', so
        // "a.Outer$Inner" becomes "a.Outer^Inner", and the second replaces each match of
        // LocalizedStrings.backslash with LocalizedStrings.point.
        return name.replaceAll("\\$", "^").replaceAll(LocalizedStrings.backslash, LocalizedStrings.point);
    }

    /**
     * Links the transitive providers of a type, once per type name.
     */
    public static void linkHierarchy(ClassInfo origin) {
        // Types are marked by the hash code of their name, so a second call for the same name
        // returns at once until reset clears hashedTypes.
        if (hashedTypes.contains(new String(origin.nameBytes).hashCode())) {
            return;
        }
        // An empty array lets the duplicate scan in linkHierarchyRec read origin.providers without
        // a null check.
        if (origin.providers == null) {
            origin.providers = new ClassInfo[0];
        }
        linkHierarchyRec(origin, origin);
        hashedTypes.add(new String(origin.nameBytes).hashCode());
    }

    /**
     * For each provider of current, the providers one level further down are added to origin when
     * no provider of origin has the same name; origin is added as their dependency and the walk
     * continues from each one added. Direct providers of origin are not added again, and a
     * provider with no providers array is handed to linkMixinsRec instead.
     */
    public static void linkHierarchyRec(final ClassInfo origin, final ClassInfo current) {
        if (current.providers != null) {
            for (ClassInfo suppItem : current.providers) {
                if (suppItem.providers != null) {
                    for (ClassInfo nested : suppItem.providers) {
                        // The static flag is reset for each candidate and read before the
                        // recursive call, so deeper calls cannot change a decision already made.
                        duplicateFound = false;
                        for (ClassInfo trait : origin.providers) {
                            if (new String(nested.nameBytes).equals(new String(trait.nameBytes))) {
                                duplicateFound = true;
                            }
                        }
                        if (!duplicateFound) {
                            origin.addProvider(nested, false);
                            nested.addDependency(origin, false);
                            linkHierarchyRec(origin, nested);
                        }
                    }
                } else {
                    linkMixinsRec(origin, suppItem);
                }
            }
        }
    }

    public static void linkBases(final ClassInfo origin) {
        linkBasesRec(origin, origin);
    }

    /**
     * Mirrors linkHierarchyRec over dependents: types two or more dependency steps away are added
     * as dependents of origin, origin becomes their provider, and the walk goes on from each one
     * added. A dependent with no dependents array ends that branch, and unlike linkHierarchy there
     * is no per-name mark.
     */
    public static void linkBasesRec(final ClassInfo origin, final ClassInfo current) {
        if (current.dependents != null) {
            for (ClassInfo suppItem : current.dependents) {
                if (suppItem.dependents != null) {
                    for (ClassInfo nested : suppItem.dependents) {
                        // Check nested on already provided classes
                        duplicateFound = false;
                        for (ClassInfo trait : origin.dependents) {
                            if (new String(nested.nameBytes).equals(new String(trait.nameBytes))) {
                                duplicateFound = true;
                            }
                        }
                        if (!duplicateFound) {
                            origin.addDependency(nested, false);
                            nested.addProvider(origin, false);
                            linkBasesRec(origin, nested);
                        }
                    }
                }
            }
        }
    }

    /**
     * Links the transitive flagged providers of a type, once per type name.
     */
    public static void linkMixins(ClassInfo origin) {
        // Uses hashedRoots rather than hashedTypes, so a type can be linked once through each of
        // the two walks.
        if (hashedRoots.contains(new String(origin.nameBytes).hashCode())) {
            return;
        }
        // Both arrays are set to empty when null, because linkMixinsRec scans
        // origin.providersIfFlagged and the linkHierarchyRec it calls scans origin.providers.
        if (origin.providersIfFlagged == null) {
            origin.providersIfFlagged = new ClassInfo[0];
        }
        if (origin.providers == null) {
            origin.providers = new ClassInfo[0];
        }
        linkMixinsRec(origin, origin);
        hashedRoots.add(new String(origin.nameBytes).hashCode());
    }

    /**
     * Works like linkHierarchyRec on flagged providers: a grandchild not yet among origin's
     * flagged providers is added with the flag set. Both that case and a provider without flagged
     * providers continue through linkHierarchyRec, which follows the unflagged providers.
     */
    public static void linkMixinsRec(final ClassInfo origin, final ClassInfo current) {
        if (current.providersIfFlagged != null) {
            for (ClassInfo suppItem : current.providersIfFlagged) {
                if (suppItem.providersIfFlagged != null) {
                    for (ClassInfo nested : suppItem.providersIfFlagged) {
                        duplicateFound = false;
                        for (ClassInfo trait : origin.providersIfFlagged) {
                            if (new String(nested.nameBytes).equals(new String(trait.nameBytes))) {
                                duplicateFound = true;
                            }
                        }
                        if (!duplicateFound) {
                            origin.addProvider(nested, true);
                            nested.addDependency(origin, true);
                            linkHierarchyRec(origin, nested);
                        }
                    }
                } else {
                    linkHierarchyRec(origin, suppItem);
                }
            }
        }
    }

    public static void linkOuters(final ClassInfo origin) {
        linkOutersRec(origin, origin);
    }

    /**
     * Walks flagged dependents the way linkBasesRec walks dependents, adding each new grandchild
     * as a flagged dependent of origin, then continues from it through linkBasesRec along
     * unflagged dependents.
     */
    public static void linkOutersRec(final ClassInfo origin, final ClassInfo current) {
        if (current.dependentsIfFlagged != null) {
            for (ClassInfo suppItem : current.dependentsIfFlagged) {
                if (suppItem.dependentsIfFlagged != null) {
                    for (ClassInfo nested : suppItem.dependentsIfFlagged) {
                        // Check nested on already provided classes
                        duplicateFound = false;
                        for (ClassInfo trait : origin.dependentsIfFlagged) {
                            if (new String(nested.nameBytes).equals(new String(trait.nameBytes))) {
                                duplicateFound = true;
                            }
                        }
                        if (!duplicateFound) {
                            origin.addDependency(nested, true);
                            nested.addProvider(origin, true);
                            linkBasesRec(origin, nested);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void visitField(final Field field) {
        // Synthetic and private fields are skipped, which leaves fieldCount below the array
        // length; visitJavaClass then trims the array.
        if (!field.isSynthetic() && !field.isPrivate()) {
            final String fieldNameByte = field.getSignature();
            final String fieldDescriptorByte = field.getName();
            final byte fieldTypeByte = field.getType().getType();
            // The field's type comes from its signature through resolveType, which may add a type
            // node to typeMap as a side effect.
            fieldEntries[fieldCount++] = new FieldInfo(null, resolveType(fieldNameByte, fieldTypeByte), toAccessFlags(field.getAccessFlags()), fieldDescriptorByte);
        }
    }

    @Override
    public void visitJavaClass(final JavaClass visitedClass) {
        // visitField and visitMethod write into these arrays by count, so they must be sized and the counters
        // reset before any member of this class is visited.
        fieldEntries = new FieldInfo[visitedClass.getFields().length];
        methodEntries = new MethodInfo[visitedClass.getMethods().length];
        methodCount = 0;
        fieldCount = 0;

        super.visitJavaClass(visitedClass);

        final int classAccessFlags = visitedClass.getAccessFlags();

        // The key wraps the escaped class name between LocalizedStrings.autocompleteLibrary and a
        // semicolon, the same form built for supertypes and interfaces below.
        currentName = LocalizedStrings.autocompleteLibrary + escapeName(visitedClass.getClassName()) + LocalizedStrings.semicolon;

        // Skipped members leave nulls at the end of the array, because entries are written from
        // index 0 up. They are dropped here with order kept, so with five methods of which two are
        // private the array shrinks from five to three.
        if (fieldCount < fieldEntries.length) {
            final FieldInfo[] setFieldEntries = new FieldInfo[fieldCount];
            int enumIndex = 0;
            for (FieldInfo field : fieldEntries) {
                if (field != null) {
                    setFieldEntries[enumIndex++] = field;
                }
            }
            fieldEntries = setFieldEntries;
        }
        if (methodCount < methodEntries.length) {
            final MethodInfo[] setMethodEntries = new MethodInfo[methodCount];
            int enumIndex = 0;
            for (MethodInfo method : methodEntries) {
                if (method != null) {
                    setMethodEntries[enumIndex++] = method;
                }
            }
            methodEntries = setMethodEntries;
        }

        // Register the visited type
        synchronized (lock) {
            // Check if the table already contains the name entry
            currentType = typeMap.get(currentName);

            // Check if stored in a placeholder map
            if (currentType == null) {
                // A placeholder found here is filled in with this class's data rather than
                // replaced, so types that already point to it stay linked.
                currentType = placeholderTypes.get(currentName);
            }

            // Get or create type placeholder
            if (currentType == null) {
                // Only a brand-new node is put into typeMap here; a node taken from
                // placeholderTypes enters typeMap later, through registerClass or collectTypes.
                currentType = new ClassInfo(currentName, toAccessFlags(classAccessFlags), fieldEntries, methodEntries);
                typeMap.put(currentName, currentType);
            } else {
                currentType.accessFlags = toAccessFlags(classAccessFlags);
                currentType.fields = fieldEntries;
                currentType.methods = methodEntries;
            }
        }
        superName = escapeName(visitedClass.getSuperclassName());

        // java.lang.Object gets no supertype link, so a class that only extends Object is queued
        // in superTypeLinks only if it has interfaces.
        if (!superName.equals(Object.class.getName())) {
            synchronized (lock) {
                superName = LocalizedStrings.autocompleteLibrary + superName + LocalizedStrings.semicolon;
                ClassInfo superType = typeMap.get(superName);
                if (superType == null) {
                    superType = placeholderTypes.get(superName);
                }
                if (superType == null) {
                    // A supertype not seen yet becomes a placeholder with zero flags and null
                    // fields and methods; it is completed in place if the type is visited later.
                    placeholderTypes.put(superName, superType = new ClassInfo(superName, (short) 0, null, null));
                }
                // Link superType and currentType
                superType.addProvider(currentType, false);
                currentType.addDependency(superType, false);
                // Queue the current type for transitive linking
                superTypeLinks.put(currentName, currentType);
            }
        }

        // Process type interfaces if available
        if (visitedClass.getInterfaceNames().length > 0) {
            synchronized (lock) {
                for (String interfaceName : visitedClass.getInterfaceNames()) {
                    ClassInfo interfaceType;
                    // Interfaces use the same key form and placeholder rules as the supertype, but
                    // they are linked with the flag set, unlike the supertype.
                    interfaceName = LocalizedStrings.autocompleteLibrary + escapeName(interfaceName) + LocalizedStrings.semicolon;
                    // Check if the table already contains the interface entry
                    interfaceType = typeMap.get(interfaceName);
                    // Check if stored in a placeholder map
                    if (interfaceType == null) {
                        interfaceType = placeholderTypes.get(interfaceName);
                    }
                    // Get or create type placeholder
                    if (interfaceType == null) {
                        // Interfaces are resolved under lock, like the supertype.
                        placeholderTypes.put(interfaceName, interfaceType = new ClassInfo(interfaceName, (short) 0, null, null));
                    }
                    // Link interfaceType and currentType
                    interfaceType.addProvider(currentType, true);
                    currentType.addDependency(interfaceType, true);
                    // Queue the current type for transitive linking
                    superTypeLinks.put(currentName, currentType);
                }
            }
        }
    }

    @Override
    public void visitMethod(final Method method) {
        if (!method.isSynthetic() && !method.isPrivate()) {
            final String methodNameByte = method.getReturnType().getSignature();
            final String methodDescriptorByte = method.getName();
            final byte methodTypeByte = method.getReturnType().getType();
            // Parameter names come from buildParams and the return type from resolveType; skipped
            // methods leave methodCount below the array length.
            methodEntries[methodCount++] = new MethodInfo(null, resolveType(methodNameByte, methodTypeByte), toAccessFlags(method.getAccessFlags()), methodDescriptorByte, buildParams(method.getArgumentTypes()));
        }
    }

    public final ParameterInfo[] buildParams(org.apache.bcel.generic.Type[] inputParams) {
        // A method without parameters gets null rather than an empty array.
        if (inputParams.length == 0) {
            return null;
        }
        final ParameterInfo[] outputParams = new ParameterInfo[inputParams.length];
        int order = 0;
        for (org.apache.bcel.generic.Type param : inputParams) {
            // order is read as the index before it is incremented for the name, so the first
            // parameter lands at index 0 named paramPrefix followed by 1, and the second at index
            // 1 with 2.
            outputParams[order] = new ParameterInfo(resolveType(param.getSignature(), param.getType()), paramPrefix + (++order));
        }
        return outputParams;
    }

    public final Type2 resolveType(String typeNameByte, byte typeByte) {
        Type2 tt;
        // Utility.typeOfSignature reads the first character of the signature; 13, 14 and 12 are
        // BCEL's codes for arrays, references and void, and any other code is taken as a
        // primitive.
        byte t = Utility.typeOfSignature(typeNameByte);
        if (t == 13) {
            // Each '[' removes one character and adds one ArrayType level, so "[[I" becomes an
            // array of arrays of a primitive.
            Type2 componentType = resolveType(typeNameByte.substring(1), typeByte);
            tt = new ArrayType(componentType);
        } else if (t == 14) {
            ClassInfo clazz;
            synchronized (lock) {
                // Reference types are looked up by the whole escaped signature. A type found
                // nowhere is created with the one-argument constructor and put straight into
                // typeMap, not into placeholderTypes, and the node itself is returned as the type.
                clazz = typeMap.get(escapeName(typeNameByte));
                if (clazz == null) {
                    clazz = placeholderTypes.get(escapeName(typeNameByte));
                    if (clazz == null) {
                        typeMap.put(escapeName(typeNameByte), clazz = new ClassInfo(escapeName(typeNameByte)));
                    }
                }
                return clazz;
            }
        } else if (t == 12) {
            tt = new VoidType();
        } else {
            tt = new PrimitiveType(t);
        }
        return tt;
    }

    public void registerClass(final JavaClass decl) {
        // Synthetic and non-public classes, and names starting with a digit, are not visited at
        // all.
        if (!decl.isSynthetic() && decl.isPublic() && !TextUtils2.isDigit(decl.getClassName().charAt(0))) {
            decl.accept(this);
            if (currentType != null) {
                // Nested types go to innerTypes to wait for collectTypes, which adds them only
                // when their outer type is found; other types enter typeMap at once and their
                // packages are recorded.
                if (decl.isNested() || decl.getClassName().contains(LocalizedStrings.dollarSign)) {
                    innerTypes.put(currentName, currentType);
                } else {
                    synchronized (lock) {
                        typeMap.put(currentName, currentType);
                    }
                    synchronized (packageNames) {
                        registerPackages(currentName);
                    }
                }
            }
        }
    }

    /**
     * Copies the supported access flag bits. Of 0x200 and 0x4000 only the first set one is kept,
     * and of 0x1, 0x4 and 0x2 likewise.
     */
    public final short toAccessFlags(final int classAccessFlags) {
        // Bits are JVM access flags; for example 0x0007 keeps only 0x1 and 0x4200 keeps only
        // 0x200, while bits outside this list, such as 0x1000, are dropped.
        short innerFlags = 0;
        if ((classAccessFlags & 0x200) != 0) {
            innerFlags |= 0x200;
        } else if ((classAccessFlags & 0x4000) != 0) {
            innerFlags |= 0x4000;
        }
        if ((classAccessFlags & 0x1) != 0) {
            innerFlags |= 0x1;
        } else if ((classAccessFlags & 0x4) != 0) {
            innerFlags |= 0x4;
        } else if ((classAccessFlags & 0x2) != 0) {
            innerFlags |= 0x2;
        }
        if ((classAccessFlags & 0x8) != 0) {
            innerFlags |= 0x8;
        }
        if ((classAccessFlags & 0x400) != 0) {
            innerFlags |= 0x400;
        }
        if ((classAccessFlags & 0x40) != 0) {
            innerFlags |= 0x40;
        }
        if ((classAccessFlags & 0x80) != 0) {
            innerFlags |= 0x80;
        }
        if ((classAccessFlags & 0x100) != 0) {
            innerFlags |= 0x100;
        }
        if ((classAccessFlags & 0x10) != 0) {
            innerFlags |= 0x10;
        }
        if ((classAccessFlags & 0x800) != 0) {
            innerFlags |= 0x800;
        }
        if ((classAccessFlags & 0x20) != 0) {
            innerFlags |= 0x20;
        }
        return innerFlags;
    }

    /////////////
    // MEMBERS //
    /////////////

    public static final Map<String, ClassInfo> innerTypes = SynchronizeUtils.newSynchronizedMap();
    /**
     * Shared by all builders; guarded by lock in visitJavaClass and in resolveType.
     */
    public static final HashMap<String, ClassInfo> placeholderTypes = new HashMap<>();
    /**
     * Package paths and segments, without duplicates and in insertion order; cleared only by
     * reset.
     */
    public static final ArrayList<String> packageNames = new ArrayList<>();
    /**
     * Methods of the root object type, filled once by collectTypes and kept across reset.
     */
    public static final ArrayList<MethodInfo> rootMembers = new ArrayList<>();
    /**
     * Types whose supertypes or interfaces still need transitive linking, keyed by normalized class name.
     */
    public static final Map<String, ClassInfo> superTypeLinks = SynchronizeUtils.newSynchronizedMap();
    /**
     * Guards typeMap and placeholderTypes across builders in visitJavaClass, resolveType and
     * registerClass.
     */
    public static final Object lock = new Object();
    /**
     * Name hash codes of types already handled by linkHierarchy and by linkMixins respectively.
     */
    public static final HashSet<Integer> hashedTypes = new HashSet<>();
    public static final HashSet<Integer> hashedRoots = new HashSet<>();

    /**
     * Output map given by the caller; visits write to it under lock.
     */
    public final Map<String, ClassInfo> typeMap;
    public final String paramPrefix;
    /**
     * currentName and currentType describe the class of the latest visitJavaClass call, and
     * registerClass reads them right after accept.
     */
    public String currentName;
    public String superName;
    public ClassInfo currentType;
    /**
     * Per-class scratch arrays and counters, sized and reset by visitJavaClass and filled by
     * visitField and visitMethod.
     */
    public MethodInfo[] methodEntries;
    public FieldInfo[] fieldEntries;
    public int methodCount;
    public int fieldCount;
    /**
     * Scratch flag of the four link walks, set afresh for each candidate.
     */
    public static boolean duplicateFound;

    public ClassGraphBuilder(Map<String, ClassInfo> typeMap) {
        this.typeMap = typeMap;
        // Parameter names built in buildParams start with this resource string.
        paramPrefix = BaseActivity.appContext.getString(R.string.compiler_arg);
    }
}
