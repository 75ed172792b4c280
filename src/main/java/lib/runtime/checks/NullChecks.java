package lib.runtime.checks;

import kotlin.UninitializedPropertyAccessException;

/**
 * Throws for the null checks of the app.ui classes: a null non-null parameter, or a lateinit
 * property of MainActivity read before it was set.
 */
public final class NullChecks {
    private NullChecks() {
    }

    public static void throwParameterIsNull(String name) {
        throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void throwUninitializedProperty(String name) {
        throw new UninitializedPropertyAccessException(
                "lateinit property " + name + " has not been initialized");
    }
}
