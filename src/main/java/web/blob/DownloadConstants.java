package web.blob;

import java.util.Collections;
import java.util.Set;

public final class DownloadConstants {

    public static final Set<String> ENTRIES = Collections.emptySet();

    private DownloadConstants() {
    }
}
