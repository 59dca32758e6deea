/*
 * Scans the javac syntax trees of a project's source files, with the Project passed as the scan
 * argument, checking each file against its location and recording what it holds.
 * visitCompilationUnit runs first for each file: it sets currentPath, reports a package
 * declaration that does not match the file's folder or is missing when the file sits in a folder,
 * and clears the file's kind. visitClass then sets that kind from the class named like the file
 * and counts every class kind in the project info. visitMethod adds each class that holds a public
 * static main method taking an array of the String type to the project properties.
 */
package app.classgraph;

import app.ui.JavacSession;
import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.JavaFile;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.project.ProjectInfo;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.util.JCDiagnostic;

import com.sun.source.tree.ArrayTypeTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.PrimitiveTypeTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreeScanner;

import javax.lang.model.element.Modifier;

import com.sun.tools.javac.tree.EndPosTable;

/**
 * Tree visitor that records file kinds, checks package declarations against file paths
 * and detects the main method of a project.
 */
public class SourceTreeChecker extends TreeScanner<Void, Project> {

    /////////////
    // MEMBERS //
    /////////////

    public static final String mainMethodName = BaseActivity.appContext.getString(R.string.misc_main).toLowerCase();
    /**
     * Both names are read from app resources when the class loads, so BaseActivity.appContext must
     * already be set; the main name is lowercased, while stringTypeName is compared as it is
     * against the attributed element type.
     */
    public static final String stringTypeName = BaseActivity.appContext.getString(R.string.misc_string);

    /**
     * Set for each compilation unit and used by the class and method visits to find the matching
     * JavaFile, so those visits rely on visitCompilationUnit running first.
     */
    public String currentPath;

    /////////////
    // METHODS //
    /////////////

    @Override
    public Void visitClass(final ClassTree tree, final Project project) {
        tree.getSimpleName().toString();
        // An annotation type counts as an interface.
        JavaFile.Kind fileKind = Enum.valueOf(JavaFile.Kind.class, (tree.getKind() == Tree.Kind.ANNOTATION_TYPE ? Tree.Kind.INTERFACE : tree.getKind()).toString());
        final JavaFile file = project.findDescendant(JavaFile.class, currentPath);
        // The base name lies between the last '/' and the last '.', so "src/a/Foo.java" gives
        // "Foo"; only the class with that name sets the file's kind, but every class, nested ones
        // included, is counted.
        String fileName = currentPath.substring(currentPath.lastIndexOf('/') + 1, currentPath.lastIndexOf('.'));
        if (fileName.equals(tree.getSimpleName().toString())) {
            file.setKind(fileKind);
        }
        // Enum.valueOf throws IllegalArgumentException when ProjectInfo.Type has no constant named
        // like the kind.
        project.getInfo().addCount(Enum.valueOf(ProjectInfo.Type.class, fileKind.toString()));
        return super.visitClass(tree, project);
    }

    @Override
    public Void visitCompilationUnit(final CompilationUnitTree compilationUnit, final Project project) {
        currentPath = compilationUnit.getSourceFile().getName();
        final JCTree packageNode = (JCTree) compilationUnit.getPackageName();
        final String relativePath = project.getRelativePath(currentPath);
        // filePackagePath is the folder part of the relative path when it has one, otherwise the
        // default name from resources; the package name, with its dots replaced, is compared
        // against it.
        final boolean inputHasPackage = relativePath.contains(LocalizedStrings.backslash);
        if (packageNode != null) {
            final String packagePath = packageNode.toString();
            final String filePackagePath = inputHasPackage ? relativePath.substring(0, relativePath.lastIndexOf('/')) : BaseActivity.appContext.getString(R.string.compiler_default);
            if (!packagePath.replaceAll("\\.", LocalizedStrings.backslash).equals(filePackagePath)) {
                JavacSession.getLog().useSource(compilationUnit.getSourceFile());
                JavacSession.getLog().error(packageNode, new JCDiagnostic.Error("compiler", BaseActivity.appContext.getString(R.string.other_error_reading_file), relativePath, BaseActivity.appContext.getString(R.string.other_package_declaration) + packagePath + BaseActivity.appContext.getString(R.string.other_does_not_match) + filePackagePath));
            }
        } else if (inputHasPackage) {
            JavacSession.getLog().useSource(compilationUnit.getSourceFile());
            // The error is placed at offset 0 and ends at most one character in, since a missing
            // declaration has no node to point to.
            JavacSession.getLog().error(new JCDiagnostic.SimpleDiagnosticPosition(0) {
                @Override
                public int getEndPosition(EndPosTable pos) {
                    return Math.min(compilationUnit.toString().length(), 1);
                }
            }, new JCDiagnostic.Error("compiler", BaseActivity.appContext.getString(R.string.other_error_reading_file), relativePath, BaseActivity.appContext.getString(R.string.other_error_package_declaration_missing)));
        }
        final JavaFile file = project.findDescendant(JavaFile.class, currentPath);
        // The kind is cleared before the classes are scanned, so a file with no class named like
        // it ends up with no kind.
        file.setKind(null);
        super.visitCompilationUnit(compilationUnit, project);
        return null;
    }

    @Override
    public Void visitMethod(final MethodTree method, Project vars) {
        boolean isPublic = false;
        boolean isStatic = false;
        boolean isAbstract = false;
        for (Modifier modifier : method.getModifiers().getFlags()) {
            switch (modifier) {
                case PUBLIC -> isPublic = true;
                case STATIC -> isStatic = true;
                case ABSTRACT -> isAbstract = true;
            }
        }
        // Needs public static, not abstract, the main name and exactly one array parameter.
        if (isPublic && isStatic && !isAbstract && method.getName().toString().equals(mainMethodName) && method.getParameters() != null && method.getParameters().size() == 1 && ((VariableTree) method.getParameters().get(0)).getType() instanceof ArrayTypeTree) {
            // The element type must be attributed and print as stringTypeName; an unattributed
            // tree with a null type is skipped rather than matched.
            if (((JCTree.JCArrayTypeTree) ((VariableTree) method.getParameters().get(0)).getType()).elemtype != null && ((JCTree.JCArrayTypeTree) ((VariableTree) method.getParameters().get(0)).getType()).elemtype.type != null && ((JCTree.JCArrayTypeTree) ((VariableTree) method.getParameters().get(0)).getType()).elemtype.type.toString().equals(stringTypeName)) {
                Element element = vars.findDescendant(JavaFile.class, currentPath);
                // Cutting at the last '.' removes the extension from the display path.
                String executablePackageName = element.getDisplayPath().substring(0, element.getDisplayPath().lastIndexOf('.'));
                // Each class with a main method is offered; resolveMainClass keeps the one chosen.
                vars.getProperties().addClass(executablePackageName);
            }
        }
        return super.visitMethod(method, vars);
    }

    @Override
    public Void visitPrimitiveType(PrimitiveTypeTree tree, Project vars) {
        return super.visitPrimitiveType(tree, vars);
    }
}
