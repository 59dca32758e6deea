package compilerapi;

import com.sun.tools.javac.code.Symbol;
import com.sun.tools.javac.code.Scope;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read-only view over the scope's entries that skips null and synthetic symbols; nothing is
 * cached, so every call walks the chain again.
 */
public class SymbolList extends AbstractList<Symbol> {

  public final Scope scope;

  public SymbolList(Scope scope) {
    this.scope = scope;
  }

  public static boolean isSyntheticOrNull(Symbol sym) {
    // 0x1000 is the synthetic flag
    return sym == null || (sym.flags() & 0x1000L) != 0L;
  }

  /**
   * Get the symbol at the specified index, skipping null and synthetic symbols.
   * The complexity of the operation is directly proportional with the given index.
   */
  @Override
  public Symbol get(final int i) {
    // Counts only kept symbols; with entries [A, synthetic, B], get(1) returns B. A negative index
    // never reaches zero and ends in the exception.
    int offset = i;
    for (Symbol e : scope.getSymbols()) {
      if (isSyntheticOrNull(e)) {
        continue;
      }
      if (offset == 0) {
        return e;
      }
      offset--;
    }
    throw new IndexOutOfBoundsException();
  }

  @Override
  public Iterator<Symbol> iterator() {
    return new Iterator<Symbol>() {

      Iterator<Symbol> entries = scope.getSymbols().iterator();
      Symbol current = entries.hasNext() ? entries.next() : null;
      // Set once hasNext has moved current past skipped entries, so repeated hasNext calls do not
      // advance further.
      boolean peeked = false;

      @Override
      public Symbol next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }

        // hasNext has already skipped filtered entries, so current holds a kept symbol here.
        Symbol value = current;
        current = entries.hasNext() ? entries.next() : null;
        peeked = false;
        return value;
      }

      @Override
      public boolean hasNext() {
        if (peeked) {
          return true;
        }
        while (current != null && isSyntheticOrNull(current)) {
          current = entries.hasNext() ? entries.next() : null;
        }
        peeked = current != null;
        return peeked;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

    };
  }

  /**
   * Compute the size of this list.
   *
   * The complexity of the operation is directly proportional with the number of entries
   * in the scope, since null and synthetic symbols are skipped while iterating.
   *
   * @return the size computed by iterating through this scope
   */
  @Override
  public int size() {
    // Uses the same filter as get and the iterator, so indexes 0 to size()-1 are all valid.
    int size = 0;
    for (Symbol e : scope.getSymbols()) {
      if (isSyntheticOrNull(e)) {
        continue;
      }
      size++;
    }
    return size;
  }

}
