package app.visitor;

import model.Leaf;
import model.Node;
import model.Parent;
import model.Visitor;

/**
 * Visits every child node's subtree before the leaves of the same parent.
 */
public class TreeVisitor implements Visitor {

	@Override
	public void visit(Parent node) {
		
		for (Node n: node.getNodes()) {
			
			n.accept(this);
			
		}
		
		for (Leaf l: node.getLeaves()) {
			
			l.accept(this);
			
		}
		
	}

}
