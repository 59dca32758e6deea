package compilerapi;

import com.sun.tools.javac.code.Attribute;
import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.code.Kinds;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.comp.AttrContext;
import com.sun.tools.javac.comp.Enter;
import com.sun.tools.javac.comp.Env;
import com.sun.tools.javac.main.JavaCompiler;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeInfo;
import com.sun.tools.javac.tree.TreeScanner;
import com.sun.tools.javac.util.Constants;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;
import com.sun.tools.javac.util.Pair;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;

import app.model.visitor.ElementUtils;

/**
 * Element utilities backed by the compiler's symbol table and source trees.
 */
public class AnnotationValueFinder implements ElementUtils {

	/** The javac compiler instance */
	public JavaCompiler compiler;

	/** Symbol table */
	public Symtab symtab;

	public Names treeMaker;

	public Types types;

	public Enter docTrees;

	/**
	 * Reuses an instance already registered in the context; a new one registers itself during
	 * init.
	 */
	public static AnnotationValueFinder getInstance(Context context) {
		AnnotationValueFinder instance = context.get(AnnotationValueFinder.class);
		if (instance == null)
			instance = new AnnotationValueFinder(context);
		return instance;
	}

	public AnnotationValueFinder(Context context) {
		init(context);
	}

	public void init(Context context) {
		// Registers this instance under its class before fetching the compiler collaborators.
		context.put(AnnotationValueFinder.class, this);
		compiler = JavaCompiler.instance(context);
		symtab = Symtab.instance(context);
		treeMaker = Names.instance(context);
		types = Types.instance(context);
		docTrees = Enter.instance(context);
	}

	/**
	 * Compares the types' symbols by reference, so two Type objects for the same annotation class
	 * count as a match.
	 */
	public static boolean containsAttribute(List<Attribute.Compound> list, Type type) {
		for (Attribute.Compound attribute : list) {
			if (attribute.type.tsym == type.tsym)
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
		return anno.tsym.attribute(symtab.inheritedType.tsym) != null;
	}

	/**
	 * Returns the annotations of the element together with the meta-annotated ones
	 * of its superclasses that are not already present.
	 */
	@Override
	public List<Attribute.Compound> getAnnotationMirrors(Element e) {
		// Climbs the superclass chain, stopping at a non-class supertype, at an erroneous one, or
		// on reaching the symbol of symtab.objectType.
		Symbol symbol = castTo(Symbol.class, e);
		List<Attribute.Compound> result = symbol.getAnnotationMirrors();
		while (symbol.getKind() == ElementKind.CLASS) {
			Type sup = ((Symbol.ClassSymbol) symbol).getSuperclass();
			if (!sup.hasTag(TypeTag.CLASS) || sup.isErroneous()) {
				break;
			}
			symbol = sup.tsym;
			if (symbol == symtab.objectType.tsym) {
				break;
			}
			// checked against the annotations collected before this superclass
			List<Attribute.Compound> inherited = result;
			// Only meta-annotated annotations are inherited, and only when one of the same type is
			// not already collected, so a subclass's own annotation hides the superclass's.
			for (Attribute.Compound a : symbol.getAnnotationMirrors()) {
				if (hasMetaAnnotation(a.type))
					if (!containsAttribute(result, a.type))
						inherited = inherited.prepend(a);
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
	public final JCTree.JCExpression findValueExpression(Symbol.MethodSymbol symbol, JCTree tree) {
		// Descends only into the target annotation's arguments and records the right side of an
		// assignment whose identifier resolves to symbol.
		class IdentFinder extends TreeScanner {

			JCTree.JCExpression found = null;

			@Override
			public void visitAnnotation(JCTree.JCAnnotation annotation) {
				// Annotations other than tree are not entered, so a same-named member of an inner
				// annotation cannot match.
				if (annotation == tree)
					scan(annotation.args);
			}

			@Override
			public void visitAssign(JCTree.JCAssign assign) {
				if (assign.lhs.hasTag(JCTree.Tag.IDENT) && ((JCTree.JCIdent) assign.lhs).sym == symbol) {
					found = assign.rhs;
				}
			}

			@Override
			public void scan(JCTree node) {
				// Stops descending once something is found, so the first match reached wins.
				if (node != null && found == null)
					node.accept(this);
			}

		}

		IdentFinder finder = new IdentFinder();
		tree.accept(finder);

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
	public final JCTree findAnnotationArgument(Attribute.Compound anno, Attribute value, JCTree tree) {
		// Base case: tree is accepted only when its type symbol is the annotation's own.
		if (value == anno) {
			if (tree.type.tsym != anno.type.tsym) {
				return null;
			}
			return tree;
		}

		class ValueVisitor implements Attribute.Visitor {

			JCTree result = null;

			@Override
			public void visitCompound(Attribute.Compound compound) {
				// Members without an assignment in the source have no expression and are skipped;
				// the first member yielding a tree ends the search.
				for (Pair pair : compound.values) {
					JCTree.JCExpression expr = findValueExpression((Symbol.MethodSymbol) pair.fst, tree);
					if (expr == null)
						continue;
					JCTree found = findAnnotationArgument(anno, (Attribute) pair.snd, expr);
					if (found != null) {
						result = found;
						break;
					}
				}
			}

			@Override
			public void visitArray(Attribute.Array a) {
				// Walks the attribute values and the array literal's elements in step, assuming
				// the i-th value came from the i-th element, and matches anno by reference.
				if (tree.hasTag(JCTree.Tag.NEWARRAY) && types.elemtype(a.type).tsym == anno.type.tsym) {
					List trees = ((JCTree.JCNewArray) tree).elems;
					for (Attribute vs : a.values) {
						if (vs == anno) {
							result = (JCTree) trees.head;
							return;
						}
						trees = trees.tail;
					}
				}
			}

			/**
			 * The remaining value kinds are ignored and leave result null.
			 */
			@Override
			public void visitError(Attribute.Error value) {
			}

			@Override
			public void visitClass(Attribute.Class value) {
			}

			@Override
			public void visitConstant(Attribute.Constant value) {
			}

			@Override
			public void visitEnum(Attribute.Enum value) {
			}
		}

		ValueVisitor valv = new ValueVisitor();
		value.accept(valv);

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
	public final JCTree findTreeInList(Attribute.Compound anno, List<Attribute.Compound> values, List<JCTree.JCAnnotation> trees) {
		// Values form the outer loop, trees the inner; the first non-null match returns
		// immediately.
		for (Attribute.Compound val : values) {
			for (JCTree.JCAnnotation item : trees) {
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
	public final JCTree findNestedValueTree(AnnotationMirror a, Element pe, JCTree anno) {
		Symbol symbol = castTo(Symbol.class, pe);

		// Takes the annotation list from whichever of these tree kinds anno is; any other kind
		// leaves values null.
		class ListCollector extends JCTree.Visitor {

			List<JCTree.JCAnnotation> values = null;

			@Override
			public void visitVarDef(JCTree.JCVariableDecl tree) {
				values = tree.mods.annotations;
			}

			@Override
			public void visitTopLevel(JCTree.JCCompilationUnit tree) {
				values = tree.getPackageAnnotations();
			}

			@Override
			public void visitMethodDef(JCTree.JCMethodDecl tree) {
				values = tree.mods.annotations;
			}

			@Override
			public void visitClassDef(JCTree.JCClassDecl tree) {
				values = tree.mods.annotations;
			}
		}

		// Collect the annotation trees of the declaration
		ListCollector lc = new ListCollector();
		anno.accept(lc);
		if (lc.values == null)
			return null;

		// An a that is not an Attribute.Compound makes castTo throw IllegalArgumentException.
		List<Attribute.Compound> nested = (symbol.getRawAttributes());
		return findTreeInList(castTo(Attribute.Compound.class, a), nested, lc.values);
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
	public Pair<JCTree, JCTree.JCCompilationUnit> findAnnotationTree(Element p, AnnotationMirror method, AnnotationValue annotation) {
		if (p == null) {
			return null;
		}

		Pair<JCTree, JCTree.JCCompilationUnit> reference = findSymbolTree(p);
		if (reference == null) {
			return null;
		}

		if (method == null) {
			return reference;
		}

		// When no value tree is found, the declaration tree is returned rather than null; a found
		// child keeps the declaration's compilation unit.
		JCTree child = findNestedValueTree(method, p, reference.fst);
		if (child == null) {
			return reference;
		}

		return new Pair<JCTree, JCTree.JCCompilationUnit>(child, reference.snd);
	}

	/**
	 * Find the declaration tree of a symbol and its compilation unit.
	 *
	 * @param pe the element
	 * @return the tree and compilation unit, or null
	 */
	public final Pair<JCTree, JCTree.JCCompilationUnit> findSymbolTree(Element pe) {
		// Any missing step (environment, tree or compilation unit) yields null rather than a
		// partial pair.
		Symbol sym = castTo(Symbol.class, pe);

		// First get the environment for the symbol
		Env<AttrContext> javadocEnv = findDocEnv(sym);
		if (javadocEnv == null) {
			return null;
		}

		// Find the tree and the compilation unit
		JCTree tree = TreeInfo.declarationFor(sym, javadocEnv.tree);
		if (tree == null) {
			return null;
		}

		JCTree.JCCompilationUnit docComment = javadocEnv.toplevel;
		if (docComment == null) {
			return null;
		}

		return new Pair<JCTree, JCTree.JCCompilationUnit>(tree, docComment);
	}

	@Override
	public Symbol.ClassSymbol getTypeByName(CharSequence charSequence) {
		String str = charSequence.toString();
		// Strings failing SourceVersion.isName return null without any symbol lookup.
		if (!SourceVersion.isName(str))
			return null;

		return lookupSymbol(str, Symbol.ClassSymbol.class);
	}

	/** Returns the comment text that the compilation unit holds for the element's tree, or null. */
	@Override
	public String getQualifiedName(Element e) {
		Pair<JCTree, JCTree.JCCompilationUnit> splat = findSymbolTree(e);
		if (splat == null) {
			return null;
		}

		JCTree tree = splat.fst;
		// Null when the element has no tree or the compilation unit holds no doc comments.
		com.sun.tools.javac.tree.DocCommentTable jdoc = splat.snd.docComments;
		if (jdoc == null) {
			return null;
		}

		return jdoc.getCommentText(tree);

	}

	@Override
	public PackageElement getEnclosedType(Element pe) {
		return castTo(Symbol.class, pe).packge();
	}

	@Override
	public String describe(Object o) {
		return Constants.format(o);
	}

	@Override
	public Name asElement(TypeElement t) {
		return castTo(Symbol.TypeSymbol.class, t).flatName();
	}

	@Override
	public Name getElementByName(CharSequence charSequence) {
		return treeMaker.fromString(charSequence.toString());
	}

	public Symbol.PackageSymbol lookupPackage(CharSequence charSequence) {
		String str = charSequence.toString();
		// An empty name goes straight to the unnamed package and skips the name check.
		if (str.equals(""))
			return symtab.noModule.unnamedPackage;
		if (!SourceVersion.isName(str))
			return null;
		return lookupSymbol(str, Symbol.PackageSymbol.class);
	}

	/**
	 * Looks a class or package up by name, completing it first; returns null when
	 * it cannot be completed or does not match the requested class and name.
	 */
	public final <S extends Symbol> S lookupSymbol(String name, Class<S> symClass) {
		// Class lookups use the symbol table's classes and others its packages; a miss falls back to
		// compiler.resolveIdent.
		Name nameObj = treeMaker.fromString(name);
		Symbol sym;
		if (symClass == Symbol.ClassSymbol.class)
			sym = symtab.getClass(symtab.noModule, nameObj);
		else
			sym = symtab.getPackage(symtab.noModule, nameObj);
		try {
			if (sym == null)
				sym = compiler.resolveIdent(symtab.noModule, name);

			// A CompletionFailure thrown by completion becomes null; the symbol must also have
			// kind other than ERR, exist, match the requested class and have exactly the
			// requested name.
			sym.complete();
			return sym.kind != Kinds.Kind.ERR && sym.exists() && symClass.isInstance(sym) && nameObj.equals(sym.getQualifiedName())
					? symClass.cast(sym)
					: null;
		} catch (Symbol.CompletionFailure e) {
			return null;
		}
	}

	/**
	 * Fetches the environment of the symbol's enclosing type, or of the package
	 * itself when the symbol is a package.
	 */
	public final Env<AttrContext> findDocEnv(Symbol sym) {
		// Package symbols are cast and used directly; all others use their enclClass(), and a null
		// result returns null without consulting docTrees.
		Symbol.TypeSymbol cs = null;
		if (sym.kind != Kinds.Kind.PCK) {
			cs = sym.enclClass();
		} else {
			cs = (Symbol.PackageSymbol) sym;
		}
		return cs != null ? docTrees.getEnv(cs) : null;
	}

}
