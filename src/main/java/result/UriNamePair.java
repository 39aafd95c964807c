/*
 * Immutable pair of two Object values with public fields and no equals or hashCode.
 */
package result;

/** Par (uri, nome) do arquivo salvo. */
public final class UriNamePair {

    public final Object first;
    public final Object second;

    public UriNamePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
