/*
 * One-method callback taking no arguments and returning nothing.
 */
package app;

/** Alvo acionado primeiro pelo ClickActionListener. */
public interface ClickTarget {

    void resolve();
}
