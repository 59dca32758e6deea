/*
 * Visits a parsed BCEL class's fields, then its methods, through accept, so subclasses overriding
 * visitField or visitMethod receive each.
 */
package app.visitor;

import org.apache.bcel.classfile.EmptyVisitor;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

public class TreeVisitor extends EmptyVisitor {

	@Override
	public void visitJavaClass(JavaClass node) {
		
		for (Field n: node.getFields()) {
			
			n.accept(this);
			
		}
		
		for (Method l: node.getMethods()) {
			
			l.accept(this);
			
		}
		
	}

}
