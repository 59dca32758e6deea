package compilerapi;

import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.code.Kinds;
import com.sun.tools.javac.code.Symtab;
import com.sun.tools.javac.util.Context;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.Element;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

import app.model.visitor.TypeComparer;

/**
 * Compiler-based implementation of the type utilities.
 */
public class TypeUtilities implements TypeComparer {

	public Types types;

	/**
	 * Reuses an instance registered in the context; a new one registers itself during init.
	 */
	public static TypeUtilities getInstance(Context context) {
		TypeUtilities instance = context.get(TypeUtilities.class);
		if (instance == null) {
			instance = new TypeUtilities(context);
		}
		return instance;
	}

	public TypeUtilities(Context context) {
		init(context);
	}

	public void init(Context context) {
		context.put(TypeUtilities.class, this);
		Symtab.instance(context);
		types = Types.instance(context);
	}

	@Override
	public boolean isSameType(TypeMirror t1, TypeMirror t2) {
		return types.isSameType((Type) t1, (Type) t2);
	}

	/**
	 * isAssignable rejects both of these kinds for either argument; erasure rejects only packages.
	 */
	public static final Set<TypeKind> skippedKinds = EnumSet.of(TypeKind.EXECUTABLE, TypeKind.PACKAGE);

	public final void checkKind(TypeMirror t, Set<TypeKind> disallowedKinds) {
		if (disallowedKinds.contains(t.getKind()))
			throw new IllegalArgumentException(t.toString());
	}

	@Override
	public boolean isAssignable(TypeMirror t1, TypeMirror t2) {
		checkKind(t1, skippedKinds);
		checkKind(t2, skippedKinds);
		return types.isAssignable((Type) t1, (Type) t2);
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
		if (type.isInstance(o)) {
			return type.cast(o);
		} else {
			throw new IllegalArgumentException(o.toString());
		}
	}

	public Element toSymbol(TypeMirror type) {
		// Only declared, error, intersection and type-variable types map to a symbol; other kinds,
		// such as primitives or arrays, give null.
		switch (type.getKind()) {
		case DECLARED:
		case ERROR:
		case INTERSECTION:
		case TYPEVAR:
			return castTo(Type.class, type).asElement();

		default:
			return null;
		}
	}

	@Override
	public TypeMirror erasure(TypeMirror t) {
		if (t.getKind() == TypeKind.PACKAGE) {
			throw new IllegalArgumentException(t.toString());
		} else {
			return types.erasure((Type) t);
		}
	}

	public Set<Symbol.MethodSymbol> overriddenMethods(Element e) {
		ElementKind kind = e.getKind();
		// Non-methods, static methods and private methods yield an empty set; any other element
		// that is not a MethodSymbol throws IllegalArgumentException.
		if (kind != ElementKind.METHOD || e.getModifiers().contains(Modifier.STATIC)
				|| e.getModifiers().contains(Modifier.PRIVATE)) {
			return Collections.emptySet();
		} else if (e instanceof Symbol.MethodSymbol) {
			Symbol.MethodSymbol method = (Symbol.MethodSymbol) e;
			Symbol.ClassSymbol origin = (Symbol.ClassSymbol) method.owner;

			// Keeps the order in which types.closure lists supertypes and drops a method reached through
			// several of them.
			Set<Symbol.MethodSymbol> results = new LinkedHashSet<>();

			for (Type parent : types.closure(origin.type)) {
				// The origin type may appear in the list; skipping it keeps the method from being
				// matched against its own class.
				if (parent == origin.type)
					continue;
				Symbol.ClassSymbol perSite = (Symbol.ClassSymbol) parent.tsym;
				// Walks the superclass's members with the method's name; a match needs overrides to
				// hold against origin.
				for (Symbol sym : perSite.members().getSymbolsByName(method.name)) {
					// method symbols only
					if (sym.kind != Kinds.Kind.MTH)
						continue;
					if (method.overrides(sym, origin, types, true)) {
						results.add((Symbol.MethodSymbol) sym);
					}
				}
			}

			return results;
		} else {
			throw new IllegalArgumentException();
		}
	}

}
