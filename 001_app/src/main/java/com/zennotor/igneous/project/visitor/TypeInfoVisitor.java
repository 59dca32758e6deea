/*
 * Builds a ClassInfo model of each class declared in a compilation unit, with fields, methods,
 * parameter lists and access flags, and links it to its superclass and interfaces in
 * ClassGraphBuilder.placeholderTypes. visitClassDef pushes a fresh ClassEnv and scans the body, so
 * that visitVarDef and visitMethodDef append to that env's arrays; it then creates the ClassInfo
 * under ClassGraphBuilder.lock and pops the env. collectMembers swaps out the env's fields so that
 * method parameters are gathered apart from the class's fields. makeTypeRef turns javac types into
 * classmodel types; it is also called by AutoCompleteTreeVisitor and consults symbolsByName, which
 * is filled here, for error types.
 */
package com.zennotor.igneous.project.visitor;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.builder.JavacTask;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeScanner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.lang.model.type.TypeKind;

import app.io.LocalizedStrings;

import app.classgraph.ClassGraphBuilder;

import classmodel.ArrayType;
import classmodel.ClassInfo;
import classmodel.FieldInfo;
import classmodel.MethodInfo;
import classmodel.ParameterInfo;
import classmodel.PrimitiveType;
import classmodel.Type2;
import classmodel.VoidType;

import com.sun.tools.javac.util.List;

import javax.lang.model.element.TypeElement;

public class TypeInfoVisitor extends TreeScanner
{
    /**
     * Static and shared with makeTypeRef calls from AutoCompleteTreeVisitor; keys keep '$' in
     * nested class names, and each new instance empties the map.
     */
    public static final HashMap<String, TypeElement>symbolsByName=new HashMap<String, TypeElement>();
    /**
     * Receives only classes newly created by visitClassDef, keyed with '$' replaced by '^'.
     */
    public final Map<String, ClassInfo> classesByName;
    public ClassInfo currentClass;
    /**
     * Members of the class being scanned; a nested class declaration gets its own env, chained
     * through parent.
     */
    public ClassEnv env;
    public String superName;
    /**
     * Set in visitClassDef after the body has been scanned, so member types are built with
     * whatever value it holds at that moment.
     */
    public String className;
    public TypeInfoVisitor(Map<String, ClassInfo> classesByName)
    {
        this.classesByName=classesByName;
        symbolsByName.clear();
    }
    @Override
    public void visitTopLevel(JCTree.JCCompilationUnit compilationUnit)
    {
        env=new ClassEnv();
        super.visitTopLevel(compilationUnit);
    }

    public final void pushEnv()
    {
        ClassEnv newEnv=new ClassEnv();
        newEnv.parent=env;
        env=newEnv;
    }

    public final void popEnv()
    {
        // The root env is never popped, so extra pops leave env at the root.
        ClassEnv parent=this.env.parent;
        if(parent!=null)env=parent;
    }
    public class ClassEnv {
        public FieldInfo[] fields = new FieldInfo[0];
        /**
         * Index of the next free slot; the arrays grow by one per member, so it normally equals
         * the array length.
         */
        public int fieldCount;
        public MethodInfo[] methods = new MethodInfo[0];
        public int methodCount;
        public ClassEnv parent;
    }

    /**
     * Returns null rather than an empty array for an empty list, so a method without parameters
     * gets a null parameter list.
     */
    public final ParameterInfo[] collectMembers(List members)
    {
        if(members.size()==0)return null;
        int oldFieldCount=env.fieldCount;
        env.fieldCount=0;
        // The class's fields are saved and restored around the scan, so parameters do not end up
        // among the class's fields.
        FieldInfo[] oldFields=Arrays.copyOf(env.fields, env.fields.length);
        env.fields=new FieldInfo[0];
        scan(members);
        ParameterInfo[] parameters = new ParameterInfo[env.fields.length];
        int c=0;
        for(FieldInfo fieldInfo:env.fields)
        {
            parameters[c]=new ParameterInfo(fieldInfo);
            c++;
        }
        env.fields=oldFields;
        env.fieldCount=oldFieldCount;
        return parameters;
    }

    @Override
    public void visitMethodDef(JCTree.JCMethodDecl method)
    {
        Type type= method.type;
        // Unattributed methods are skipped; the body is not scanned, so local variables and
        // classes inside it are never collected.
        if(type==null) return;
        env.methods = Arrays.copyOf(env.methods, env.methods.length + 1);
        // typeRef receives the method type and resolves its return type.
        env.methods[env.methodCount++]= new MethodInfo(
                null,
                typeRef(className,type),
                toAccessFlags(method.mods.flags),
                method.name.toString(),
                collectMembers(method.params)
        );

    }

    @Override
    public void visitVarDef(JCTree.JCVariableDecl variableDecl)
    {
        JCTree type= variableDecl.getType();
        if(type==null) return;
        Type varType= type.type;
        // Variables with no declared type tree, no attributed type, or the name given by
        // misc_error are skipped; initializers are not scanned.
        if(varType==null||variableDecl.name.toString().equals(BaseActivity.appContext.getString(R.string.misc_error))) return;
        env.fields = Arrays.copyOf(env.fields, env.fields.length + 1);
        env.fields[env.fieldCount++]= new FieldInfo(
                null,
                typeRef(className,varType),
                toAccessFlags(variableDecl.mods.flags),
                variableDecl.name.toString()
        );
    }

    /**
     * Only the eight primitive kinds get a code, and makeTypeRef calls this only for those kinds,
     * so -1 never reaches PrimitiveType from there.
     */
    public static byte kindCode(TypeKind kind)
    {
        switch(kind)
        {
            case BOOLEAN:
                return 4;
            case CHAR:
                return 5;
            case FLOAT:
                return 6;
            case DOUBLE:
                return 7;
            case BYTE:
                return 8;
            case SHORT:
                return 9;
            case INT:
                return 10;
            case LONG:
                return 11;
            default:
                return -1;
        }
    }

    public static String typeName(Type tree)
    {
        String name= tree.tsym.flatName().toString();
        // When the name contains "<error>", the name of the owner is used instead.
        if(name.contains("<error>")) return tree.tsym.owner.flatName().toString();
        else return name;
    }

    /**
     * Never applies cannotReference.
     */
    public static Type2 typeRef(String typeContext,Type type)
    {
        return makeTypeRef(typeContext,type,false);
    }
    /**
     * Returns null for a null type. For an error type it also returns null when cannotReference is set,
     * when parseType throws, or when no symbol is stored for typeContext.
     */
    public static Type2 makeTypeRef(String typeContext,Type type,boolean cannotReference)
    {
        if(type==null) return null;
        if(type instanceof Type.ErrorType)
        {
            if(typeContext==null) return new AutoCompleteTreeVisitor.RawTypeName(typeName(type));
            else
            {
                if(cannotReference) return null;
                try
                {
                    // The parsed result is discarded; the call matters only when it throws.
                    JavacTask.javacTask.parseType(typeName(type),symbolsByName.get(typeContext));
                }catch(Exception e){return null;}
                if(symbolsByName.get(typeContext)!=null) return new ClassInfo(LocalizedStrings.autocompleteLibrary+type.tsym.flatName().toString()+ LocalizedStrings.semicolon);
                else return null;
            }
        }
        else
        {
            TypeKind kind;
            if(type instanceof Type.MethodType)
            {
                Type.MethodType wildType=(Type.MethodType)type;
                // A method type without a return type becomes VoidType; otherwise the return type is resolved in its place.
                if(wildType.restype==null) return new VoidType();
                kind=wildType.restype.getKind();
                type=wildType.restype;
            } else kind= type.getKind();
            // For example, int maps to PrimitiveType(10), and int[][] to
            // ArrayType(ArrayType(PrimitiveType(10))).
            switch (kind)
            {
                case BYTE:
                case SHORT:
                case INT:
                case LONG:
                case CHAR:
                case FLOAT:
                case DOUBLE:
                case BOOLEAN:
                    return new PrimitiveType(kindCode(kind));
                case VOID:
                    return new VoidType();
                // Element types are resolved through typeRef, so cannotReference does not carry
                // into array elements.
                case ARRAY:
                    return new ArrayType(typeRef(typeContext,((Type.ArrayType)type).elemtype));
                default:
                {
                    // Nested class names keep '$' here; resolveType swaps it for '^' before
                    // lookup.
                    return new ClassInfo(LocalizedStrings.autocompleteLibrary+type.tsym.flatName()+ LocalizedStrings.semicolon);
                }
            }
        }
    }

    @Override
    public void visitClassDef(JCTree.JCClassDecl classDecl)
    {
        // The env is pushed before the body is scanned so that the members land in this class's
        // arrays; nested classes finish and register before the enclosing class.
        pushEnv();
        super.visitClassDef(classDecl);
        superName=null;
        long flags=classDecl.mods.flags;
        // Uses sym.flatname when available, otherwise the bare declared name.
        className=LocalizedStrings.autocompleteLibrary+(classDecl.sym==null?classDecl.name:classDecl.sym.flatname.toString())+ LocalizedStrings.semicolon;
        symbolsByName.put(className,classDecl.sym);
        // symbolsByName keeps the '$' form that makeTypeRef is looked up with, while
        // placeholderTypes and classesByName use '^'.
        className=className.replaceAll("\\$","^");
        synchronized (ClassGraphBuilder.lock)
        {
            // If the name is already registered, for example as a placeholder made earlier for a
            // superclass or interface, the collected members are discarded and the class gets no
            // links and no classesByName entry.
            if((currentClass=ClassGraphBuilder.placeholderTypes.get(className))!=null)
            {
                popEnv();
                return;
            } else
            {
                currentClass = new ClassInfo(className, toAccessFlags(flags), env.fields, env.methods);
                ClassGraphBuilder.placeholderTypes.put(className, currentClass);
            }
        }

        JCTree superclass= classDecl.getExtendsClause();
        // A superclass is linked only when the class is attributed and the superclass type is not
        // an error type.
        if(superclass!=null&&classDecl.type!=null) {
            if (!(superclass.type instanceof Type.ErrorType)) this.superName = LocalizedStrings.autocompleteLibrary + superclass.type + LocalizedStrings.semicolon;
        }
        // java.lang.Object is never linked as a superclass.
        if(superName!=null&&!superName.equals(LocalizedStrings.autocompleteLibrary+Object.class.getName()+ LocalizedStrings.semicolon))
        {
            ClassInfo superType;
            synchronized(ClassGraphBuilder.lock)
            {
                superType= ClassGraphBuilder.placeholderTypes.get(superName);
                if(superType==null)
                {
                    superType=ClassGraphBuilder.placeholderTypes.get(superName);
                    // Unknown supertypes get a placeholder with no flags, fields or methods, which
                    // a later declaration with that name will find and keep.
                    if(superType==null) ClassGraphBuilder.placeholderTypes.put(superName,superType=new ClassInfo(superName, (short)0, null, null));
                }
                superType.addProvider(currentClass,false);
                currentClass.addDependency(superType,false);
            }
        }
        List<JCTree.JCExpression> members= classDecl.getImplementsClause();
        if(members!=null)
            synchronized (ClassGraphBuilder.lock)
            {
                // Overriding scan handles each implements entry as a whole without descending into
                // it, and untyped entries are skipped.
                new TreeScanner()
                {
                    @Override
                    public void scan(JCTree tree)
                    {
                        if(tree.type==null) return;
                        String k=LocalizedStrings.autocompleteLibrary+tree.type.toString()+ LocalizedStrings.semicolon;
                        ClassInfo classInfo= ClassGraphBuilder.placeholderTypes.get(k);
                        if(classInfo==null)
                        {
                            classInfo= ClassGraphBuilder.placeholderTypes.get(k);
                            if(classInfo==null)
                                ClassGraphBuilder.placeholderTypes.put(k,classInfo=new ClassInfo(k, (short)0, null, null));
                        }
                        classInfo.addProvider(currentClass,true);
                        currentClass.addDependency(classInfo,true);
                    }
                }.scan(members);
            }
        // Only reached for classes created above; the env is popped last.
        classesByName.put(className,currentClass);
        popEnv();
    }

    @Override
    public void visitErroneous(JCTree.JCErroneous methodInvocation)
    {
        super.visitErroneous(methodInvocation);
    }

    // Maps javac modifier flags to class-file access flags
    public final short toAccessFlags(long flags)
    {
        // At most one of 0x200 and 0x4000 is kept, with 0x200 first, and at most one of 1, 4 and 2
        // in that order, while the other listed bits are copied as they are; for example, 0x209
        // yields 0x209 and 5 yields 1.
        short access;
        if((flags&0x200L)!=0L) access=(short)0x200;
        else if((flags&0x4000L)!=0L) access=(short)0x4000;
        else access=0;
        if((flags&1L)!=0L) access|=1;
        else if((flags&4L)!=0L) access|=4;
        else if((flags&2L)!=0L) access|=2;
        if((flags&8L)!=0L) access|=8;
        if((flags&0x400L)!=0L) access|=0x400;
        if((flags&0x40L)!=0L) access|=0x40;
        if((flags&0x80L)!=0L) access|=0x80;
        if((flags&0x100L)!=0L) access|=0x100;
        if((flags&0x10L)!=0L) access|=0x10;
        if((flags&0x800L)!=0L) access|=0x800;
        if((flags&0x20L)!=0L) access|=0x20;
        return access;
    }

}
