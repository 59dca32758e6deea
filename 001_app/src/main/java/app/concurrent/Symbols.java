package app.concurrent;

import app.concurrent.y_2;

public final class Symbols {
    /**
     * Compared by identity, so every check must use this same instance.
     */
    public static final Object noDecision = new y_2("NO_DECISION");

    static {
        new y_2("RETRY_ATOMIC");
    }
}
