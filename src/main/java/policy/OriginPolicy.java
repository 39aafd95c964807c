/*
 * Origin allow-list that uses exact, case-sensitive string matching with no normalization.
 */
package policy;

import java.util.Arrays;
import java.util.List;

/** Lista das origens (scheme://authority) que podem chamar a ponte. */
public final class OriginPolicy {

    private final List<String> allowedOrigins;

    public OriginPolicy(String... allowedOrigins) {
        this.allowedOrigins = Arrays.asList(allowedOrigins);
    }

    public final boolean isAllowed(String origin) {
        return origin != null && allowedOrigins.contains(origin);
    }
}
