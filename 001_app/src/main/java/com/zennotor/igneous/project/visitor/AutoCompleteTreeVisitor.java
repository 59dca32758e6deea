/*
 * Scans one javac compilation unit and records, under its source name, the resolved type of
 * expressions keyed by end offset, the source range of each tree, and which project sources the
 * file references or depends on. The constructor registers this instance's maps in
 * AutoCompleteCodeAnalyzer.treeCache and typesByName. analyze then drives scan: visitTopLevel must
 * run first so that unit is set, and each expression visitor calls resolveType and then
 * storeResult, which feeds handleSourceDependency. The static maps are shared by every instance
 * and every source, and clearAll and removeSource prune them. analyze reports whether the file
 * picked up a referenced source it did not have on the previous pass.
 */
package com.zennotor.igneous.project.visitor;

import android.util.Pair;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.ProjectBuilder;
import com.zennotor.igneous.screen.main.AutoCompleteCodeAnalyzer;
import com.zennotor.igneous.screen.main.DiagnosticOverlay;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeScanner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import classmodel.ClassInfo;
import classmodel.TaskRunner;
import classmodel.Type2;

import com.sun.tools.javac.util.List;

public class AutoCompleteTreeVisitor extends TreeScanner
{
    /**
     * Per source name, maps an end offset to a resolved type and its declaration flag; the inner
     * map is the owning instance's resultsByOffset.
     */
    public static final Map<String, HashMap<Integer, TypedPair<Type2, Boolean>>> typesByName = new HashMap<String, HashMap<Integer, TypedPair<Type2, Boolean>>>();
    /**
     * Keyed by a project source path built in handleSourceDependency; each value holds the source
     * names whose expressions resolved to a class from that path.
     */
    public static final Map<String, Set<String>> dependentsByName = new HashMap<String, Set<String>>();
    /**
     * Per source name, the project source paths it names through imports and extends or implements
     * clauses; analyze rebuilds the entry on each pass.
     */
    public static final Map<String, Set<String>> referencesByName = new HashMap<String, Set<String>>();
    /**
     * Extra ranges added through addPosition; every access in this class synchronizes on this map.
     */
    public static final Map<String, int[][]> positionsByName = new HashMap<String, int[][]>();

    /**
     * Keys are end offsets, so a later storeResult for the same offset replaces the earlier entry;
     * because visitors store after scanning their children, an enclosing tree that ends where a
     * child ends wins.
     */
    public final HashMap<Integer, TypedPair<Type2, Boolean>>resultsByOffset;
    public final String packageName;
    /**
     * Set by visitTopLevel; scan and storeResult read unit.endPositions, so it must be set before
     * any other tree is scanned.
     */
    public JCTree.JCCompilationUnit unit;
    public String sourceName;
    /**
     * Class key of the innermost class declaration being scanned, an empty string when that class
     * has no type, and null outside any class.
     */
    public String outerPrefix;
    public static boolean running;
    /**
     * Ranges in the order they were recorded; the compilation unit's range is appended first by
     * visitTopLevel.
     */
    public int[][]positions=new int[0][2];
    /**
     * Runs string-literal indexing away from the scanning thread, so analyze returns without
     * waiting for it.
     */
    public final ThreadPoolExecutor executor=TaskRunner.createExecutor();
    /**
     * Set by handleSourceDependency when a new reference is added, then overwritten with the
     * comparison result in analyze.
     */
    public boolean changed;
    public String currentKey;
    /**
     * int[] keys hash and compare by identity, so a lookup finds a tree only with the very array
     * stored here, such as an entry of positions.
     */
    public final HashMap<int[],JCTree> treesByPosition;

    public AutoCompleteTreeVisitor(String sourceName, final String packageName)
    {
        this.sourceName=sourceName;
        // Registering under sourceName replaces any map an earlier instance put there for the same
        // source.
        Map<String, HashMap<int[],JCTree>>treeCache= AutoCompleteCodeAnalyzer.treeCache;
        this.treesByPosition=new HashMap<int[], JCTree>()
        {
            @Override
            public JCTree get(Object key)
            {
                return super.get(key);
            }

        };
        treeCache.put(sourceName ,treesByPosition);
        typesByName.put(sourceName, resultsByOffset=new HashMap<Integer, TypedPair<Type2, Boolean>>());
        this.packageName=packageName;
    }

    /**
     * Appends by copying into an array one longer, so arrays handed out earlier keep their old
     * length; with two ranges stored, a call leaves a new three-element array.
     */
    public static void addPosition(String sourceName,int[]position)
    {
        synchronized(positionsByName)
        {
            if(positionsByName.containsKey(sourceName))
            {
                int[][]oldPositions= positionsByName.get(sourceName);
                int[][] newPositions= Arrays.copyOf(oldPositions,oldPositions.length+1);
                newPositions[newPositions.length-1]=position;
                positionsByName.put(sourceName,newPositions);
            }
            else positionsByName.put(sourceName,new int[][]{position});
        }
    }

    /**
     * Empties the four static maps; AutoCompleteCodeAnalyzer's treeCache and rangeCache are not
     * touched here.
     */
    public static void clearAll()
    {
        typesByName.clear();
        dependentsByName.clear();
        referencesByName.clear();
        synchronized(positionsByName)
        {
            positionsByName.clear();
        }
    }

    /**
     * Removes the source from typesByName and positionsByName and as a key of dependentsByName;
     * its referencesByName entry stays until analyze replaces it.
     */
    public static void removeSource(String sourceName)
    {
        typesByName.remove(sourceName);
        dependentsByName.remove(sourceName);
        synchronized(positionsByName)
        {
            positionsByName.remove(sourceName);
        }
    }

    @Override
    public void visitImport(JCTree.JCImport ident)
    {
        super.visitImport(ident);
        // An import without a type is resolved through the outermost part of its qualified name
        // that does have one; for example, if a.b.C is untyped but a.b is typed, a.b is resolved
        // and recorded as a reference.
        if(ident.type==null)
        {
            JCTree cause=ident.qualid;
            JCTree.JCFieldAccess fieldAccess=cause instanceof JCTree.JCFieldAccess?(JCTree.JCFieldAccess)cause:null;
            // Walk down the chain of untyped selections
            while(fieldAccess!=null)
            {
                JCTree.JCExpression selected=fieldAccess.selected;
                if(selected!=null)
                {
                    if(fieldAccess.type==null)
                    {
                        if(selected instanceof JCTree.JCFieldAccess) fieldAccess=(JCTree.JCFieldAccess)selected;
                        else fieldAccess=null;
                        continue;
                    }
                    else break;
                }
                else break;
            }
            // Nothing is recorded when the qualified name is not a field access or no part of the
            // chain has a type.
            if(fieldAccess!=null)
            {
                TypedPair<Type2,Boolean> typePair= resolveType(fieldAccess, false,false);
                handleSourceDependency(typePair,true);
            }
        }
        else
        {
            TypedPair<Type2,Boolean> typePair= resolveType(ident, false,false);
            handleSourceDependency(typePair,true);
        }
    }

    @Override
    public void visitIndexed(JCTree.JCArrayAccess newClass)
    {
        super.visitIndexed(newClass);
        // Only results of class type are stored for array accesses.
        if(newClass.type instanceof Type.ClassType) storeResult(newClass, resolveType(newClass, false, true));
    }

    @Override
    public void visitLiteral(JCTree.JCLiteral typeCast)
    {
        super.visitLiteral(typeCast);
        // Only class-typed literals are stored, which lets storeResult check the literal's class.
        if(typeCast.type instanceof Type.ClassType) storeResult(typeCast, resolveType(typeCast, false, true));
    }

    @Override
    public void visitNewClass(JCTree.JCNewClass newArray)
    {
        super.visitNewClass(newArray);
        // For an instance creation, resolveType uses the class expression, and the result always
        // counts as a declaration.
        storeResult(newArray, resolveType(newArray, true, true));
    }

    @Override
    public void visitParens(JCTree.JCParens literal)
    {
        super.visitParens(literal);
        storeResult(literal, resolveType(literal, false, true));
    }

    @Override
    public void visitSelect(JCTree.JCFieldAccess fieldAccess)
    {
        super.visitSelect(fieldAccess);
        // The declaration flag is set only when the selected symbol is a variable.
        storeResult(fieldAccess,resolveType(fieldAccess, false, fieldAccess.sym instanceof Symbol.VarSymbol));
    }

    @Override
    public void visitTopLevel(JCTree.JCCompilationUnit compilationUnit)
    {
        this.unit =compilationUnit;
        // The unit's range is appended here because scan skips compilation units when recording
        // ranges.
        int[]position=new int[]{compilationUnit.pos,compilationUnit.getEndPosition(compilationUnit.endPositions)};
        treesByPosition.put(position,compilationUnit);
        int[][]newPositions=Arrays.copyOf(positions,positions.length+1);
        positions=newPositions;
        positions[positions.length-1]=position;
        super.visitTopLevel(compilationUnit);
        // rangeCache receives positions only after all children have been scanned, so it holds
        // every range recorded in this pass.
        AutoCompleteCodeAnalyzer.rangeCache.put(sourceName, positions);
    }

    @Override
    public void visitApply(JCTree.JCMethodInvocation annotation)
    {
        super.visitApply(annotation);
        storeResult(annotation, resolveType(annotation, false, true));
    }

    /**
     * unit must be set by visitTopLevel before any other tree is scanned, because the end offset is computed
     * from unit.endPositions.
     */
    @Override
    public void scan(JCTree tree)
    {
        boolean add=false;
        if(tree!=null&&!(tree instanceof JCTree.JCCompilationUnit))
        {
            int[]position=new int[2];
            position[0]=tree.pos;
            position[1]=tree.getEndPosition(unit.endPositions);
            // A start or end of -1 means the tree has no source position.
            if(tree.pos!=(-1)&&position[1]!=(-1))
            {
                // Duplicate ranges are detected by comparing values against every recorded range;
                // a second tree with the same range is not recorded again but is still scanned.
                boolean exists=false;
                for(int[]test:positions)
                    if(position[0]==test[0]&&position[1]==test[1])
                        exists=true;
                if(!exists)
                {
                    // An erroneous tree only gets a range when it holds at least one tree.
                    if(tree instanceof JCTree.JCErroneous)
                    {
                        List args=((JCTree.JCErroneous)tree).errs;
                        if(args!=null&&args.size()!=0) add=true;
                    }
                    else add=true;
                    // The range array grows by one element per recorded tree, and the same array
                    // instance is used as the key in treesByPosition.
                    if(add)
                    {
                        treesByPosition.put(position,tree);
                        positions=Arrays.copyOf(positions,positions.length+1);
                        positions[positions.length-1]=position;
                    }
                }
            }
            // Trees without a source position are not descended into
            else return;
        }
        // Compilation units and null trees reach here directly without any range check.
        super.scan(tree);
    }

    // Records project sources referenced by this file, or this file as a dependent of a referenced source
    public final void handleSourceDependency(TypedPair<Type2,Boolean> typePair, boolean reference)
    {
        // Only ClassInfo results are considered; a null first or any other Type2 is ignored.
        if(typePair.first instanceof ClassInfo)
        {
            currentKey=new String(((ClassInfo)typePair.first).nameBytes);
            // Only names present in the second entry map count as project classes.
            if(ProjectBuilder.getEntryMaps()[1].containsKey(currentKey))
            {
                // Turns the class key into a path: the first and last characters are dropped, dots
                // become LocalizedStrings.backslash, packageName and a separator go in front and
                // compiler_java_extension goes at the end, so a key whose middle is a.b.C yields
                // packageName, a, b and C joined by separators, followed by the extension.
                currentKey=packageName+ LocalizedStrings.backslash +currentKey.substring(1,currentKey.length()-1).replaceAll("\\.", LocalizedStrings.backslash)+ BaseActivity.appContext.getString(R.string.compiler_java_extension);
                // A reference goes into this source's referencesByName set and sets changed only
                // when it is new; otherwise this source is added to the dependents of that path
                // without touching changed.
                if(reference)
                {
                    if(referencesByName.containsKey(sourceName))
                    {
                        if(!referencesByName.get(sourceName).contains(currentKey))
                        {
                            referencesByName.get(sourceName).add(currentKey);
                            changed=true;
                        }
                    } else
                    {
                        Set<String> references=new HashSet<String>();
                        references.add(currentKey);
                        referencesByName.put(sourceName,references);
                        changed=true;
                    }
                }
                else
                {
                    if(dependentsByName.containsKey(currentKey)) dependentsByName.get(currentKey).add(sourceName);
                    else
                    {
                        Set<String> dependents=new HashSet<String>();
                        dependents.add(sourceName);
                        dependentsByName.put(currentKey,dependents);
                    }
                }

            }
        }
    }
    public final void storeResult(JCTree tree, TypedPair<Type2, Boolean> typePair)
    {
        // Results that resolved to no type are dropped.
        if(typePair.first!=null)
        {
            resultsByOffset.put(tree.getEndPosition(unit.endPositions), typePair);
            if(tree instanceof JCTree.JCLiteral)
            {
                Type type= tree.type;
                if(type instanceof Type.ClassType)
                {
                    Symbol symbol= type.tsym;
                    // Literals of the type named by misc_string have their range recorded under
                    // this source.
                    if(symbol!=null&&symbol.flatName().toString().equals(BaseActivity.appContext.getString(R.string.misc_string)))
                        addPosition(sourceName,new int[]{tree.pos,tree.getEndPosition(unit.endPositions)});
                }
            }
            // Every stored result is checked with reference=false, so any expression whose type is
            // a project class makes this source a dependent of that class's file.
            handleSourceDependency(typePair,false);
        }
    }

    @Override
    public void visitClassDef(JCTree.JCClassDecl jcClassDecl)
    {
        // outerPrefix is overwritten on every class declaration and restored when the
        // declaration ends.
        String previousPrefix=outerPrefix;
        // An untyped class gives an empty prefix rather than null, so error types inside it are
        // not turned into RawTypeName by makeTypeRef.
        outerPrefix =jcClassDecl.type==null?"": LocalizedStrings.autocompleteLibrary +jcClassDecl.type.tsym.flatName().toString()+ LocalizedStrings.semicolon;
        JCTree.JCExpression extendsClause=jcClassDecl.extending;
        // Extends and implements clauses are recorded as references before the body is scanned
        // under the new prefix.
        if(extendsClause!=null)
        {
            TypedPair<Type2,Boolean> extType= resolveType(extendsClause, false,false);
            handleSourceDependency(extType,true);
        }
        List<JCTree.JCExpression>implementsClause=jcClassDecl.implementing;
        if(implementsClause!=null)
        {
            for(JCTree.JCExpression impl:implementsClause)
            {
                TypedPair<Type2,Boolean> implType= resolveType(impl, false,false);
                handleSourceDependency(implType,true);
            }
        }
        super.visitClassDef(jcClassDecl);
        outerPrefix=previousPrefix;
    }

    /**
     * isArray is true only from visitNewClass, where the tree is cast to JCNewClass; a null javac
     * type leads to a pair with a null first, which storeResult ignores.
     */
    public final TypedPair<Type2, Boolean> resolveType(JCTree tree, boolean isArray, boolean isDeclaration)
    {
        JCTree expr=isArray?((JCTree.JCNewClass)tree).clazz:tree;
        Type type= expr.type;
        boolean declaration=isDeclaration||isArray;
        // The full type reference is built for instance creations, for anything that is not a package, and for
        // an undotted name found in the entry map. Any other type is kept only as its printed
        // name.
        if(isArray||!(type instanceof Type.PackageType)||(type.tsym!=null&&type.tsym.flatName().toString().indexOf('.')==-1&&ProjectBuilder.getEntryMaps()[1].containsKey(LocalizedStrings.autocompleteLibrary+type.tsym.flatName().toString()+ LocalizedStrings.semicolon)))
        {
            String typeContext=outerPrefix;
            // A null prefix, outside any class, makes makeTypeRef return a RawTypeName for error
            // types.
            Type2 type2=TypeInfoVisitor.makeTypeRef(typeContext,type,typeContext==null);
            if(type2 instanceof ClassInfo)
            {
                ClassInfo classInfo=(ClassInfo)type2;
                // The class name has '$' replaced by '^' before lookup, matching the keys
                // visitClassDef registers, and the returned pair's second element becomes the
                // result.
                Pair<?,?>pair= AutoCompleteCodeAnalyzer.lookupClass(new String(classInfo.nameBytes).replaceAll("\\$","^"));
                return new TypedPair<Type2, Boolean>((Type2)pair.second,declaration);
            }
            else
            {
                return new TypedPair<Type2, Boolean>(type2,declaration);
            }
        }
        else
        {
            // Package types that fail the entry-map test are kept as a RawTypeName built from
            // type.toString().
            return new TypedPair<Type2, Boolean>(new RawTypeName(type.toString()),declaration);
        }
    }

    public boolean analyze(JCTree tree)
    {
        // The references are collected anew, and only one the last pass lacked sets changed.
        Set<String> previous=referencesByName.remove(sourceName);
        scan(tree);
        Set<String> current=referencesByName.get(sourceName);
        // With previous {A, B}, a current {A} gives false and {A, C} gives true; a pass with no
        // references gives false.
        changed=current!=null&&(previous==null||!previous.containsAll(current));
        // Indexing runs only for the source in lastSnapshot[0], and the task reads lastSnapshot[1]
        // when it runs rather than when it is queued.
        if(sourceName.equals(DiagnosticOverlay.lastSnapshot[0]))
        executor.execute(()->{
            AutoCompleteCodeAnalyzer.indexStringLiterals(sourceName, DiagnosticOverlay.lastSnapshot[1]);
        });
        return changed;
    }

    @Override
    public void visitErroneous(JCTree.JCErroneous methodInvocation)
    {
        super.visitErroneous(methodInvocation);
        for(int c=0;c<positions.length;c++)
        {
            if(positions[c][0]==methodInvocation.pos&&positions[c][1]==methodInvocation.getEndPosition(unit.endPositions))
            {
                int line=positions[c][0];
                int offset=positions[c][1];
            }
        }
        // The trees held by the erroneous node are passed through scan, which records their ranges
        // and visits them.
        scan(methodInvocation.errs);
    }

    @Override
    public void visitIdent(JCTree.JCIdent assign)
    {
        super.visitIdent(assign);
        storeResult(assign,resolveType(assign, false, assign.sym instanceof Symbol.VarSymbol));
    }

    /**
     * Holds a type name as bytes in the platform default charset; toString decodes them the same
     * way.
     */
    public static class RawTypeName implements Type2
    {
        public byte[]bytes;
        public RawTypeName(String name)
        {
            bytes=name.getBytes();
        }
        @Override
        public String toString()
        {
            return new String(bytes);
        }
    }
    /**
     * A Pair whose toString joins both parts with LocalizedStrings.comma and
     * LocalizedStrings.space.
     */
    public static class TypedPair<T, U> extends Pair<T, U>
    {
        public TypedPair(T first, U second)
        {
            super(first, second);
        }

        @Override
        public String toString()
        {
            return first+LocalizedStrings.comma+LocalizedStrings.space+second;
        }
    }
}
