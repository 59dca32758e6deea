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

import dc.d_2;
import dc.g0_2;
import dc.m0_2;
import dc.m_2;
import dc.z0_2;

import ec.l_2;

import javax.lang.model.element.Modifier;

import oc.a_2;

/**
 * Tree visitor that records file kinds, checks package declarations against file paths
 * and detects the main method of a project.
 */
public class SourceTreeChecker extends l_2<Void, Project> {

    /////////////
    // MEMBERS //
    /////////////

    public static final String mainMethodName = BaseActivity.appContext.getString(R.string.misc_main).toLowerCase();
    /**
     * Compared with the text of the main parameter's element type.
     */
    public static final String stringTypeName = BaseActivity.appContext.getString(R.string.misc_string);

    public String currentPath;

    /////////////
    // METHODS //
    /////////////

    @Override
    public Void visitClass(final dc.l_2 tree, final Project project) {
        tree.e().toString();
        // Enum.valueOf throws IllegalArgumentException unless JavaFile.Kind has a constant with
        // the tree kind's name.
        JavaFile.Kind fileKind = Enum.valueOf(JavaFile.Kind.class, tree.getKind().toString());
        final JavaFile file = project.findDescendant(JavaFile.class, currentPath);
        // Requires a '.' after the last '/': "src/a/Foo.java" gives "Foo".
        String fileName = currentPath.substring(currentPath.lastIndexOf('/') + 1, currentPath.lastIndexOf('.'));
        // Only the class named like its file sets the kind; every class, nested ones too, is
        // counted below.
        if (fileName.equals(tree.e().toString())) {
            file.setKind(fileKind);
        }
        project.getInfo().addCount(Enum.valueOf(ProjectInfo.Type.class, fileKind.toString()));
        return super.visitClass(tree, project);
    }

    @Override
    public Void visitCompilationUnit(final m_2 compilationUnit, final Project project) {
        // visitClass and visitMethod look the file up by currentPath, so it must be set before the
        // unit's classes are visited.
        currentPath = compilationUnit.L().getName();
        final JCTree packageNode = (JCTree) compilationUnit.i0();
        final String relativePath = project.getRelativePath(currentPath);
        final boolean inputHasPackage = relativePath.contains(LocalizedStrings.backslash);
        if (packageNode != null) {
            final String packagePath = packageNode.toString();
            // Directory part of the relative path: "a/b/Foo.java" gives "a/b".
            final String filePackagePath = inputHasPackage ? relativePath.substring(0, relativePath.lastIndexOf('/')) : BaseActivity.appContext.getString(R.string.compiler_default);
            if (!packagePath.replaceAll("\\.", LocalizedStrings.backslash).equals(filePackagePath)) {
                JavacSession.getLog().p(compilationUnit.L());
                JavacSession.getLog().f(packageNode, BaseActivity.appContext.getString(R.string.other_error_reading_file), relativePath, BaseActivity.appContext.getString(R.string.other_package_declaration) + packagePath + BaseActivity.appContext.getString(R.string.other_does_not_match) + filePackagePath);
            }
        } else if (inputHasPackage) {
            JavacSession.getLog().p(compilationUnit.L());
            JavacSession.getLog().f(new JCDiagnostic.e_2(0) {
                @Override
                public int N(a_2 pos) {
                    // Position 0 for an empty unit, otherwise 1.
                    return Math.min(compilationUnit.toString().length(), 1);
                }
            }, BaseActivity.appContext.getString(R.string.other_error_reading_file), relativePath, BaseActivity.appContext.getString(R.string.other_error_package_declaration_missing));
        }
        final JavaFile file = project.findDescendant(JavaFile.class, currentPath);
        // Reset first, so a file with no class named like it keeps a null kind.
        file.setKind(null);
        super.visitCompilationUnit(compilationUnit, project);
        return null;
    }

    @Override
    public Void visitMethod(final g0_2 method, Project vars) {
        boolean isPublic = false;
        boolean isStatic = false;
        boolean isAbstract = false;
        for (Modifier modifier : method.f().t()) {
            switch (modifier) {
                case PUBLIC -> isPublic = true;
                case STATIC -> isStatic = true;
                case ABSTRACT -> isAbstract = true;
            }
        }
        // Needs public static, not abstract, the main name and exactly one parameter of type d_2.
        if (isPublic && isStatic && !isAbstract && method.getName().toString().equals(mainMethodName) && method.getParameters() != null && method.getParameters().size() == 1 && ((z0_2) method.getParameters().get(0)).getType() instanceof d_2) {
            if (((JCTree.e_2) ((z0_2) method.getParameters().get(0)).getType()).c != null && ((JCTree.e_2) ((z0_2) method.getParameters().get(0)).getType()).c.b != null && ((JCTree.e_2) ((z0_2) method.getParameters().get(0)).getType()).c.b.toString().equals(stringTypeName)) {
                Element element = ((JavaFile) vars.findDescendant(JavaFile.class, currentPath));
                String executablePackageName = element.getDisplayPath().substring(0, element.getDisplayPath().lastIndexOf('.'));
                // When several methods match, the last one visited sets the main class.
                vars.getProperties().setMainClass(executablePackageName);
            }
        }
        return super.visitMethod(method, vars);
    }

    @Override
    public Void visitPrimitiveType(m0_2 tree, Project vars) {
        return super.visitPrimitiveType(tree, vars);
    }
}
