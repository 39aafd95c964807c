package policy;

import java.util.Arrays;
import java.util.List;

/** Lista das origens (scheme://authority) que podem chamar a ponte. */
public final class OriginPolicy {

    public final List<String> allowedOrigins;

    public OriginPolicy(String... allowedOrigins) {
        this.allowedOrigins = Arrays.asList(allowedOrigins);
    }

    public final boolean isAllowed(String origin) {
        return origin != null && allowedOrigins.contains(origin);
    }
}
