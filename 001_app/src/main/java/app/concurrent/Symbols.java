package app.concurrent;

import kotlinx.coroutines.internal.Symbol;

public final class Symbols {
    /**
     * Compared by identity, so every check must use this same instance.
     */
    public static final Object noDecision = new Symbol("NO_DECISION");

    /**
     * Marks a DispatchedContinuation that holds no state; kotlinx keeps its own one private.
     */
    public static final Object undefined = new Symbol("UNDEFINED");

    static {
        new Symbol("RETRY_ATOMIC");
    }
}
