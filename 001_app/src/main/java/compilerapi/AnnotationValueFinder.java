package compilerapi;

import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.code.e_2;
import com.sun.tools.javac.main.JavaCompiler;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.tree.f_2;
import com.sun.tools.javac.util.d_2;
import com.sun.tools.javac.util.h_2;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.ElementKind;

import pc.j_2;
import pc.l_2;

import model.element.i_2;

import app.model.visitor.g_2;

/**
 * Element utilities backed by the compiler's symbol table and source trees.
 */
public class AnnotationValueFinder implements g_2 {

	/** The javac compiler instance */
	public JavaCompiler compiler;

	/** Symbol table */
	public e_2 symtab;

	public h_2 treeMaker;

	public Types types;

	public hc.c_2 docTrees;

	/**
	 * Reuses an instance already registered in the context; a new one registers itself during
	 * init.
	 */
	public static AnnotationValueFinder getInstance(d_2 context) {
		AnnotationValueFinder instance = context.d(AnnotationValueFinder.class);
		if (instance == null)
			instance = new AnnotationValueFinder(context);
		return instance;
	}

	public AnnotationValueFinder(d_2 context) {
		init(context);
	}

	public void init(d_2 context) {
		// Registers this instance under its class before fetching the compiler collaborators.
		context.i(AnnotationValueFinder.class, this);
		compiler = JavaCompiler.A(context);
		symtab = e_2.k(context);
		treeMaker = h_2.g(context);
		types = Types.v0(context);
		docTrees = hc.c_2.t0(context);
	}

	/**
	 * Compares the types' symbols by reference, so two Type objects for the same annotation class
	 * count as a match.
	 */
	public static boolean containsAttribute(j_2<Attribute.c_2> list, Type type) {
		for (Attribute.c_2 attribute : list) {
			if (attribute.a.b == type.b)
				return true;
		}
		return false;
	}

	/**
	 * Ensure that the object is an instance of the given class and perform cast.
	 *
	 * @param <T>  the desired return type
	 * @param type the class to test against
	 * @param o    the object to test and cast
	 * @return the cast object
	 * @throws IllegalArgumentException if the object is not instance of type
	 */
	public static <T> T castTo(Class<T> type, Object o) {
		// A null o fails isInstance and reaches o.toString(), which throws NullPointerException.
		if (type.isInstance(o)) {
			return type.cast(o);
		} else {
			throw new IllegalArgumentException(o.toString());
		}
	}

	/**
	 * Find if the annotation type is itself annotated with the meta-annotation
	 * held by the symbol table.
	 *
	 * @param anno the annotation type to check
	 * @return true if there is a meta-annotation
	 */
	public final boolean hasMetaAnnotation(Type anno) {
		return anno.b.E(symtab.f0.b) != null;
	}

	/**
	 * Returns the annotations of the element together with the meta-annotated ones
	 * of its superclasses that are not already present.
	 */
	@Override
	public j_2<Attribute.c_2> b(wc.c_2 e) {
		// Climbs the superclass chain, stopping at a non-class supertype, when sup.Z() holds, or
		// on reaching the symbol of symtab.y.
		Symbol symbol = castTo(Symbol.class, e);
		j_2<Attribute.c_2> result = symbol.l();
		while (symbol.getKind() == ElementKind.CLASS) {
			Type sup = ((Symbol.a_2) symbol).r();
			if (!sup.W(TypeTag.CLASS) || sup.Z()) {
				break;
			}
			symbol = sup.b;
			if (symbol == symtab.y.b) {
				break;
			}
			// checked against the annotations collected before this superclass
			j_2<Attribute.c_2> inherited = result;
			// Only meta-annotated annotations are inherited, and only when one of the same type is
			// not already collected, so a subclass's own annotation hides the superclass's.
			for (Attribute.c_2 a : symbol.l()) {
				if (hasMetaAnnotation(a.a))
					if (!containsAttribute(result, a.a))
						inherited = inherited.F(a);
			}
			result = inherited;
		}
		return result;
	}

	/**
	 * Find the expression that assigns a value to a tree. The tree is scanned
	 * recursively in order to find the node.
	 *
	 * @param symbol the annotation member
	 * @param tree   the annotation tree
	 * @return the assigned expression or null
	 */
	public final JCTree.u_2 findValueExpression(Symbol.e_2 symbol, JCTree tree) {
		// Descends only into the target annotation's arguments and records the right side of an
		// assignment whose identifier resolves to symbol.
		class IdentFinder extends f_2 {

			JCTree.u_2 found = null;

			@Override
			public void h(JCTree.c_2 annotation) {
				// Annotations other than tree are not entered, so a same-named member of an inner
				// annotation cannot match.
				if (annotation == tree)
					k0(annotation.e);
			}

			@Override
			public void k(JCTree.g_2 assign) {
				if (assign.c.n0(JCTree.Tag.IDENT) && ((JCTree.z_2) assign.c).d == symbol) {
					found = assign.d;
				}
			}

			@Override
			public void j0(JCTree node) {
				// Stops descending once something is found, so the first match reached wins.
				if (node != null && found == null)
					node.l0(this);
			}

		}

		IdentFinder finder = new IdentFinder();
		tree.l0(finder);

		return finder.found;
	}

	/**
	 * Find the source tree representing an annotation value.
	 *
	 * @param anno  the annotation we're searching for
	 * @param value the annotation value we're looking for
	 * @param tree  the tree being searched
	 * @return the tree
	 */
	public final JCTree findAnnotationArgument(Attribute.c_2 anno, Attribute value, JCTree tree) {
		// Base case: tree is accepted only when its type symbol is the annotation's own.
		if (value == anno) {
			if (tree.b.b != anno.a.b) {
				return null;
			}
			return tree;
		}

		class ValueVisitor implements Attribute.i_2 {

			JCTree result = null;

			@Override
			public void a(Attribute.c_2 compound) {
				// Members without an assignment in the source have no expression and are skipped;
				// the first member yielding a tree ends the search.
				for (l_2 pair : compound.b) {
					JCTree.u_2 expr = findValueExpression((Symbol.e_2) pair.a, tree);
					if (expr == null)
						continue;
					JCTree found = findAnnotationArgument(anno, (Attribute) pair.b, expr);
					if (found != null) {
						result = found;
						break;
					}
				}
			}

			@Override
			public void i(Attribute.a_2 a) {
				// Walks the attribute values and the array literal's elements in step, assuming
				// the i-th value came from the i-th element, and matches anno by reference.
				if (tree.n0(JCTree.Tag.NEWARRAY) && types.T(a.a).b == anno.a.b) {
					j_2 trees = ((JCTree.i0_2) tree).i;
					for (Attribute vs : a.b) {
						if (vs == anno) {
							result = (JCTree) trees.a;
							return;
						}
						trees = trees.b;
					}
				}
			}

			/**
			 * The remaining value kinds are ignored and leave result null.
			 */
			@Override
			public void b(Attribute.f_2 value) {
			}

			@Override
			public void d(Attribute.b_2 value) {
			}

			@Override
			public void c(Attribute.d_2 value) {
			}

			@Override
			public void g(Attribute.e_2 value) {
			}
		}

		ValueVisitor valv = new ValueVisitor();
		value.a(valv);

		return valv.result;
	}

	/**
	 * Iterate over a list of values and find the annotation constant
	 * corresponding to one of them.
	 *
	 * @param anno   the annotation whose value we're looking for
	 * @param values the set of annotation values
	 * @param trees  the trees in which we're going to search for the constant
	 * @return the tree
	 */
	public final JCTree findTreeInList(Attribute.c_2 anno, j_2<Attribute.c_2> values, j_2<JCTree.c_2> trees) {
		// Values form the outer loop, trees the inner; the first non-null match returns
		// immediately.
		for (Attribute.c_2 val : values) {
			for (JCTree.c_2 item : trees) {
				JCTree found = findAnnotationArgument(anno, val, item);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * @param a    the annotation being searched
	 * @param pe   the element being searched
	 * @param anno the declaration tree of the element
	 * @return the child tree
	 */
	public final JCTree findNestedValueTree(wc.a_2 a, wc.c_2 pe, JCTree anno) {
		Symbol symbol = castTo(Symbol.class, pe);

		// Takes the annotation list from whichever of these tree kinds anno is; any other kind
		// leaves values null.
		class ListCollector extends JCTree.e1_2 {

			j_2<JCTree.c_2> values = null;

			@Override
			public void g0(JCTree.z0_2 tree) {
				values = tree.c.d;
			}

			@Override
			public void T(JCTree.o_2 tree) {
				values = tree.c;
			}

			@Override
			public void H(JCTree.f0_2 tree) {
				values = tree.c.d;
			}

			@Override
			public void r(JCTree.n_2 tree) {
				values = tree.c.d;
			}
		}

		// Collect the annotation trees of the declaration
		ListCollector lc = new ListCollector();
		anno.l0(lc);
		if (lc.values == null)
			return null;

		// An a that is not an Attribute.c_2 makes castTo throw IllegalArgumentException.
		j_2<Attribute.c_2> nested = (symbol.U());
		return findTreeInList(castTo(Attribute.c_2.class, a), nested, lc.values);
	}

	/**
	 * Find the tree for an element and, when an annotation is given, the tree
	 * of that annotation's value.
	 *
	 * @param p          the element
	 * @param method     the annotation to look for, or null
	 * @param annotation the annotation value
	 * @return the tree with its compilation unit, or null
	 */
	public l_2<JCTree, JCTree.o_2> findAnnotationTree(wc.c_2 p, wc.a_2 method, wc.b_2 annotation) {
		if (p == null) {
			return null;
		}

		l_2<JCTree, JCTree.o_2> reference = findSymbolTree(p);
		if (reference == null) {
			return null;
		}

		if (method == null) {
			return reference;
		}

		// When no value tree is found, the declaration tree is returned rather than null; a found
		// child keeps the declaration's compilation unit.
		JCTree child = findNestedValueTree(method, p, reference.a);
		if (child == null) {
			return reference;
		}

		return new l_2<JCTree, JCTree.o_2>(child, (JCTree.o_2) reference.b);
	}

	/**
	 * Find the declaration tree of a symbol and its compilation unit.
	 *
	 * @param pe the element
	 * @return the tree and compilation unit, or null
	 */
	public final l_2<JCTree, JCTree.o_2> findSymbolTree(wc.c_2 pe) {
		// Any missing step (environment, tree or compilation unit) yields null rather than a
		// partial pair.
		Symbol sym = castTo(Symbol.class, pe);

		// First get the environment for the symbol
		hc.d_2<com.sun.tools.javac.comp.b_2> javadocEnv = findDocEnv(sym);
		if (javadocEnv == null) {
			return null;
		}

		// Find the tree and the compilation unit
		JCTree tree = TreeInfo.d(sym, javadocEnv.c);
		if (tree == null) {
			return null;
		}

		JCTree.o_2 docComment = javadocEnv.d;
		if (docComment == null) {
			return null;
		}

		return new l_2<JCTree, JCTree.o_2>(tree, docComment);
	}

	@Override
	public Symbol.a_2 c(CharSequence charSequence) {
		String str = charSequence.toString();
		// Strings failing SourceVersion.i return null without any symbol lookup.
		if (!SourceVersion.i(str))
			return null;

		return lookupSymbol(str, Symbol.a_2.class);
	}

	/** Returns the comment text that the compilation unit holds for the element's tree, or null. */
	@Override
	public String g(wc.c_2 e) {
		l_2<JCTree, JCTree.o_2> splat = findSymbolTree(e);
		if (splat == null) {
			return null;
		}

		JCTree tree = splat.a;
		// Null when the element has no tree or the compilation unit's o field is null.
		com.sun.tools.javac.tree.b_2 jdoc = splat.b.o;
		if (jdoc == null) {
			return null;
		}

		return jdoc.a(tree);

	}

	@Override
	public wc.g_2 f(wc.c_2 pe) {
		return castTo(Symbol.class, pe).w0();
	}

	@Override
	public String d(Object o) {
		return pc.d_2.b(o);
	}

	@Override
	public com.sun.tools.javac.util.g_2 a(i_2 t) {
		return castTo(Symbol.h_2.class, t).N();
	}

	@Override
	public com.sun.tools.javac.util.g_2 e(CharSequence charSequence) {
		return treeMaker.d(charSequence.toString());
	}

	public Symbol.g_2 lookupPackage(CharSequence charSequence) {
		String str = charSequence.toString();
		// An empty name goes straight to symtab.o and skips the name check.
		if (str.equals(""))
			return symtab.o;
		if (!SourceVersion.i(str))
			return null;
		return lookupSymbol(str, Symbol.g_2.class);
	}

	/**
	 * Looks a class or package up by name, completing it first; returns null when
	 * it cannot be completed or does not match the requested class and name.
	 */
	public final <S extends Symbol> S lookupSymbol(String name, Class<S> symClass) {
		// Class lookups use symtab.w0 and others symtab.x0; a miss falls back to compiler.Q(name).
		com.sun.tools.javac.util.g_2 nameObj = treeMaker.d(name);
		Symbol sym;
		if (symClass == Symbol.a_2.class)
			sym = symtab.w0.get(nameObj);
		else
			sym = symtab.x0.get(nameObj);
		try {
			if (sym == null)
				sym = compiler.Q(name);

			// A CompletionFailure thrown by completion becomes null; the symbol must also have
			// kind other than 63, pass K(), match the requested class and have exactly the
			// requested name.
			sym.H();
			return sym.b != 63 && sym.K() && symClass.isInstance(sym) && nameObj.equals(sym.a())
					? symClass.cast(sym)
					: null;
		} catch (Symbol.CompletionFailure e) {
			return null;
		}
	}

	/**
	 * Fetches the environment of the symbol's enclosing type, or of the package
	 * itself when the symbol is of kind 1.
	 */
	public final hc.d_2<com.sun.tools.javac.comp.b_2> findDocEnv(Symbol sym) {
		// Kind 1 symbols are cast and used directly; all others use their I() result, and a null
		// result returns null without consulting docTrees.
		Symbol.h_2 cs = null;
		if (sym.b != 1) {
			cs = sym.I();
		} else {
			cs = (Symbol.g_2) sym;
		}
		return cs != null ? docTrees.r0(cs) : null;
	}

}
