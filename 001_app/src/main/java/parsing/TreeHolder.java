/*
 * Exposes a compilation unit and an expression tree through two getters.
 */
package parsing;

import com.sun.tools.javac.tree.JCTree;

public interface TreeHolder
{
    JCTree.JCCompilationUnit getMethodTree();

    JCTree.JCExpression getClassTree();
}
