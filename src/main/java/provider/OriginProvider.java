/*
 * Supplies the current page origin on demand, typed as Object.
 */
package provider;

/** Dá a origem da página mostrada agora. */
public interface OriginProvider {

    Object get();
}
