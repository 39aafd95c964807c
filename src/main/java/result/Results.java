/*
 * Static helper that reads Kotlin Result values, which are passed around as Object.
 */
package result;

import kotlin.Result.Failure;

public final class Results {

    private Results() {
    }

    /** A exceção de uma Failure; null para qualquer outro resultado. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
