package compilerapi;

import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Type;
import com.sun.tools.javac.code.Types;
import com.sun.tools.javac.code.e_2;
import com.sun.tools.javac.util.d_2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.type.TypeKind;

import app.typemodel.i_2;

import app.model.visitor.n_2;

/**
 * Compiler-based implementation of the type utilities.
 */
public class TypeUtilities implements n_2 {

	public Types types;

	/**
	 * Reuses an instance registered in the context; a new one registers itself during init.
	 */
	public static TypeUtilities getInstance(d_2 context) {
		TypeUtilities instance = context.d(TypeUtilities.class);
		if (instance == null) {
			instance = new TypeUtilities(context);
		}
		return instance;
	}

	public TypeUtilities(d_2 context) {
		init(context);
	}

	public void init(d_2 context) {
		context.i(TypeUtilities.class, this);
		e_2.k(context);
		types = Types.v0(context);
	}

	@Override
	public boolean a(i_2 t1, i_2 t2) {
		return types.Q0((Type) t1, (Type) t2);
	}

	/**
	 * c rejects both of these kinds for either argument; b rejects only packages.
	 */
	public static final Set<TypeKind> skippedKinds = EnumSet.of(TypeKind.EXECUTABLE, TypeKind.PACKAGE);

	public final void checkKind(i_2 t, Set<TypeKind> disallowedKinds) {
		if (disallowedKinds.contains(t.getKind()))
			throw new IllegalArgumentException(t.toString());
	}

	@Override
	public boolean c(i_2 t1, i_2 t2) {
		checkKind(t1, skippedKinds);
		checkKind(t2, skippedKinds);
		return types.A0((Type) t1, (Type) t2);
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

	public wc.c_2 toSymbol(i_2 type) {
		// Only declared, error, intersection and type-variable types map to a symbol; other kinds,
		// such as primitives or arrays, give null.
		switch (type.getKind()) {
		case DECLARED:
		case ERROR:
		case INTERSECTION:
		case TYPEVAR:
			return castTo(Type.class, type).s();

		default:
			return null;
		}
	}

	@Override
	public i_2 b(i_2 t) {
		if (t.getKind() == TypeKind.PACKAGE) {
			throw new IllegalArgumentException(t.toString());
		} else {
			return types.W((Type) t);
		}
	}

	public Set<Symbol.e_2> overriddenMethods(wc.c_2 e) {
		ElementKind kind = e.getKind();
		// Non-methods, static methods and private methods yield an empty set; any other element
		// that is not a Symbol.e_2 throws IllegalArgumentException.
		if (kind != ElementKind.METHOD || e.f().contains(Modifier.STATIC)
				|| e.f().contains(Modifier.PRIVATE)) {
			return Collections.emptySet();
		} else if (e instanceof Symbol.e_2) {
			Symbol.e_2 method = (Symbol.e_2) e;
			Symbol.a_2 origin = (Symbol.a_2) method.f_3;

			// Keeps the order in which types.y lists supertypes and drops a method reached through
			// several of them.
			Set<Symbol.e_2> results = new LinkedHashSet<>();

			for (Type parent : types.y(origin.e)) {
				// The origin type may appear in the list; skipping it keeps the method from being
				// matched against its own class.
				if (parent == origin.e)
					continue;
				Symbol.a_2 perSite = (Symbol.a_2) parent.b;
				// Walks the superclass's members with the method's name until an entry whose d is
				// null; a match needs v0 to hold against origin.
				for (com.sun.tools.javac.code.c_2.f_2 entry = perSite.t0().t(method.d);
						entry.d != null; entry = entry.e()) {
					Symbol sym = entry.a;
					// kind 16: method symbols
					if (sym.b != 16)
						continue;
					if (method.v0(sym, origin, types, true)) {
						results.add((Symbol.e_2) entry.a);
					}
				}
			}

			return results;
		} else {
			throw new IllegalArgumentException();
		}
	}

}
