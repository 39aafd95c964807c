package collections;

import java.util.Collections;
import java.util.List;

/** A lista vazia compartilhada. */
public final class EmptyList {

    public static final List<Object> INSTANCE = Collections.emptyList();

    private EmptyList() {
    }
}
